/*
 * Tests the VoipSignup form, starting with the country spinner's cursor rows. It covers the
 * username filter and the availability check run when the field loses focus. It checks the message
 * for each broken input rule, and account creation against the provider, including the provider's
 * text when a name is taken. openSignup starts a new VoipSignup before every test. fill sets all
 * four fields each time, so every case states the whole form.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.AppTest;
import com.dalromex.host.Device;
import com.qualanor.R;

public class VoipSignupTest extends AppTest {

	private VoipSignup signup;

	@Before
	public void openSignup() {
		signup = device.start(new Intent(RuntimeEnvironment.getApplication(), VoipSignup.class));
	}

	private EditText field(int id) {
		return (EditText) signup.findViewById(id);
	}

	private void fill(String username, String password, String repeat, String email) {
		field(R.id.etUsername).setText(username);
		field(R.id.etPassword).setText(password);
		field(R.id.etRepeatPassword).setText(repeat);
		field(R.id.etEmailAddress).setText(email);
	}

	private void leaveUsername() {
		// Calls the field's focus listener directly with hasFocus false, as if the user had moved
		// to another field. Each call runs the availability check again.
		field(R.id.etUsername).getOnFocusChangeListener().onFocusChange(field(R.id.etUsername), false);
	}

	@Test
	public void countriesAreSortedByNameWithTheSimsCountrySelected() {
		Spinner country = (Spinner) signup.findViewById(R.id.spinner_country);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < country.getCount(); i++) {
			// Column 1 of each cursor row holds the country name compared here.
			names.add(((Cursor) country.getItemAtPosition(i)).getString(1));
		}
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		// Expects 249 countries already in name order, with United Kingdom selected.
		assertEquals(249, names.size());
		assertEquals(sorted, names);
		assertEquals("United Kingdom", ((Cursor) country.getSelectedItem()).getString(1));
	}

	@Test
	public void usernameKeepsLowerCaseAndDigitsAndLeavingItChecksIt() throws Exception {
		final TextView status = (TextView) signup.findViewById(R.id.etUsernameStatus);
		field(R.id.etUsername).setText("Free_name7");
		// Worked example: "Free_name7" loses the upper-case F and the underscore and keeps
		// "reename7". Only lower-case letters and digits are expected to pass.
		assertEquals("reename7", field(R.id.etUsername).getText().toString());
		leaveUsername();
		device.waitFor(() -> status.getVisibility() == View.VISIBLE);
		assertEquals("Username is available", status.getText().toString());
		// An available name is shown in green; a taken one below is expected in red.
		assertEquals(Color.GREEN, status.getCurrentTextColor());
		// The name returned by account already exists on the provider, so the same focus loss must
		// report it as taken.
		field(R.id.etUsername).setText(account("1.00"));
		leaveUsername();
		device.waitFor(() -> status.getText().toString().equals("Username is already taken"));
		assertEquals(Color.RED, status.getCurrentTextColor());
		// With the provider down, leaving the field again is expected to show a dialog rather than
		// update the status line.
		providerDown();
		leaveUsername();
		device.waitFor(() -> "VoIP Caller could not reach its server. Check your internet connection.".equals(dialogMessage()));
	}

	@Test
	public void eachInputRuleHasItsMessage() {
		// Each case breaks one rule. The first has a bad email with matching passwords, and the
		// second mismatched passwords with a valid email. The third uses "short", five characters
		// that match their repeat but fall below the six the message names.
		fill("newname", "secret1", "secret1", "not-an-email");
		signup.findViewById(R.id.bSignup).performClick();
		assertEquals("Enter a valid email address.", dialogMessage());
		fill("newname", "secret1", "secret2", "me@mail.example");
		signup.findViewById(R.id.bSignup).performClick();
		assertEquals("The two passwords are not the same.", dialogMessage());
		fill("newname", "short", "short", "me@mail.example");
		signup.findViewById(R.id.bSignup).performClick();
		assertEquals("The password needs at least 6 characters.", dialogMessage());
	}

	@Test
	public void createMakesTheAccountAndLogsIn() throws Exception {
		fill("signup1", PASSWORD, PASSWORD, "signup1@mail.example");
		signup.findViewById(R.id.bSignup).performClick();
		device.waitFor(() -> device.find(VoipMain.class) != null);
		assertEquals("signup1", prefs().getUsername());
		assertEquals("signup1@mail.example", prefs().getEmail());
		assertTrue(prefs().isLoggedIn());
		assertTrue(prefs().doneWithFirstRun());
		// Device.PROVIDER is asked directly, so this checks that the account was made on the
		// server, starting at 0.00, and not only stored locally.
		assertEquals("0.00", Device.PROVIDER.getBalance("signup1"));
	}

	@Test
	public void createWithATakenNameShowsTheServersDescription() throws Exception {
		fill(account("1.00"), PASSWORD, PASSWORD, "taken@mail.example");
		signup.findViewById(R.id.bSignup).performClick();
		// The dialog is expected to show the description from the provider's error answer, not a
		// message of the app's own.
		device.waitFor(() -> "User already exists".equals(dialogMessage()));
	}

	@Test
	public void haveAnAccountOpensLogin() {
		signup.findViewById(R.id.bLogin).performClick();
		device.pump();
		assertNotNull(device.find(VoipLogin.class));
		// Choosing login from sign-up is expected to mark the first run as done.
		assertTrue(prefs().doneWithFirstRun());
	}
}
