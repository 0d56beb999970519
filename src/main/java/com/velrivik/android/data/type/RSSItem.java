/*
 * Holds one feed item: text, image and its size, link, times, item id, channel id and a dirty
 * flag. Only description is kept non-null, by its setter turning null into ""; the other strings
 * pass through unchanged.
 */
package com.velrivik.android.data.type;

public class RSSItem {
	private String title;
	private String description = "";
	/**
	 * download in OfflineImageDownloader treats null, "" and "null" alike and only clears the
	 * view.
	 */
	private String image;
	private String link;
	private String updateTime;
	private String itemId;
	/**
	 * Both the width and the height are 0 when never set.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Starts false, and only setDirty changes it.
	 */
	private boolean dirty;
	private String cramID;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/** Never null. */
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}
	/** May be "" or "null" when the item has no image. */
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public int getImageWidth() {
		return imageWidth;
	}
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}
	public int getImageHeight() {
		return imageHeight;
	}
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	/** The channel the item belongs to. */
	public String getCramID() {
		return cramID;
	}
	public void setCramID(String cramID) {
		this.cramID = cramID;
	}
}
