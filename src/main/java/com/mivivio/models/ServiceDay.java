/*
 * Bean for one service-day entry; ServiceDayDbAdapter persists the two flags as 0/1 integers. For
 * example, startSeconds 14400 with serviceSpan 86400 means a day running from 4:00 to 4:00 the
 * next day.
 */
package com.mivivio.models;

/**
 * The transit agency's service day: it starts startSeconds after midnight and lasts serviceSpan
 * seconds.
 */
public class ServiceDay {

	private boolean active;
	private boolean typeSpecific;
	private int startSeconds;
	private int serviceSpan;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isTypeSpecific() {
		return typeSpecific;
	}

	public void setTypeSpecific(boolean typeSpecific) {
		this.typeSpecific = typeSpecific;
	}

	public int getStartSeconds() {
		return startSeconds;
	}

	public void setStartSeconds(int startSeconds) {
		this.startSeconds = startSeconds;
	}

	public int getServiceSpan() {
		return serviceSpan;
	}

	public void setServiceSpan(int serviceSpan) {
		this.serviceSpan = serviceSpan;
	}
}
