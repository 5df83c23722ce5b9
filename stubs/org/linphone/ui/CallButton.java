/*
 * Stand-in for Linphone's CallButton (the real SIP library is not available here): places a call
 * to the number typed in its address; an empty address places none.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import org.linphone.LinphoneManager;

public class CallButton extends Button implements AddressAware, View.OnClickListener {

	private AddressText address;

	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	public void onClick(View v) {
		String number = address.getText().toString();
		if (number.length() > 0 && LinphoneManager.isInstanciated()) {
			LinphoneManager.getLc().invite(number);
		}
	}
}
