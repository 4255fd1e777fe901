/*
 * Holds app-wide helpers: the download folder path on external storage, a network check, and small
 * SharedPreferences records. The last-URL methods read and write through the Context given to the
 * one-argument constructor, so they need that constructor. The static ad helpers take a context
 * argument instead. adDisplayed and adCheck work as a pair: the first stamps when an ad was shown,
 * the second reports whether more than five minutes have passed since.
 */
package ixrivel.download.video;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.Tracker;

public class App extends Application {

	public static final String DOWNLOAD_DIR  = "KeepVideo"; 
	private Context context;
	private Tracker tracker;
	
	public App(Context ctx) {
		context = ctx;
	}
	
	public App() {
	}

	/**
	 * Created lazily on first request; synchronized so concurrent callers get one shared instance.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}
	
	/**
	 * Example: with external storage at /storage/emulated/0 this returns
	 * /storage/emulated/0/KeepVideo; the folder is not created here.
	 */
	public static final String getDownloadDirectoryPath() {
		 return Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+DOWNLOAD_DIR;
	}
	
	public static boolean checkOnlineState(Context context){
		 ConnectivityManager CManager = (ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo NInfo = CManager.getActiveNetworkInfo();
		        // No active network gives null, treated as offline; a network still connecting
		        // counts as online.
		        if (NInfo != null && NInfo.isConnectedOrConnecting()) {
			            return true;
			        }
		        return false;
		    }
	
	public void setLastUrl(String url) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("last_url", url);
		// commit writes synchronously, so the value is stored before this returns.
		editor.commit();
	}
	
	public String getLastUrl() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		return preferences.getString("last_url", null);
	}
	public static void adDisplayed(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("ad_view_time", System.currentTimeMillis());
		editor.commit();
	}
	
	public static boolean adCheck(Context ctx) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		preferences.edit();
		// A time never recorded reads as 0, so elapsed is huge and the check passes. Example:
		// stamped 200 s ago gives false, 301 s ago gives true; exactly 300 s still gives false.
		long ad_time = preferences.getLong("ad_view_time", 0);
		long current_time = System.currentTimeMillis();
		long elapsed_time = (current_time-ad_time)/1000; // in seconds
		
		return (elapsed_time>300);
	}
}
