/*
 * Runs the in-call screen for a voice call handled by the linphone core: it shows the remote
 * party, a call timer or status text, mute and speaker toggles, and a dialpad on a second page of
 * a ViewSwitcher. Call-state callbacks from LinphoneManager arrive in onCallStateChanged, which
 * posts each UI update to the UI thread through the static instance. onResume fills the views from
 * the current call. When there is no call, or the call ends or fails, stopInCall stops the timers
 * and returns to VoipMain after a short delay.
 */
package com.dalromex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.qualanor.R;
import com.dalromex.utils.PhoneUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;

public class VoipInCall extends Activity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	private Chronometer inCallTimer, inCallTimer2;
	private AudioManager audioManager;
	private ToggleButton muteMicrophoneButton, speakerphoneMode, speakerphoneMode2;
	private TextView destinationDisplayName, destinationDisplayNameDialer, destinationNumber;
	private TextView callStatus, callStatus2;
	private AddressAware numpad;
	private AddressText addressView;
	private ViewSwitcher viewSwitcher;
	private ImageButton switchtoDialpadButton, switchtoCallStatusButton;
	/**
	 * Dialpad text saved in onPause and put back in onResume, so digits typed during the call
	 * survive the screen going to the background; it stays null until the first pause.
	 */
	private String lastSavedNumber;
	/**
	 * Set in onCreate; the call-state callbacks update the screen through this reference and skip
	 * the update when it is null.
	 */
	public static VoipInCall instance;
	public static final String TAG = VoipInCall.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.voip_incall);
		
		// get relevant objects and references
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		inCallTimer = (Chronometer) findViewById(R.id.timeElapsed);
		inCallTimer2 = (Chronometer) findViewById(R.id.timeElapsed2);
		muteMicrophoneButton = (ToggleButton) findViewById(R.id.bMuteMic);
		speakerphoneMode = (ToggleButton) findViewById(R.id.bSpeakermode);
		speakerphoneMode2 = (ToggleButton) findViewById(R.id.bSpeakermode2);
		destinationDisplayName = (TextView) findViewById(R.id.incallDisplayName);
		destinationDisplayNameDialer = (TextView) findViewById(R.id.incallDisplayName2);
		destinationNumber = (TextView) findViewById(R.id.incallNumber);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.incallViewSwitcher);
		switchtoDialpadButton = (ImageButton) findViewById(R.id.IncallToDialer);
		switchtoCallStatusButton = (ImageButton) findViewById(R.id.DialerToIncall);
		callStatus = (TextView) findViewById(R.id.tvCallStatus);
		callStatus2 = (TextView) findViewById(R.id.tvCallStatus2);
		numpad = (AddressAware) findViewById(R.id.InCallDialer);
		addressView = (AddressText) findViewById(R.id.InCallAddress);

		// attach the relevant listeners/callbacks
		muteMicrophoneButton.setOnClickListener(this);
		speakerphoneMode.setOnClickListener(this);
		switchtoDialpadButton.setOnClickListener(this);
		switchtoCallStatusButton.setOnClickListener(this);
		speakerphoneMode2.setOnClickListener(this);
		// make the displayName marquee
		destinationDisplayName.setSelected(true);
		destinationDisplayNameDialer.setSelected(true);
		
		// link the numpad with the address view and disable the latter
		numpad.setAddressWidget(addressView);
		addressView.setClickable(false);
		
		instance = this;
		// Registers for call-state changes; onDestroy removes the same listener, so the two calls
		// must stay paired.
		LinphoneManager.addListener(this);
	}

	/**
	 * Checks the service, the manager and an active call in that order before touching the current
	 * call; if any check fails, stopInCall leaves the screen instead of showing stale data.
	 */
	public void onResume() {
		if (LinphoneService.isReady()) {
			VoipMain.resumedFromInCallScreen = true;
			if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().isIncall()) {
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				VoipMain.appIsInForeground = true;
				String number = LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName();
				String name = PhoneUtils.getContactNameFromPhoneNumber(getContentResolver(), number);
				// With a contact match the name goes in both name views and the raw number below
				// it; without one, the number stands in for the name and destinationNumber is left
				// unchanged.
				if (name != null) {
					destinationDisplayName.setText(name);
					destinationDisplayNameDialer.setText(name);
					destinationNumber.setText(number);
				} else {
					destinationDisplayName.setText(number);
					destinationDisplayNameDialer.setText(number);
				}
				// Starts the timer only once media is flowing, for example when the screen is
				// reopened during a call already in progress; earlier states keep the status text
				// set by the callbacks.
				if (LinphoneManager.getLc() != null && LinphoneManager.getLc().getCurrentCall() != null)
					if (LinphoneManager.getLc().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning)
						showChronometer();
				// set the saved number if available
				if(lastSavedNumber == null)addressView.setText(number);
				else addressView.setText(lastSavedNumber);
				// set the cursor to the end of the text
				addressView.setSelection(addressView.getText().length());
				// get the values for the toggle buttons
				muteMicrophoneButton.setChecked(LinphoneManager.getLc().isMicMuted());
				speakerphoneMode.setChecked(LinphoneManager.getInstance().isSpeakerOn());
			}
			else stopInCall();
		} else stopInCall();
		super.onResume();
	}

	@Override
	public void onStart(){
		// Starting the proximity sensor here pairs with stopping it in onDestroy or when the call
		// ends.
		LinphoneManager.startProximitySensorForActivity(this);
		super.onStart();
	}
	
	@Override
	public void onClick(View v) {
		if (v instanceof ToggleButton) {
			switch (v.getId()) {
				case R.id.bMuteMic:
					if (LinphoneManager.isInstanciated()) {
						// After asking the core to mute, the button is set from the core's actual
						// mute state, so the toggle cannot drift from the real microphone state.
						LinphoneManager.getLc().muteMic(((ToggleButton) v).isChecked());
						((ToggleButton) findViewById(R.id.bMuteMic)).setChecked(LinphoneManager.getLc().isMicMuted());
					}
					break;
					
				case R.id.bSpeakermode:
				case R.id.bSpeakermode2:
					if (((ToggleButton) v).isChecked()) {
						if (LinphoneManager.isInstanciated()) LinphoneManager.getInstance().routeAudioToSpeaker();
					} else if (LinphoneManager.isInstanciated()) LinphoneManager.getInstance().routeAudioToReceiver();
					// There are two speaker toggles, one per switcher page; both are set from the
					// manager's real speaker state, so whichever was pressed, the two stay in
					// agreement.
					if (LinphoneManager.isInstanciated()) {
						((ToggleButton) findViewById(R.id.bSpeakermode)).setChecked(LinphoneManager.getInstance().isSpeakerOn());
						((ToggleButton) findViewById(R.id.bSpeakermode2)).setChecked(LinphoneManager.getInstance().isSpeakerOn());
					}
					break;
				default:
					break;
			}
		} else {
			switch (v.getId()) {
				case R.id.IncallToDialer:
					// Page order in the ViewSwitcher matters: next is the dialpad page and
					// previous is the call-status page.
					viewSwitcher.showNext();
					break;
				case R.id.DialerToIncall:
					viewSwitcher.showPrevious();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Shows the same text on both pages and makes both status views visible again, covering the
	 * states before the timer starts or after the call ends.
	 */
	public void updateCallStatus(String update) {
		callStatus.setText(update);
		callStatus2.setText(update);
		callStatus.setVisibility(View.VISIBLE);
		callStatus2.setVisibility(View.VISIBLE);
	}

	public void showChronometer() {
		callStatus.setVisibility(View.INVISIBLE);
		callStatus2.setVisibility(View.GONE);
		// getDuration is scaled by 1000 to milliseconds and subtracted from now, so the
		// chronometer counts from the call's real start; a call already 45 s long gives a base 45
		// 000 ms in the past, and the timer shows 00:45 at once.
		long baseTime = SystemClock.elapsedRealtime() - LinphoneManager.getLc().getCurrentCall().getDuration() * 1000;
		inCallTimer.setBase(baseTime);
		inCallTimer2.setBase(baseTime);
		inCallTimer.start();
		inCallTimer2.start();
		inCallTimer.setVisibility(View.VISIBLE);
		inCallTimer2.setVisibility(View.VISIBLE);
	}

	/**
	 * Stops and hides both timers at once, then leaves the screen after a delay so the final
	 * status text stays readable.
	 */
	public void stopInCall() {
		inCallTimer.stop();
		inCallTimer.setVisibility(View.INVISIBLE);
		inCallTimer2.stop();
		inCallTimer2.setVisibility(View.INVISIBLE);
		
		// set a timer to wait before going back to the dialpad
		TimerTask stopCall = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's own thread, so the activity switch is posted
				// back to the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						startActivity(new Intent().setClass(VoipInCall.this, VoipMain.class));
						finish();
					}
				});
			}
		};
		// Delay before returning to VoipMain is 3000 ms.
		new Timer().schedule(stopCall, 3000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back without key repeat opens the home screen instead of finishing this activity, so the
		// call screen stays alive; every other key returns false and is not consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			res = true;
		}
		return res;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onPause() {
		VoipMain.appIsInForeground = false;
		// Saved here and read back in onResume.
		lastSavedNumber = addressView.getText().toString();
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// Releases the sensor and the listener registered in onStart and onCreate.
		LinphoneManager.stopProximitySensorForActivity(this);
		LinphoneManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, final String message) {
		// A null core means the manager is gone, so no view is updated.
		final LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) return;
		
		if (state == LinphoneCall.State.OutgoingProgress)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (VoipInCall.instance != null)
						VoipInCall.instance.updateCallStatus("Dialing...");
				}
			});
		
		if (state == LinphoneCall.State.OutgoingRinging	|| state == LinphoneCall.State.OutgoingEarlyMedia)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (VoipInCall.instance != null)
						VoipInCall.instance.updateCallStatus("Ringing...");
				}
			});

		if (state == LinphoneCall.State.Connected)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (VoipInCall.instance != null)
						VoipInCall.instance.showChronometer();
				}
			});

		// On error or normal end: release the proximity sensor, show the core's message, start the
		// delayed exit, and hand the volume keys back to the default stream chosen in onResume.
		if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd)
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LinphoneManager.stopProximitySensorForActivity(VoipInCall.this);
					if (VoipInCall.instance != null)
						VoipInCall.instance.updateCallStatus(message);
					if (VoipInCall.instance != null)
						VoipInCall.instance.stopInCall();
					setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
				}
			});
	}
}
