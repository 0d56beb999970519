/*
 * A bookmark's id, label and URL; only the id has a getter.
 */
package com.velrivik.android.data.type;

public class BookmarkItem {
	private String id;
	private String label;
	private String url;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
