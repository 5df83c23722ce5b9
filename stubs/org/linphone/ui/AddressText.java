/*
 * Stand-in for Linphone's AddressText (the real SIP library is not available here): the number
 * field, with the contact name that goes with it.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AddressText extends EditText {

	private String displayedName;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}
}
