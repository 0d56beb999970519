/*
 * Plain holder for one channel's advertising settings: a channel id plus an AdMob id and an
 * AdSense URL, read and written only through getters and setters.
 */
package com.velrivik.android.data.type;

public class ChannelAdvertisement {
	String ccid;
	String adMobId;
	String adSenseUrl;
	public String getCcid() {
		return ccid;
	}
	public void setCcid(String ccid) {
		this.ccid = ccid;
	}
	public String getAdMobId() {
		return adMobId;
	}
	public void setAdMobId(String adMobId) {
		this.adMobId = adMobId;
	}
	public String getAdSenseUrl() {
		return adSenseUrl;
	}
	public void setAdSenseUrl(String adSenseUrl) {
		this.adSenseUrl = adSenseUrl;
	}
	
}
