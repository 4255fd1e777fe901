/*
 * Robolectric checks of MainActivity's first screen. Launched through AppTestCase.launch with no
 * intent, it must show the home string in the URL bar, load that same string in the WebView and
 * leave the banner visible. Under a French default locale the WebView must start on the Vimeo
 * search URL instead.
 */
package ixrivel.download.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import ixrivel.download.video.utils.CustomAutoCompleteView;

import org.junit.Test;

import java.util.Locale;

public class MainActivityTest extends AppTestCase {

	@Test
	public void startsWithUrlBarBannerAndHomePage() {
		MainActivity activity = launch(null).get();
		String home = activity.getString(R.string.home);

		assertTrue(activity.getApplication() instanceof App);
		CustomAutoCompleteView urlBar = (CustomAutoCompleteView) activity.findViewById(R.id.urlInput);
		assertEquals(home, urlBar.getText().toString());
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		assertEquals(home, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adGarrido).getVisibility());
	}

	@Test
	public void otherLanguagesStartOnVimeoSearch() {
		// The default locale is shared by the whole JVM, so it is saved here and restored in
		// finally. Without the restore, every later test in the run would start in French and load
		// the Vimeo page.
		Locale english = Locale.getDefault();
		Locale.setDefault(Locale.FRENCH);
		try {
			WebView webView = (WebView) launch(null).get().findViewById(R.id.webView);
			assertEquals("https://vimeo.com/search?q=", shadowOf(webView).getLastLoadedUrl());
		} finally {
			Locale.setDefault(english);
		}
	}
}
