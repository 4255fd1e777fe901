/*
 * Gives subclasses the Robolectric runner with ShadowWebIconDatabase installed, a reset before
 * each test, and a launch helper. The helper finds the launcher activity through the package
 * manager, runs it through setup and drains the main looper before returning its controller.
 */
package ixrivel.download.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ixrivel.download.video.utils.ExternalAdJSON;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Each test starts on a fresh copy of the bundled database, with the external ad pointed at a
 * closed port on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebIconDatabase.class)
public abstract class AppTestCase {

	@Before
	public void freshStart() {
		// delete just returns false when the file is not there yet.
		new File("data/data/ixrivel.download.video/library.sqlite").delete();
		ExternalAdJSON.URL = "http://127.0.0.1:9/json.php";
	}

	/** Starts the manifest's launcher activity, with data when it is not null, as Android does. */
	public static ActivityController<MainActivity> launch(String data) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (data != null) {
			intent.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(data));
		}
		try {
			// The class comes from the resolved launcher component; the cast below assumes it is
			// MainActivity.
			Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			@SuppressWarnings("unchecked")
			ActivityController<MainActivity> controller =
					(ActivityController<MainActivity>) Robolectric.buildActivity(main, intent).setup();
			// Draining the main looper lets posted work, such as the ad dialog, appear before the
			// caller looks.
			ShadowLooper.idleMainLooper();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
