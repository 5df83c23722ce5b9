package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall.State;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.dalromex.AppTest;
import com.dalromex.host.Device;
import com.qualanor.R;

/** The dialer's and the in-call screen's part in a call, the far end played through the SIP stand-in. */
public class CallTest extends AppTest {

	/**
	 * Set by call and by the first test; the wait lambdas read it.
	 */
	private VoipDialer dialer;

	/**
	 * Types the number, presses Call and pumps so the in-call activity opens. It then runs one
	 * second of delayed main-looper work and returns the newest open VoipInCall, or null.
	 */
	private VoipInCall call(String number) {
		startMain();
		dialer = VoipDialer.instance;
		((TextView) dialer.findViewById(R.id.SipUri)).setText(number);
		dialer.findViewById(R.id.Call).performClick();
		device.pump();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return device.find(VoipInCall.class);
	}

	/**
	 * Depth-first, so every TextView whose text equals key is clicked, not only the first.
	 */
	private static void press(View view, String key) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(key)) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				press(((ViewGroup) view).getChildAt(i), key);
			}
		}
	}

	@Test
	public void dialerCallsTheTypedNumberRunsTheTimerThenRefreshesTheBalanceAndLogsTheCall() throws Exception {
		String username = loggedIn("3.00");
		startMain();
		dialer = VoipDialer.instance;
		View numpad = dialer.findViewById(R.id.Dialer);
		for (String key : new String[] { "0", "0", "4", "4", "2", "0", "9" }) {
			press(numpad, key);
		}
		// Erase removes the last digit, the 9, so "004420" is what gets dialled.
		dialer.findViewById(R.id.Erase).performClick();
		dialer.findViewById(R.id.Call).performClick();
		device.pump();
		assertEquals("004420", text(device.find(VoipInCall.class), R.id.incallDisplayName));

		View timer = dialer.findViewById(R.id.timeElapsed);
		// A connected call shows the dialer's timer, and the end of the call hides it again.
		LinphoneManager.getLc().setCallState(State.Connected, "Connected");
		assertEquals(View.VISIBLE, timer.getVisibility());
		// The balance changes before the call ends, so the refresh that follows the end reads
		// 2.40.
		Device.PROVIDER.setBalance(username, "2.40");
		LinphoneManager.getLc().setCallState(State.CallEnd, "Call ended");
		assertEquals(View.INVISIBLE, timer.getVisibility());
		// Runs four seconds of delayed main-looper work.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		device.waitFor(() -> text(dialer, R.id.tvBalanceAndTariffView).equals("Balance: 2.40"));
		device.waitFor(() -> device.find(VoipInCall.class) == null);
		VoipMain main = device.find(VoipMain.class);
		// Tab 0 is the call history, whose first row is the call just made.
		main.getTabHost().setCurrentTab(0);
		ListView logs = ((VoipHistory) main.getLocalActivityManager().getCurrentActivity()).getListView();
		assertEquals("004420", text(logs.getAdapter().getView(0, null, logs), R.id.line1));
	}

	@Test
	public void inCallScreenShowsTheContactAndTheCallsProgressThenReturns() throws Exception {
		loggedIn("3.00");
		// The number matches a stored contact, so the in-call screen shows the contact's name
		// through the phone look-up.
		device.contacts.add("Ann Smith", "004420", Phone.TYPE_MOBILE);
		VoipInCall inCall = call("004420");
		assertEquals("Ann Smith", text(inCall, R.id.incallDisplayName));
		assertEquals("004420", text(inCall, R.id.incallNumber));
		assertEquals("Dialing...", text(inCall, R.id.tvCallStatus));
		LinphoneManager.getLc().setCallState(State.OutgoingRinging, "Ringing");
		assertEquals("Ringing...", text(inCall, R.id.tvCallStatus2));
		LinphoneManager.getLc().setCallState(State.Connected, "Connected");
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.timeElapsed).getVisibility());
		assertEquals(View.VISIBLE, inCall.findViewById(R.id.timeElapsed2).getVisibility());
		// An error state shows its reason as the status and hides the timer, then the screen
		// finishes and the main screen is last in front.
		LinphoneManager.getLc().setCallState(State.Error, "Busy here");
		assertEquals("Busy here", text(inCall, R.id.tvCallStatus));
		assertEquals(View.INVISIBLE, inCall.findViewById(R.id.timeElapsed).getVisibility());
		device.waitFor(() -> inCall.isFinishing());
		assertTrue(device.screens.get(device.screens.size() - 1) instanceof VoipMain);
	}

	@Test
	public void inCallControlsActOnSipAndShowItsState() throws Exception {
		loggedIn("3.00");
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
		VoipInCall inCall = call("0063912");
		// The volume keys act on the voice-call stream while this screen is open.
		assertEquals(AudioManager.STREAM_VOICE_CALL, inCall.getVolumeControlStream());
		ToggleButton mute = (ToggleButton) inCall.findViewById(R.id.bMuteMic);
		mute.performClick();
		assertTrue(LinphoneManager.getLc().isMicMuted());
		assertTrue(mute.isChecked());
		// The two speaker toggles sit on different pages, and each one flips the speakerphone and
		// keeps the other's checked state in step.
		inCall.findViewById(R.id.bSpeakermode2).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(((ToggleButton) inCall.findViewById(R.id.bSpeakermode)).isChecked());
		inCall.findViewById(R.id.bSpeakermode).performClick();
		assertFalse(audio.isSpeakerphoneOn());
		assertFalse(((ToggleButton) inCall.findViewById(R.id.bSpeakermode2)).isChecked());

		ViewSwitcher pages = (ViewSwitcher) inCall.findViewById(R.id.incallViewSwitcher);
		// The dialer page is child 1 of the switcher and the call page is child 0.
		inCall.findViewById(R.id.IncallToDialer).performClick();
		assertEquals(1, pages.getDisplayedChild());
		inCall.findViewById(R.id.DialerToIncall).performClick();
		assertEquals(0, pages.getDisplayedChild());

		// Back is consumed and, instead of closing the screen, asks for the home screen. That
		// intent names no component, so Device records it in outside.
		assertTrue(inCall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		device.pump();
		assertTrue(device.outside.get(0).hasCategory(Intent.CATEGORY_HOME));

		// Presses every button labelled Hang up on both pages, which ends the only call.
		press(pages, "Hang up");
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		assertEquals("Call terminated", text(inCall, R.id.tvCallStatus));
		device.waitFor(() -> inCall.isFinishing());
		assertTrue(device.screens.get(device.screens.size() - 1) instanceof VoipMain);
	}

	@Test
	public void screensThatAreGoneNoLongerFollowTheCalls() throws Exception {
		loggedIn("3.00");
		VoipInCall first = call("004420");
		LinphoneManager.getLc().setCallState(State.CallEnd, "Call ended");
		device.waitFor(() -> first.isFinishing());
		// Destroys the first call's screens, so that only screens created for the second call may
		// react to it.
		device.controller(VoipInCall.class).destroy();
		device.find(VoipMain.class).finish();
		device.controller(VoipMain.class).destroy();

		int before = device.screens.size();
		VoipInCall second = call("004421");
		// Exactly one in-call screen opens for the second call.
		assertEquals(1, opened(VoipInCall.class, before));
		before = device.screens.size();
		LinphoneManager.getLc().setCallState(State.CallEnd, "Call ended");
		device.waitFor(() -> second.isFinishing());
		// Gives the app's own threads time to post their work before the last pump.
		Thread.sleep(200);
		device.pump();
		// Exactly one main screen comes back, so the destroyed ones no longer follow the calls.
		assertEquals(1, opened(VoipMain.class, before));
	}

	/**
	 * Counts the screens of the type that came to the front from index from onward.
	 */
	private int opened(Class<?> type, int from) {
		int n = 0;
		for (int i = from; i < device.screens.size(); i++) {
			n += type.isInstance(device.screens.get(i)) ? 1 : 0;
		}
		return n;
	}
}
