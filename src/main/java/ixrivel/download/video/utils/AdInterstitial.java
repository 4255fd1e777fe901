/*
 * Loads an interstitial ad for a given unit id and shows it either at once when loading ends, if
 * onLoad is true, or later through show().
 */
package ixrivel.download.video.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdInterstitial {
	Activity context;
	
	InterstitialAd interstitial;
	
	private boolean onLoad;
	public AdInterstitial(Activity c) {
		super();
		context = c;
		onLoad = false;
	}
	
	/**
	 * Each call replaces the previous ad object; the listener is attached after loadAd and shows
	 * the ad on load only while onLoad is true.
	 */
	public void request(String unitId){
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(unitId);
		AdRequest adRequest = new AdRequest.Builder().build();
				
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
		      @Override
		      public void onAdLoaded() {
		    	 if(isOnLoad())
		    		 interstitial.show();
		      }
		      
		      @Override
		      public void onAdFailedToLoad(int errorCode) {
			    	  
		      }
		    });
	}
	
	public void show(){
		// Does nothing until the ad has finished loading, so an early call is not retried.
		if(interstitial.isLoaded())
			interstitial.show();
	}

	public boolean isOnLoad() {
		return onLoad;
	}

	public void setOnLoad(boolean onLoad) {
		this.onLoad = onLoad;
	}
	
	
	
}
