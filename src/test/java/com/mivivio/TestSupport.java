package com.mivivio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.mivivio.helpers.StoredData;
import com.mivivio.models.UserData;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Robolectric;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.GeotabStandIn;
import standin.NextBusStandIn;
import standin.SecureServers;
import standin.TransitWsStandIn;
import standin.TwitterStandIn;

/**
 * What the tests share: the stand-in servers, and running the main looper while the app's
 * worker threads finish.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Starts the stand-in servers (once per JVM) and empties them, once the app's work left running
	 * by an earlier test is over: it would otherwise write into this test's stored data.
	 */
	public static void startStandIns() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.mivivio.")) {
					try {
						thread.getKey().join(10000);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
					break;
				}
			}
		}
		ApiServer.start();
		SecureServers.start();
		ApiServer.reset();
		GeotabStandIn.reset();
		TransitWsStandIn.reset();
		TwitterStandIn.reset();
		NextBusStandIn.reset();
	}

	/** Stores the account as the signed-in user, holding the given auth token. */
	public static void signIn(String accountId, String email, String authToken) {
		StoredData storedData = StoredData.getInstance(RuntimeEnvironment.getApplication());
		UserData user = storedData.getUserData();
		user.setLoggedIn(true);
		user.setAccountId(accountId);
		user.setEmail(email);
		user.setAuthToken(authToken);
		StoredData.setUserData(user);
		storedData.commitUserData();
	}

	/** Runs the main looper until done holds; fails after 15 seconds. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the main looper until the app's worker threads started since before have ended, rounds
	 * times over: a worker's answer, handled on the looper, may start another worker.
	 */
	public static void waitForWorkers(Set<Thread> before, int rounds) {
		for (int i = 0; i < rounds; i++) {
			waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
		}
	}

	/**
	 * Runs, as the system would, each service the app has asked to start so far, and returns the
	 * number run.
	 */
	@SuppressWarnings("unchecked")
	public static int runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
				controller.create().startCommand(0, ++count);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		return count;
	}
}
