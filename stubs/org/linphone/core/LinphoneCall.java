/*
 * Stand-in for Linphone's LinphoneCall (the real SIP library is not available here): an outgoing
 * call, its state and the time since it connected.
 */
package org.linphone.core;

import android.os.SystemClock;

public class LinphoneCall {

	public enum State {
		OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected, StreamsRunning, Error, CallEnd, CallReleased
	}

	private final LinphoneAddress remoteAddress;
	private State state = State.OutgoingInit;
	private long connectedAt = -1;

	LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	public State getState() {
		return state;
	}

	/** Whole seconds since the call connected, 0 before that. */
	public int getDuration() {
		return connectedAt < 0 ? 0 : (int) ((SystemClock.elapsedRealtime() - connectedAt) / 1000);
	}

	void setState(State state) {
		if (state == State.Connected && connectedAt < 0) {
			connectedAt = SystemClock.elapsedRealtime();
		}
		this.state = state;
	}
}
