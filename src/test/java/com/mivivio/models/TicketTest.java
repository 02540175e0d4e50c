/*
 * Tests Ticket's state changes and its expiry calculation under Robolectric. For each state case,
 * evaluate builds a fresh ticket. Its activation is set some minutes before one shared clock
 * reading, and evaluateState runs against that same reading, so the minute offsets compare
 * exactly. The second test fixes an activation instant and checks the expiration that
 * setExpirationDateTime derives, first with service days and then with none.
 */
package com.mivivio.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

	/**
	 * Read once per test instance. evaluate offsets both activation and expiration from this value
	 * and also passes it to evaluateState, so no clock drift gets in between them.
	 */
	private final Calendar now = Calendar.getInstance();

	@Test
	public void stateRetiresExpiredAndUsedUpTicketsAndReadiesEndedActivations() {
		// Expired one minute ago gives HISTORY, even though activation 10 minutes back is still
		// inside the 90-minute window.
		assertEquals(Ticket.HISTORY, evaluate(Ticket.ACTIVE, 10, 1, 0, -1));
		// Still live at the expiration instant itself.
		assertEquals(Ticket.ACTIVE, evaluate(Ticket.ACTIVE, 10, 1, 0, 0));
		// Live window (90 minutes) over: used up when capped, else ready again.
		assertEquals(Ticket.HISTORY, evaluate(Ticket.ACTIVE, 100, 2, 2, null));
		// A count of 1 below a max of 2, after the window ends, is expected to return the ticket
		// to INACTIVE.
		assertEquals(Ticket.INACTIVE, evaluate(Ticket.ACTIVE, 100, 1, 2, null));
		// A max of 0 does not retire the ticket, even at a count of 5.
		assertEquals(Ticket.INACTIVE, evaluate(Ticket.ACTIVE, 100, 5, 0, null));
		// An INACTIVE ticket that has reached its cap is expected to retire too.
		assertEquals(Ticket.HISTORY, evaluate(Ticket.INACTIVE, 100, 2, 2, null));
		assertEquals(Ticket.INACTIVE, evaluate(Ticket.INACTIVE, 100, 1, 2, null));
	}

	@Test
	public void anActivatedTicketExpiresAtTheEndOfTheServiceDayOrAfterItsSpan() {
		Calendar activated = Calendar.getInstance();
		activated.clear();
		activated.set(2026, Calendar.FEBRUARY, 10, 10, 0, 0);
		Ticket ticket = new Ticket();
		// 86400 seconds is one day. The empty-list case below expects exactly this span added to
		// the activation time.
		ticket.setExpirationSpan(86400);

		// A type-specific day is passed over; the service day from 03:00 lasts 24 hours.
		ServiceDay typeSpecific = serviceDay(true, 0);
		// 10800 seconds is 03:00. With an 86400-second span the day ends at 03:00 the next day, so
		// the expected expiry is one second earlier, 02:59:59 on the 11th.
		ServiceDay serviceDay = serviceDay(false, 10800);
		ticket.setExpirationDateTime(activated, Arrays.asList(typeSpecific, serviceDay));
		// Cloned so that expected keeps the milliseconds that clear() zeroed, which keeps the
		// getTime comparison exact.
		Calendar expected = (Calendar) activated.clone();
		expected.set(2026, Calendar.FEBRUARY, 11, 2, 59, 59);
		assertEquals(expected.getTime(), ticket.getExpirationDateTime().getTime());

		// With no service days, the expected expiry is 10:00 on the 11th: activation plus the
		// 86400-second span.
		ticket.setExpirationDateTime(activated, Collections.<ServiceDay>emptyList());
		expected.set(2026, Calendar.FEBRUARY, 11, 10, 0, 0);
		assertEquals(expected.getTime(), ticket.getExpirationDateTime().getTime());
	}

	/** A ticket activated minutesAgo with a 90 minute live window, evaluated now. */
	private String evaluate(String type, int minutesAgo, int count, int max, Integer expiresInMinutes) {
		Ticket ticket = new Ticket();
		ticket.setType(type);
		Calendar activated = (Calendar) now.clone();
		activated.add(Calendar.MINUTE, -minutesAgo);
		ticket.setActivationDateTime(activated);
		ticket.setActivationLiveTime(90);
		ticket.setActivationCount(count);
		ticket.setActivationCountMax(max);
		// Null leaves the expiration unset, so only the live window and the counts decide the
		// state.
		if (expiresInMinutes != null) {
			Calendar expires = (Calendar) now.clone();
			expires.add(Calendar.MINUTE, expiresInMinutes);
			ticket.setExpirationDateTime(expires);
		}
		ticket.evaluateState(now);
		return ticket.getType();
	}

	/**
	 * Builds an active day of 86400 seconds that starts startSeconds after midnight. Per the first
	 * expectation, a typeSpecific day is skipped.
	 */
	private static ServiceDay serviceDay(boolean typeSpecific, int startSeconds) {
		ServiceDay day = new ServiceDay();
		day.setActive(true);
		day.setTypeSpecific(typeSpecific);
		day.setStartSeconds(startSeconds);
		day.setServiceSpan(86400);
		return day;
	}
}
