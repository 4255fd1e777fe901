/*
 * Lists the saved bookmarks and hands the chosen one's URL back to the caller. All bookmarks are
 * loaded once in onCreate; with none, the list is hidden and an empty message shown instead.
 * Tapping a row casts the row view's tag to Bookmark, so the adapter must tag each row with its
 * Bookmark. The URL then goes into the launching intent under "url", the result is set to
 * RESULT_OK and the activity finishes, for a caller using startActivityForResult.
 */
package ixrivel.download.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ixrivel.download.video.adapter.BookmarksAdapter;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Bookmark;

import java.util.ArrayList;

public class BookmarksActivity extends Activity {

	BookmarksAdapter adapter; 
	DataHelper database;
	ArrayList<Bookmark> bookmarks;
	ListView listBookmark;
	TextView txtEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookmarks);
		setupActionBar();
		
		database = new DataHelper(this);
		// Read once: bookmarks added while this screen is open appear only after it is recreated.
		bookmarks = database.getBookmarkCollection();
		
		listBookmark = (ListView) findViewById(R.id.listBookmark);
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		
		if( bookmarks.size() > 0 ) {
			adapter = new BookmarksAdapter(this, R.layout.bookmark_item, bookmarks);
			listBookmark.setAdapter(adapter);
		} else {
			listBookmark.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.VISIBLE);
		}

        // Set even when the list is hidden, where it never fires.
        listBookmark.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	Bookmark bookmark = (Bookmark) v.getTag();
            	// The launching intent is reused as the result, so any extras it carried come back
            	// alongside "url".
            	Intent intent = getIntent();
        		intent.putExtra("url", bookmark.getUrl());
        		setResult(RESULT_OK, intent);
        		finish();
            }
        });
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.bookmarks, menu);
		return true;
	}

	/**
	 * Home navigates to the declared parent; anything else is left to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			r = true;
			break;
		default:
			r = super.onOptionsItemSelected(item);
			break;
		}
		
		return r;
	}

}
