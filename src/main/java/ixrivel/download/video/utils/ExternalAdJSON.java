/*
 * Fetches one ad description as JSON in the background, builds an AdJSON from it and shows it as
 * an alert dialog. Creating the object starts AdParse at once; doInBackground builds the query and
 * parses the fields, and onPostExecute hands the result to showAd. showAd remembers in shared
 * preferences, per ad id, that the user has answered, and the dialog is not shown again unless the
 * ad is forced. The context must be an Activity, since onPostExecute casts it to one and the
 * dialog needs one.
 */
package ixrivel.download.video.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ExternalAdJSON {

	SharedPreferences.Editor editor;
	SharedPreferences prefs;
	
	Context mContext ; 
	/** tags*/
	public static String URL = "http://ads.example/json.php";
	/**
	 * Keys read from the JSON response in doInBackground.
	 */
	public static String TAG_ID = "id";

	public static String TAG_FORCE = "force";
	public static String TAG_BLOCK = "block";
	
	public static String TAG_PACKAGE = "package";
	public static String TAG_URL = "url";
	public static String TAG_ICON = "icon";
	
	public static String TAG_TITLE = "title";
	public static String TAG_MESSAGE = "message";
	public static String TAG_LANGUAGE = "language";
	public static String TAG_STR_YES = "str_yes";
	public static String TAG_STR_NO = "str_no";

	public ExternalAdJSON(Context context) {
		super();
		this.mContext = context;

		// Preferences file "ad_json" holds one "dontshowagain_<id>" flag for each ad id.
		prefs = mContext.getSharedPreferences("ad_json", 0);
		editor   = prefs.edit();

		// The fetch starts here, so the constructor must run on the main thread for onPostExecute
		// to run there.
		new AdParse().execute();

	}

	public String getApplicationPackage(){

		return this.mContext.getPackageName();

	}
	/**
	 * Verifica se o usuario deixou de ver o dialogo anterior
	 * Caso não, mostra o dialogo
	 * @param ad
	 */
	public void showAd(final AdJSON ad){

		final String code = "dontshowagain_"+ad.getId();

		Log.d("CODE",code);

		// A forced ad is shown even when its flag is already set.
		if(!prefs.getBoolean(code, false) || ad.isForce()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
			String message = ad.getMessage();

			builder.setMessage(message)
			.setTitle(ad.getTitle())
			.setPositiveButton(ad.getLabelYes(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Either button stores the flag, so any answer stops the ad from appearing
					// again unless it is forced.
					editor.putBoolean(code, true);
					editor.commit();
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getUrl())));

					dialog.dismiss();
				}
			});
			
			// A blocking ad has no negative button and cannot be cancelled, so only the positive
			// button, which opens the ad's URL, closes it.
			if(ad.isBlock())
				builder.setCancelable(false);
			else
				builder.setNegativeButton(ad.getLabelNo(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(editor!=null){
							editor.putBoolean(code, true);
							editor.commit();
						}
						dialog.dismiss();
					}
				});

			if(ad.getIcon()!=null){
				BitmapDrawable bmp = new BitmapDrawable(ad.getIcon());
				builder.setIcon(bmp);
			}

			AlertDialog alert = builder.create();

			alert.show();
		}


	}
	
	/**
	 * Returns null for any status other than 200 or when the bytes cannot be decoded, and the
	 * dialog then shows without an icon.
	 */
	private Bitmap downloadBitmap(String url) throws IOException {
	    
		HttpUriRequest request = new HttpGet(url);
	    HttpClient httpClient = new DefaultHttpClient();
	    HttpResponse response = httpClient.execute(request);
	    
	    StatusLine statusLine = response.getStatusLine();
	    int statusCode = statusLine.getStatusCode();
	    Bitmap bitmap = null;
	    if (statusCode == 200) {
	        
	    	HttpEntity entity = response.getEntity();
	        byte[] bytes = EntityUtils.toByteArray(entity);
	 
	        bitmap = BitmapFactory
	                .decodeByteArray(bytes, 0, bytes.length);
	    }
	    return bitmap;
	}

	private class AdParse extends AsyncTask<String, String, AdJSON> {

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AdJSON doInBackground(String... args) {
			AdJSON result = null;

			JSONParser jParser = new JSONParser();

			// The query carries the app's package name and the device language, for example
			// "?package=<package>&language=en".
			String url = URL+"?";

			url=url+"package="+getApplicationPackage();
			url=url+"&language="+Locale.getDefault().getLanguage();

			Log.d("URL",url);

			JSONObject json = jParser.getJSONFromUrl(url);
			if (json == null) {
				return null;
			}
			try {

				// A missing key or a failed icon download throws before result is set, so the
				// method returns null and no dialog is shown.
				String id = json.getString(TAG_ID);

				String package_ = json.getString(TAG_PACKAGE);
				boolean force = json.getBoolean(TAG_FORCE);
				boolean block = json.getBoolean(TAG_BLOCK);

				String title = json.getString(TAG_TITLE);
				String message = json.getString(TAG_MESSAGE);

				String url_ = json.getString(TAG_URL);
				String icon = json.getString(TAG_ICON);

				String language = json.getString(TAG_LANGUAGE);

				String labelYes = json.getString(TAG_STR_YES);
				String labelNo = json.getString(TAG_STR_NO);

				Bitmap bmp = null;
				// An empty icon field skips the image request.
				if(!icon.isEmpty()){
					bmp = downloadBitmap(icon);
				}

				result = new AdJSON();
				result.setId(id);
				
				result.setPackage(package_);
				result.setForce(force);
				result.setBlock(block);
				
				result.setTitle(title);
				result.setMessage(message);
				
				result.setUrl(url_);
				
				result.setLanguage(language);
				
				result.setLabelNo(labelNo);
				result.setLabelYes(labelYes);
				
				result.setIcon(bmp);
				result.setIconUrl(icon);

			}catch(Exception e){

			}
			return result;
		}

		@Override
		protected void onPostExecute(AdJSON ad) {
			// not on a screen that was closed while the ad was fetched
			if(ad!=null && !((Activity) mContext).isFinishing())
				showAd(ad);
		}

	}
}
