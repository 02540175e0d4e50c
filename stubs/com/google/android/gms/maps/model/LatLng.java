/*
 * Stand-in for Google Play services' LatLng (Play services is not served in a version this code
 * can use): a point in degrees, as android-maps-utils' PolyUtil reads and makes it.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
