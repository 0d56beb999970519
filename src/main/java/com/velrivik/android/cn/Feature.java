/*
 * Holds one compile-time flag, CN, always set to true.
 */
package com.velrivik.android.cn;

public class Feature {
	
	public static final boolean CN = true;
}
