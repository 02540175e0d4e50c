/*
 * Holder that BusAgencyParser fills with one agency element's tag, title and regionTitle values.
 */
package com.mivivio.xml.data;

/**
 * One agency of the NextBus agencyList feed.
 */
public class BusAgency {
	private String tag;
	private String title;
	private String regionTitle;

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRegionTitle() {
		return regionTitle;
	}

	public void setRegionTitle(String regionTitle) {
		this.regionTitle = regionTitle;
	}
}
