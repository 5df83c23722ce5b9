/*
 * Stand-in for Linphone's Numpad (the real SIP library is not available here): keys 0-9, * and #
 * that type into its address.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Each key appends its character to the address, and does nothing until setAddressWidget supplies
 * one.
 */
public class Numpad extends LinearLayout implements AddressAware {

	private static final String[] ROWS = { "123", "456", "789", "*0#" };
	private AddressText address;

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (String keys : ROWS) {
			LinearLayout row = new LinearLayout(context);
			for (final char key : keys.toCharArray()) {
				Button button = new Button(context);
				button.setText(String.valueOf(key));
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (address != null) {
							address.append(String.valueOf(key));
						}
					}
				});
				row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(row);
		}
	}

	public void setAddressWidget(AddressText address) {
		this.address = address;
	}
}
