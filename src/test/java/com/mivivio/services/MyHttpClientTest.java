package com.mivivio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivivio.TestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GeotabStandIn;
import standin.NextBusStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyHttpClientTest {

	/**
	 * A full URL. With METHOD_SIMPLE it is passed as the path argument, with a null host.
	 */
	private static final String AGENCIES = "http://webservices.nextbus.com/service/publicXMLFeed?command=agencyList";

	@Before
	public void setUp() {
		TestSupport.startStandIns();
	}

	@Test
	public void hostNamesWithDigitsGoOverHttpsAddressesWithoutAPortOverHttpAndABadAddressGivesNothing() throws Exception {
		GeotabStandIn.putBus("b1", "Bus 1", 39.7, -105.0, 90, true);
		String devices = new MyHttpClient().processHttp(MyHttpClient.METHOD_POST, "sts74.geotab.com", "apiv1", null,
				"{\"method\":\"Get\",\"params\":{\"typeName\":\"Device\"}}");
		assertEquals("Bus 1", new JSONObject(devices).getJSONArray("result").getJSONObject(0).getString("name"));

		NextBusStandIn.addAgency("ttc", "Toronto TTC", "Ontario");
		String agencies = new MyHttpClient().processHttp(MyHttpClient.METHOD_GET, "127.0.0.1",
				"service/publicXMLFeed?command=agencyList", null, null);
		assertTrue(agencies, agencies.contains("title=\"Toronto TTC\""));

		// An address containing a space is expected to give null rather than an exception.
		assertNull(new MyHttpClient().processHttp(MyHttpClient.METHOD_SIMPLE, null, "no address", null, null));
	}

	@Test
	public void charactersSplitBetweenReadsComeBackWhole() {
		// Three-byte characters over several 1024-byte reads: at least one is split between two.
		String title = "\u20ac".repeat(1200);
		// 1200 signs at three bytes each make 3600 bytes of title alone.
		NextBusStandIn.addAgency("euro", title, "Europe");
		String agencies = new MyHttpClient().processHttp(MyHttpClient.METHOD_SIMPLE, null, AGENCIES, null, null);
		assertTrue(agencies.contains("title=\"" + title + "\""));
	}
}
