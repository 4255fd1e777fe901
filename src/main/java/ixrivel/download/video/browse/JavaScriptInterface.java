/*
 * Bridge object exposed to page JavaScript so a page can ask the browser fragment to open a URL.
 * Both setters return this so they can be chained, and both must be called before any script calls
 * loadUrl.
 */
package ixrivel.download.video.browse;

import android.webkit.JavascriptInterface;

import ixrivel.download.video.BrowserFragment;
import ixrivel.download.video.MainActivity;

public class JavaScriptInterface {
    private MainActivity mainActivity;
    private BrowserFragment browseFragment;

    public BrowserFragment getBrowseFragment() {
        return browseFragment;
    }

    public JavaScriptInterface setBrowseFragment(BrowserFragment browseFragment) {
        this.browseFragment = browseFragment;
        return this;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public JavaScriptInterface setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        return this;
    }

    @JavascriptInterface
    public void loadUrl(final String url) {
        // Bridge methods run on a WebView background thread, so the load is posted to the
        // activity's UI thread before it touches the fragment.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                browseFragment.loadUrl(url);
            }
        });
    }
}
