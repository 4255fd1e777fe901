/*
 * A visited page as a plain record: id, title and URL with getters and setters, and a date string
 * that this class only accepts through setDate.
 */
package ixrivel.download.video.entity;

public class History {
	private int id;
	private String title;
	private String url;
	private String date;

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

	public void setDate(String date) {
		this.date = date;
	}
}
