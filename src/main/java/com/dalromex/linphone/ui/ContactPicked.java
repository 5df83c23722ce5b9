package com.dalromex.linphone.ui;

import android.net.Uri;

/**
 * Implemented by the tab host, which receives the number chosen in a tab.
 */
public interface ContactPicked {

	void setAddressAndGoToDialer(String number, String name, Uri photo);

	void dialSelectedNumber(String number, String name, Uri photo);

	void goToDialer();
}
