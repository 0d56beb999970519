/*
 * Keeps the user's font step in default shared preferences under "font_size", clamps it between
 * SMALLEST and LARGEST, and maps a step to a text size. increaseFont and decreaseFont each read,
 * adjust and persist the step; getTextSize converts the returned step to a size.
 */
package com.velrivik.android.data.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrivik.android.MiniWebApplication;

public class MiniWebFont {
	public static int LARGEST = 2;
	public static int SMALLEST = -2;


	/**
	 * Starting from stored 1, returns and saves 2; a further call finds 2, writes nothing and
	 * returns 2. A missing preference counts as step 0.
	 */
	public static int increaseFont() {
		int size = 0;
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
		size = sPref.getInt("font_size", 0);
		if (size < LARGEST) {
			size++;
			SharedPreferences.Editor editor = sPref.edit();
			editor.putInt("font_size", size);
			// commit writes synchronously, so the new step is stored before the method returns.
			editor.commit();
		} else {
			size = LARGEST;
		}
		return size;

	}

	public static int decreaseFont() {
		int size = 0;
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(MiniWebApplication.getAppContext());
		size = sPref.getInt("font_size", 0);
		// Mirror of increaseFont: -1 becomes -2 and is saved; at -2 nothing is written.
		if (size > SMALLEST) {
			size--;
			SharedPreferences.Editor editor = sPref.edit();
			editor.putInt("font_size", size);
			editor.commit();
		} else {
			size = SMALLEST;
		}
		return size;
	}

	/**
	 * Each step adds 2 to a base of 16, so steps -2..2 give 12..20; any other value falls back to
	 * 16.
	 */
	public static int getTextSize(int size) {
		int ts = 0;
		switch (size) {
		case -2:
			ts = 12;
			break;
		case -1:
			ts = 14;
			break;
		case 0:
			ts = 16;
			break;
		case 1:
			ts = 18;
			break;
		case 2:
			ts = 20;
			break;
		default:
			ts = 16;
			break;
		}
		return ts;
	}
}
