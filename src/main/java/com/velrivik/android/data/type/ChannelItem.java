/*
 * Holds one channel's display fields, ordering and sync flags, and moves the whole record between
 * components as a Parcelable. Most getters and setters are plain. Where the setters use notNull,
 * null becomes "", which keeps image, url and the staged *New fields non-null. writeToParcel and
 * the private Parcel constructor must keep the same field order, since a Parcel is read back by
 * position. The enum is sent as its abbreviation and each boolean as 1 or 0.
 */
package com.velrivik.android.data.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A channel the user subscribes to. A null id means a channel shown in preview mode. The *New
 * fields stage content that replaces the current values once the channel is marked clean; ""
 * means nothing is staged.
 */
public class ChannelItem implements Parcelable {
	/**
	 * Left null by the no-argument constructor.
	 */
	private String id;
	private String title = "";
	private String description = "";
	private String subtitle1 = "";
	private String subtitle2 = "";
	private String image = "";
	private String url = "";
	private String contentUpdateTime = "";
	/**
	 * Null until set, and a null survives parcelling.
	 */
	private MashupType mashType;
	private boolean active = true;
	/**
	 * Starts at 0; no range is enforced here.
	 */
	private int order = 0;
	private String CCID;
	private boolean dirty = false;
	private boolean refreshing = false;
	private String lastUpdateTime;
	private String descriptionNew = "";
	private String imageNew = "";
	private String subtitle1New = "";
	private String subtitle2New = "";
	private String contentUpdateTimeNew = "";

	public ChannelItem() {}

	/**
	 * Shared by the setters that keep a value non-null; for example, setImage(null) stores "".
	 */
	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * Unlike setImage, this setter and those for description and the two subtitles store null as
	 * given. Those getters can therefore return null even though the fields start as "".
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSubtitle1() {
		return subtitle1;
	}
	public void setSubtitle1(String subtitle1) {
		this.subtitle1 = subtitle1;
	}
	public String getSubtitle2() {
		return subtitle2;
	}
	public void setSubtitle2(String subtitle2) {
		this.subtitle2 = subtitle2;
	}
	/** Never null. */
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = notNull(image);
	}
	/** Never null. */
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = notNull(url);
	}
	/** "yyyy-MM-dd HH:mm:ss" */
	public String getContentUpdateTime() {
		return contentUpdateTime;
	}
	/**
	 * The format is not checked; the string is stored as given.
	 */
	public void setContentUpdateTime(String contentUpdateTime) {
		this.contentUpdateTime = contentUpdateTime;
	}
	public MashupType getMashType() {
		return mashType;
	}
	public void setMashType(MashupType mashType) {
		this.mashType = mashType;
	}
	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public String getCCID() {
		return CCID;
	}
	public void setCCID(String CCID) {
		this.CCID = CCID;
	}
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	/** Not stored in the database. */
	public boolean isRefreshing() {
		return refreshing;
	}
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}
	/** Local time of the last refresh. */
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
	public String getDescriptionNew() {
		return descriptionNew;
	}
	public void setDescriptionNew(String descriptionNew) {
		this.descriptionNew = notNull(descriptionNew);
	}
	public String getImageNew() {
		return imageNew;
	}
	public void setImageNew(String imageNew) {
		this.imageNew = notNull(imageNew);
	}
	public String getSubtitle1New() {
		return subtitle1New;
	}
	public void setSubtitle1New(String subtitle1New) {
		this.subtitle1New = notNull(subtitle1New);
	}
	public String getSubtitle2New() {
		return subtitle2New;
	}
	public void setSubtitle2New(String subtitle2New) {
		this.subtitle2New = notNull(subtitle2New);
	}
	public String getContentUpdateTimeNew() {
		return contentUpdateTimeNew;
	}
	public void setContentUpdateTimeNew(String contentUpdateTimeNew) {
		this.contentUpdateTimeNew = notNull(contentUpdateTimeNew);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(subtitle1);
		dest.writeString(subtitle2);
		dest.writeString(image);
		dest.writeString(url);
		dest.writeString(contentUpdateTime);
		// A null type is written as a null string, which the constructor below turns back into
		// null without calling MashupType.get.
		dest.writeString(mashType == null ? null : mashType.getAbbreviation());
		// Booleans are written with writeInt; on reading, 1 gives true and any other value gives
		// false.
		dest.writeInt(active ? 1 : 0);
		dest.writeInt(order);
		dest.writeString(CCID);
		dest.writeInt(dirty ? 1 : 0);
		// Included so that a copy passed to another component keeps the current refreshing state.
		dest.writeInt(refreshing ? 1 : 0);
		dest.writeString(lastUpdateTime);
		dest.writeString(descriptionNew);
		dest.writeString(imageNew);
		dest.writeString(subtitle1New);
		dest.writeString(subtitle2New);
		dest.writeString(contentUpdateTimeNew);
	}
	private ChannelItem(Parcel in) {
		// Each read matches the write at the same position in writeToParcel. Adding, dropping or
		// reordering a field on only one side misreads every field after it.
		id = in.readString();
		title = in.readString();
		description = in.readString();
		subtitle1 = in.readString();
		subtitle2 = in.readString();
		image = in.readString();
		url = in.readString();
		contentUpdateTime = in.readString();
		String abbreviation = in.readString();
		mashType = abbreviation == null ? null : MashupType.get(abbreviation);
		active = in.readInt() == 1;
		order = in.readInt();
		CCID = in.readString();
		dirty = in.readInt() == 1;
		refreshing = in.readInt() == 1;
		lastUpdateTime = in.readString();
		descriptionNew = in.readString();
		imageNew = in.readString();
		subtitle1New = in.readString();
		subtitle2New = in.readString();
		contentUpdateTimeNew = in.readString();
	}
	/**
	 * Used by the platform to rebuild ChannelItem objects, one at a time or as arrays, from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<ChannelItem> CREATOR = new Parcelable.Creator<ChannelItem>() {
		public ChannelItem createFromParcel(Parcel in) {
			return new ChannelItem(in);
		}
		public ChannelItem[] newArray(int size) {
			return new ChannelItem[size];
		}
	};
}
