/*
 * Starts VoipMain in several account states and checks where each leads. Before the first run is
 * done, it finishes and opens sign-up. Logged in, it shows four tabs, with tab 1 labelled Dialer
 * in #21AEFF, and the balance from the provider. A logon refused by the server logs the user out,
 * while a connection failure does not. A low balance offers to buy credits once, and a settings
 * error opens the SIP preferences. The SIP service is expected to stop 15 seconds after the app is
 * paused, unless it is resumed in time or VoipMain.userPlacingCall is set.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceScreen;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.dalromex.AppTest;
import com.dalromex.host.Device;
import com.dalromex.linphone.prefs.LinphonePreferencesActivity;
import com.dalromex.service.WebRequestsWrapper;
import com.qualanor.R;

public class VoipMainTest extends AppTest {

	@Test
	public void firstRunOpensSignUp() {
		VoipMain main = startMain();
		assertTrue(main.isFinishing());
		assertNotNull(device.find(VoipSignup.class));
	}

	@Test
	public void loggedInShowsTheTabsLogsOnAndShowsTheBalance() throws Exception {
		loggedIn("7.25");
		VoipMain main = startMain();
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertEquals("Dialer", label(tabs, 1).getText().toString());
		assertEquals(Color.parseColor("#21AEFF"), label(tabs, 1).getCurrentTextColor());
		assertNotNull(((ImageView) tabs.getChildTabViewAt(3).findViewById(R.id.tabIcon)).getDrawable());
		// The dialer's window is expected to sit inside the tab host's content view, so the tab's
		// activity is hosted by the tab host.
		assertSame(main.getTabHost().getTabContentView(), VoipDialer.instance.getWindow().getDecorView().getParent());
		final TextView balance = (TextView) VoipDialer.instance.findViewById(R.id.tvBalanceAndTariffView);
		// Balance "7.25" is the value given to loggedIn, and the label is expected to reach it
		// only after a request, hence the wait.
		device.waitFor(() -> balance.getText().toString().equals("Balance: 7.25"));
		assertFalse(prefs().getToken().isEmpty());
	}

	@Test
	public void logonRefusedByTheServerLogsOutButAConnectionFailureLeavesTheUserIn() throws Exception {
		providerDown();
		loggedIn("1.00");
		final VoipMain main = startMain();
		// logonBusy is read by reflection. Once it is false, the logon against the unreachable
		// provider is over, and the user is expected to still be logged in with no VoipLogin
		// opened.
		device.waitFor(() -> !(Boolean) ReflectionHelpers.getField(main, "logonBusy"));
		device.pump();
		assertNull(device.find(VoipLogin.class));
		assertTrue(prefs().isLoggedIn());

		// Restores the working service address and clears the cached WebRequestsWrapper.instance
		// before the second start. With the password changed to one the provider does not hold,
		// that logon is expected to be refused, opening VoipLogin and clearing the token to "".
		System.setProperty("voip.webservice.url", Device.PROVIDER.serviceUrl());
		WebRequestsWrapper.instance = null;
		prefs().setPassword("changed1");
		main.finish();
		startMain();
		device.waitFor(() -> device.find(VoipLogin.class) != null);
		assertFalse(prefs().isLoggedIn());
		assertEquals("", prefs().getToken());
	}

	@Test
	public void lowBalanceReminderOffersToBuyCreditsOnce() {
		loggedIn("0.10");
		// With the reminder flag on and a balance of 0.10, the dialog is expected at start. After
		// the positive button, the flag must read false, so the reminder is not offered again.
		prefs().setShowUserLowBalanceDialog(true);
		startMain();
		assertEquals("Your balance is low. Buy credits now?", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.pump();
		assertNotNull(device.find(VoipBuyCredits.class));
		assertFalse(prefs().getShowUserLowBalanceDialog());
	}

	@Test
	public void settingsErrorDialogOpensTheSipSettings() {
		loggedIn("1.00");
		startMain().showPreferenceErrorDialog("no SIP domain");
		assertEquals("Settings error: no SIP domain. Open the settings now?", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.pump();
		PreferenceScreen settings = device.find(LinphonePreferencesActivity.class).getPreferenceScreen();
		// The settings screen is expected to hold three preferences: the first titled "SIP
		// username" and the third keyed pref_domain_key.
		assertEquals(3, settings.getPreferenceCount());
		assertEquals("SIP username", settings.getPreference(0).getTitle().toString());
		assertEquals("pref_domain_key", settings.getPreference(2).getKey());
	}

	@Test
	public void sipServiceStopsFifteenSecondsAfterTheAppLeavesUnlessItComesBackOrACallIsPlaced() {
		loggedIn("1.00");
		startMain();
		ActivityController<? extends Activity> main = device.controller(VoipMain.class);
		assertTrue(LinphoneService.isReady());
		// Step 1: a pause followed at once by a resume. The 15 seconds that follow must not stop
		// the service, as the check after step 2 still expects it ready.
		main.pause().resume();
		// Advancing the main looper by 15 seconds runs whatever stop was scheduled when the app
		// was paused.
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		// Step 2: with userPlacingCall set, a pause and the full 15 seconds are expected to leave
		// the service running.
		VoipMain.userPlacingCall = true;
		main.pause();
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		device.pump();
		assertTrue(LinphoneService.isReady());
		VoipMain.userPlacingCall = false;
		// Step 3: the flag is cleared and the app is resumed and paused again. This time the 15
		// seconds must stop the service.
		main.resume().pause();
		ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
		device.pump();
		assertFalse(LinphoneService.isReady());
	}

	private static TextView label(TabWidget tabs, int index) {
		return (TextView) tabs.getChildTabViewAt(index).findViewById(R.id.tabLabel);
	}
}
