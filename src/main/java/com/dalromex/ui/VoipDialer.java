/*
 * Dial-pad screen for SIP calls made through the linphone core. onCreate binds the address field
 * to the erase button, numpad and call button, and shows the stored balance. It also registers the
 * activity as a call-state listener and publishes it in the static instance field, which other
 * screens check before dialling. Call-state callbacks are passed to the UI thread with
 * runOnUiThread to start or stop the in-call chronometer and to post or cancel the ongoing in-call
 * notification. onResume either restores the number and elapsed time of a call in progress, or
 * starts LinphoneService and polls until it is ready.
 */
package com.dalromex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.qualanor.R;
import com.dalromex.utils.ActivityUtils;
import com.dalromex.utils.VoipPreferencesWrapper;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressAware;
import org.linphone.ui.AddressText;
import org.linphone.ui.CallButton;
import org.linphone.ui.EraseButton;

public class VoipDialer extends Activity 
	implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener, View.OnClickListener {
	/**
	 * A fixed id means each notify replaces the same in-call notification and cancel removes it.
	 */
	private static final int INCALL_NOTIF_ID = 2;
	private AlertDialog.Builder builder;
	private Chronometer inCallTimer;
	private TextView balanceAndTariffView;
	private AddressText mAddress;
	private CallButton mCall;
	/**
	 * Starts as IDLE, so a call end arriving before any connect is ignored by setIncallIcon.
	 */
	private IncallIconState mCurrentIncallIconState = IncallIconState.IDLE;
	private Handler mHandler;
	private ServiceWaitThread mThread;
	private NotificationManager mNM;
	private Notification mNotif;
	private PendingIntent mNotifContentIntent;
	private String mNotificationTitle;
	private Notification mIncallNotif;

	/**
	 * Set in onCreate. VoipHistory checks it for null before dialling a tapped log entry.
	 */
	public static VoipDialer instance;

	public static VoipDialer instance() {
		return instance;
	}

	private enum IncallIconState {INCALL, PAUSE, VIDEO, IDLE}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voip_dialer);

		mAddress = (AddressText) findViewById(R.id.SipUri);
		mCall = (CallButton) findViewById(R.id.Call);
		inCallTimer = (Chronometer) findViewById(R.id.timeElapsed);
		balanceAndTariffView = (TextView) findViewById(R.id.tvBalanceAndTariffView);
		builder = new AlertDialog.Builder(this);

		((EraseButton) findViewById(R.id.Erase)).setAddressWidget(mAddress);

		// The layout may have no numpad, so the widget is only linked when the view is found.
		AddressAware numpad = (AddressAware) findViewById(R.id.Dialer);
		if (numpad != null) {
			numpad.setAddressWidget(mAddress);
		}

		mCall.setAddressWidget(mAddress);
		mAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUtils.hideSoftKeyboard(VoipDialer.this,
						(AddressText) v);
			}
		});

		balanceAndTariffView.setText(getString(R.string.balance_value,
				VoipPreferencesWrapper.getInstance(this).getBalance()));

		LinphoneManager.addListener(this);
		instance = this;

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotif = new Notification(R.drawable.status_level, "", System.currentTimeMillis());
		mNotif.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent notifIntent = new Intent(this, VoipMain.class);
		notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Reopens VoipMain with SINGLE_TOP so a running instance is reused. setIncallIcon attaches
		// this intent to the in-call notification.
		mNotifContentIntent = PendingIntent.getActivity(this, 0, notifIntent, 0);
		mNotificationTitle = getString(R.string.app_name);
	}

	/**
	 * Synchronized and a no-op when the state is unchanged, so repeated callbacks do not repost.
	 * IDLE cancels the notification and returns. The other states fill one lazily created
	 * Notification and post it under INCALL_NOTIF_ID.
	 */
	private synchronized void setIncallIcon(IncallIconState state) {
		if (state == mCurrentIncallIconState) return;

		mCurrentIncallIconState = state;

		if (mIncallNotif == null) {
			mIncallNotif = new Notification();
		}

		int notificationTextId;

		switch (state) {
			case PAUSE:
				mIncallNotif.icon = R.drawable.conf_status_paused;
				notificationTextId = R.string.incall_notif_paused;
				break;
			case VIDEO:
				mIncallNotif.icon = R.drawable.conf_video;
				notificationTextId = R.string.incall_notif_video;
				break;
			case INCALL:
				mIncallNotif.icon = R.drawable.conf_unhook;
				notificationTextId = R.string.incall_notif_active;
				break;
			case IDLE:
				mNM.cancel(INCALL_NOTIF_ID);
				return;
			default:
				throw new IllegalArgumentException("Unknown state " + state);
		}

		mIncallNotif.iconLevel = 0;
		mIncallNotif.when = System.currentTimeMillis();
		// The bitwise AND keeps FLAG_ONGOING_EVENT only if it is already set and clears every
		// other flag.
		mIncallNotif.flags &= Notification.FLAG_ONGOING_EVENT;

		mIncallNotif.setLatestEventInfo(this, mNotificationTitle, getString(notificationTextId), mNotifContentIntent);

		mNM.notify(INCALL_NOTIF_ID, mIncallNotif);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		if (LinphoneService.isReady()) {
			// The remote number is shown only when the service is ready and the core reports a
			// call. The timer is restored only once media streams are running.
			if (LinphoneManager.isInstanciated() == true && LinphoneManager.getLc().isIncall()) {
				mAddress.setText(LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
				if (LinphoneManager.getLc().getCurrentCall().getState() == LinphoneCall.State.StreamsRunning) {
					// The chronometer shows elapsedRealtime minus its base. With a 42-second call
					// the base is set 42000 ms in the past, so it shows 00:42 and keeps counting.
					inCallTimer.setBase(SystemClock.elapsedRealtime() - (1000 * LinphoneManager.getLc().getCurrentCall().getDuration()));
					inCallTimer.start();
					inCallTimer.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Starts the service, then waits for readiness on a separate thread instead of
			// blocking the UI.
			Intent serviceIntent = new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class);
			startService(serviceIntent);
			//while LinphoneService is instantiated, wait for manager instantiation
			mHandler = new Handler();
			mThread = new ServiceWaitThread();
			mThread.start();
		}
		// Focuses the field and puts the cursor after its last character, so typing appends.
		mAddress.requestFocus();
		mAddress.setSelection(mAddress.getText().length());
		super.onResume();
	}

	/**
	 * Public so other components can refresh the balance text after it changes in preferences.
	 */
	public void updateBalanceView(){
		balanceAndTariffView.setText(getString(R.string.balance_value,
								VoipPreferencesWrapper.getInstance(this).getBalance()));				
	}
	/**
	 * Waits until the service is ready, then posts to the UI thread.
	 */
	private class ServiceWaitThread extends Thread {
		public void run() {
			// Polls every 30 ms. An interrupt ends the thread with a RuntimeException.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					
				}
			});
			// Drops the reference once waiting is over.
			mThread = null;
		}
	}
	
	/**
	 * Clicks the CallButton, which dials whatever the address field holds. While the core reports
	 * a call, a toast is shown instead. If the service is not ready, the click only happens when
	 * the manager already exists; otherwise only the VoipMain flag is set.
	 */
	public void dialNumberOnSelect() {
		if (LinphoneService.isReady()) {
			if (LinphoneManager.isInstanciated() == true
					&& LinphoneManager.getLc().isIncall()) {
				Toast.makeText(
						getApplicationContext(),
						"There's an ongoing call. End the call first and then try again later.",
						Toast.LENGTH_SHORT).show();
			} else {
				// Sets VoipMain's shared userPlacingCall flag before the click triggers the call.
				VoipMain.userPlacingCall = true;
				mCall.performClick();
			}
		} else {
			VoipMain.userPlacingCall = true;
			if (LinphoneManager.isInstanciated()) {
				mCall.performClick();
			}

		}
	}

	@Override
	public void onCallStateChanged(final LinphoneCall call, LinphoneCall.State state,
			String message) {
		// Ignores callbacks once the manager has been destroyed.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null)
			return;
		// Connected sets the in-call notification and starts the timer from the call's current
		// duration, using the same base formula as onResume.
		if (state == LinphoneCall.State.Connected) {
			runOnUiThread(new Runnable() {
				public void run() {
					setIncallIcon(IncallIconState.INCALL);
					inCallTimer.setBase(SystemClock.elapsedRealtime()
							- (1000 * call.getDuration()));
					inCallTimer.start();
					inCallTimer.setVisibility(View.VISIBLE);
				}
			});
		}
		// Error and CallEnd both reset the screen: the notification is cancelled, the call button
		// is shown and the timer is stopped and hidden.
		if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd) {
			runOnUiThread(new Runnable() {
				public void run() {
					setIncallIcon(IncallIconState.IDLE);
					
					mCall.setVisibility(View.VISIBLE);
					inCallTimer.stop();
					inCallTimer.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Only toggle buttons are handled. Mute follows the checked state, and the speaker toggle
		// switches audio between speaker and receiver.
		if (v instanceof ToggleButton) {
			switch (v.getId()) {
			case R.id.bMuteMic:
				LinphoneManager.getLc().muteMic(((ToggleButton) v).isChecked());
				break;
			case R.id.bSpeakermode:
				if (((ToggleButton) v).isChecked()) {
					LinphoneManager.getInstance().routeAudioToSpeaker();
				} else {
					LinphoneManager.getInstance().routeAudioToReceiver();
				}
				break;
			}
		}

	}

	/**
	 * While a call is in progress the field is left alone, so the active call's number stays
	 * shown. When the service is not ready, the contact is always written.
	 */
	public void setContactAddress(String aContact, String aDisplayName,
			Uri photo) {
		if (LinphoneService.isReady()) {
			if (LinphoneManager.isInstanciated() == false
					|| !LinphoneManager.getLc().isIncall()) {

				mAddress.setText(aContact);
				mAddress.setDisplayedName(aDisplayName);
			}
		} else {
			mAddress.setText(aContact);
			mAddress.setDisplayedName(aDisplayName);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unregisters so the core no longer delivers call states to a destroyed activity.
		LinphoneManager.removeListener(this);
		super.onDestroy();
	}

}
