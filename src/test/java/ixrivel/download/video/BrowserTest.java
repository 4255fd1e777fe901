/*
 * Drives MainActivity's browser through a shadowed WebView: typing in the URL bar, the client
 * callbacks a page load would fire, menu items, the bookmark star, the KeepVideo script object and
 * download offers shown as Snackbars. The shadow loads nothing, so pageLoads calls the clients by
 * hand and the tests read back getLastLoadedUrl, alerts, the database and started intents.
 */
package ixrivel.download.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import ixrivel.download.video.browse.JavaScriptInterface;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.utils.CustomAutoCompleteView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class BrowserTest extends AppTestCase {

	MainActivity activity;
	WebView webView;
	CustomAutoCompleteView urlBar;

	@Before
	public void startApp() {
		activity = launch(null).windowFocusChanged(true).get();
		webView = (WebView) activity.findViewById(R.id.webView);
		urlBar = (CustomAutoCompleteView) activity.findViewById(R.id.urlInput);
	}

	ShadowWebView page() {
		return shadowOf(webView);
	}

	/** Does the WebView's part of a page load: the page starts, reports its title, finishes. */
	void pageLoads(String url, String title) {
		// The calls come in the order of a real load; the history and icon tests rely on visits
		// made this way being stored.
		webView.loadUrl(url);
		page().getWebViewClient().onPageStarted(webView, url, null);
		page().getWebChromeClient().onReceivedTitle(webView, title);
		page().getWebChromeClient().onProgressChanged(webView, 100);
	}

	void go(String text) {
		urlBar.setText(text);
		// IME_ACTION_GO is what the keyboard's Go key sends, so this takes the same path as a user
		// submitting the bar.
		urlBar.onEditorAction(EditorInfo.IME_ACTION_GO);
		ShadowLooper.idleMainLooper();
	}

	String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void goLoadsUrlsDomainsAndSearches() {
		go("https://example.com/a?b=1");
		assertEquals("https://example.com/a?b=1", page().getLastLoadedUrl());
		go("example.org");
		assertEquals("http://example.org", page().getLastLoadedUrl());
		assertEquals("http://example.org", urlBar.getText().toString());
		go("funny cats");
		assertEquals("http://www.google.com/search?q=funny%20cats", page().getLastLoadedUrl());
	}

	@Test
	public void youtubeAndSoundcloudShowTheirAlertsInsteadOfLoading() {
		// Taken first so the last check shows that neither site was loaded.
		String before = page().getLastLoadedUrl();
		go("https://www.youtube.com/watch?v=1");
		assertEquals(activity.getString(R.string.alert_youtube), alertMessage());
		go("https://soundcloud.com/someone");
		assertEquals(activity.getString(R.string.alert_sd), alertMessage());
		assertEquals(before, page().getLastLoadedUrl());
	}

	@Test
	public void typingListsMatchingHistoryAndPickingLoadsIt() {
		// The same page twice plus another host; typing "example" later lists one row, so repeat
		// visits are merged and the other host does not match.
		pageLoads("http://example.org/clip", "Clip");
		pageLoads("http://example.org/clip", "Clip");
		pageLoads("http://other.net/", "Other");

		// The view root is marked visible and drained so the dropdown popup can really show.
		urlBar.getViewRootImpl().dispatchAppVisibility(true);
		ShadowLooper.idleMainLooper();
		urlBar.requestFocus();
		urlBar.setText("example");
		// The matches are already in the adapter right after setText, before any idling.
		ListAdapter suggestions = urlBar.getAdapter();
		assertEquals(1, suggestions.getCount());
		ShadowLooper.idleMainLooper();
		assertTrue(urlBar.isPopupShowing());

		View row = suggestions.getView(0, null, null);
		assertEquals("Clip", ((TextView) row.findViewById(R.id.historyTitle)).getText().toString());
		// Calls the listener that a tap on the first suggestion would reach; it loads the row's
		// URL, not its title.
		urlBar.getOnItemClickListener().onItemClick(null, row, 0, 0);
		assertEquals("http://example.org/clip", page().getLastLoadedUrl());
	}

	@Test
	public void receivedIconShowsInBarAndIsCachedForHistoryRows() {
		pageLoads("http://example.org/clip", "Clip");
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// Opaque red, so the cached copies can be told apart by a single pixel.
		icon.eraseColor(0xFFFF0000);
		page().getWebChromeClient().onReceivedIcon(webView, icon);

		ImageView barIcon = (ImageView) activity.findViewById(R.id.imgIcon);
		assertEquals(icon, ((BitmapDrawable) barIcon.getDrawable()).getBitmap());
		// Looking up another path on the same host still finds the icon, so icons are kept per
		// host, not per page.
		Bitmap cached = new IconCache(activity).get("http://example.org/other");
		assertNotNull(cached);
		assertEquals(0xFFFF0000, cached.getPixel(3, 3));

		Intent history = new Intent(activity, HistoryActivity.class);
		HistoryActivity screen = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
		ListAdapter rows = ((ListView) screen.findViewById(R.id.listHistory)).getAdapter();
		// The history screen's first row draws the same red icon.
		ImageView rowIcon = (ImageView) rows.getView(0, null, null).findViewById(R.id.favIcon);
		assertEquals(0xFFFF0000, ((BitmapDrawable) rowIcon.getDrawable()).getBitmap().getPixel(3, 3));
	}

	int star() {
		ImageButton button = (ImageButton) activity.findViewById(R.id.favoriteButton);
		// getCreatedFromResId tells which drawable resource the star was made from, on or off.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void starTogglesBookmarkAndFollowsLoadedUrl() {
		go("http://example.org/clip");
		activity.findViewById(R.id.favoriteButton).performClick();
		assertEquals(android.R.drawable.btn_star_big_on, star());
		assertTrue(new DataHelper(activity).isBookmark("http://example.org/clip"));

		// Leaving the page turns the star off and returning turns it on, so the star follows each
		// loaded URL.
		go("http://example.org/other");
		assertEquals(android.R.drawable.btn_star_big_off, star());
		go("http://example.org/clip");
		assertEquals(android.R.drawable.btn_star_big_on, star());

		activity.findViewById(R.id.favoriteButton).performClick();
		assertEquals(android.R.drawable.btn_star_big_off, star());
		assertFalse(new DataHelper(activity).isBookmark("http://example.org/clip"));
	}

	@Test
	public void shareSendsTitleAndUrl() {
		go("http://example.org/clip");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the page title, a CR LF pair, then the URL.
		assertEquals(webView.getTitle() + "\r\nhttp://example.org/clip", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshHomeAndBack() {
		go("http://example.org/a");
		go("http://example.org/b");
		// The shadow keeps no history of its loads, so entries are pushed by hand to give Back a
		// page to return to.
		page().pushEntryToHistory("http://example.org/a");
		page().pushEntryToHistory("http://example.org/b");

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
		assertEquals(1, page().getReloadInvocations());

		activity.onBackPressed();
		assertEquals(1, page().getGoBackInvocations());
		// With history present, Back steps back in the WebView and the screen stays open.
		assertFalse(activity.isFinishing());

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// Home loads the address in the R.string.home resource.
		assertEquals(activity.getString(R.string.home), page().getLastLoadedUrl());
	}

	@Test
	public void recreatedScreenKeepsItsPage() {
		ActivityController<MainActivity> screen = launch(null);
		screen.get().loadUrl("http://example.org/clip");
		WebView view = (WebView) screen.get().findViewById(R.id.webView);
		// After recreate a new WebView is looked up; it must have loaded the page the old one held
		// in its history.
		shadowOf(view).pushEntryToHistory("http://example.org/clip");
		view = (WebView) screen.recreate().get().findViewById(R.id.webView);
		assertEquals("http://example.org/clip", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void startWithUrlLoadsIt() {
		MainActivity opened = launch("http://example.net/video").get();
		WebView view = (WebView) opened.findViewById(R.id.webView);
		assertEquals("http://example.net/video", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageScriptLoadsUrl() {
		// KeepVideo is the name under which page scripts reach the app's interface.
		JavaScriptInterface keepVideo = (JavaScriptInterface) page().getJavascriptInterface("KeepVideo");
		keepVideo.loadUrl("example.org/from-script");
		// The load only shows after idling, as the script's call reaches the main thread by
		// posting.
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.org/from-script", page().getLastLoadedUrl());
	}

	@Test
	public void mediaResourceOffersDownloadNamedAfterPageTitle() {
		go("http://example.org/clip");
		// A resource ending in .mp4 is enough to raise an offer, whose text is the MIME type taken
		// from the extension.
		page().getWebViewClient().onLoadResource(webView, "http://cdn.example.org/movie.mp4");
		ShadowLooper.idleMainLooper();

		Snackbar snackbar = SnackbarManager.getCurrentSnackbar();
		TextView text = (TextView) snackbar.findViewById(com.nispok.snackbar.R.id.sb__text);
		assertEquals("video/mp4", text.getText().toString());
		snackbar.findViewById(com.nispok.snackbar.R.id.sb__action).performClick();

		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		DownloadManager.Request request = downloads.getRequest(0);
		assertEquals("http://cdn.example.org/movie.mp4", shadowOf(request).getUri().toString());
		// The file name is the page title with slashes and backslashes turned into underscores, in
		// a Download folder; for example, "a/b" gives a_b.mp4.
		String name = webView.getTitle().replaceAll("[/\\\\]", "_") + ".mp4";
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + name));

		// A WebView download whose URL names no known type offers the type the server gave.
		page().getDownloadListener().onDownloadStart("http://example.org/get?id=3", "", "", "video/webm", 0);
		ShadowLooper.idleMainLooper();
		text = (TextView) SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__text);
		assertEquals("video/webm", text.getText().toString());
	}

	@Test
	public void audioLinkIsOfferedInsteadOfFollowed() {
		// True keeps the WebView from following the link; the mp3 becomes an audio/mpeg offer
		// instead.
		assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/song.mp3"));
		ShadowLooper.idleMainLooper();
		TextView text = (TextView) SnackbarManager.getCurrentSnackbar().findViewById(com.nispok.snackbar.R.id.sb__text);
		assertEquals("audio/mpeg", text.getText().toString());
	}

	@Test
	public void pageLinksFollowYoutubeAlertsAndOtherResourcesOfferNothing() {
		Snackbar before = SnackbarManager.getCurrentSnackbar();
		page().getWebViewClient().onLoadResource(webView, "http://example.org/style.css");
		page().getWebViewClient().onLoadResource(webView, "http://i1.sndcdn.com/track.mp3");
		// Neither a stylesheet nor an mp3 from the sndcdn.com host raises an offer, so the current
		// Snackbar is still the same object.
		assertEquals(before, SnackbarManager.getCurrentSnackbar());

		// An ordinary link returns false so the WebView follows it, and its URL is copied into the
		// bar.
		assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.org/next"));
		assertEquals("http://example.org/next", urlBar.getText().toString());
		assertTrue(page().getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.youtube.com/watch?v=2"));
		assertEquals(activity.getString(R.string.alert_youtube), alertMessage());
	}

	@Test
	public void downloadsMenuOpensDownloadFolderPicker() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.downloads));
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picker's data URI points at the Download folder.
		assertTrue(picker.getData().getPath().endsWith("/Download"));
	}
}
