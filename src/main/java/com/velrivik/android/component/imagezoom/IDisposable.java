/*
 * Declares one no-argument dispose method for implementers to provide.
 */
package com.velrivik.android.component.imagezoom;

public interface IDisposable {
	public void dispose();
}
