/*
 * Plain holder for a fetched page and its two flags. HTML and images start as "", and their
 * setters map null to "". cramID, title and url stay null until they are set.
 */
package com.velrivik.android.data.type;

/**
 * A page body: web clip, readability page or note. HTML and images are never null; images is a
 * comma-separated list of image URLs.
 */
public class WebContent {
	private String cramID;
	private String title;
	private String url;
	private String HTML = "";
	private String images = "";
	/**
	 * Both flags start false, and only their setters change them.
	 */
	private boolean success = false;
	private boolean dirty = false;

	public String getCramID() {
		return cramID;
	}
	public void setCramID(String cramID) {
		this.cramID = cramID;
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
	public String getHTML() {
		return HTML;
	}
	public void setHTML(String HTML) {
		this.HTML = HTML == null ? "" : HTML;
	}
	public String getImages() {
		return images;
	}
	public void setImages(String images) {
		this.images = images == null ? "" : images;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
