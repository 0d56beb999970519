/*
 * Plain holder for one note's metadata and, once fetched, its HTML. Values pass through unchanged,
 * except that the last_updated_time setter turns null into "". Numeric flags are kept as int with
 * no range check.
 */
package com.velrivik.android.data.type;

/**
 * A saved article (note). The list from the server carries no HTML; it is filled in separately.
 */
public class NoteItem {
	private String id;
	private String title;
	private String description;
	private String last_updated_time = "";
	/**
	 * syncWithServer compares this with the stored version and fetches the note again when they
	 * differ. It is 0 when never set.
	 */
	private int versionID;
	private int isReadLater;
	private String icon;
	/**
	 * Starts as "", but setUrl stores null as given, so getUrl can return null.
	 */
	private String url = "";
	private String webImages = "";
	private String html;
	/**
	 * Only has a setter; this class never reads the value.
	 */
	private String isReplace;
	private int isModified;

	/** The cramID. */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/** "yyyy-MM-dd HH:mm", never null. */
	public String getLast_updated_time() {
		return last_updated_time;
	}
	public void setLast_updated_time(String last_updated_time) {
		this.last_updated_time = last_updated_time == null ? "" : last_updated_time;
	}
	public int getVersionID() {
		return versionID;
	}
	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}
	public int getIsReadLater() {
		return isReadLater;
	}
	public void setIsReadLater(int isReadLater) {
		this.isReadLater = isReadLater;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	/** Comma-separated image URLs. */
	public String getWebImages() {
		return webImages;
	}
	public void setWebImages(String webImages) {
		this.webImages = webImages;
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public void setIsReplace(String isReplace) {
		this.isReplace = isReplace;
	}
	public int getIsModified() {
		return isModified;
	}
	public void setIsModified(int isModified) {
		this.isModified = isModified;
	}
}
