/*
 * Stand-in for Google Play services' MarkerOptions (the renderer is not rebuilt).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the library class, it has no getters such as getTitle.
 */
public final class MarkerOptions {

	String title;
	String snippet;
	LatLng position;
	BitmapDescriptor icon;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
