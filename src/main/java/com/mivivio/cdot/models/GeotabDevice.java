/*
 * Plain data holder for one tracked vehicle: an identifier and display name, plus the last
 * reported bearing, latitude and longitude and whether it was moving. Until the setters fill them,
 * the fields keep Java defaults: null strings, zero numbers and false.
 */
package com.mivivio.cdot.models;

/**
 * A Geotab-tracked bus: its id and name from the Device list, and its last position from
 * DeviceStatusInfo.
 */
public class GeotabDevice {
	private String deviceId;
	private String name;
	/**
	 * A whole number, so a fractional heading loses its fraction before it can be stored here.
	 */
	private int bearing;
	private double latitude;
	private double longitude;
	private boolean isDriving;

	public GeotabDevice() {
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getBearing() {
		return bearing;
	}

	public void setBearing(int bearing) {
		this.bearing = bearing;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isDriving() {
		return isDriving;
	}

	public void setIsDriving(boolean isDriving) {
		this.isDriving = isDriving;
	}
}
