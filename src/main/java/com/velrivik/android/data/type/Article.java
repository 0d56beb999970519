/*
 * Carries one reader page between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must list the six strings in the same order, because a Parcel is read
 * back by position. CREATOR is what the platform calls to rebuild the object.
 */
package com.velrivik.android.data.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One page of the reader. cramID is null for an RSS article and holds the note id for a saved
 * note; articleID is the RSS item id (null for notes). Both nulls survive parcelling.
 */
public class Article implements Parcelable {
	private String title;
	private String description;
	/**
	 * Starts as "" so that getLink is non-null even before setLink is called.
	 */
	private String link = "";
	private String image;
	private String cramID;
	private String articleID;

	public Article() {}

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
	/** Never null. */
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link == null ? "" : link;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getCramID() {
		return cramID;
	}
	public void setCramID(String cramID) {
		this.cramID = cramID;
	}
	public String getArticleID() {
		return articleID;
	}
	public void setArticleID(String articleID) {
		this.articleID = articleID;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(link);
		dest.writeString(image);
		dest.writeString(cramID);
		dest.writeString(articleID);
	}
	private Article(Parcel in) {
		title = in.readString();
		description = in.readString();
		// Read back exactly as written. Since link is non-null whenever it is written, the
		// non-null rule still holds after unparcelling.
		link = in.readString();
		image = in.readString();
		cramID = in.readString();
		articleID = in.readString();
	}
	public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			return new Article(in);
		}
		public Article[] newArray(int size) {
			return new Article[size];
		}
	};
}
