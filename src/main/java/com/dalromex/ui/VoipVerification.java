/*
 * Shows a field for an access code and fills it in from an incoming SMS while the activity exists.
 * The receiver registered in onCreate and unregistered in onDestroy acts only while preferences
 * say sign-up is not verified. It scans the messages in each broadcast for one whose sender, after
 * PhoneUtils.formatPhone, equals the stored username. It takes the code after the last colon,
 * writes it into the code field and clicks the verify button.
 */
package com.dalromex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualanor.R;
import com.dalromex.utils.PhoneUtils;
import com.dalromex.utils.VoipPreferencesWrapper;

public class VoipVerification extends Activity implements View.OnClickListener {
	private static final String TAG = VoipVerification.class.getSimpleName();
	private EditText codeField;
	private Button verifyButton;
	private IntentFilter filterIncomingSms;
	private BroadcastReceiver receiverSmsVerification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_verification);
		codeField = (EditText) findViewById(R.id.access_code);
		verifyButton = (Button) findViewById(R.id.verify_button);
		
		receiverSmsVerification = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.i(TAG, "Intent received " + intent.getAction());
				// The stored username stands for the phone number the code must come from; it is
				// compared with the formatted sender address.
				String phonenumber = VoipPreferencesWrapper.getInstance(VoipVerification.this).getUsername();
				Boolean verified = VoipPreferencesWrapper.getInstance(VoipVerification.this).getSignupVerified();
				if (!verified) {
					Log.i(TAG, "checking sms");
					Bundle bundle = intent.getExtras();
					SmsMessage[] msgs = null;

					if (bundle != null) {
						// The raw messages arrive as PDUs under "pdus"; without them there is
						// nothing to parse.
						Object[] pdus = (Object[]) bundle.get("pdus");
						if (pdus == null) {
							return;
						}
						msgs = new SmsMessage[pdus.length];
						for (int i=0; i<msgs.length; i++){
							msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
							// Spaces are removed first, so "Code: 1234" becomes "Code:1234" and
							// the code starts right after the colon.
							String msgBody = msgs[i].getMessageBody().replace(" ","");
							String msgSender = PhoneUtils.formatPhone(msgs[i].getOriginatingAddress());
						
							int verifyCodePos = msgBody.lastIndexOf(":") ;

							// With "Code:1234" the colon is at 4 and 4+5 equals the length 9, so
							// substring(5, 9) gives "1234"; a shorter tail after the colon is
							// skipped.
							if(verifyCodePos>=0 && verifyCodePos+5 <= msgBody.length() && msgSender.equals(phonenumber)) {
								// The verification code is the four characters after the last colon
								String smsVerifyCode = msgBody.substring(verifyCodePos+1, verifyCodePos+5);
								codeField.setText(smsVerifyCode);
								Button btnVerify = (Button) findViewById(R.id.verify_button);
								btnVerify.performClick();
								// Returning stops at the first matching message, so later messages
								// in the same broadcast are ignored.
								return;
							}
						}
					}
				}
			}
		};
		filterIncomingSms = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(receiverSmsVerification, filterIncomingSms);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.verify_button:
		{
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
				
		try {			
			// unregisterReceiver throws if the receiver is not registered; any exception is
			// printed so that super.onDestroy still runs.
			unregisterReceiver(receiverSmsVerification);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
}
