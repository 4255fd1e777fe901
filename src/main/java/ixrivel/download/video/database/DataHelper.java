/*
 * Wraps a bundled SQLite file holding video, bookmark and history tables, and copies it out of the
 * app assets when it is missing at construction. Every read or write opens the file at
 * databasePath, runs its statement and closes it again, so no connection is kept between calls.
 * The public database field only points at the last handle opened. Readers map rows into Video,
 * History and Bookmark objects and return empty lists rather than null; getVideoById alone returns
 * null when nothing matches.
 */
package ixrivel.download.video.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ixrivel.download.video.entity.Bookmark;
import ixrivel.download.video.entity.History;
import ixrivel.download.video.entity.Video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataHelper {
	public String databasePath = "";
	public String databaseName = "library.sqlite";
	public SQLiteDatabase database = null;
	public File databaseFile;
	
	Context mContext;
	
	public DataHelper(Context context) {
		mContext = context;
		// The same path is used for the existence check, the asset copy and every later open.
		databasePath = "data/data/" + context.getPackageName() + "/" + databaseName;
		databaseFile = new File(databasePath);
		
		// copy the bundled database from assets on first use
		if (databaseFile.exists() == false) {
			// A failed copy is only printed, so construction still completes and later opens
			// depend on whatever exists at the path.
			try {
				deployDataBase(databaseName, databasePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Streams the asset of the given name into targetPath in 1024-byte chunks. read returns -1 at
     * end of stream, which ends the loop, and the output is flushed before both streams close.
     */
    private void deployDataBase(String databaseName, String targetPath) throws IOException {
        InputStream myInput = mContext.getAssets().open(databaseName);
        OutputStream myOutput = new FileOutputStream(targetPath);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }
	
	/*
	 * FUNCTION
	 * */
	
	public long addVideo(Video entity) {
		ContentValues queryValues = new ContentValues();
		queryValues.put("path", entity.getFilePath());
		queryValues.put("url", entity.getUrl());
		queryValues.put("filesize", entity.getSize());
		queryValues.put("type", entity.getType());
		queryValues.put("source", entity.getSource());
		queryValues.put("title", entity.getTitle());
		queryValues.put("date", getDateTime());

		// The row id is narrowed to int for the entity. A write that fails comes back as -1, or 0
		// if an exception was thrown, and that value is still set as the id.
		long id = insert(queryValues, "video");
		entity.setId((int) id);
		// Writes the path column again on the new row, matched by the id just assigned.
		setVideoField(entity.getId(), "path", entity.getFilePath());

		return id;
	}
	
	public int addBookmark(Bookmark entity) {
        long id;

        // A URL that is already stored returns 0 at once, so bookmarks stay unique by URL.
        // Otherwise the new row id is returned.
        if (isBookmark(entity.getUrl())) {
            return 0;
        } else {
            ContentValues queryValues = new ContentValues();
            queryValues.put("title", entity.getTitle());
            queryValues.put("url", entity.getUrl());
            id = insert(queryValues, "bookmark");

            return (int) id;
        }
    }

	public int addHistory(History entity) {
		ContentValues queryValues = new ContentValues();
		queryValues.put("title", entity.getTitle());
		queryValues.put("url", entity.getUrl());
		// History rows are not deduplicated on insert; getHistory and getHistoryLike collapse
		// repeats with GROUP BY.
		queryValues.put("date", getDateTime());

		int id = (int) insert(queryValues, "history");

		return id;
	}
	
	public boolean deleteVideo(Video obj) {
		// Matches on the entity's id alone and returns true only when at least one row was
		// removed.
		return delete("video", "id = \"" + obj.getId() + "\"");
	}

    public boolean deleteBookmark(Bookmark obj) {
        return delete("bookmark", "id = \"" + obj.getId() + "\"");
    }

    public boolean deleteBookmarkByUrl(String url) {
        // The URL is escaped into a quoted SQL literal. A null URL becomes the text null through
        // String.valueOf and matches only that literal.
        return delete("bookmark", "url = " + DatabaseUtils.sqlEscapeString(String.valueOf(url)));
    }

    public boolean isBookmark(String url) {
        Cursor cursor;
        database          = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
        // count(*) yields one row even when nothing matches, so the answer comes from TOTAL. For
        // example, two saved copies of a URL give 2 and true, and none gives 0 and false.
        String query      = "SELECT count(*) as TOTAL FROM bookmark WHERE url = ?;";
        // The URL is bound as a parameter, so quotes inside it need no escaping.
        cursor            = database.rawQuery(query, new String[] { String.valueOf(url) });
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            database.close();
            return false;
        } else {
            cursor.moveToFirst();
            int total = cursor.getInt(cursor.getColumnIndex("TOTAL"));
            cursor.close();
            database.close();

            if (total > 0) {
                return true;
            } else {
                return false;
            }

        }
    }

	/*
	 * OTHER FUNCTION
	 * */
	
	public long insert(ContentValues contentValues, String table) {
		// Each write opens its own connection and closes it before returning.
		// SQLiteDatabase.insert returns -1 when the row cannot be written, and the starting 0
		// remains if an exception is thrown before assignment.
		database = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		long id = 0;
		
		try {
			id = database.insert(table, null, contentValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {}
		database.close();
		
		return id;
	}
	
	public boolean update(ContentValues contentValues, String table, String whereClause) {
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		int rows = 0;
		
		try {
			// whereClause is passed without arguments, so it must be a complete SQL condition,
			// like the id clause built by setVideoField.
			rows = this.database.update(table, contentValues, whereClause, null);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {}
		
		this.database.close();
		// False covers both the case where no row matched and the case where an exception was
		// swallowed.
		return (rows > 0) ? true : false;
	}

	public boolean truncateHistory () {
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		int rows = 0;

        try {
            // The where clause 1 is true for every row, so the whole table is cleared and the
            // number removed is counted. A table that is already empty gives false.
            rows = this.database.delete("history", "1", null);
            this.database.setTransactionSuccessful();
        } catch (Exception e) {}

		this.database.close();
		return (rows > 0) ? true : false;
	}

	public boolean delete(String table, String whereClause) {
		this.database = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		int rows = 0;
		
		try {
			rows = this.database.delete(table, whereClause, null);
			this.database.setTransactionSuccessful();
		} catch (Exception e) {}
		
		this.database.close();
		return (rows > 0) ? true : false;
	}
	
	/*
	 * UTILS FUNCTION
	 * */
	
	public boolean setVideoField (int id, String field, String value) {
		// Updates one named column of the video row with the given id. field is used directly as
		// the column name, so it must match the table schema.
		ContentValues cv = new ContentValues();
		cv.put(field, value);
		boolean status = update(cv, "video", "id = \"" + id + "\"");
		return status;
	}
	
	/*
	 * OBJECT FUNCTION
	 * */

	public Video getVideoById (int id) {
		Video entity       = new Video();
		Cursor cursor;
		// id is an int, so building it into the SQL string cannot inject text.
		String query      = "SELECT * FROM video WHERE id = " + id + ";";
		database = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		cursor = database.rawQuery(query, null);
		
		// When no row matches, the method returns null instead of an empty Video.
		if (cursor == null || cursor.getCount() == 0) {
			entity = null;
			cursor.close();
			database.close();
		} else {
			cursor.moveToFirst();
			int progress = cursor.getInt(cursor.getColumnIndex("progress"));
			entity = new Video();
			entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
			entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
			entity.setPath(cursor.getString(cursor.getColumnIndex("path")));
			entity.setSize(cursor.getInt(cursor.getColumnIndex("filesize")));
			entity.setType(cursor.getString(cursor.getColumnIndex("type")));
			entity.setSource(cursor.getString(cursor.getColumnIndex("source")));
			entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
			// Completion is derived rather than stored: a progress of 100 means completed, and
			// anything less, such as 40, means not completed.
			entity.setCompleted(progress == 100);
			// The downloading column is read as a flag where only 1 counts as true.
			entity.setDownloading(cursor.getInt(cursor.getColumnIndex("downloading")) == 1);
			entity.setProgress(progress);
			cursor.close();
			database.close();
		}

		return entity;
	}

	public ArrayList<Video> getDownloadedVideos () {
		ArrayList<Video> dataList = new ArrayList<Video>();
		Cursor cursor;
		database          = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		// Only finished rows are returned, so every Video here has progress 100, completed true
		// and downloading false, with the newest id first.
		String query      = "SELECT * FROM video WHERE progress = 100 AND downloading = 0 ORDER BY id DESC;";
		cursor            = database.rawQuery(query, null);
		// With no matching rows the list is returned empty rather than null.
		if (cursor == null || cursor.getCount() == 0) {
			cursor.close();
			database.close();
		} else {
			cursor.moveToFirst();
			do {
				int progress = cursor.getInt(cursor.getColumnIndex("progress"));
				Video entity = new Video();
				entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				entity.setPath(cursor.getString(cursor.getColumnIndex("path")));
				entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.setType(cursor.getString(cursor.getColumnIndex("type")));
				entity.setSource(cursor.getString(cursor.getColumnIndex("source")));
				entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
				entity.setCompleted(progress == 100);
				entity.setDownloading(cursor.getInt(cursor.getColumnIndex("downloading")) == 1);
				entity.setProgress(progress);
				dataList.add(entity);
			} while (cursor.moveToNext());
			cursor.close();
			database.close();
			Log.d("VideoLog", "query: " + query);
		}
		
		return dataList;
	}

	public ArrayList<History> getHistoryLike (String inputString) {
		ArrayList<History> dataList = new ArrayList<History>();
		Cursor cursor;
		database          = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		// GROUP BY url keeps one row per URL, and SQLite chooses which duplicate's id, title and
		// date come back. LIMIT caps the result at 100 entries.
		String query      = "SELECT * FROM history WHERE url LIKE ? GROUP BY url ORDER BY id DESC LIMIT 100;";
		// The input is wrapped as %input%, so it matches anywhere in the URL. For example, news
		// becomes %news%. Any % or _ in the input also acts as a wildcard.
		cursor            = database.rawQuery(query, new String[] { "%" + inputString + "%" });
		if (cursor == null || cursor.getCount() == 0) {
			cursor.close();
			database.close();
		} else {
			cursor.moveToFirst();
			do {
				History entity = new History();
				entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
				dataList.add(entity);
			} while (cursor.moveToNext());
			cursor.close();
			database.close();
		}

		return dataList;
	}
	
	public ArrayList<History> getHistory () {
		ArrayList<History> dataList = new ArrayList<History>();
		Cursor cursor;
		database          = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
		// Returns one entry per distinct title and URL pair, newest id first, with no limit.
		String query      = "SELECT * FROM history GROUP BY title, url ORDER BY id DESC;";
		cursor            = database.rawQuery(query, null);
		if (cursor == null || cursor.getCount() == 0) {
			cursor.close();
			database.close();
		} else {
			cursor.moveToFirst();
			do {
				History entity = new History();
				entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
				dataList.add(entity);
			} while (cursor.moveToNext());
			cursor.close();
			database.close();
		}

		return dataList;
	}

    public ArrayList<Bookmark> getBookmarkCollection () {
        ArrayList<Bookmark> dataList = new ArrayList<Bookmark>();
        Cursor cursor;
        database          = SQLiteDatabase.openDatabase(this.databasePath, null , 0);
        // Lists bookmarks with the newest first; only id, url and title are read.
        String query      = "SELECT * FROM bookmark ORDER BY id DESC;";
        cursor            = database.rawQuery(query, null);
        if (cursor == null || cursor.getCount() == 0) {
            cursor.close();
            database.close();
        } else {
            cursor.moveToFirst();
            do {
                Bookmark entity = new Bookmark();
                entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
                entity.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                dataList.add(entity);
            } while (cursor.moveToNext());
            cursor.close();
            database.close();
        }

        return dataList;
    }
	
	public static String getDateTime() {
	    // Creates a fresh formatter on each call, so no SimpleDateFormat instance is shared across
	    // threads. The time is the device's local time in fixed-width fields.
	    SimpleDateFormat dateFormat = new SimpleDateFormat(
	            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	    Date date = new Date();
	    return dateFormat.format(date);
	}
}
