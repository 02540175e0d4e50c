/*
 * Robolectric tests of TicketsActivity, which lists a rider's tickets. The tests cover the
 * ordering of the active and ready tickets, the history tab for expired ones, offline behaviour
 * with stored tickets, and the order in which the ticket-sync and token services end its progress
 * dialog. Ticket, image, token and key data are set up through TicketsApi before the activity is
 * built. goOnline drives one refresh: it fires the connectivity broadcast, waits for the
 * "progressDialog" fragment, runs the services that were started, and waits for the dialog to
 * close. setUp clears the static syncing and syncingTokens flags, because building a new activity
 * does not reset static state left by an earlier test.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetTokensService;
import com.mivivio.services.TicketSyncService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ApiServer;
import standin.TicketsApi;

@RunWith(RobolectricTestRunner.class)
public class TicketsActivityTest {

	/**
	 * The application whose registered receivers, started services and shared preferences the
	 * tests inspect.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		for (String flag : new String[] {"syncing", "syncingTokens"}) {
			Field field = TicketsActivity.class.getDeclaredField(flag);
			field.setAccessible(true);
			// Passing null as the receiver works only because both fields are static. A flag left
			// true would keep a later refresh waiting on work that never reports back.
			field.setBoolean(null, false);
		}
	}

	@Test
	public void goingOnlineListsActiveThenReadyAndHistoryHoldsTheExpired() throws Exception {
		String device = Utilities.getDeviceId(app);
		// Seconds since the epoch, the unit the wallet JSON times use.
		long now = System.currentTimeMillis() / 1000L;
		// The ready ticket is the older purchase, so only the type puts the active one first.
		TicketsApi.putTicket(device, TicketsApi.INACTIVE, wallet("1", "Ready pass", now - 7200).put("tickettypecode", "WEEK"));
		TicketsApi.putTicket(device, TicketsApi.ACTIVE, wallet("2", "Active pass", now - 3600).put("tickettypecode", "DAY")
				.put("activationdatetime", now - 60).put("activationcount", 1).put("activationtime", 90));
		// Expired 60 seconds ago, so this ticket goes to History and not to the main list.
		TicketsApi.putTicket(device, TicketsApi.INACTIVE, wallet("3", "Old pass", now - 90000).put("expirationdatetime", now - 60));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 1×1 PNG stored under type code DAY. Only the DAY ticket has an image, so the first row
		// shows one and the second hides it.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		TicketsApi.putTicketImage("DAY", png.toByteArray());
		// Stored under today's date in the form getTokenDate produces; the same key is read back
		// from the shared preferences below.
		TicketsApi.putToken(Utilities.getTokenDate(Calendar.getInstance()), "token-of-today");
		// Only the id, 4, is checked later, as the current set for "AES".
		TicketsApi.putEncryptionSet(4, "AES", "AAAAAAAAAAAAAAAAAAAAAA==", "AAAAAAAAAAAAAAAAAAAAAA==");

		TicketsActivity activity = Robolectric.buildActivity(TicketsActivity.class).setup().get();
		goOnline(activity);

		ListView list = (ListView) activity.findViewById(R.id.tickets_list);
		// Two rows: the expired ticket is kept out of this list.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		// The row text is the description, " - $", and the amount.
		assertEquals("Active pass - $2.50", text(first, R.id.ticket_type));
		assertEquals("Active", text(first, R.id.type));
		assertEquals(View.VISIBLE, first.findViewById(R.id.ticket_image).getVisibility());
		assertEquals("Ready pass - $2.50", text(second, R.id.ticket_type));
		assertEquals("Ready", text(second, R.id.type));
		assertEquals(View.GONE, second.findViewById(R.id.ticket_image).getVisibility());
		// The rest of the chain ran: the day's token and the keys are stored.
		assertEquals("token-of-today", app.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getString(Utilities.getTokenDate(Calendar.getInstance()), null));
		EncryptionSetDbAdapter keys = new EncryptionSetDbAdapter(app);
		keys.open();
		assertEquals(4, keys.getCurrentEncryptionSet("AES").getId());
		keys.close();

		// The History tab lists the expired ticket.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
		// Child 0 of the tab strip holds the tab views, and tab 1 is History.
		tabs.getChildAt(1).performClick();
		ListView history = (ListView) activity.findViewById(R.id.ticket_history_list);
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("Old pass - $2.50", text(history.getAdapter().getView(0, null, history), R.id.ticket_type));

		// A tap opens the ticket; the button opens the purchase screen.
		shadowOf(list).performItemClick(0);
		assertEquals(TicketPagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Tapping a row stores the ticket in RuntimeData before TicketPagerActivity starts, so the
		// pager reads the one that was tapped.
		assertEquals("Active pass", RuntimeData.getInstance().getCurrentTicket().getTicketTypeDesc());
		activity.findViewById(R.id.purchase_tickets).performClick();
		assertEquals(TicketPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withTheStandInDownStoredTicketsStillShowAndTheQueueIsKept() {
		// A ticket with no amount, saved both as a stored ticket and in the queue; with no amount
		// its row shows "$0.00".
		Ticket ticket = new Ticket();
		ticket.setType(Ticket.INACTIVE);
		ticket.setTicketTypeDesc("Stored pass");
		ticket.setPurchaseDateTime(Calendar.getInstance());
		List<Ticket> tickets = new ArrayList<Ticket>();
		tickets.add(ticket);
		StoredData stored = StoredData.getInstance(app);
		StoredData.setTickets(tickets);
		stored.commitTickets();
		StoredData.setTicketsQueue(new ArrayList<Ticket>(tickets));
		stored.commitTicketsQueue();

		// Stopped so that the refresh fails. finally restarts the server, so later tests are
		// unaffected even if an assertion fails.
		ApiServer.stop();
		try {
			TicketsActivity activity = Robolectric.buildActivity(TicketsActivity.class).setup().get();
			goOnline(activity);

			ListView list = (ListView) activity.findViewById(R.id.tickets_list);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals("Stored pass - $0.00", text(list.getAdapter().getView(0, null, list), R.id.ticket_type));
			// The failed refresh leaves the queued ticket in the queue.
			assertEquals(1, stored.getTicketsQueueSize());
		} finally {
			ApiServer.start();
		}
	}

	@Test
	public void aRefreshAfterTokensCameLastWaitsForNewTokensAgain() {
		// The threads that exist before the activity is built, so waitForWorkers looks only at
		// workers started after this point.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		TicketsActivity activity = Robolectric.buildActivity(TicketsActivity.class).setup().get();
		// Two rounds, so the second checks that the state the first leaves behind (tokens reported
		// last) does not close the dialog early.
		for (int round = 0; round < 2; round++) {
			shadowOf(app).clearStartedServices();
			deliverConnectivity(activity);
			TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("progressDialog") != null);
			// The broadcast starts the sync service first and the tokens service second; clearing
			// beforehand keeps earlier starts out of this pair.
			Intent sync = shadowOf(app).getNextStartedService();
			Intent tokens = shadowOf(app).getNextStartedService();
			shadowOf(app).clearStartedServices();
			// The tickets are refreshed first; the spinner stays until the tokens are in.
			Robolectric.buildService(TicketSyncService.class, sync).create().startCommand(0, 1);
			TestSupport.waitFor(() -> !syncing());
			TestSupport.waitForWorkers(before, 4);
			// Sync has reported back and its workers have settled, but the dialog remains, because
			// it waits for both results.
			assertNotNull(activity.getFragmentManager().findFragmentByTag("progressDialog"));
			Robolectric.buildService(GetTokensService.class, tokens).create().startCommand(0, 2);
			// Once the tokens service has run, the dialog closes.
			TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("progressDialog") == null);
		}
	}

	/** Whether the activity's sync has not reported back yet. */
	private static boolean syncing() {
		try {
			Field field = TicketsActivity.class.getDeclaredField("syncing");
			field.setAccessible(true);
			// Reads the static flag with no instance. A reflection failure becomes an
			// AssertionError, so the lambdas that call this need no throws clause.
			return field.getBoolean(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void deliverConnectivity(TicketsActivity activity) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Only receivers whose filter has CONNECTIVITY_ACTION are called. If none is
			// registered nothing happens, and the caller's wait for the dialog then does not
			// succeed.
			if (wrapper.getIntentFilter().hasAction(intent.getAction())) {
				wrapper.getBroadcastReceiver().onReceive(activity, intent);
			}
		}
	}

	/**
	 * Delivers the connectivity broadcast to the receivers registered for it, runs the services
	 * that starts and waits for the progress dialog to go. A device hands a receiver registered by
	 * an activity that activity as its context; Robolectric hands its base context, so the
	 * receiver is called here as on a device.
	 */
	private static void goOnline(TicketsActivity activity) {
		deliverConnectivity(activity);
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("progressDialog") != null);
		TestSupport.runStartedServices();
		TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("progressDialog") == null);
		assertNull(activity.getFragmentManager().findFragmentByTag("progressDialog"));
	}

	private static JSONObject wallet(String groupId, String description, long purchaseSeconds) throws Exception {
		// A ticket in the JSON form TicketsApi serves. The amount "2.50" is what the rows show as
		// "$2.50". The activation time starts at Ticket.DEFAULT_ACTIVATION_TIMESTAMP, and the
		// active ticket overrides it.
		return new JSONObject().put("transitid", "7").put("ticketgroupid", groupId).put("memberid", "1")
				.put("tickettypedesc", description).put("ticketamount", "2.50")
				.put("purchasedatetime", purchaseSeconds).put("validstartdatetime", purchaseSeconds)
				.put("activationdatetime", (long) Ticket.DEFAULT_ACTIVATION_TIMESTAMP);
	}

	private static String text(View row, int id) {
		// The text of one view in a list row, looked up by id.
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
