/*
 * Exercises the VoipLogin screen through its fields and buttons. A right password should store the
 * account, password and a token and open VoipMain. A wrong password or an unreachable provider
 * should show a dialog naming the cause. An empty field should give a toast. The two links should
 * send the forgotten-password URL outside the app and open VoipSignup. openLogin marks the first
 * run as done and then starts a fresh VoipLogin before every test.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dalromex.AppTest;
import com.dalromex.utils.VoipPreferencesWrapper;
import com.qualanor.R;

public class VoipLoginTest extends AppTest {

	private VoipLogin login;

	@Before
	public void openLogin() {
		prefs().setDoneWithFirstRun(true);
		login = device.start(new Intent(RuntimeEnvironment.getApplication(), VoipLogin.class));
	}

	private void logIn(String username, String password) {
		((EditText) login.findViewById(R.id.etUsername)).setText(username);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.bLogin).performClick();
	}

	@Test
	public void rightPasswordSavesTheAccountAndOpensMain() throws Exception {
		String username = account("1.00");
		// The name is typed upper-cased, yet the stored username is expected to equal what account
		// returned. So the case as typed is not what gets saved.
		logIn(username.toUpperCase(), PASSWORD);
		device.waitFor(() -> device.find(VoipMain.class) != null);
		VoipPreferencesWrapper stored = new VoipPreferencesWrapper(RuntimeEnvironment.getApplication());
		assertEquals(username, stored.getUsername());
		assertEquals(PASSWORD, stored.getPassword());
		assertFalse(stored.getToken().isEmpty());
		assertTrue(stored.isLoggedIn());
		// A fresh login is expected to leave the sign-up verification flag unset.
		assertFalse(stored.getSignupVerified());
		assertTrue(login.isFinishing());
		// The balance is waited for rather than asserted at once, since it may arrive after
		// VoipMain is found.
		device.waitFor(() -> stored.getBalance().equals("1.00"));
	}

	@Test
	public void refusedOrUnreachableLoginShowsWhy() throws Exception {
		logIn(account("1.00"), "wrong1");
		device.waitFor(() -> "Invalid username or password".equals(dialogMessage()));
		// The same screen is reused after providerDown. Any name will do, as the request is
		// expected to fail on the connection and give the internet message rather than the
		// credentials one.
		providerDown();
		logIn("anyone", PASSWORD);
		device.waitFor(() -> "Logon failed. Check your internet connection.".equals(dialogMessage()));
		// Neither failure may leave the user marked as logged in.
		assertFalse(prefs().isLoggedIn());
	}

	@Test
	public void emptyFieldShowsAToast() {
		logIn("anyone", "");
		assertEquals("Enter your username and password.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksOpenSignUpAndTheForgottenPasswordPage() {
		login.findViewById(R.id.tvForgotPassword).performClick();
		// Both links are clicked before device.pump(). The forgotten-password intent is thus the
		// first entry in device.outside, while the sign-up screen is looked up as an activity.
		login.findViewById(R.id.bSignup).performClick();
		device.pump();
		assertEquals(Intent.ACTION_VIEW, device.outside.get(0).getAction());
		assertEquals(VoipLogin.FORGOT_PASSWORD_URL, device.outside.get(0).getDataString());
		assertNotNull(device.find(VoipSignup.class));
		// Going to sign-up is expected to clear the first-run flag that openLogin set.
		assertFalse(prefs().doneWithFirstRun());
	}
}
