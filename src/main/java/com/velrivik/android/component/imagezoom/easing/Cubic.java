/*
 * Cubic ease-out that returns start at time 0 and start plus end at duration.
 */
package com.velrivik.android.component.imagezoom.easing;

public class Cubic {
	public static float easeOut(float time, float start, float end, float duration) {
		return (end * ((time = time / duration - 1.0f) * time * time + 1.0f) + start);
	}
}
