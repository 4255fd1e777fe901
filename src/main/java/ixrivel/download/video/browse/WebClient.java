/*
 * Watches WebView navigations and resource loads, and sends any URL whose extension maps to an
 * audio or video MIME type to the fragment's startDownload. Other navigations are reported to the
 * fragment and then left to the WebView, except links to one blocked video host, which only raise
 * an alert. Page starts push the new URL and favicon to the fragment.
 */
package ixrivel.download.video.browse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ixrivel.download.video.BrowserFragment;
import ixrivel.download.video.R;

import java.net.URLConnection;

public class WebClient extends WebViewClient {
	BrowserFragment fragment;

	public WebClient(BrowserFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		// The type comes only from the URL's extension. For example, a path ending in .mp4 guesses
		// video/mp4 and starts a download, while a URL with no extension guesses nothing.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);

		if (extension != null) {
			String mimeType = URLConnection.guessContentTypeFromName("placeholder."+extension);

			// Resources from the excluded host are skipped here, but a navigation to them is still
			// checked in shouldOverrideUrlLoading.
			if (mimeType != null && url.contains("sndcdn.com") == false) {
				if (mimeType.contains("video") || mimeType.contains("audio")) {
					fragment.startDownload(url, mimeType);
				}
			}
		}
	}
	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url) {
		boolean should = true;

		String extension = MimeTypeMap.getFileExtensionFromUrl(url);

		if (extension != null) {
			String mimeType = URLConnection.guessContentTypeFromName("placeholder."+extension);

			if (mimeType != null) {
				if (mimeType.contains("video") || mimeType.contains("audio")) {
					fragment.startDownload(url, mimeType);
					// Returning true stops the WebView from loading the media URL as a page.
					return true;
				}
			}
		}

		// should stays true on this branch, so the link is not opened and only the dialog appears.
		if (url.contains("youtube.com")) {
			alertYoutube();
		} else {
			fragment.onLoadUrl(url);
			should = super.shouldOverrideUrlLoading(view, url);
		}


		return should;
	}

	public void alertYoutube() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.alert_title);
		builder.setMessage(R.string.alert_youtube);
		builder.setPositiveButton(R.string.bt_continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	/**
	 * Requires the fragment to be attached; a detached fragment has no activity to host the
	 * dialog.
	 */
	public Context getContext () {
		return this.fragment.getActivity();
	}

	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		this.fragment.setActionUrl(url);
		this.fragment.setWebIcon(favicon);
	}
}
