/*
 * Describes one download and derives what the screens need from it: where its file lives, a
 * percent label, a date relative to now, a video thumbnail, and removal of its database row
 * through DataHelper. Several of these hang on getFilePath, so the id and type should be set
 * before the file is named, because a record with no stored path is named from them.
 */
package ixrivel.download.video.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import ixrivel.download.video.App;
import ixrivel.download.video.database.DataHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A download; travels between the activity and DownloadService as the "video" extra.
 */
public class Video implements Serializable {
	private int id;
	private String title;
	private String url;
	private long size;
	private String type;
	private String source;
	private String date;
	private String path;
	private int progress;
	private boolean completed;
	private boolean downloading;

	/**
	 * The path read from the database, or a file in the download folder named from the id and the
	 * MIME subtype, e.g. 7.mp4 for video/mp4.
	 */
	public String getFilePath() {
		if (path != null) {
			return path;
		}
		// String.valueOf turns a null type into "null", giving a name like 7.null instead of an
		// exception; a type with no slash is used whole, so "MP4" gives 7.mp4.
		String[] types = String.valueOf(type).split("/");
		return App.getDownloadDirectoryPath() + "/" + id + "." + types[types.length - 1].toLowerCase();
	}

	public String getStatusString() {
		return progress + "%";
	}

	/**
	 * The date written by DataHelper.getDateTime, relative to now ("5 minutes ago").
	 */
	public String getRelativeDateString() {
		try {
			// The pattern is parsed in the device's default time zone; a null date makes parse
			// throw NullPointerException, which the catch below turns into returning the date
			// unchanged.
			long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date).getTime();
			return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
		} catch (ParseException | NullPointerException e) {
			return date;
		}
	}

	public Bitmap getThumbnail() {
		// Decodes a frame from the file on every call; createVideoThumbnail gives null when it
		// cannot read one.
		return ThumbnailUtils.createVideoThumbnail(getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
	}

	public boolean delete(Context context) {
		// Opens a new DataHelper for each call and passes on the boolean that deleteVideo returns.
		return new DataHelper(context).deleteVideo(this);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
