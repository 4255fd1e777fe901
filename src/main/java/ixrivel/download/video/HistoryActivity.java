/*
 * Shows visited pages from DataHelper, returns a tapped entry's URL to the caller, and lets the
 * user erase all history. Loading and selection follow the bookmark screen: rows carry their
 * History object as the view tag, and the chosen URL goes back under "url" with RESULT_OK. With no
 * history, the list and the clear button are hidden and an empty message shown; clearing switches
 * to that same layout.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ixrivel.download.video.adapter.HistoryAdapter;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.History;

import java.util.ArrayList;

public class HistoryActivity extends Activity implements OnClickListener {

	HistoryAdapter adapter; 
	Button btClear;
	DataHelper database;
	ArrayList<History> history;
	ListView listHistory;
	TextView txtEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		setupActionBar();
		
		database = new DataHelper(this);
		history = database.getHistory();
		
		listHistory = (ListView) findViewById(R.id.listHistory);
		txtEmpty = (TextView) findViewById(R.id.txtEmpty);
		btClear = (Button) findViewById(R.id.btClear);
		
		// The button stays visible only when the list has entries, which is also the only case
		// where adapter is created, so onClick can use adapter.
		btClear.setOnClickListener(this);
		
		if( history.size() > 0 ) {
			adapter = new HistoryAdapter(this, R.layout.history_item, history);
			listHistory.setAdapter(adapter);
		} else {
			listHistory.setVisibility(View.GONE);
			btClear.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.VISIBLE);
		}
		
		// The cast requires the adapter to tag each row with its History.
		listHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				History history = (History) v.getTag();
				// The launching intent is reused as the result, so its original extras return
				// along with "url".
				Intent intent = getIntent();
        		intent.putExtra("url", history.getUrl());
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
		getMenuInflater().inflate(R.menu.history, menu);
		return true;
	}

	/**
	 * Home navigates to the declared parent; other items go to the framework.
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
	@Override
	public void onClick(View v) {
		switch(v.getId()) { 
		case R.id.btClear:
			// Deletes every history row, then shows the same empty layout onCreate uses when there
			// is no history.
			database.truncateHistory();
			history = new ArrayList<History>();
			adapter.notifyDataSetChanged();
			listHistory.setVisibility(View.GONE);
			btClear.setVisibility(View.GONE);
			txtEmpty.setVisibility(View.VISIBLE);
	  		break;
		}
	}
}
