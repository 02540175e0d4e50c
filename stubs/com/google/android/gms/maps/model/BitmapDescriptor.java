/*
 * Stand-in for Google Play services' BitmapDescriptor (the renderer is not rebuilt): a marker
 * icon, a default marker of a hue or (hue 0) a bitmap.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	public final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
