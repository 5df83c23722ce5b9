/*
 * Stand-in for Linphone's mediastream Version (the real SIP library is not available here).
 */
package org.linphone.mediastream;

import android.os.Build;

public final class Version {

	private Version() {
	}

	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}
}
