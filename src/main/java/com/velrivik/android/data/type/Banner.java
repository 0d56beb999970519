/*
 * Holds one banner's image URL, description, content URL and content. It has setters only, so no
 * value can be read back through this class.
 */
package com.velrivik.android.data.type;

public class Banner {
	private String imageUrl;
	private String description;
	private String contentUrl;
	private String content;

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
