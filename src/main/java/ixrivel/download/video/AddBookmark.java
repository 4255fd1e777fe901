/*
 * Lets the user create a bookmark from a label and a URL, optionally prefilled from the launching
 * intent's "url" and "title" extras. Pressing add checks the URL with URLUtil and requires a
 * non-blank trimmed label, then stores a new Bookmark through DataHelper and closes the screen. A
 * failed check only shows a toast and keeps the screen open. Cancel and the action bar's up arrow
 * leave without saving.
 */
package ixrivel.download.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Bookmark;

public class AddBookmark extends Activity implements OnClickListener {

	EditText inputLabel;
	EditText inputURL;
	Button btAdd;
	Button btCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bookmark);
		setupActionBar();
		setTitle(R.string.action_add);
		
		inputLabel = (EditText) findViewById(R.id.inputLabel);
		inputURL = (EditText) findViewById(R.id.inputURL);
		btAdd = (Button) findViewById(R.id.btAdd);
		btCancel = (Button) findViewById(R.id.btCancel);
		
		btAdd.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		
		// Prefill only when the caller passed extras; the user can still edit both fields before
		// saving.
		Bundle extras = getIntent().getExtras(); 
		if(extras != null)
		{
			String url = extras.getString("url");
			String title = extras.getString("title");
			
			inputLabel.setText(title);
			inputURL.setText(url);
		}
	}

	/**
	 * The up arrow needs the action bar, which exists only from Honeycomb on, so older devices
	 * skip this step.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_bookmark, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home (the up arrow) goes to this activity's declared parent; other items fall through to
		// the framework, whose return value is passed on.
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

	@Override
	public void onClick(View v) {
		String url, title;
		switch(v.getId()) { 
		case R.id.btAdd:
			
			url = inputURL.getText().toString();
			title = inputLabel.getText().toString();
			// Only the label is trimmed, so a label of only spaces becomes empty and is rejected,
			// while the URL is checked exactly as typed.
			title = title.trim();
			
			// The URL is checked first, so when both fields are bad only the URL toast shows; for
			// example "example.com" with no scheme fails isValidUrl.
			if( !URLUtil.isValidUrl(url) ) {
				Toast.makeText(this, R.string.notice_invalid_url, Toast.LENGTH_SHORT).show();
				
			} else if( title == null || title.isEmpty() ) {
				Toast.makeText(this, R.string.notice_invalid_title, Toast.LENGTH_SHORT).show();
				
			} else {
				Bookmark b = new Bookmark();
				b.setTitle(title);
				b.setUrl(url);
				// A new DataHelper is made for each save, and the activity finishes right after
				// storing.
				DataHelper db = new DataHelper(this);
				db.addBookmark(b);
				
				Toast.makeText(this, R.string.notice_bookmark_added, Toast.LENGTH_SHORT).show();
				finish();
			}
	  		break;
	  	case R.id.btCancel:
	  		finish();
		}
	}
}
