/*
 * Drives MainActivity's menu into the AddBookmark, BookmarksActivity and HistoryActivity screens
 * under Robolectric, and checks what each stores in the DataHelper database and what it hands
 * back. open turns a menu pick into the activity that was started, and pickRow clicks a list row
 * and routes the finishing screen's result into main. Main's WebView URL then shows what was
 * chosen. startApp gives each test a fresh main and a DataHelper on it, and the counts asserted
 * below assume no bookmarks or history exist when a test starts.
 */
package ixrivel.download.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestCase {

	/**
	 * Set anew by startApp before every test and used by all helpers.
	 */
	MainActivity main;
	DataHelper database;

	@Before
	public void startApp() {
		main = launch(null).get();
		database = new DataHelper(main);
	}

	/** Picks the menu item in MainActivity and starts the screen it asks for. */
	<T extends Activity> T open(int menuItem, Class<T> screen) {
		// Robolectric records the started intent instead of starting anything, and
		// getNextStartedActivity takes it off the queue. So each call to open consumes exactly the
		// one intent its menu pick produced.
		main.onOptionsItemSelected(new RoboMenuItem(menuItem));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built with the very intent main sent, so any extras main put in, such as
		// the prefilled URL and title, reach it.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the screen's result back to MainActivity, as Android does when it finishes. */
	String pickRow(Activity screen, int list, int row) {
		ListView listView = (ListView) screen.findViewById(list);
		// A null convertView makes the adapter build a fresh row view.
		View view = listView.getAdapter().getView(row, null, listView);
		// The row position doubles as the id; the screen is expected to set its result and finish
		// on the click.
		listView.performItemClick(view, row, row);
		assertTrue(screen.isFinishing());
		// The copy gets the screen's component so it matches the intent main started, which
		// receiveResult uses to find the request code to answer.
		Intent started = new Intent(screen.getIntent()).setComponent(screen.getComponentName());
		shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// The URL main last loaded is the effect of the picked row, e.g. the bookmark's address.
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/**
	 * Writes straight to the database, bypassing AddBookmark, so none of that screen's input
	 * checks apply.
	 */
	void bookmark(String title, String url) {
		Bookmark b = new Bookmark();
		b.setTitle(title);
		b.setUrl(url);
		database.addBookmark(b);
	}

	/**
	 * The toast shown after the click comes from the screen's own checks on these two fields.
	 */
	void add(AddBookmark screen, String title, String url) {
		((EditText) screen.findViewById(R.id.inputLabel)).setText(title);
		((EditText) screen.findViewById(R.id.inputURL)).setText(url);
		screen.findViewById(R.id.btAdd).performClick();
	}

	@Test
	public void addBookmarkIsPrefilledRefusesBadInputAndSaves() {
		// Loading a page first makes AddBookmark open prefilled with main's current URL and page
		// title.
		main.loadUrl("http://example.org/clip");
		AddBookmark screen = open(R.id.action_add, AddBookmark.class);
		assertEquals("http://example.org/clip", ((EditText) screen.findViewById(R.id.inputURL)).getText().toString());
		assertEquals(main.getPageTitle(), ((EditText) screen.findViewById(R.id.inputLabel)).getText().toString());

		// A bad URL is refused first, and then a title of only spaces is refused. The screen stays
		// open and nothing is stored.
		add(screen, "Clip", "not a url");
		assertEquals(main.getString(R.string.notice_invalid_url), ShadowToast.getTextOfLatestToast());
		add(screen, "   ", "http://example.org/clip");
		assertEquals(main.getString(R.string.notice_invalid_title), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertEquals(0, database.getBookmarkCollection().size());

		// Surrounding spaces are trimmed: " Clip " is stored as "Clip".
		add(screen, " Clip ", "http://example.org/clip");
		assertEquals(main.getString(R.string.notice_bookmark_added), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		assertEquals("Clip", database.getBookmarkCollection().get(0).getTitle());
	}

	@Test
	public void addBookmarkCancelStoresNothing() {
		AddBookmark screen = open(R.id.action_add, AddBookmark.class);
		screen.findViewById(R.id.btCancel).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(0, database.getBookmarkCollection().size());
	}

	@Test
	public void bookmarksListNewestFirstDeleteAndPick() {
		// Opened before any bookmark exists, so it must show the empty notice. The filled list
		// needs a second, new screen.
		BookmarksActivity empty = open(R.id.action_bookmarks, BookmarksActivity.class);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.txtEmpty).getVisibility());

		// Three inserts, two with the same URL, give two rows, and row 0 keeps the title "Two".
		// The repeated URL adds no row and does not replace the first title, and the newest URL
		// comes first.
		bookmark("One", "http://one.example/");
		bookmark("Two", "http://two.example/");
		bookmark("Two again", "http://two.example/");
		BookmarksActivity screen = open(R.id.action_bookmarks, BookmarksActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.listBookmark);
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Two", ((TextView) first.findViewById(R.id.bookmarkTitle)).getText().toString());

		// The row's delete button removes the entry from both the adapter and the database.
		first.findViewById(R.id.btDeleteHistory).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(database.isBookmark("http://two.example/"));

		// After the delete, row 0 is "One".
		assertEquals("http://one.example/", pickRow(screen, R.id.listBookmark, 0));
	}

	@Test
	public void historyListsVisitsClearsAndPicks() {
		HistoryActivity empty = open(R.id.action_history, HistoryActivity.class);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.txtEmpty).getVisibility());

		// Two visits to the same URL give one row, and the latest visit, Two, is row 0.
		BrowserFragment page = main.getBrowserFragment();
		page.addHistory("One", "http://one.example/");
		page.addHistory("One", "http://one.example/");
		page.addHistory("Two", "http://two.example/");
		HistoryActivity screen = open(R.id.action_history, HistoryActivity.class);
		assertEquals(2, ((ListView) screen.findViewById(R.id.listHistory)).getAdapter().getCount());
		assertEquals("http://two.example/", pickRow(screen, R.id.listHistory, 0));

		// A fresh screen, since the previous one finished when its row was picked.
		HistoryActivity again = open(R.id.action_history, HistoryActivity.class);
		// Clearing empties the database, hides the list and shows the empty text.
		again.findViewById(R.id.btClear).performClick();
		assertEquals(View.VISIBLE, again.findViewById(R.id.txtEmpty).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.listHistory).getVisibility());
		assertEquals(0, database.getHistory().size());
	}

	@Test
	public void upFromEachScreenReturnsToMain() {
		// All three are opened from the same main, each taking its own started intent.
		Activity[] screens = {open(R.id.action_add, AddBookmark.class),
				open(R.id.action_bookmarks, BookmarksActivity.class),
				open(R.id.action_history, HistoryActivity.class)};
		for (Activity screen : screens) {
			// Each screen must show the up arrow in its action bar.
			assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
			// Robolectric's task manager does not carry out navigateUpTo; the up intent is checked.
			assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			// NavUtils reads the parent from the manifest entry of the screen, which must name
			// MainActivity.
			Intent up = NavUtils.getParentActivityIntent(screen);
			assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		}
	}
}
