/*
 * Parcelable data carrier describing one channel: id, title, image, description, URL, search
 * keyword, category name, type code, an added counter and a processing flag. The object is
 * flattened to a single ten-string array in writeToParcel and rebuilt from that same array by the
 * Parcel constructor, which CREATOR calls. The two sides agree only by array position, so any
 * field added, removed or reordered must change both methods together.
 */
package com.velrivik.android.data.type;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelDescriptionItem implements Parcelable {
	/**
	 * Defaults mean a freshly built item never holds null strings; the id starts as "0", not
	 * empty.
	 */
	private String id = "0";
	private String image = "";
	private String title = "";
	private String description = "";
	private int added = 0;
	private String channelUrl = "";
	private boolean processing = false;
	private String mashupType = "";
	private String categoryeEnglishName = "";
	private String searchKeyword = "";
	public String getSearchKeyword() {
		return searchKeyword;
	}
	public void setSearchKeyword(String searchKeyword) {
		this.searchKeyword = searchKeyword;
	}
	public boolean isProcessing() {
		return processing;
	}
	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public String getChannelUrl() {
		return channelUrl;
	}
	public void setChannelUrl(String channelUrl) {
		this.channelUrl = channelUrl;
	}
	public int getAdded() {
		return added;
	}
	public void setAdded(int added) {
		this.added = added;
	}
	public ChannelDescriptionItem() {}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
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
	/**
	 * Type and setType read and write the mashupType field; the value is a string code such as
	 * MashupType abbreviations, stored unconverted.
	 */
	public String getType() {
		return mashupType;
	}
	public void setType(String type) {
		this.mashupType = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The array order (id, keyword, description, type, URL, title, image, added, processing,
		// category) is not the field order; the Parcel constructor relies on exactly this order.
		dest.writeStringArray(new String[] {
			this.getId(),
			this.getSearchKeyword(),
			this.getDescription(),
			this.getType(),
			this.getChannelUrl(),
			this.getTitle(),
			this.getImage(),
			String.valueOf(this.getAdded()),
			String.valueOf(this.isProcessing()),
			this.getCategoryeEnglishName()
		});
	}
	/**
	 * Reads the ten strings back by index in the same order writeToParcel wrote them. For example
	 * added=3 travels as "3" at index 7 and is restored by Integer.parseInt; processing travels as
	 * "true" or "false" at index 8.
	 */
	public ChannelDescriptionItem(Parcel in) {
		String[] data = new String[10];
		in.readStringArray(data);
		this.setId(data[0]);
		this.setSearchKeyword(data[1]);
		this.setDescription(data[2]);
		this.setType(data[3]);
		this.setChannelUrl(data[4]);
		this.setTitle(data[5]);
		this.setImage(data[6]);
		this.setAdded(Integer.parseInt(data[7]));
		this.setProcessing(Boolean.parseBoolean(data[8]));
		this.setCategoryeEnglishName(data[9]);
	}
	/**
	 * Raw (untyped) Creator used by the Parcel framework to rebuild items and typed arrays of
	 * them.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public ChannelDescriptionItem createFromParcel(Parcel in) {
			return new ChannelDescriptionItem(in);
		}
		public ChannelDescriptionItem[] newArray(int size) {
			return new ChannelDescriptionItem[size];
		}
 	};
	public String getCategoryeEnglishName() {
		return categoryeEnglishName;
	}
	public void setCategoryeEnglishName(String categoryeEnglishName) {
		this.categoryeEnglishName = categoryeEnglishName;
	}
}
