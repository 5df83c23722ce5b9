/*
 * Stand-in for Linphone's listener types (the real SIP library is not available here).
 */
package org.linphone;

import org.linphone.core.LinphoneCall;

public interface LinphoneSimpleListener {

	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}
}
