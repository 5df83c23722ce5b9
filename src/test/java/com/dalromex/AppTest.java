package com.dalromex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.dalromex.db.DBAdapter;
import com.dalromex.host.Device;
import com.dalromex.service.WebRequestsWrapper;
import com.dalromex.ui.VoipDialer;
import com.dalromex.ui.VoipInCall;
import com.dalromex.ui.VoipMain;
import com.dalromex.utils.VoipPreferencesWrapper;

/**
 * Runs each test on a new Robolectric application, with the app's and the stand-ins' static state
 * cleared, on the device that the start uses too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final String PASSWORD = "secret1";
	private static final AtomicInteger users = new AtomicInteger();
	protected Device device;

	@Before
	public void newApp() {
		ReflectionHelpers.setStaticField(VoipPreferencesWrapper.class, "instance", null);
		ReflectionHelpers.setStaticField(DBAdapter.class, "instance", null);
		ReflectionHelpers.setStaticField(LinphoneService.class, "instance", null);
		ReflectionHelpers.setStaticField(LinphoneManager.class, "instance", null);
		((List<?>) ReflectionHelpers.getStaticField(LinphoneManager.class, "listeners")).clear();
		ReflectionHelpers.setStaticField(VoipMain.class, "willGetInfo", false);
		VoipMain.instance = null;
		VoipMain.userPlacingCall = false;
		VoipMain.appIsInForeground = false;
		VoipDialer.instance = null;
		VoipInCall.instance = null;
		WebRequestsWrapper.instance = null;
		System.setProperty("voip.webservice.url", Device.PROVIDER.serviceUrl());
		device = new Device();
	}

	/** Lets the app's own threads hand in what they were doing, so that none reaches the next test. */
	@After
	public void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			Thread.sleep(20);
			device.pump();
		}
	}

	protected static VoipPreferencesWrapper prefs() {
		return VoipPreferencesWrapper.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A new account at the provider with the balance. */
	protected static String account(String balance) {
		String username = "user" + users.incrementAndGet();
		Device.PROVIDER.addAccount(username, PASSWORD, username + "@mail.example", balance);
		return username;
	}

	/** An account stored as a finished sign-up leaves it: past the first run and logged in. */
	protected static String loggedIn(String balance) {
		String username = account(balance);
		prefs().setDoneWithFirstRun(true);
		prefs().setUsername(username);
		prefs().setPassword(PASSWORD);
		prefs().setLoggedIn(true);
		return username;
	}

	/** Points the app at an address where nothing listens. */
	protected static void providerDown() {
		System.setProperty("voip.webservice.url", "http://127.0.0.1:9/none");
		WebRequestsWrapper.instance = null;
	}

	/** Taps the row as a finger would. */
	protected static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The message of the newest alert dialog, or null. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	protected VoipMain startMain() {
		return device.start(Device.launcher());
	}
}
