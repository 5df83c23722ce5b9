/*
 * Stand-in for Linphone's HangUpButton (the real SIP library is not available here): ends the
 * current call; with no call it does nothing.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;

public class HangUpButton extends Button implements View.OnClickListener {

	public HangUpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void onClick(View v) {
		LinphoneCall call = LinphoneManager.isInstanciated() ? LinphoneManager.getLc().getCurrentCall() : null;
		if (call != null) {
			LinphoneManager.getLc().terminateCall(call);
		}
	}
}
