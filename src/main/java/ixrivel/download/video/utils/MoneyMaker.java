/*
 * Shows the banner ad held in the adGarrido view of the given activity through AdBanner.
 */
package ixrivel.download.video.utils;

import android.app.Activity;

import ixrivel.download.video.R;

import java.util.Random;

public class MoneyMaker {
	public static void showBanner(Activity a){
		// The range string must parse as a positive integer, or parseInt or nextInt throws before
		// the banner is shown.
		int range = Integer.parseInt(a.getString(R.string.range));
		Random generator = new Random(); 
		int i = generator.nextInt(range) + 1;
		new AdBanner(a).show(R.id.adGarrido);
	}
}
