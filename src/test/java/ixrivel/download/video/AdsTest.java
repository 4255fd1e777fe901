/*
 * Checks the launch-time ad dialog and the rate prompt against a local AdServer that serves one
 * JSON offer and a PNG icon. Each test publishes an offer with chosen force and block flags,
 * launches the main activity through AppTestCase.launch and reads the latest dialog through
 * Robolectric shadows. The last test covers the App helpers for ad spacing, the last URL and the
 * online state.
 */
package ixrivel.download.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import ixrivel.download.video.utils.ExternalAdJSON;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class AdsTest extends AppTestCase {

	AdServer server;

	@Before
	public void startAdServer() throws IOException {
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		// A 20 by 10 image, so the dialog icon's width can be checked as 20.
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", icon);
		server = new AdServer(icon.toByteArray());
		// Superclass @Before methods run first, so this replaces the closed-port URL that
		// AppTestCase sets.
		ExternalAdJSON.URL = server.getUrl();
		// The ad task's background work runs at once, so its dialog is up when the start is idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopAdServer() {
		server.stop();
	}

	void offer(boolean force, boolean block) throws JSONException {
		JSONObject ad = new JSONObject().put("id", "7").put("package", "ixrivel.download.video")
				.put("force", force).put("block", block).put("title", "Try this").put("message", "A new app")
				.put("url", "http://127.0.0.1/app").put("icon", server.getIconUrl()).put("language", "en")
				.put("str_yes", "Sure").put("str_no", "Nope");
		server.setRecord("ixrivel.download.video", ad.toString());
	}

	AlertDialog shown() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void click(int button) {
		shown().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	int dialogs() {
		// Counts every dialog shown so far in the test, closed or not, so the later checks compare
		// running totals.
		return ShadowDialog.getShownDialogs().size();
	}

	@Test
	public void adShowsWithIconAndYesOpensItsUrlOnce() throws JSONException {
		offer(false, false);
		MainActivity main = launch(null).get();
		AlertDialog ad = shown();
		assertEquals("Try this", shadowOf(ad).getTitle().toString());
		assertEquals("A new app", shadowOf(ad).getMessage().toString());
		ImageView icon = (ImageView) ad.findViewById(android.R.id.icon);
		assertEquals(20, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		click(Dialog.BUTTON_POSITIVE);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://127.0.0.1/app", open.getDataString());

		launch(null);
		// The total stays at one, so the same offer does not come back on the next launch.
		assertEquals(1, dialogs());
	}

	@Test
	public void adArrivingAfterTheScreenClosedShowsNothing() throws JSONException {
		offer(false, false);
		List<Runnable> fetches = new ArrayList<>();
		// Fetches are queued instead of run, so they can finish only after the activity is
		// finished.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		launch(null).get().finish();
		fetches.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		// Zero dialogs shows that a result reaching a finished activity is dropped.
		assertEquals(0, dialogs());
	}

	@Test
	public void noStopsTheAdUnlessForced() throws JSONException {
		offer(false, false);
		launch(null);
		click(Dialog.BUTTON_NEGATIVE);
		launch(null);
		// Still one: after No, the unforced offer stays away.
		assertEquals(1, dialogs());

		offer(true, false);
		launch(null);
		// The same offer with force set comes back, making two dialogs in all.
		assertEquals(2, dialogs());
	}

	@Test
	public void blockLeavesOnlyYes() throws JSONException {
		offer(false, true);
		launch(null);
		assertFalse(shadowOf(shown()).isCancelable());
		assertEquals(View.GONE, shown().getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.VISIBLE, shown().getButton(Dialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void unusableAnswersShowNoAd() {
		launch(null);
		server.setRecord("ixrivel.download.video", "<html>not an ad</html>");
		// Neither the launch with no record published nor the one answered with HTML shows a
		// dialog.
		launch(null);
		assertEquals(0, dialogs());
	}

	@Test
	public void ratePromptAfterEnoughLaunchesReplacesTheAdUntilNo() throws JSONException {
		offer(true, false);
		// Launches 1 to 4 stay under AppRater.LAUNCHES_UNTIL_PROMPT, so the forced ad shows each
		// time.
		for (int i = 1; i < 5; i++) {
			launch(null);
			assertEquals("Try this", shadowOf(shown()).getTitle().toString());
		}
		MainActivity fifth = launch(null).get();
		assertEquals(fifth.getString(R.string.rate_title), shadowOf(shown()).getTitle().toString());
		// The fifth dialog is the rate prompt in place of the ad.
		assertEquals(5, dialogs());

		click(Dialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=ixrivel.download.video", shadowOf(fifth).getNextStartedActivity().getDataString());
		// Rate sets no preference, so the prompt is back on the sixth launch.
		launch(null);
		assertEquals(fifth.getString(R.string.rate_title), shadowOf(shown()).getTitle().toString());

		click(Dialog.BUTTON_NEGATIVE);
		launch(null);
		// After No the prompt is gone and the forced ad shows again.
		assertEquals("Try this", shadowOf(shown()).getTitle().toString());
	}

	@Test
	public void appHelpersSpaceAdsKeepLastUrlAndTellOnlineState() {
		MainActivity main = launch(null).get();
		assertTrue(App.adCheck(main));
		App.adDisplayed(main);
		assertFalse(App.adCheck(main));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
		long shown = preferences.getLong("ad_view_time", 0);
		// Moving the stored time back 290 seconds keeps ads blocked, and moving it back 310
		// seconds frees them, so the spacing limit lies between the two.
		preferences.edit().putLong("ad_view_time", shown - 290 * 1000).commit();
		assertFalse(App.adCheck(main));
		preferences.edit().putLong("ad_view_time", shown - 310 * 1000).commit();
		assertTrue(App.adCheck(main));

		main.getBrowserFragment().loadUrl("example.org/last");
		assertEquals("http://example.org/last", new App(main).getLastUrl());

		assertTrue(App.checkOnlineState(main));
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(App.checkOnlineState(main));
	}
}
