/*
 * Callback for removing a list item, given its position and the item.
 */
package com.velrivik.android.component.dragndrop;

public interface RemoveListener {
	String onRemove(int which, String item);
}
