/*
 * A Robolectric shadow that replaces WebIconDatabase.getInstance with an anonymous instance whose
 * methods all do nothing. App code that opens the database or asks for page icons therefore runs
 * without effect, and its IconListeners are never called. Start turns it on through @Config.
 */
package ixrivel.download.video;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView engine, whose icon database on a device keeps the
 * favicons. This one keeps none.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

	@Implementation
	protected static WebIconDatabase getInstance() {
		// A new object on every call, so callers share no state through it.
		return new WebIconDatabase() {
			public void open(String path) {
			}

			public void close() {
			}

			public void removeAllIcons() {
			}

			public void requestIconForPageUrl(String url, IconListener listener) {
			}

			public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
			}

			public void retainIconForPageUrl(String url) {
			}

			public void releaseIconForPageUrl(String url) {
			}
		};
	}
}
