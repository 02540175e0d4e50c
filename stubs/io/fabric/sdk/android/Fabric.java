/*
 * Stand-in for Fabric (crash-report service SDK, not served here): with() starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Kit... kits) {
		return new Fabric();
	}
}
