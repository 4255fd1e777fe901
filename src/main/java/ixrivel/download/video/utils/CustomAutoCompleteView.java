/*
 * Skips the widget's own filtering and reports completion at once with the adapter's current
 * count, so the adapter's contents at that moment alone decide whether the dropdown opens.
 */
package ixrivel.download.video.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The URL bar. MainActivity installs an adapter that already holds the database matches on each
 * keystroke, so the dropdown shows them as they are instead of filtering them again.
 */
public class CustomAutoCompleteView extends AutoCompleteTextView {

	public CustomAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		onFilterComplete(getAdapter().getCount());
	}
}
