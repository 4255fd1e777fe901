/*
 * Makes a view in the given activity visible as an AdView and loads a default ad request into it.
 */
package ixrivel.download.video.utils;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBanner {
	Activity context;
	AdView view;
	public AdBanner(Activity c) {
		super();
		context = c;

	}

	public void show(int id){
		// The id must name an AdView in the activity's current layout, or the cast fails.
		view = (AdView)context.findViewById(id);
		view.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		view.loadAd(adRequest);
	}
	
	
}
