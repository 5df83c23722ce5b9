/*
 * Stand-in for Linphone's LinphoneManager (the real SIP library is not available here): holds the
 * stand-in core, hands its call state changes to the registered listeners, and routes audio
 * through Android's AudioManager. No SIP, no media streams.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCore;

/**
 * Keeps one manager, set by createAndStart and cleared by destroy, whose core notifies the static
 * listener list shared across instances.
 */
public final class LinphoneManager {

	private static volatile LinphoneManager instance;
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();

	private final AudioManager audioManager;
	private final LinphoneCore lc = new LinphoneCore(listeners);

	private LinphoneManager(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	static void createAndStart(Context context) {
		instance = new LinphoneManager(context);
	}

	static void destroy() {
		instance = null;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static LinphoneManager getInstance() {
		if (instance == null) {
			throw new RuntimeException("Linphone Manager should be created before accessed");
		}
		return instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().lc;
	}

	public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		LinphoneManager manager = instance;
		return manager == null ? null : manager.lc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	public void routeAudioToSpeaker() {
		audioManager.setSpeakerphoneOn(true);
	}

	public void routeAudioToReceiver() {
		audioManager.setSpeakerphoneOn(false);
	}

	public boolean isSpeakerOn() {
		return audioManager.isSpeakerphoneOn();
	}

	/**
	 * Empty in this stub, so no proximity sensor is watched, unlike Linphone, which registers one.
	 */
	public static void startProximitySensorForActivity(Activity activity) {
	}

	public static void stopProximitySensorForActivity(Activity activity) {
	}
}
