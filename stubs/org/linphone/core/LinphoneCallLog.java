/*
 * Stand-in for Linphone's LinphoneCallLog (the real SIP library is not available here).
 */
package org.linphone.core;

public class LinphoneCallLog {

	private final LinphoneAddress to;

	LinphoneCallLog(LinphoneAddress to) {
		this.to = to;
	}

	public LinphoneAddress getTo() {
		return to;
	}
}
