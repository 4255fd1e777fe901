/*
 * Stores site icons as PNG files in the app's private "icondir" directory, one file per host, and
 * reads them back as Bitmaps. save and get build the same file name from the URL's host, so an
 * icon saved for one page is found for any page on that host, and a newer save overwrites it.
 */
package ixrivel.download.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class IconCache {
	Context context;
	
	public IconCache(Context c) {
		this.context = c;
	}
	
	public Bitmap get(String url) {
		Bitmap r = null;
		
		// 0 indicates app can access file only
		File mydir = context.getDir("icondir", Context.MODE_PRIVATE);
		mydir.mkdir();
		
		String name;
		try {
			name = mydir.getAbsolutePath() + "/" + (new URL(url)).getHost().replace("/","").replace(":","");
			File imgFile = new  File(name);
			if( imgFile.exists() ){
			    // decodeFile returns null if the file cannot be decoded, so callers must handle
			    // null even when the file exists.
			    r = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			}
		} catch (MalformedURLException e) {
		}
		
		return r;
	}
	
	public boolean save(Bitmap bmp, String url){
		boolean r = false;
		
		// A null bitmap returns false without touching disk.
		if( bmp != null ) {
			// 0 indicates app can access file only
			File mydir = context.getDir("icondir", Context.MODE_PRIVATE);
			mydir.mkdir();
			
			String name;
			try {
				name = mydir.getAbsolutePath() + "/" + (new URL(url)).getHost().replace("/","").replace(":","");
				FileOutputStream out = null;
				
				try {
					out = new FileOutputStream(name);		
					// PNG is lossless, so the quality value 100 has no effect on the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
					r = true;
				} catch (Exception e) {
				    e.printStackTrace();
				} finally {
					try{
						if (out != null) {
				           out.close();
				        }
				    } catch (IOException e) {
				    	e.printStackTrace();
				    	// A failed close reports false even when compress succeeded.
				    	r = false;
				    }
				}
			} catch (MalformedURLException e) {
			}
		}
		
		return r;
	}
}
