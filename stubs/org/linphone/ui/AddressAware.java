/*
 * Stand-in for Linphone's AddressAware (the real SIP library is not available here).
 */
package org.linphone.ui;

public interface AddressAware {

	void setAddressWidget(AddressText address);
}
