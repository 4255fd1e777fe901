/*
 * Holds one ad offer's values for the ad dialog: title and message, the two button labels, the
 * target URL, the force and block flags, and the icon both as a URL and as a decoded bitmap.
 * Nothing here fetches or checks anything; fields stay null or false until their setters run.
 */
package ixrivel.download.video.utils;

import android.graphics.Bitmap;

/**
 * One external ad record, as ExternalAdJSON reads it from the ad server.
 */
public class AdJSON {
	private String id;
	private String package_;
	/**
	 * AdsTest shows a forced offer coming back even after the user pressed No.
	 */
	private boolean force;
	/**
	 * AdsTest shows that a blocking offer's dialog cannot be cancelled and hides its No button.
	 */
	private boolean block;
	private String title;
	private String message;
	private String url;
	private String language;
	private String labelYes;
	private String labelNo;
	private Bitmap icon;
	private String iconUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setPackage(String package_) {
		this.package_ = package_;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLabelYes() {
		return labelYes;
	}

	public void setLabelYes(String labelYes) {
		this.labelYes = labelYes;
	}

	public String getLabelNo() {
		return labelNo;
	}

	public void setLabelNo(String labelNo) {
		this.labelNo = labelNo;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
