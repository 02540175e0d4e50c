/*
 * Robolectric tests of TicketPagerActivity showing a single stored ticket. They cover the barcode
 * page's QR code, which is decoded with zxing and decrypted with the key sent to TicketsApi. They
 * also cover activation reaching TicketsApi through the sync service, the information page's
 * status and the service-request dialog. open() stores the ticket as the only one and builds the
 * activity at position 0. ticket() builds tickets that share group, member and device, with every
 * time in epoch seconds offset from now.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.db.EncryptionSetDbAdapter;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.StoredData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.EncryptionSet;
import com.mivivio.models.Ticket;
import com.mivivio.services.GetEncryptionKeysService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.ApiServer;
import standin.TicketsApi;

@RunWith(RobolectricTestRunner.class)
public class TicketPagerActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Epoch seconds, fixed once per test instance, so every ticket time and every expected barcode
	 * field uses the same base.
	 */
	private final long now = System.currentTimeMillis() / 1000L;

	@Before
	public void setUp() throws Exception {
		TestSupport.startStandIns();
		RuntimeData.getInstance().setTicketEvents(null);
	}

	@Test
	public void barcodeDecodesToTheEncryptedTicketAndShowsAgainWithoutKeys() throws Exception {
		byte[] key = "0123456789abcdef".getBytes();
		byte[] iv = "fedcba9876543210".getBytes();
		// Key and IV are 16 bytes each and are sent as Base64 under set id 7, the same number as
		// the ticket's transit id.
		TicketsApi.putEncryptionSet(7, "AES", Base64.encodeToString(key, Base64.NO_WRAP), Base64.encodeToString(iv, Base64.NO_WRAP));
		boolean[] stored = new boolean[1];
		// The handler runs on the main looper, so waitFor's idling is what delivers the service's
		// result message.
		new GetEncryptionKeysService(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message message) {
				stored[0] = message.arg1 == AppConstants.THREAD_SUCCESS;
			}
		}).execute();
		TestSupport.waitFor(() -> stored[0]);

		Ticket ticket = ticket(Ticket.ACTIVE, now - 60, 1);
		// The device writes amounts with a decimal comma; the barcode keeps the point.
		Locale locale = Locale.getDefault();
		// The finally block restores the previous default locale, so later tests format numbers as
		// before.
		Locale.setDefault(Locale.GERMANY);
		ActivityController<TicketPagerActivity> controller;
		String code;
		try {
			controller = open(ticket);
			// No day token was stored for today in this test, so the label is empty.
			assertEquals("", text(controller.get(), R.id.day_token));
			// Recreated, as on a configuration change, the pages come back in their pager, which
			// owns them: none is left to the activity.
			controller.recreate();
			assertFalse(controller.get().getFragmentManager().getFragments().stream().anyMatch(f -> f.getId() == R.id.pager));
			// The bitmap drawn into barcode_image is read back and decoded as a QR code.
			code = decode(((BitmapDrawable) ((ImageView) controller.get().findViewById(R.id.barcode_image)).getDrawable()).getBitmap());
			assertEquals("Active", text(controller.get(), R.id.ticket_state));
		} finally {
			Locale.setDefault(locale);
		}
		// The first 16 characters (5 + 6 + 5) are plain text; the remainder is Base64 ciphertext.
		assertEquals("CC356" + "7$$$$$" + "7$$$$", code.substring(0, 16));
		// The cipher is set up with the same key and IV that were given to TicketsApi.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		String fields = new String(cipher.doFinal(Base64.decode(code.substring(16), Base64.DEFAULT)));
		// The decrypted field string is exactly 128 characters long.
		assertEquals(128, fields.length());
		// transit, group, member, device, fare code, amount, seller type, seller, stations, zone type, activation type
		assertTrue(fields, fields.startsWith("7$$$$$1001$$$$$$1$DEV00042F1$$$2.50$$$$$S1" + "$".repeat(15)));
		// Characters 57 to 77 hold two 10-digit epoch-second times: the purchase time (now - 3600)
		// followed by the activation time (now - 60).
		assertEquals((now - 3600) + "" + (now - 60), fields.substring(57, 77));

		// Without keys the saved code shows again.
		EncryptionSetDbAdapter db = new EncryptionSetDbAdapter(app);
		db.open();
		// Once every encryption set is removed, generateBarcode must still return the same code,
		// taken from the saved one.
		db.replaceEncryptionSets(Collections.<EncryptionSet>emptyList());
		db.close();
		assertEquals(code, decode(controller.get().generateBarcode(ticket)));
	}

	@Test
	public void activatingAReadyTicketSendsItAndTheInformationPageShowsTrip1() throws Exception {
		// An inactive ticket with the default activation time and a count of 0 shows as "Ready".
		Ticket ticket = ticket(Ticket.INACTIVE, (long) Ticket.DEFAULT_ACTIVATION_TIMESTAMP, 0);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Day tokens are keyed by date. Only today's token, "BLUE-HERON-7", may appear, not
		// yesterday's.
		app.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(Utilities.getTokenDate(yesterday), "OLD-TOKEN")
				.putString(Utilities.getTokenDate(Calendar.getInstance()), "BLUE-HERON-7")
				// A queue committed while it was null is stored as JSON null.
				.putString(StoredData.KEY_TICKETS_QUEUE, "null").commit();
		// The server holds the same device, group and member as the ticket, in the inactive state.
		TicketsApi.putTicket("DEV00042", TicketsApi.INACTIVE, new JSONObject().put("ticketgroupid", "1001").put("memberid", "1"));
		ActivityController<TicketPagerActivity> controller = open(ticket);
		TicketPagerActivity activity = controller.get();
		// The sync started on resume had an empty queue; drop it so one sync sends the activation.
		shadowOf(app).getNextStartedService();
		assertEquals("Ready", text(activity, R.id.ticket_state));
		assertEquals("BLUE-HERON-7", text(activity, R.id.day_token));

		// Activation updates the state, hides the button and raises the stored count before
		// anything is sent.
		activity.findViewById(R.id.activate_button).performClick();
		assertEquals("Active", text(activity, R.id.ticket_state));
		assertEquals(View.GONE, activity.findViewById(R.id.activate_button).getVisibility());
		assertEquals(1, StoredData.getInstance(app).getTickets().get(0).getActivationCount());
		// Exactly one service is run because the start from resume was dropped, and that service
		// sends the activation.
		assertEquals(1, TestSupport.runStartedServices());
		// The server must record one event and move the group to ACTIVE, and the app's queue must
		// then drain to 0.
		TestSupport.waitFor(() -> TicketsApi.events("1001", "1").size() == 1);
		assertEquals(TicketsApi.ACTIVE, TicketsApi.group("DEV00042", "1001", "1"));
		TestSupport.waitFor(() -> StoredData.getInstance(app).getTicketsQueueSize() == 0);

		// Coming back to the ticket loads its events again.
		controller.pause().resume();
		// The resume reloads the ticket's events, and the status line then begins with "Trip 1".
		TestSupport.waitFor(() -> text(activity, R.id.status).startsWith("Trip 1"));
		Calendar activated = RuntimeData.getInstance().getCurrentTicket().getActivationDateTime();
		assertTrue(text(activity, R.id.status).startsWith("Trip 1\nActivated: " + AppConstants.DATE_FORMAT.format(activated.getTime())
				+ " - " + AppConstants.TIME_FORMAT.format(activated.getTime())));

		// Another ticket opened with the server down shows its own activation, not that trip.
		Ticket other = ticket(Ticket.ACTIVE, now - 120, 1);
		// A different id and member, so the events loaded for the first ticket do not belong to
		// this one.
		other.setId("1001-2");
		other.setMemberId("2");
		// With the server stopped no events arrive, so the first status line shows only this
		// ticket's activation. The finally block restarts the server for later tests.
		ApiServer.stop();
		try {
			TicketPagerActivity second = open(other).get();
			assertEquals("Activated: " + AppConstants.FULL_DATE_TIME_FORMAT.format(other.getActivationDateTime().getTime()),
					text(second, R.id.status).split("\n")[0]);
		} finally {
			ApiServer.start();
		}
	}

	@Test
	public void anEmptyCommentCannotBeSentAndARealOneReachesTheStandIn() {
		TicketPagerActivity activity = open(ticket(Ticket.ACTIVE, now - 60, 1)).get();
		activity.findViewById(R.id.service_request).performClick();
		// The dialog fragment and its Dialog both appear asynchronously, hence two waits.
		TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("serviceRequest") != null);
		TicketInformationFragment.ServiceDialogFragment dialog = (TicketInformationFragment.ServiceDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("serviceRequest");
		TestSupport.waitFor(() -> dialog.getDialog() != null);
		Button send = (Button) dialog.getDialog().findViewById(R.id.send);
		EditText comment = (EditText) dialog.getDialog().findViewById(R.id.comment_edit);
		assertFalse(send.isEnabled());

		// Whitespace enables Send, yet clicking it starts no request: no progress dialog appears.
		comment.setText("   ");
		assertTrue(send.isEnabled());
		send.performClick();
		assertNull(activity.getFragmentManager().findFragmentByTag("progressDialog"));

		// The dialog is kept so the wait below can see this particular dialog close.
		android.app.Dialog shown = dialog.getDialog();
		comment.setText("Lost my card");
		send.performClick();
		// The request must reach TicketsApi and the dialog must close before the fields are
		// checked.
		TestSupport.waitFor(() -> TicketsApi.customerRequests().size() == 1 && !shown.isShowing());
		assertEquals("Lost my card", TicketsApi.customerRequests().get(0).optString("comment"));
		assertEquals("1001", TicketsApi.customerRequests().get(0).optString("ticketgroupid"));
	}

	/** Stores the ticket as the only one and opens it, as a tap in the tickets list does. */
	private ActivityController<TicketPagerActivity> open(Ticket ticket) {
		List<Ticket> tickets = new ArrayList<Ticket>();
		tickets.add(ticket);
		// The stored ticket list is replaced and committed, and the ticket also becomes
		// RuntimeData's current ticket, before the activity is built.
		StoredData.setTickets(tickets);
		StoredData.getInstance(app).commitTickets();
		RuntimeData.getInstance().setCurrentTicket(ticket);
		return Robolectric.buildActivity(TicketPagerActivity.class,
				new Intent(app, TicketPagerActivity.class).putExtra("ticketPosition", 0)).setup();
	}

	private Ticket ticket(String type, long activationSeconds, int activationCount) {
		Ticket ticket = new Ticket();
		ticket.setType(type);
		ticket.setId("1001-1");
		ticket.setTransitId("7");
		ticket.setTicketGroupId("1001");
		ticket.setMemberId("1");
		ticket.setDeviceId("DEV00042");
		ticket.setFareCode("F1");
		ticket.setTicketAmount(2.5f);
		ticket.setSellerId("S1");
		ticket.setActivationType("app");
		ticket.setActivationLiveTime(90);
		ticket.setActivationCount(activationCount);
		ticket.setPurchaseDateTime(calendar(now - 3600));
		ticket.setValidStartDateTime(calendar(now - 3600));
		ticket.setActivationDateTime(calendar(activationSeconds));
		return ticket;
	}

	/**
	 * Converts epoch seconds to milliseconds; for example, now - 60 becomes a Calendar one minute
	 * in the past.
	 */
	private static Calendar calendar(long seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(seconds * 1000L);
		return calendar;
	}

	private static String decode(Bitmap bitmap) throws Exception {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The PURE_BARCODE hint tells zxing that the image holds nothing but an upright code.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	private static String text(TicketPagerActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
