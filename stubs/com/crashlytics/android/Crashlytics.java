/*
 * Stand-in for Crashlytics (crash-report service SDK, not served here): nothing is recorded and
 * no report leaves the device.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

	public static void setUserIdentifier(String identifier) {
	}
}
