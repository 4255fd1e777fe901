/*
 * Relays WebView page events to the owning BrowserFragment: load progress, the site icon, and each
 * received title, which is saved as a history entry together with the view's current URL.
 */
package ixrivel.download.video.browse;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ixrivel.download.video.BrowserFragment;

public class ChromeClient extends WebChromeClient {
	BrowserFragment fragment;

	public ChromeClient(BrowserFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		this.fragment.setLoadingProgress(newProgress);
	}
	
	@Override
	public void onReceivedIcon (WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
		this.fragment.setWebIcon(icon);
	}
	
	@Override
	public void onReceivedTitle (WebView view, String title) {
		super.onReceivedTitle(view, title);
		
		// This can fire more than once for one page, which adds a history row each time. The URL
		// comes from the view because the callback does not supply one.
		this.fragment.addHistory(title, view.getUrl());
	}
	
}
