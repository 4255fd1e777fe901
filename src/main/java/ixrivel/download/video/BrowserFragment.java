/*
 * Hosts the WebView that serves as the app's browser and relays its events to MainActivity.
 * onCreateView configures the WebView, attaches WebClient, ChromeClient, a download listener and,
 * on newer devices, a script bridge named "KeepVideo", then restores saved state or loads a home
 * page chosen by locale. Navigation runs loadUrl, which turns typed text into a URL, then load,
 * which stops YouTube and SoundCloud with a dialog, then onLoadUrl, which saves the last URL and
 * updates the activity. The static database field is replaced on every view creation and shared by
 * all instances.
 */
package ixrivel.download.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import ixrivel.download.video.browse.ChromeClient;
import ixrivel.download.video.browse.JavaScriptInterface;
import ixrivel.download.video.browse.VideoDownloadListener;
import ixrivel.download.video.browse.WebClient;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.History;
import ixrivel.download.video.utils.AdInterstitial;

import java.util.Locale;

public class BrowserFragment extends Fragment {

	static public DataHelper database;
	public String home;
	private ChromeClient chromeClient;
	private WebClient webClient;
	public VideoDownloadListener downloadListener;
	private App app;
	private String lastUrl;
	public AdInterstitial banner;
	
	public void setActionUrl(String url) {
		// getActivity returns null once the fragment is detached, so activity callbacks are
		// skipped then.
		MainActivity activity = getMainActivity();
		if( activity != null ) {
			activity.setActionUrl(url);	
		}
	}
	public void setLoadingProgress(int progress) {
		MainActivity activity = getMainActivity();
		if( activity != null ) {
			activity.setLoadingProgress(progress);	
		}
	}
	public void setWebIcon(Bitmap icon) {	
		MainActivity activity = getMainActivity();
		if( activity != null ) {
			activity.setWebIcon(icon);
			
			// The icon is cached under the current page's host; IconCache.save writes nothing for
			// a null icon.
			IconCache c = new IconCache(getActivity());
			c.save(icon, webView.getUrl());
		}
	}
	public void addHistory(String title, String url) {
		History entry = new History();
		entry.setTitle(title);
		entry.setUrl(url);
		// Uses the static database set in onCreateView, so this needs a view to have been created
		// first.
		database.addHistory(entry);
	}
	public void startDownload(String url, String type) {
		// Forwards a URL found by page script with two empty strings and a length of 0; only the
		// URL and type carry data.
		downloadListener.onDownloadStart(url, "","", type, 0);
	}
	public MainActivity getMainActivity() {
		// The cast assumes the host activity is a MainActivity.
		return (MainActivity) getActivity();
	}
	public String getTitle() {
		String pagetitle = webView.getTitle();
		Log.d("TituloP","Titulo da pagina: "+pagetitle);
		return webView.getTitle();
		
	}
	public String getUrl() {
		return webView.getUrl();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the back/forward list so onCreateView can restore it when the fragment is
	    // recreated.
	    webView.saveState(outState);
	}
	
	public void refresh() {
		if( webView != null ) {
			webView.reload();
		}
	}
	
	/**
	 * Null until onCreateView runs; refresh and onBackPressed check for that, other methods assume
	 * it is set.
	 */
	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_browse, container,
				false);
		webView = (WebView) rootView.findViewById(R.id.webView);
		
		// A new DataHelper replaces the static one on each view creation.
		database = new DataHelper(this.getMainActivity());
		
		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		// Custom JS interface
		// (not before Jelly Bean MR1, where page script could call any public method by reflection)
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			JavaScriptInterface js = new JavaScriptInterface();
			js.setBrowseFragment(this);
			js.setMainActivity( (MainActivity)getActivity() );
			webView.addJavascriptInterface(js, "KeepVideo");
		}
		// Download Listener
		downloadListener = new VideoDownloadListener( this.getActivity() );
		webView.setDownloadListener(downloadListener);
		// Web Client 
		webClient = new WebClient(this);
	    webView.setWebViewClient( webClient );
	    // Chrome Client
	    chromeClient = new ChromeClient(this);
		webView.setWebChromeClient( chromeClient );
		
		//Detect Language
		if( Locale.getDefault().getLanguage().contains("en") ) {
			home = getString(R.string.home);
		} else { 
			home = "https://vimeo.com/search?q=";
		}
		//Init App
		app = new App(getActivity());
		lastUrl = app.getLastUrl();
		
		// restoreState returns null when nothing could be restored, and the short-circuit skips it
		// for a null bundle; only then is home loaded and MainActivity asked to run its pending
		// browser actions.
		if( savedInstanceState == null || webView.restoreState(savedInstanceState) == null ) {
			loadUrl(home);
			getMainActivity().performBrowserActions();
		}
		return rootView;
	}
	
	public void setLastUrl(String url) {
		if( url != lastUrl ) {
			app.setLastUrl(url);
			lastUrl = url;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	public void loadUrl(String url) {
		// Clears the shown icon before navigating; a null icon is not cached.
		setWebIcon(null);
		
		if( URLUtil.isValidUrl(url) ) {
			load(url);
		} else if( url.contains(".") ) {
			load("http://"+url);
		} else {
			load("http://www.google.com/search?q="+Uri.encode(url));
		}
	}
	
	public void load(String url) {
		// Matches anywhere in the URL, so any URL containing "youtube.com" shows the dialog and
		// loads nothing.
		if( url.contains("youtube.com") ) {
			alertYoutube();
		} else if( url.contains("soundcloud.com") ){
			alertSoundcloud();
		} else {
			// onLoadUrl runs as soon as loading is requested, before the page has finished.
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
			onLoadUrl(url);
		}
	}
	
	public void alertYoutube() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_title);
		builder.setMessage(R.string.alert_youtube);
		// The button only closes the dialog; nothing is loaded afterwards.
		builder.setPositiveButton(R.string.bt_continue, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	    });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void alertSoundcloud() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert_title_sd);
		builder.setMessage(R.string.alert_sd);
		builder.setPositiveButton(R.string.bt_continue, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	    });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onLoadUrl(String url) {
		setLastUrl(url);
		setActionUrl(url);
		setWebIcon(null);
		
		MainActivity activity = getMainActivity();
		if( activity != null ) {
			activity.onLoadUrl(url);
		}
	}
	
	/**
	 * True means the WebView used the back press to go to its previous page; false tells the
	 * caller to handle back itself.
	 */
	public boolean onBackPressed(MainActivity activity) {
		boolean r = false;
		if( webView != null ) {
			if( webView.canGoBack() ) {
				webView.goBack();
				r = true;
			}
		}
		return r;
	}
}
