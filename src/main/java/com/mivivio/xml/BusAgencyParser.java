/*
 * Reads an agency-list XML stream with an Android pull parser and turns each agency start tag into
 * one BusAgency, in document order.
 */
package com.mivivio.xml;

import android.util.Xml;

import com.mivivio.xml.data.BusAgency;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the NextBus agencyList feed: <body><agency tag=".." title=".." regionTitle=".."/>...</body>.
 */
public class BusAgencyParser {

	public List<BusAgency> parse(InputStream in) throws XmlPullParserException, IOException {
		List<BusAgency> agencies = new ArrayList<BusAgency>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the pull parser work out the encoding from the stream itself.
		parser.setInput(in, null);

		// Agency elements are matched at any depth, and an attribute missing from one is stored as
		// null.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "agency".equals(parser.getName())) {
				BusAgency agency = new BusAgency();
				agency.setTag(parser.getAttributeValue(null, "tag"));
				agency.setTitle(parser.getAttributeValue(null, "title"));
				agency.setRegionTitle(parser.getAttributeValue(null, "regionTitle"));
				agencies.add(agency);
			}
		}

		return agencies;
	}
}
