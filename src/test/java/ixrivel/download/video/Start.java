/*
 * A plain main that runs its own start test through JUnitCore, so that Robolectric can host
 * MainActivity outside a device. The test points ExternalAdJSON.URL at a local address, launches
 * the activity and prints its title, URL bar text and the WebView's last loaded URL. main then
 * prints the trace of any failure and ends the process with 0 on success and 1 otherwise.
 */
package ixrivel.download.video;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import ixrivel.download.video.utils.ExternalAdJSON;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Not a test: starts the app in Robolectric, the host, from the manifest's launcher entry, prints
 * what the screen shows and ends. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public class Start {

	public static void main(String[] args) {
		// Going through JUnitCore lets @RunWith and @Config take effect; calling start() directly
		// would skip Robolectric entirely.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		// Assigned before launch so the activity sees this address from the moment it starts.
		ExternalAdJSON.URL = "http://127.0.0.1:9/json.php";
		MainActivity activity = AppTestCase.launch(null).get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		System.out.println("Title:   " + activity.getTitle());
		System.out.println("URL bar: " + ((TextView) activity.findViewById(R.id.urlInput)).getText());
		System.out.println("Page:    " + shadowOf(webView).getLastLoadedUrl());
	}
}
