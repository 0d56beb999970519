/*
 * Enumerates the mashup kinds, each tied to a one-character string code, and offers a reverse
 * lookup from code to constant. The static block fills the lookup map once, after all constants
 * exist.
 */
package com.velrivik.android.data.type;

import java.util.HashMap;
import java.util.Map;

public enum MashupType {
	/**
	 * Codes do not follow declaration order: WEATHER is "1" and STOCK is "2".
	 */
	WEB_CLIP("0"),
	STOCK("2"),
	WEATHER("1"),
	RSS("3");

	private final String abbreviation;
	// maps each abbreviation back to its MashupType
	private static final Map<String, MashupType> lookup = new HashMap<String, MashupType>();
	static {
		for (MashupType d : MashupType.values())
			lookup.put(d.getAbbreviation(), d);
	}

	private MashupType(String abbreviation) {
		this.abbreviation = abbreviation;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	/**
	 * Returns the constant for a code, e.g. get("2") gives STOCK; any unknown code or null yields
	 * null.
	 */
	public static MashupType get(String abbreviation) {
		return lookup.get(abbreviation);
	}
}
