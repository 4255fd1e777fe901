/*
 * Hosts a browser fragment with an address bar, a drawer listing downloaded videos, and download
 * and bookmark controls. The address bar and menu reach the page through getBrowserFragment, and
 * public methods such as setActionUrl, setWebIcon and onLoadUrl update the bar and star from
 * outside. startDownload stores a Video row through DataHelper, starts DownloadService and keeps
 * its Intent in downloadQueue by row id, so stopDownloadService and clearDownloadServices can stop
 * it later. Service broadcasts reach the drawer adapter only between onResume and onPause, while
 * the receiver is registered. file_download instead hands a URL straight to the system
 * DownloadManager.
 */
package ixrivel.download.video;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebIconDatabase;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import ixrivel.download.video.adapter.HistoryAdapter;
import ixrivel.download.video.adapter.VideoListAdapter;
import ixrivel.download.video.database.DataHelper;
import ixrivel.download.video.entity.Bookmark;
import ixrivel.download.video.entity.History;
import ixrivel.download.video.entity.Video;
import ixrivel.download.video.service.DownloadService;
import ixrivel.download.video.utils.AppRater;
import ixrivel.download.video.utils.CustomAutoCompleteView;
import ixrivel.download.video.utils.ExternalAdJSON;
import ixrivel.download.video.utils.MoneyMaker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult handles both the same way,
     * loading the returned url extra.
     */
    private static final int REQUEST_HISTORY = 2;
    private static final int REQUEST_BOOKMARK = 3;
    Fragment fragment;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    ListView listHistory;
    private ProgressBar loadingProgress;
    private VideoListAdapter adapter;
    DataHelper database;
    ArrayList<History> history;
    HistoryAdapter hAdapter;
    TextView txtEmpty, btClear;
    private ImageButton favoriteButton;
    private CustomAutoCompleteView urlInput;
    private ImageView imgIcon;
    public RelativeLayout dicasinicio;
    public LinearLayout dicas;
    public TextView btnentendi;

    private boolean onLoad;

    /**
     * Intents of running DownloadService instances, keyed by the decimal database id of their
     * video, so id 7 maps to key "7"; the stored Intent is what stopService is later given.
     */
    private HashMap<String, Intent> downloadQueue;

    /**
     * Current snapshot of downloaded videos behind the drawer adapter; refresh replaces it from
     * the database.
     */
    private ArrayList<Video> videos;
    /**
     * Autocomplete adapter and list, rebuilt from matching history on each non-empty text change.
     */
    HistoryAdapter suggestAdapter;
    ArrayList<History> suggest;

    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;

    public SharedPreferences sp;

    /**
     * Wires views, listeners, the browser fragment and ads. The text watcher reads suggestAdapter,
     * which is only assigned further down, so it relies on no text change reaching it before that
     * assignment.
     */
    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Analytics
        App application = (App) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Navegando");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Configuracoes
        sp = getSharedPreferences("configuracoes", Context.MODE_PRIVATE);

        database = new DataHelper(this);

        // Downloaded videos, in the drawer beside the browser
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // Loaded once here; refresh later reloads the same query into the adapter.
        videos = database.getDownloadedVideos();
        adapter = new VideoListAdapter(this, R.layout.video_item, videos);
        mDrawerList.setAdapter(adapter);

        mTitle = mDrawerTitle = getTitle();

        loadingProgress = (ProgressBar) findViewById(R.id.loadingProgress);

        getSupportActionBar().setCustomView(R.layout.action_bar);
        // Combines home, up and custom view so the action_bar layout shows next to the home
        // button.
        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                        | ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_white_24dp);
        favoriteButton = (ImageButton) findViewById(R.id.favoriteButton);
        favoriteButton.setOnClickListener(this);

        urlInput = (CustomAutoCompleteView) findViewById(R.id.urlInput);

        imgIcon = (ImageView) findViewById(R.id.imgIcon);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action loads a page; returning false lets the editor's default
                // handling run too.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    BrowserFragment browse = getBrowserFragment();
                    if (browse != null) {
                        // YouTube addresses are never loaded; the fragment's alertYoutube runs
                        // instead, and the keyboard is hidden in both branches.
                        if (urlInput.getText().toString().contains("youtube.com")) {
                            browse.alertYoutube();
                        } else {
                            browse.loadUrl(urlInput.getText().toString());
                        }
                        hideKeyboard();
                    }
                }
                return false;
            }
        });
        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String text = urlInput.getText().toString();

                // Empty text leaves the previous suggestions in place.
                if (text != null && !text.isEmpty()) {

                    // Queries history entries matching the typed text, then sets a new adapter
                    // over them so the dropdown shows the new list.
                    suggest = database.getHistoryLike(text);
                    suggestAdapter.notifyDataSetChanged();
                    suggestAdapter = new HistoryAdapter(MainActivity.this, R.layout.history_item, suggest);

                    urlInput.setAdapter(suggestAdapter);

                }
            }
        });
        urlInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked row's tag is read as its History entry.
                History history = (History) view.getTag();
                BrowserFragment bf = getBrowserFragment();
                if (bf != null) {
                    // Unlike the Go path, the YouTube branch here leaves focus and keyboard as
                    // they are.
                    if (history.getUrl().contains("youtube.com")) {
                        bf.alertYoutube();
                    } else {
                        bf.loadUrl(history.getUrl());
                        urlInput.clearFocus();
                        hideKeyboard();
                    }
                }
            }
        });

        //Popular o autocomplete
        suggest = new ArrayList<>();
        // Starts from an empty list so an adapter exists before the first text change.
        suggestAdapter = new HistoryAdapter(MainActivity.this, R.layout.history_item, suggest);

        urlInput.setAdapter(suggestAdapter);

        // Created once, or kept from the saved state when the activity is recreated;
        // getBrowserFragment casts this field, so replacing it with another Fragment type would
        // make that cast throw.
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragment = fragmentManager.findFragmentById(R.id.frame_container);
        if (fragment == null) {
            fragment = new BrowserFragment();
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commit();
        }

        // Opens the WebView favicon store in an app-private directory so page icons can be saved
        // and looked up.
        WebIconDatabase.getInstance().open(getDir("icondir", MODE_PRIVATE).getPath());

        //Adsense
        MoneyMaker adsense = new MoneyMaker();
        adsense.showBanner(this);

        downloadQueue = new HashMap<String, Intent>();

        // When AppRater.app_launched returns false, an ExternalAdJSON is created with this
        // activity instead.
        if (!AppRater.app_launched(this)) {
            new ExternalAdJSON(this);
        }

        /*--------------*/
        /*Intersticial */
        /*--------------*/

        // Create an ad.
        interstitialSaida = new InterstitialAd(this);
        // The ad unit id comes from string resources; the ad starts loading right away so it may
        // be ready by the time showSaida runs.
        interstitialSaida.setAdUnitId(getString(R.string.ad_interstitial_garrido));

        // Create an ad request.
        AdRequest adRequestSaida = new AdRequest.Builder()
                .build();

        // Begin loading your interstitial.
        interstitialSaida.loadAd(adRequestSaida);

        // Set the AdListener.
        interstitialSaida.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            // Closing the ad continues to the download folder, so showSaida reaches openFolder
            // whether or not the ad was shown.
            @Override
            public void onAdClosed() {
                MainActivity.this.openFolder();
            }
        });

        /*--------------*/
        /*FIM - Intersticial */
        /*--------------*/

    }

    /**
     * Queues url with the system DownloadManager, named after the current page title and saved to
     * the public Downloads directory. tipo must be a MIME type containing a slash, such as
     * video/mp4, since its subtype becomes the extension. Example: title "Clip/One" with tipo
     * "video/MP4" gives "Clip_One.mp4"; an empty title gives "video.mp4".
     */
    public void file_download(String url, String tipo, Context ctx) {
        String title = getPageTitle();

        // Splits on "/"; with "a/b/c" only "b" is used, and anything after it is ignored.
        String[] tipos = tipo.split("\\/");

        if (title.isEmpty()) {
            title = "video";
        }

        Log.d("Download", "formato = " + tipos[1].toLowerCase());

        String fileName = fileNamePart(title) + "." + fileNamePart(tipos[1].toLowerCase());

        // Creates the Download folder on external storage if absent, the folder that
        // setDestinationInExternalPublicDir writes into.
        File direct = new File(Environment.getExternalStorageDirectory() + "/Download");

        if (!direct.exists()) {
            direct.mkdirs();
        }

        DownloadManager mgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);

        // Allows Wi-Fi or mobile data but not roaming, and keeps the notification visible while
        // running and after completion.
        request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false).setTitle("Download " + title)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        mgr.enqueue(request);

    }

    /**
     * Replaces each forward or backward slash with an underscore so a title can't add path
     * segments, e.g. "a\b/c" becomes "a_b_c".
     */
    private static String fileNamePart(String part) {
        return part.replaceAll("[/\\\\]", "_");
    }

    // Forwards download start, progress and finish broadcasts to the video list
    BroadcastReceiver receiver = new BroadcastReceiver() {
        // Start, finish and progress are handled alike: each passes the broadcast's Video extra to
        // addVideo.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Video video = (Video) intent.getSerializableExtra("video");

            if (action.equals(DownloadService.START_ACTION)) {
                addVideo(video);
            } else if (action.equals(DownloadService.FINISH_ACTION)) {
                addVideo(video);
            } else if (action.equals(DownloadService.PROGRESS_ACTION)) {
                addVideo(video);
            }

        }
    };

    public void addVideo(Video video) {
        adapter.addVideo(video);
    }

    /**
     * Reloads downloaded videos from the database and swaps the adapter contents while keeping the
     * same adapter.
     */
    public void refresh() {
        videos = database.getDownloadedVideos();
        adapter.clear();
        adapter.addAll(videos);
    }

    /**
     * Only a value of 100 acts, hiding the bar and resetting it to 0; any other value changes
     * nothing.
     */
    public void setLoadingProgress(int progress) {
        if (progress == 100) {
            loadingProgress.setVisibility(View.GONE);
            loadingProgress.setProgress(0);
        }
    }

    /**
     * Starts an ACTION_GET_CONTENT picker pointed at the external Download folder with any MIME
     * type.
     */
    public void openFolder() {
        File file = new File(Environment.getExternalStorageDirectory(), "Download");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(Uri.fromFile(file), "*/*");
        startActivity(intent);
    }

    public void show() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    InterstitialAd interstitial;
    InterstitialAd interstitialSaida;


    /**
     * Shows the loaded interstitial, whose close handler then opens the folder; if it isn't loaded
     * yet, the folder opens at once.
     */
    public void showSaida() {
        if (interstitialSaida.isLoaded()) {
            interstitialSaida.show();
        } else {
            openFolder();
        }
    }

    /**
     * Loads the data URI of the launching intent, if it has one, in the browser fragment.
     */
    public void performBrowserActions() {
        String url = getIntent().getDataString();
        if (url != null) {
            BrowserFragment b = getBrowserFragment();
            if (b != null) {
                b.loadUrl(url);
            }
        }
    }

    public void addDownloadService(String key, Intent intent) {
        downloadQueue.put(key, intent);
    }

    /**
     * Returns null when nothing is stored under key.
     */
    public Intent getDownloadService(String key) {
        Intent intent = null;
        try {
            intent = downloadQueue.get(key);
        } catch (Exception e) {
        }
        return intent;
    }

    /**
     * Stops the service for v and drops its entry, or does nothing if none is queued. The key
     * matches startDownload's only if v.getId() equals the row id that database.addVideo returned.
     */
    public void stopDownloadService(Video v) {
        String k = String.valueOf(v.getId());
        Intent intent = getDownloadService(k);
        if (intent != null) {
            stopService(intent);
            downloadQueue.remove(k);
        }
    }

    /**
     * Stops every queued service and removes each entry through the iterator, which empties the
     * map without a ConcurrentModificationException.
     */
    public void clearDownloadServices() {

        Iterator<Map.Entry<String, Intent>> iterator = downloadQueue.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Intent> entry = iterator.next();
            Intent i = entry.getValue();
            stopService(i);
            iterator.remove();
        }
    }

    /**
     * Records the download as a Video row with size 0, the current page title and address, and the
     * current time, then starts DownloadService with that Video. The service Intent is queued
     * under the row id from addVideo.
     */
    public void startDownload(String url, String type) {
        String title = getPageTitle();
        String source = getPageUrl();
        Video v = new Video();
        v.setTitle(title);
        v.setUrl(url);
        v.setSize(0L);
        v.setType(type);
        v.setSource(source);
        v.setDate(DataHelper.getDateTime());
        // The long row id is narrowed to int, so ids above Integer.MAX_VALUE would wrap.
        int id = (int) database.addVideo(v);
        Log.d("Video", "" + id);
        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("video", v);
        startService(intent);
        addDownloadService(String.valueOf(id), intent);
    }



    /**
     * Both getters return an empty string when there is no browser fragment.
     */
    public String getPageTitle() {
        BrowserFragment f = getBrowserFragment();
        return f == null ? "" : f.getTitle();
    }

    public String getPageUrl() {
        BrowserFragment f = getBrowserFragment();
        return f == null ? "" : f.getUrl();
    }

    /**
     * Goes through the fragment's load method, not the loadUrl used by the address bar.
     */
    public void loadUrl(String url) {
        BrowserFragment f = getBrowserFragment();
        if (f != null) {
            f.load(url);
        }
    }

    /**
     * Casts the single fragment hosted in frame_container; null until onCreate assigns it.
     */
    public BrowserFragment getBrowserFragment() {
        return (BrowserFragment) fragment;
    }


    public void setActionUrl(String url) {

        urlInput.setText(url);
    }

    /**
     * A null icon falls back to the generic world drawable.
     */
    public void setWebIcon(Bitmap icon) {
        if (icon == null) {
            imgIcon.setImageResource(R.drawable.ic_world);
        } else {
            imgIcon.setImageBitmap(icon);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the title in mTitle and shows it on the support action bar.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }


    /**
     * Every case breaks to the superclass call, so its result is what gets returned for all items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BrowserFragment f = getBrowserFragment();

        switch (item.getItemId()) {
            case android.R.id.home:
                String home;
                // The home page depends on locale: language codes containing "en" load the home
                // string resource, others load a fixed search page.
                if (Locale.getDefault().getLanguage().contains("en")) {
                    home = getString(R.string.home);
                } else {
                    home = "https://vimeo.com/search?q=";
                }
                loadUrl(home);
                break;

            case R.id.downloads:
                showSaida();
                break;
            case R.id.action_add:
                addBookmark();
                break;
            case R.id.action_history:
                Intent sintent = new Intent(this, HistoryActivity.class);
                startActivityForResult(sintent, REQUEST_HISTORY);
                break;
            case R.id.action_bookmarks:
                Intent b = new Intent(this, BookmarksActivity.class);
                startActivityForResult(b, REQUEST_BOOKMARK);
                break;
            case R.id.action_share:
                String url = getPageUrl();
                String title = getPageTitle();

                // The shared text is the title and URL separated by CRLF, or only the URL when the
                // title is null.
                if (url != null && url != "") {

                    String text;

                    if (title != null) {
                        text = title + "\r\n" + url;
                    } else {
                        text = url;
                    }

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.title_share_with)));
                }
                break;
            case R.id.action_refresh:
                if (f != null) {
                    f.refresh();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // History and bookmark screens both return the chosen address in the url extra; it loads
        // only on RESULT_OK and when URLUtil accepts it, and the icon resets to the default.
        switch (requestCode) {
            case REQUEST_HISTORY:
            case REQUEST_BOOKMARK:
                if (resultCode == RESULT_OK) {
                    String url = data.getExtras().getString("url");
                    if (URLUtil.isValidUrl(url)) {
                        loadUrl(url);
                        setWebIcon(null);
                    }
                }
                break;
            default:
                break;
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts sent while paused don't reach
        // the drawer list.
        IntentFilter filter = new IntentFilter(DownloadService.START_ACTION);
        filter.addAction(DownloadService.PROGRESS_ACTION);
        filter.addAction(DownloadService.FINISH_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(receiver);

    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the address bar's window token, so it closes the keyboard opened for that field.
        imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
    }

    /**
     * Opens AddBookmark with the current url and title as extras; does nothing without a browser
     * fragment.
     */
    public void addBookmark() {
        BrowserFragment f = getBrowserFragment();
        if (f != null) {
            String url = f.getUrl();
            String title = f.getTitle();

            Intent intent = new Intent(this, AddBookmark.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.favoriteButton:
                addCurrentPageToBookmarks();
                break;

            default:
                break;
        }

    }

    /**
     * Toggles the bookmark for the current page: an existing one is deleted and the star turns
     * off; otherwise one is saved, with the URL as title when the title is null, and the star
     * turns on.
     */
    public void addCurrentPageToBookmarks() {
        String url = getPageUrl();
        String title = getPageTitle();

        if (url != null) {
            if (title == null) {
                title = url;
            }

            if (database.isBookmark(url)) {
                database.deleteBookmarkByUrl(url);
                favoriteButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
            } else {
                Bookmark bm = new Bookmark();
                bm.setTitle(title);
                bm.setUrl(url);
                database.addBookmark(bm);
                favoriteButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
            }
        }
    }


    /**
     * Sets the star to match whether url is stored as a bookmark.
     */
    public void onLoadUrl(String url) {
        if (database.isBookmark(url)) {
            Log.d("Fav", "Favorite");
            favoriteButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_on));
        } else {
            Log.d("Fav", "Not Favorite");
            favoriteButton.setImageDrawable(getResources().getDrawable(android.R.drawable.btn_star_big_off));
        }
    }

    /**
     * The fragment's onBackPressed returning false means it didn't handle back, so the activity's
     * default back runs.
     */
    @Override
    public void onBackPressed() {
        BrowserFragment f = getBrowserFragment();
        if (f == null) {
            super.onBackPressed();
        } else if (!f.onBackPressed(this)) {
            super.onBackPressed();
        }
    }

}
