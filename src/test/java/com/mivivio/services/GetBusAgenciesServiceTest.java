package com.mivivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.mivivio.TestSupport;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.xml.XmlParser;
import com.mivivio.xml.data.BusAgency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

import standin.NextBusStandIn;

@RunWith(RobolectricTestRunner.class)
public class GetBusAgenciesServiceTest {

	/**
	 * Filled by the handler callbacks. Its first entry is the outcome code of the run being
	 * checked.
	 */
	private final List<Integer> results = new ArrayList<Integer>();

	@Before
	public void setUp() {
		TestSupport.startStandIns();
		// Cleared so that a list left by an earlier test cannot satisfy the assertions.
		RuntimeData.getInstance().setBusAgencies(null);
	}

	private GetBusAgenciesService service() {
		ThreadHandler handler = new ThreadHandler();
		handler.listener = new ThreadHandler.ThreadListener() {
			@Override
			public void threadSuccess() {
				results.add(AppConstants.THREAD_SUCCESS);
			}

			@Override
			public void threadError(Message message) {
				results.add(message.arg1);
			}
		};
		// Each call makes a new handler, but every one of them writes into the same results list.
		return new GetBusAgenciesService(RuntimeEnvironment.getApplication(), handler);
	}

	private static List<String> regionTitles() {
		List<String> titles = new ArrayList<String>();
		for (BusAgency agency : RuntimeData.getInstance().getBusAgencies()) {
			titles.add(agency.getRegionTitle());
		}
		return titles;
	}

	@Test
	public void agenciesComeBackSortedByRegionIgnoringCase() {
		// The region titles differ in case. A case-sensitive sort would put lowercase
		// california-Southern after Ontario, because uppercase letters sort before lowercase.
		NextBusStandIn.addAgency("sf-muni", "San Francisco Muni", "California-Northern");
		NextBusStandIn.addAgency("ttc", "Toronto TTC", "Ontario");
		NextBusStandIn.addAgency("lametro", "LA Metro", "california-Southern");

		service().execute();
		// The outcome is awaited rather than read straight away, so the assertions only run once a
		// callback has recorded it.
		TestSupport.waitFor(() -> !results.isEmpty());
		assertEquals(AppConstants.THREAD_SUCCESS, (int) results.get(0));
		assertEquals("[California-Northern, california-Southern, Ontario]", regionTitles().toString());
	}

	@Test
	public void malformedXmlKeepsTheStoredListAndFails() {
		NextBusStandIn.addAgency("ttc", "Toronto TTC", "Ontario");
		service().execute();
		TestSupport.waitFor(() -> !results.isEmpty());
		// Kept so the test can check by identity that the failed parse does not replace the list.
		List<BusAgency> stored = RuntimeData.getInstance().getBusAgencies();

		// The input is truncated: the trailing <agency is never finished, so processResponse is
		// expected to return false.
		assertFalse(service().processResponse("<body><agency tag=\"a\" title=\"A\" regionTitle=\"Alaska\"/><agency"));
		assertSame(stored, RuntimeData.getInstance().getBusAgencies());
		assertEquals("[Ontario]", regionTitles().toString());
	}

	@Test
	public void parseXmlDrivesTheParserAndMarksBadXmlErrored() {
		final List<String> names = new ArrayList<String>();
		XmlParser parser = new XmlParser() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// SAX getValue gives null for a missing attribute, which is why body=null is
				// expected.
				names.add(localName + "=" + attributes.getValue("tag"));
			}
		};
		Utilities.parseXml("<body><agency tag=\"ttc\"/></body>", parser);
		assertFalse(parser.isErrored());
		assertTrue(parser.getReader() != null);
		assertEquals("[body=null, agency=ttc]", names.toString());

		XmlParser bad = new XmlParser();
		// The agency element is not closed before </body>, which breaks well-formedness, so the
		// parser is expected to be marked errored.
		Utilities.parseXml("<body><agency></body>", bad);
		assertTrue(bad.isErrored());
	}
}
