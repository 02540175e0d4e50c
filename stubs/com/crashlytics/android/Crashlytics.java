/*
 * Stand-in for Crashlytics (crash-report service SDK, not served here): it keeps the user
 * identifier it is given; no report leaves the device.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	private static String userIdentifier;

	public static void setUserIdentifier(String identifier) {
		userIdentifier = identifier;
	}

	public static String getUserIdentifier() {
		return userIdentifier;
	}
}
