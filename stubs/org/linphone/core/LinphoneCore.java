/*
 * Stand-in for Linphone's LinphoneCore (the real SIP library is not available here). It places
 * outgoing calls and keeps their logs, newest first, with no network and no audio; terminateCall
 * ends one from this side. The far end (ringing, answering, hanging up, failing) is played
 * through setCallState.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneSimpleListener;

public class LinphoneCore {

	private static final long INVITE_ANSWER_MILLIS = 100;

	private final List<LinphoneSimpleListener> listeners;
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LinphoneCall currentCall;
	private boolean micMuted;

	public LinphoneCore(List<LinphoneSimpleListener> listeners) {
		this.listeners = listeners;
	}

	/**
	 * Makes the call current and logs it, and reports OutgoingInit; OutgoingProgress follows after
	 * the time the far end takes to answer the invite.
	 */
	public LinphoneCall invite(String number) {
		final LinphoneCall call = new LinphoneCall(new LinphoneAddress(number));
		currentCall = call;
		callLogs.add(0, new LinphoneCallLog(call.getRemoteAddress()));
		changeState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentCall == call) {
					changeState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
				}
			}
		}, INVITE_ANSWER_MILLIS);
		return call;
	}

	/**
	 * Plays the far end: moves the current call to the state. CallEnd and Error end it: they are
	 * followed by CallReleased, and no call is left.
	 */
	public void setCallState(LinphoneCall.State state, String message) {
		LinphoneCall call = currentCall;
		if (call == null) {
			return;
		}
		changeState(call, state, message);
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			currentCall = null;
			changeState(call, LinphoneCall.State.CallReleased, message);
		}
	}

	/** Ends the call from this side, as the far end's CallEnd does. */
	public void terminateCall(LinphoneCall call) {
		if (call == currentCall) {
			setCallState(LinphoneCall.State.CallEnd, "Call terminated");
		}
	}

	private void changeState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.setState(state);
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
			}
		}
	}

	public boolean isIncall() {
		return currentCall != null;
	}

	public int getCallsNb() {
		return currentCall == null ? 0 : 1;
	}

	/** Only outgoing calls are placed here, so no invite is ever waiting. */
	public boolean isInComingInvitePending() {
		return false;
	}

	public LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public void muteMic(boolean muted) {
		micMuted = muted;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public List<LinphoneCallLog> getCallLogs() {
		return new ArrayList<LinphoneCallLog>(callLogs);
	}

	public void clearCallLogs() {
		callLogs.clear();
	}

	/** No SIP proxy is configured in the stand-in. */
	public Object getDefaultProxyConfig() {
		return null;
	}
}
