/*
 * A saved page as a plain record: a numeric id, a title and a URL, each read and written through
 * its own getter and setter.
 */
package ixrivel.download.video.entity;

public class Bookmark {
	private int id;
	private String title;
	private String url;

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
}
