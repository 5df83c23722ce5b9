/*
 * Stand-in for Linphone's LinphoneAddress (the real SIP library is not available here): the
 * number called and the contact name shown for it.
 */
package org.linphone.core;

public class LinphoneAddress {

	private final String userName;
	private String displayName;

	public LinphoneAddress(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
