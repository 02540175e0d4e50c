/*
 * Checks that ThreadHandler turns a message's arg1 code into a listener call, with error calls
 * receiving arg1 and the bundle's errorMessage. It also checks that pause holds messages until
 * resume delivers them in the order they were sent. Sent messages wait on the main looper, which
 * Robolectric runs only when the test idles it.
 */
package com.mivivio.services;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.mivivio.helpers.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadHandlerTest {

	private final List<String> calls = new ArrayList<String>();

	private ThreadHandler handler() {
		ThreadHandler handler = new ThreadHandler();
		handler.listener = new ThreadHandler.ThreadListener() {
			@Override
			public void threadSuccess() {
				calls.add("success");
			}

			@Override
			public void threadError(Message message) {
				calls.add("error " + message.arg1 + " " + message.getData().getString("errorMessage"));
			}
		};
		return handler;
	}

	private static Message code(int arg1, String errorMessage) {
		Message msg = new Message();
		msg.arg1 = arg1;
		// A null message leaves the key out of the bundle, so the listener reads null, as the
		// fourth expected entry shows.
		if (errorMessage != null) {
			msg.getData().putString("errorMessage", errorMessage);
		}
		return msg;
	}

	@Test
	public void eachServiceCodeReachesItsCallback() {
		ThreadHandler handler = handler();
		handler.sendMessage(code(AppConstants.THREAD_SUCCESS, null));
		handler.sendMessage(code(AppConstants.THREAD_ERROR, "refused"));
		handler.sendMessage(code(AppConstants.THREAD_BASE_ERROR, "offline"));
		handler.sendMessage(code(AppConstants.THREAD_HIDE_ERRORS, null));
		// Runs the queued messages; without this call none would have been handled yet.
		ShadowLooper.idleMainLooper();
		// Codes 1, 2 and 3 all reach threadError; HIDE_ERRORS arrives there too, without a
		// message.
		assertEquals("[success, error 1 refused, error 2 offline, error 3 null]", calls.toString());
	}

	@Test
	public void pausedHandlerHoldsMessagesUntilResumed() {
		ThreadHandler handler = handler();
		handler.pause();
		handler.sendMessage(code(AppConstants.THREAD_ERROR, "first"));
		handler.sendMessage(code(AppConstants.THREAD_SUCCESS, null));
		ShadowLooper.idleMainLooper();
		assertEquals(0, calls.size());

		// No idle is needed here: the held messages arrive during resume itself, in the order they
		// were sent.
		handler.resume();
		assertEquals("[error 1 first, success]", calls.toString());
	}
}
