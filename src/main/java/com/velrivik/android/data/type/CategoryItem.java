/*
 * Plain holder for one category: three names, two descriptions, an icon URL, a recommendation flag
 * and a selection flag. Every setter stores its value with no conversion, so a null passes through
 * unchanged.
 */
package com.velrivik.android.data.type;

/**
 * A content centre category, with names and descriptions in each display language.
 */
public class CategoryItem {
	private String englishName;
	private String simplifiedChineseName;
	private String traditionalChineseName;
	private String iconUrl;
	/**
	 * Kept as a String with no conversion, so a value that was never set stays null rather than
	 * reading as false.
	 */
	private String displayAsRecommendation;
	private String chineseDescription;
	private String englishDescription;
	/**
	 * Starts false on every new object, and only setSelectedInFirstTime changes it.
	 */
	private boolean selectedInFirstTime = false;

	public String getEnglishName() {
		return englishName;
	}
	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}
	public String getSimplifiedChineseName() {
		return simplifiedChineseName;
	}
	public void setSimplifiedChineseName(String simplifiedChineseName) {
		this.simplifiedChineseName = simplifiedChineseName;
	}
	public String getTraditionalChineseName() {
		return traditionalChineseName;
	}
	public void setTraditionalChineseName(String traditionalChineseName) {
		this.traditionalChineseName = traditionalChineseName;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	/** "1" offers the category on the first-time recommendation page. */
	public String getDisplayAsRecommendation() {
		return displayAsRecommendation;
	}
	public void setDisplayAsRecommendation(String displayAsRecommendation) {
		this.displayAsRecommendation = displayAsRecommendation;
	}
	public String getChineseDescription() {
		return chineseDescription;
	}
	public void setChineseDescription(String chineseDescription) {
		this.chineseDescription = chineseDescription;
	}
	public String getEnglishDescription() {
		return englishDescription;
	}
	public void setEnglishDescription(String englishDescription) {
		this.englishDescription = englishDescription;
	}
	public boolean isSelectedInFirstTime() {
		return selectedInFirstTime;
	}
	public void setSelectedInFirstTime(boolean selectedInFirstTime) {
		this.selectedInFirstTime = selectedInFirstTime;
	}
}
