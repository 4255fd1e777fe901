/*
 * Keeps a launch counter in the "apprater" preferences and, from the fifth counted launch on,
 * shows the rate dialog at every launch until the No button sets "dontshowagain". Rate opens the
 * store page but changes no preference, so the prompt returns next time.
 */
package ixrivel.download.video.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ixrivel.download.video.R;

/**
 * Counts launches and, after enough of them, asks the user to rate the app until "no" is picked.
 */
public class AppRater {
	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	/**
	 * Returns true when the rate dialog was shown on this launch.
	 */
	public static boolean app_launched(final Context context) {
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false)) {
			return false;
		}
		final SharedPreferences.Editor editor = prefs.edit();
		// The count is stored before the threshold check, so a stored 4 becomes 5 on the fifth
		// launch and the dialog shows then.
		long launches = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launches);
		editor.commit();

		if (launches < LAUNCHES_UNTIL_PROMPT) {
			return false;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rate_title);
		builder.setMessage(R.string.rate_message);
		builder.setPositiveButton(R.string.bt_rate, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.bt_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The flag written here is what the first check reads on later launches.
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.create().show();
		return true;
	}
}
