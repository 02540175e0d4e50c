/*
 * Robolectric tests of registering this device, renaming it and unregistering it, with
 * AccountsApi's device records as the server side. Before each test, logIn resets the servers,
 * empties the cached device list and signs in a new account. open() builds the screen and waits
 * until its fetch has stored a new list. Row helpers ask the adapter for views directly rather
 * than reading the ListView's children.
 */
package com.mivivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.R;
import com.mivivio.TestSupport;
import com.mivivio.helpers.AppConstants;
import com.mivivio.helpers.RuntimeData;
import com.mivivio.helpers.Utilities;
import com.mivivio.models.RegisteredDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

import standin.AccountsApi;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagementTest {

	private String accountId;
	private RegistrationManagementActivity activity;
	private EditText name;
	private Button register;
	private ListView list;

	@Before
	public void logIn() throws Exception {
		TestSupport.startStandIns();
		// Emptying the cache gives open() a value to compare against once the screen's fetch has
		// stored its own list.
		RuntimeData.getInstance().setRegisteredDevices(null);
		accountId = AccountsApi.addAccount("rider@example.com", "secret", "Ann", "Rider", true);
		TestSupport.signIn(accountId, "rider@example.com", AccountsApi.issueAuthToken(accountId));
	}

	private void open() {
		// The comparison is by reference, so the wait ends at any new list object, including an
		// empty one.
		final List<RegisteredDevice> cached = RuntimeData.getInstance().getRegisteredDevices();
		activity = Robolectric.buildActivity(RegistrationManagementActivity.class).setup().get();
		name = (EditText) activity.findViewById(R.id.device_name_edit);
		register = (Button) activity.findViewById(R.id.register_device_button);
		list = (ListView) activity.findViewById(R.id.registered_device_list);
		TestSupport.waitFor(() -> RuntimeData.getInstance().getRegisteredDevices() != cached);
	}

	/** Opens the row's manage dialog and returns it. */
	private AlertDialog manage(int row) {
		// Asks the adapter for a row without a view to reuse and clicks it. The manage dialog it
		// opens becomes the latest alert.
		list.getAdapter().getView(row, null, list).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String rowName(int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.device_name)).getText().toString();
	}

	@Test
	public void registerRenameAndUnregisterThisDevice() {
		open();
		// A fresh account has no devices, so the list starts empty.
		assertEquals(0, list.getAdapter().getCount());

		name.setText("My phone");
		register.performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("My phone", rowName(0));
		assertFalse(name.isEnabled());
		assertFalse(register.isEnabled());
		assertEquals(activity.getString(R.string.this_device_is_registered), register.getText().toString());
		// This is the record as fetched now. Later asserts read it again, relying on AccountsApi
		// updating it in place.
		AccountsApi.Device device = AccountsApi.devices(accountId).get(0);
		assertEquals(Utilities.getDeviceId(activity), device.uuid);

		AlertDialog dialog = manage(0);
		((EditText) dialog.findViewById(R.id.nameEditText)).setText("Work phone");
		dialog.findViewById(R.id.changeNameButton).performClick();
		TestSupport.waitFor(() -> "Work phone".equals(rowName(0)));
		assertEquals("Work phone", device.name);

		manage(0).findViewById(R.id.unregisterButton).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
		// Unregistering marks the record inactive instead of removing it, so AccountsApi still
		// lists it below.
		assertFalse(device.active);
		assertTrue(name.isEnabled());
		assertTrue(register.isEnabled());
		assertEquals(activity.getString(R.string.register_this_device), register.getText().toString());

		name.setText("");
		// With an empty name, only the message appears: the count of 1 is the inactive record left
		// from before.
		register.performClick();
		assertEquals(activity.getString(R.string.no_device_name_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, AccountsApi.devices(accountId).size());
	}

	@Test
	public void thisDeviceListedOpensLockedAndStaysLockedWhenAnotherIsRemoved() {
		AccountsApi.addDevice(accountId, "other-tablet", "Tablet");
		// The second device carries this device's id, so the screen must open with its name filled
		// in and registration locked.
		AccountsApi.addDevice(accountId, Utilities.getDeviceId(RuntimeEnvironment.getApplication()), "My phone");
		open();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("My phone", name.getText().toString());
		assertFalse(name.isEnabled());
		assertFalse(register.isEnabled());
		// Index 0 is the tablet, added first. Its creation instant must appear in its row in the
		// app's full date-time format.
		AccountsApi.Device tablet = AccountsApi.devices(accountId).get(0);
		assertEquals(AppConstants.FULL_DATE_TIME_FORMAT.format(Date.from(tablet.created)),
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.registration_date)).getText().toString());

		// Removing the other device must leave this device listed and the name field still locked.
		manage(0).findViewById(R.id.unregisterButton).performClick();
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(tablet.active);
		assertEquals("My phone", rowName(0));
		assertFalse(name.isEnabled());
		assertFalse(register.isEnabled());
	}

	@Test
	public void refusedRegistrationShowsTheErrorAndLeavesRegistrationOpen() {
		// The account id is unknown to AccountsApi, while the token is valid, so the registration
		// request is refused.
		TestSupport.signIn("unknown-account", "rider@example.com", AccountsApi.issueAuthToken(accountId));
		open();
		name.setText("My phone");
		register.performClick();
		// The null check covers the time before any dialog has been shown.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.device_registration_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertTrue(name.isEnabled());
		assertTrue(register.isEnabled());
	}
}
