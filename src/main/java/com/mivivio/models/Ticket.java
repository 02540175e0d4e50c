/*
 * Holds one transit ticket's data and builds display text, a lifecycle category and an expiration
 * time from it. Callers fill the fields through setters. The label and message methods build text
 * from the description fields and the amount. evaluateState moves type between ACTIVE, INACTIVE
 * and HISTORY using the expiration time, the activation window and the activation count.
 * setExpirationDateTime(Calendar, List) computes the expiration either from a service day's end or
 * from purchase time plus expirationSpan seconds. getActiveTicketDetails, and evaluateState on an
 * ACTIVE ticket, need activationDateTime set first; getTicketDetails needs validStartDateTime.
 */
package com.mivivio.models;

import android.support.annotation.NonNull;

import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.Utilities;

import java.util.Calendar;
import java.util.List;

public class Ticket {

	/**
	 * These are the values stored in type. evaluateState only ever moves a ticket to INACTIVE or
	 * HISTORY, never back to ACTIVE.
	 */
	public static final String ACTIVE = "active";
	public static final String INACTIVE = "inactive";
	public static final String HISTORY = "history";

	public static final String EVENT_TYPE_FLAG_TIME = "flag_time";
	public static final String EVENT_TYPE_ACTIVATE = "activate";

	public static final String TRANSACTIONS = "transactions";
	public static final String TICKET_IMAGES = "ticketimages";

	public static final double DEFAULT_ACTIVATION_TIMESTAMP = 946684800; //UTC Seconds for 1/1/2000
	
	private static final String DASH = " - ";
	private static final String DOLLAR_SIGN = "$";
	private static final String VALID = "\nValid From: ";
	public static final String ACTIVE_ON = "Active : ";
	private static final String SPACE = " ";
	private static final String NEWLINE = "\n";

	/**
	 * Defaults to an empty string so that type.equals in evaluateState does not throw before
	 * setType is called; calling setType(null) would make it throw.
	 */
	private String type = "";
	private boolean isHistory;
	private String id = "";
	private String transitId = "";
	private String ticketGroupId = "";
	private String memberId = "";
	private Calendar purchaseDateTime;
	private String status = "";
	private int statusCode;
	private String invoiceId = "";
	private String deviceId = "";
	private String sellerId = "";
	private float ticketAmount;
	private String fareCode = "";
	private String szType = "";
	private int departId;
	private int arriveId;
	private String departStationId = "";
	private String arriveStationId = "";
	private String activationType = "";
	private Calendar activationDateTime;
	private Calendar firstActivatedOn;
	private int activationCount;
	/**
	 * A value of zero or less means activations are uncapped; see isActivationCountCapped.
	 */
	private int activationCountMax;
	/**
	 * Measured in minutes, because it is added with Calendar.MINUTE to get the end of the
	 * activation window.
	 */
	private int activationLiveTime;
	private int activationResetTime;
	private int activationTransitionTime;
	private int inspections;
	private Calendar validStartDateTime;
	private Calendar expirationDateTime;
	private Calendar lastUpdated;
	private String serviceCode = "";
	private String ticketTypeCode = "";
	private String riderTypeCode = "";
	private String fareZoneCode = "";
	private String bfp = "";

	private String riderTypeDesc = "";
	private String ticketTypeDesc = "";
	private String ticketTypeNote = "";
	private double eventLat;
	private double eventLng;
	private String eventType = "";
	private String firstName = "";
	private String lastName = "";
	private String creditCard = "";
	private String fareZoneCodeDesc = "";
	private boolean storedValue;
	private int arrivalStation;
	private int departureStation;
	private long activatedMillis;
	/**
	 * Measured in seconds. Both expiration paths use it: the service-day path adds it to the start
	 * of the purchase day, and the plain path adds it to the purchase time.
	 */
	private int expirationSpan;

	public int getExpirationSpan() {
		return expirationSpan;
	}


	public void setExpirationSpan(int expirationSpan) {
		this.expirationSpan = expirationSpan;
	}

	public String getType() {
		return type;
	}

	public void setType(String ticketType) {
		this.type = ticketType;
	}

	public boolean isHistory() {
		return isHistory;
	}

	public void setIsHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTransitId() {
		return transitId;
	}

	public void setTransitId(String transitId) {
		this.transitId = transitId;
	}

	public String getTicketGroupId() {
		return ticketGroupId;
	}

	public void setTicketGroupId(String ticketGroupId) {
		this.ticketGroupId = ticketGroupId;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public Calendar getPurchaseDateTime() {
		return purchaseDateTime;
	}

	public void setPurchaseDateTime(Calendar purchaseDateTime) {
		this.purchaseDateTime = purchaseDateTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public void setInvoiceId(String invoiceId) {
		this.invoiceId = invoiceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	public float getTicketAmount() {
		return ticketAmount;
	}

	public void setTicketAmount(float ticketAmount) {
		this.ticketAmount = ticketAmount;
	}

	public String getFareCode() {
		return fareCode;
	}

	public void setFareCode(String fareCode) {
		this.fareCode = fareCode;
	}

	public String getSzType() {
		return szType;
	}

	public void setSzType(String szType) {
		this.szType = szType;
	}

	public int getDepartId() {
		return departId;
	}

	public void setDepartId(int departId) {
		this.departId = departId;
	}

	public int getArriveId() {
		return arriveId;
	}

	public void setArriveId(int arriveId) {
		this.arriveId = arriveId;
	}

	public String getDepartStationId() {
		return departStationId;
	}

	public void setDepartStationId(String departStationId) {
		this.departStationId = departStationId;
	}

	public String getArriveStationId() {
		return arriveStationId;
	}

	public void setArriveStationId(String arriveStationId) {
		this.arriveStationId = arriveStationId;
	}

	public String getActivationType() {
		return activationType;
	}

	public void setActivationType(String activationType) {
		this.activationType = activationType;
	}

	public Calendar getActivationDateTime() {
		return activationDateTime;
	}

	public void setActivationDateTime(Calendar activationDateTime) {
		this.activationDateTime = activationDateTime;
	}

	public Calendar getFirstActivatedOn() {
		return firstActivatedOn;
	}

	public void setFirstActivatedOn(Calendar firstActivatedOn) {
		this.firstActivatedOn = firstActivatedOn;
	}

	public int getActivationCount() {
		return activationCount;
	}

	public void setActivationCount(int activationCount) {
		this.activationCount = activationCount;
	}

	public int getActivationCountMax() {
		return activationCountMax;
	}

	public void setActivationCountMax(int activationCountMax) {
		this.activationCountMax = activationCountMax;
	}

	public int getActivationLiveTime() {
		return activationLiveTime;
	}

	public void setActivationLiveTime(int activationLiveTime) {
		this.activationLiveTime = activationLiveTime;
	}

	public int getActivationResetTime() {
		return activationResetTime;
	}

	public void setActivationResetTime(int activationResetTime) {
		this.activationResetTime = activationResetTime;
	}

	public int getActivationTransitionTime() {
		return activationTransitionTime;
	}

	public void setActivationTransitionTime(int activationTransitionTime) {
		this.activationTransitionTime = activationTransitionTime;
	}

	public long getActivatedMillis() {
		return activatedMillis;
	}

	public void setActivatedMillis(long activatedMillis) {
		this.activatedMillis = activatedMillis;
	}

	public int getInspections() {
		return inspections;
	}

	public void setInspections(int inspections) {
		this.inspections = inspections;
	}

	public Calendar getValidStartDateTime() {
		return validStartDateTime;
	}

	public void setValidStartDateTime(Calendar validStartDateTime) {
		this.validStartDateTime = validStartDateTime;
	}

	public Calendar getExpirationDateTime() {
		return expirationDateTime;
	}

	public void setExpirationDateTime(Calendar expirationDateTime) {
		this.expirationDateTime = expirationDateTime;
	}

	public Calendar getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Calendar lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getTicketTypeCode() {
		return ticketTypeCode;
	}

	public void setTicketTypeCode(String ticketTypeCode) {
		this.ticketTypeCode = ticketTypeCode;
	}

	public String getRiderTypeCode() {
		return riderTypeCode;
	}

	public void setRiderTypeCode(String riderTypeCode) {
		this.riderTypeCode = riderTypeCode;
	}

	public String getFareZoneCode() {
		return fareZoneCode;
	}

	public void setFareZoneCode(String fareZoneCode) {
		this.fareZoneCode = fareZoneCode;
	}

	public String getBfp() {
		return bfp;
	}

	public void setBfp(String bfp) {
		this.bfp = bfp;
	}

	public String getRiderTypeDesc() {
		return riderTypeDesc;
	}

	public void setRiderTypeDesc(String riderTypeDesc) {
		this.riderTypeDesc = riderTypeDesc;
	}

	public String getTicketTypeDesc() {
		return ticketTypeDesc;
	}

	public void setTicketTypeDesc(String ticketTypeDesc) {
		this.ticketTypeDesc = ticketTypeDesc;
	}

	public String getTicketTypeNote() {
		return ticketTypeNote;
	}

	public void setTicketTypeNote(String ticketTypeNote) {
		this.ticketTypeNote = ticketTypeNote;
	}

	public double getEventLat() {
		return eventLat;
	}

	public void setEventLat(double eventLat) {
		this.eventLat = eventLat;
	}

	public double getEventLng() {
		return eventLng;
	}

	public void setEventLng(double eventLng) {
		this.eventLng = eventLng;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCreditCard() {
		return creditCard;
	}

	public void setCreditCard(String creditCard) {
		this.creditCard = creditCard;
	}

	public String getFareZoneCodeDesc() {
		return fareZoneCodeDesc;
	}

	public void setFareZoneCodeDesc(String fareZoneCodeDesc) {
		this.fareZoneCodeDesc = fareZoneCodeDesc;
	}

	public boolean storedValue() {
		return storedValue;
	}

	public void setStoredValue(boolean storedValue) {
		this.storedValue = storedValue;
	}

	public int getArrivalStation() {
		return arrivalStation;
	}

	public void setArrivalStation(int arrivalStation) {
		this.arrivalStation = arrivalStation;
	}

	public int getDepartureStation() {
		return departureStation;
	}

	public void setDepartureStation(int departureStation) {
		this.departureStation = departureStation;
	}

	/**
	 * Joins the names with one space, so two empty names give " ".
	 */
	public String getFullName() {
		return firstName + SPACE + lastName;
	}
	
	/**
	 * Any positive maximum counts as a cap, so a ticket whose maximum is 0 can be activated any
	 * number of times as far as evaluateState is concerned.
	 */
	public boolean isActivationCountCapped() {
		return activationCountMax > 0;
	}
	
	/**
	 * Puts each non-empty description on its own line, then the amount on the last line. For
	 * example, fareZoneCodeDesc "Zone 1", empty type and rider descriptions and 2.5 give "Zone
	 * 1\n$2.50".
	 */
	public String getTicketLabel() {
		StringBuilder message = new StringBuilder();
		
		if (!Utilities.isNullOrEmpty(fareZoneCodeDesc)) {
			message.append(fareZoneCodeDesc).append(NEWLINE);
		}

		if (!Utilities.isNullOrEmpty(ticketTypeDesc)) {
			message.append(ticketTypeDesc).append(NEWLINE);
		}
		
		if (!Utilities.isNullOrEmpty(riderTypeDesc)) {
			message.append(riderTypeDesc).append(NEWLINE);
		}

		// String.format uses the default locale, so the decimal separator can be a comma on some
		// devices.
		message.append(DOLLAR_SIGN).append(String.format("%.2f", ticketAmount));

		return message.toString();
	}
	
	/**
	 * Never includes the fare zone description. validStartDateTime must be non-null, or getTime
	 * throws a NullPointerException.
	 */
	public String getTicketDetails() {
		return getTicketMessage(false) + VALID + AppConstants.DATE_FORMAT.format(validStartDateTime.getTime());
	}

	@Deprecated
	public String getActiveTicketDetails() {
		return getActiveTicketDetails(false);
	}

	/**
	 * Appends the activation window to the message: the start is activationDateTime and the end is
	 * that time plus activationLiveTime minutes. For example, a start of 10:00 with 90 minutes
	 * gives "Active : " followed by 10:00 and 11:30 in TIME_FORMAT, joined by " - ".
	 * activationDateTime must be non-null.
	 */
	public String getActiveTicketDetails(boolean displayFareZoneDescription) {
		String ticketDetails = getTicketMessage(displayFareZoneDescription);

		// A new Calendar is filled from the activation time so that adding minutes does not change
		// activationDateTime itself.
		Calendar activeEndCal = Calendar.getInstance();
		activeEndCal.setTime(activationDateTime.getTime());
		activeEndCal.add(Calendar.MINUTE, activationLiveTime);

		return ticketDetails + NEWLINE + ACTIVE_ON + AppConstants.TIME_FORMAT.format(activationDateTime.getTime()) + DASH + AppConstants.TIME_FORMAT.format(activeEndCal.getTime());
	}

	@Deprecated
	public String getTicketMessage() {
		return getTicketMessage(false);
	}

	/**
	 * Joins the non-empty descriptions with newlines and puts " - " before the amount only if some
	 * text came first. For example, "Day Pass" and "Adult" with 5 give "Day Pass\nAdult - $5.00",
	 * and all-empty descriptions give "$5.00". The fare zone description is included only when the
	 * flag is true.
	 */
	public String getTicketMessage(boolean displayFareZoneDescription) {
		StringBuilder message = new StringBuilder();

		if (displayFareZoneDescription && !Utilities.isNullOrEmpty(fareZoneCodeDesc)) {
			message.append(fareZoneCodeDesc);
		}

		if (!Utilities.isNullOrEmpty(ticketTypeDesc)) {
			if (message.length() > 0) {
				message.append(NEWLINE);
			}
			message.append(ticketTypeDesc);
		}
		
		if (!Utilities.isNullOrEmpty(riderTypeDesc)) {
			if (message.length() > 0) {
				message.append(NEWLINE);
			}
			message.append(riderTypeDesc);
		}

		if (message.length() > 0) {
			message.append(DASH);
		}

		message.append(DOLLAR_SIGN).append(String.format("%.2f", ticketAmount));
		
		return message.toString();
	}

	/**
	 * The expiration check runs first and wins over every other rule; a null expirationDateTime
	 * skips it. After that, only ACTIVE and INACTIVE tickets can change. For example, with a max
	 * of 2, a live time of 60 and an activation at 10:00, a check at 11:05 turns an ACTIVE ticket
	 * into HISTORY when the count is 2 and into INACTIVE when the count is 1.
	 */
	public void evaluateState(Calendar currentCalendar) {
		// after() is strict, so a ticket checked exactly at its expiration instant is not yet
		// moved to history.
		if (expirationDateTime != null && currentCalendar.after(expirationDateTime)) {
			setType(HISTORY);
		} else {
			if (type.equals(ACTIVE)) {
				// The window end is built on a fresh Calendar so that activationDateTime is left
				// as it was. Here activationDateTime must be non-null.
				Calendar liveCal = Calendar.getInstance();
				liveCal.setTime(activationDateTime.getTime());
				liveCal.add(Calendar.MINUTE, activationLiveTime);

				if (currentCalendar.after(liveCal)) {
					// Both state rules use exact equality, so they act only when the count equals
					// the maximum.
					if(isActivationCountCapped() && activationCount == activationCountMax) {
						setType(HISTORY);
					} else {
						setType(INACTIVE);
					}
				}
			} else if(type.equals(INACTIVE)) {
				if(isActivationCountCapped() && activationCount == activationCountMax) {
					setType(HISTORY);
				}
			}
		}
	}

	/**
	 * A non-null, non-empty list selects the service-day calculation; a null or empty list falls
	 * back to purchase time plus the span.
	 */
	public void setExpirationDateTime(Calendar purchaseDateTime, List<ServiceDay> serviceDays) {

		if (isAServiceDayInEffect(serviceDays)) {
			setExpirationDateUsingServiceDay(purchaseDateTime, serviceDays);
		} else {
			setExpirationDateWithoutServiceDay(purchaseDateTime);
		}

	}

	/**
	 * Only the first service day that is active and not type-specific is used, because of the
	 * break; if none qualifies, expirationDateTime is left unchanged. Example, assuming the day
	 * start is 00:00: a purchase on 3 Jan at 14:00, a span of 86400, startSeconds of 14400 and
	 * serviceSpan of 86400 go 3 Jan 00:00 → 4 Jan 00:00 → 3 Jan 00:00 → 4 Jan 04:00 → 4 Jan
	 * 03:59:59.
	 */
	private void setExpirationDateUsingServiceDay(Calendar purchaseDateTime, List<ServiceDay> serviceDays) {
		
		for (ServiceDay serviceDay : serviceDays) {
			if (serviceDay.isActive() && !serviceDay.isTypeSpecific()) {
				Calendar beginningOfDay = getTheBeginningOfTheDay(purchaseDateTime);
				Calendar beginningOfDayPlusExpirationSpan = addExpirationSpanToDate(beginningOfDay);
				// Taking the day start again rounds spans that are not whole days down to a day
				// boundary; a span of 1.5 days lands at midday and is pulled back to that day's
				// start.
				Calendar beginningOfExpirationDay = Utilities.getBeginningOfDay(beginningOfDayPlusExpirationSpan);
				
				logExpirationDateParticulars(serviceDays, serviceDay, beginningOfDayPlusExpirationSpan, beginningOfExpirationDay);
				
				// Stepping back one day means a one-day span ends with the service day that began
				// on the purchase day, not the one after it.
				subtractOneDay(beginningOfExpirationDay);

				Calendar endOfExpirationServiceDay = computeEndOfExpirationServiceDay(serviceDay, beginningOfExpirationDay);

				// One second is removed so that the expiration is the last second inside the
				// service day, not the first second of the next one.
				subtractOneSecond(endOfExpirationServiceDay);
				
				Calendar dstAdjustedEndOfExpirationServiceDay = adjustForDaylightSavingsTime(purchaseDateTime, endOfExpirationServiceDay);
				
				setExpirationDateTime(dstAdjustedEndOfExpirationServiceDay);
				
				break;
			}
		}
	}

	/**
	 * Example: a purchase at 10:00 with a span of 7200 expires at 12:00, plus whatever DST
	 * interval Utilities returns for the two times.
	 */
	private void setExpirationDateWithoutServiceDay(Calendar purchaseDateTime) {
		// No service day in effect
		Calendar dateWithExpirationApplied = Calendar.getInstance();
		// The time is copied through millis so that adding the span does not change the caller's
		// purchaseDateTime.
		dateWithExpirationApplied.setTimeInMillis(purchaseDateTime.getTimeInMillis());
		
		dateWithExpirationApplied.add(Calendar.SECOND, getExpirationSpan());
		
		long intervalForDST = Utilities.adjustmentForDaylightSavingsTime(purchaseDateTime, dateWithExpirationApplied);
		
		// Calendar.add takes an int amount, so the long interval is narrowed here.
		dateWithExpirationApplied.add(Calendar.MILLISECOND, (int) intervalForDST);
		
		setExpirationDateTime(dateWithExpirationApplied);
	}

	@NonNull
	private Calendar adjustForDaylightSavingsTime(Calendar purchaseDateTime, Calendar endOfExpirationServiceDay) {
		
		// The DST interval comes from the purchase time and the computed end. It is added to a new
		// Calendar, so the argument passed in is left unchanged.
		long intervalForDstMillis = Utilities.adjustmentForDaylightSavingsTime(purchaseDateTime, endOfExpirationServiceDay);
		
		Calendar adjustedCalendar = Calendar.getInstance();
		adjustedCalendar.setTimeInMillis(endOfExpirationServiceDay.getTimeInMillis() + intervalForDstMillis);
		
		return adjustedCalendar;
	}

	@NonNull
	private Calendar computeEndOfExpirationServiceDay(ServiceDay serviceDay, Calendar beginningOfExpirationDay) {
		Calendar endOfExpirationServiceDay = Calendar.getInstance();
		// The service day's end offset is startSeconds plus serviceSpan, in seconds from the start
		// of the day; multiplying by 1000L converts it to milliseconds in long arithmetic.
		endOfExpirationServiceDay.setTimeInMillis(beginningOfExpirationDay.getTimeInMillis() + (( serviceDay.getStartSeconds() + serviceDay.getServiceSpan() )*1000L) );
		return endOfExpirationServiceDay;
	}

	private void subtractOneDay(Calendar cal) {
		cal.add(Calendar.DATE, -1);
	}

	private void subtractOneSecond(Calendar cal) {
		cal.add(Calendar.SECOND, -1);
	}

	private void logExpirationDateParticulars(
			List<ServiceDay> serviceDays, ServiceDay serviceDay, Calendar beginningOfDayPlusExpirationSpan,
			Calendar beginningOfExpirationDay) {
		long offsetSeconds = (beginningOfDayPlusExpirationSpan.getTimeInMillis() - beginningOfExpirationDay.getTimeInMillis())/1000L;
	}

	@NonNull
	private Calendar addExpirationSpanToDate(Calendar beginningOfDay) {
		
		// 1000L keeps the multiplication in long; with an int multiplier, any span above 2,147,483
		// seconds (about 24.8 days) would overflow.
		long spanMillis = (getExpirationSpan() * 1000L);
		
		Calendar beginningOfDayPlusExpirationSpan = Calendar.getInstance();
		beginningOfDayPlusExpirationSpan.setTimeInMillis(beginningOfDay.getTimeInMillis() + spanMillis);
		return beginningOfDayPlusExpirationSpan;
	}

	@NonNull
	private Calendar getTheBeginningOfTheDay(Calendar calendar) {
		return Utilities.getBeginningOfDay(calendar);
	}

	/**
	 * Returns false for both a null list and an empty list, which sends the caller to the
	 * calculation without a service day.
	 */
	private boolean isAServiceDayInEffect(List<ServiceDay> serviceDays) {
		return null != serviceDays && serviceDays.size() > 0;
	}

	/**
	 * True once at least one activation has been recorded; it ignores type and timestamps.
	 */
	public boolean hadBeenActivated() {
		return activationCount > 0;
	}
	
}
