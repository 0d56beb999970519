/*
 * Callback for a dropped item, given its source and target positions.
 */
package com.velrivik.android.component.dragndrop;

public interface DropListener {
	String onDrop(int from, int to, String item);
}
