/*
 * Bean for one event on a ticket: its times, detail, position and type, the member, device and
 * user that reported it, the ticket group and transit ids, and a synced flag. Until set, string
 * fields are empty, numeric fields zero and synced false.
 */
package com.mivivio.models;

/**
 * One event reported for a ticket (activation, inspection, ...). Times are in seconds.
 */
public class TicketEvent {

	/**
	 * A double while eventDateTime is a long, so the creation time can hold fractions of a second
	 * and the event time cannot.
	 */
	private double createdDateTime;
	private long eventDateTime;
	private String eventDetail = "";
	/**
	 * Event position as doubles; both stay 0 when not set.
	 */
	private double eventLat;
	private double eventLng;
	private String eventType = "";
	private String memberId = "";
	private String reportDeviceId = "";
	private String reportDeviceType = "";
	private String ticketGroupId = "";
	private String transitId = "";
	private String reportUserId = "";
	/**
	 * False until setSynced(true) is called.
	 */
	private boolean synced;

	public void setCreatedDateTime(double createdDateTime) {
		this.createdDateTime = createdDateTime;
	}

	public long getEventDateTime() {
		return eventDateTime;
	}

	public void setEventDateTime(long eventDateTime) {
		this.eventDateTime = eventDateTime;
	}

	public String getEventDetail() {
		return eventDetail;
	}

	public void setEventDetail(String eventDetail) {
		this.eventDetail = eventDetail;
	}

	public void setEventLat(double eventLat) {
		this.eventLat = eventLat;
	}

	public void setEventLng(double eventLng) {
		this.eventLng = eventLng;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public void setReportDeviceId(String reportDeviceId) {
		this.reportDeviceId = reportDeviceId;
	}

	public void setReportDeviceType(String reportDeviceType) {
		this.reportDeviceType = reportDeviceType;
	}

	public void setTicketGroupId(String ticketGroupId) {
		this.ticketGroupId = ticketGroupId;
	}

	public void setTransitId(String transitId) {
		this.transitId = transitId;
	}

	public void setReportUserId(String reportUserId) {
		this.reportUserId = reportUserId;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}
}
