/*
 * Bean for a station attached to a ticket: numeric station and transit ids, a name, a separate
 * display name and a code, and coordinates as doubles. Strings start empty and numbers at zero, so
 * an unfilled station has coordinates 0, 0 rather than null.
 */
package com.mivivio.models;

/**
 * A departure or arrival station of a ticket, as stored by StationInfoDbAdapter.
 */
public class StationInfo {

	private int stationId;
	private int transitId;
	private String name = "";
	private String displayName = "";
	private String code = "";
	/**
	 * Degrees as a double; nothing here checks the range.
	 */
	private double latitude;
	private double longitude;

	public int getStationId() {
		return stationId;
	}

	public void setStationId(int stationId) {
		this.stationId = stationId;
	}

	public int getTransitId() {
		return transitId;
	}

	public void setTransitId(int transitId) {
		this.transitId = transitId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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
}
