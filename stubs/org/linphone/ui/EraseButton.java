/*
 * Stand-in for Linphone's EraseButton (the real SIP library is not available here): deletes the
 * last character of its address.
 */
package org.linphone.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class EraseButton extends Button implements AddressAware, View.OnClickListener {

	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}

	public void onClick(View v) {
		Editable text = address.getText();
		if (text.length() > 0) {
			text.delete(text.length() - 1, text.length());
		}
	}
}
