/*
 * Opens the More tab, index 3 with tag "tag_more", of a logged-in main screen and checks its
 * header and its three rows. Row 0 opens VoipBuyCredits and row 1 sends a share chooser outside
 * the app. Row 2 signs out, which must clear the stored account, the call logs and the SIP service
 * and open VoipLogin, but is refused while a call is in progress. openMore waits for the stored
 * balance to read "1.00", the value every test here logs in with, before switching tabs.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCore;
import org.robolectric.shadows.ShadowToast;

import com.dalromex.AppTest;
import com.qualanor.R;

public class VoipMoreTest extends AppTest {

	private VoipMore more;

	private ListView openMore() throws Exception {
		VoipMain main = startMain();
		device.waitFor(() -> prefs().getBalance().equals("1.00"));
		main.getTabHost().setCurrentTab(3);
		more = (VoipMore) main.getLocalActivityManager().getActivity("tag_more");
		return more.getListView();
	}

	@Test
	public void showsTheAccountTheVersionAndTheRowsThatOpenBuyCreditsAndShare() throws Exception {
		String username = loggedIn("1.00");
		ListView rows = openMore();
		assertEquals(username, text(more, R.id.tvMoreUsername));
		// Version and build are expected to be separated by two spaces.
		assertEquals("Version: 1.0  Build: 1", text(more, R.id.tvVersionNum));
		assertEquals(3, rows.getCount());
		assertEquals("Buy credits", text(rows.getAdapter().getView(0, null, rows), R.id.optionListText));
		assertEquals("Sign out", text(rows.getAdapter().getView(2, null, rows), R.id.optionListText));

		tap(rows, 1);
		// Row 1 is tapped before row 0, so the share chooser is the first intent in
		// device.outside, while VoipBuyCredits is found as an activity.
		tap(rows, 0);
		device.pump();
		Intent chooser = device.outside.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share text is carried by the intent wrapped inside the chooser under EXTRA_INTENT.
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("Cheap international calls"));
		assertNotNull(device.find(VoipBuyCredits.class));
	}

	@Test
	public void signOutClearsTheAccountStopsSipAndOpensLogin() throws Exception {
		loggedIn("1.00");
		ListView rows = openMore();
		LinphoneCore lc = LinphoneManager.getLc();
		lc.invite("004420");
		// One ended call leaves a log, so zero logs after sign-out shows that sign-out removes
		// them. The wait lets the call screen close before the row is tapped.
		lc.setCallState(State.CallEnd, "Call ended");
		device.waitFor(() -> device.find(VoipInCall.class) == null);
		tap(rows, 2);
		device.waitFor(() -> !LinphoneService.isReady());
		assertEquals(0, lc.getCallLogs().size());
		assertEquals("", prefs().getToken());
		assertEquals("", prefs().getUsername());
		assertEquals("", prefs().getPassword());
		// After sign-out the balance is expected to read "0.00", while the token, username and
		// password are empty strings.
		assertEquals("0.00", prefs().getBalance());
		assertFalse(prefs().isLoggedIn());
		assertNotNull(device.find(VoipLogin.class));
	}

	@Test
	public void signOutIsRefusedDuringACall() throws Exception {
		loggedIn("1.00");
		ListView rows = openMore();
		// The call is invited but never ended, so it counts as ongoing and sign-out must leave the
		// user logged in.
		LinphoneManager.getLc().invite("004420");
		tap(rows, 2);
		assertEquals("There's an ongoing call. End the call first and then try again later.", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().isLoggedIn());
	}
}
