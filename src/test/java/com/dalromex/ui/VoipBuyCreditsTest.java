/*
 * Drives the VoipBuyCredits screen and checks, against the provider's purchase page, three things:
 * a login copies a session cookie into the WebView's CookieManager, a refused login still loads
 * the page but leaves no cookie, and Back steps through the WebView history before finishing the
 * screen. open() starts the activity, finds its WebView and hands device.waitFor the condition
 * that the WebView's last loaded URL is the purchase page. Each test can therefore rely on that
 * load having been requested before it checks cookies or history.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.dalromex.AppTest;
import com.dalromex.host.Device;
import com.qualanor.R;

public class VoipBuyCreditsTest extends AppTest {

	/**
	 * Taken from Device.PROVIDER once per test instance. The URL passed to CookieManager, the
	 * plain connection and the history checks therefore all use the same address.
	 */
	private final String page = Device.PROVIDER.purchaseUrl();
	private VoipBuyCredits buy;
	private WebView web;

	private void open() throws Exception {
		buy = device.start(new Intent(RuntimeEnvironment.getApplication(), VoipBuyCredits.class));
		web = (WebView) buy.findViewById(R.id.webview);
		device.waitFor(() -> page.equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void logsInCopiesTheSessionIntoTheWebViewAndLoadsThePurchasePage() throws Exception {
		String username = loggedIn("4.50");
		open();
		String cookie = CookieManager.getInstance().getCookie(page);
		// The cookie the activity left in CookieManager is sent by hand on a plain connection. The
		// account name and balance on the returned page then show whose session it is, not only
		// that some cookie exists.
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setRequestProperty("Cookie", cookie);
		try (InputStream in = connection.getInputStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("Account: " + username));
			assertTrue(html.contains("Balance: 4.50"));
		}
	}

	@Test
	public void refusedLoginStillLoadsThePageWithoutASession() throws Exception {
		loggedIn("4.50");
		// The stored password no longer matches the account, so the login for the page is expected
		// to be refused. open() must still see the page as the last loaded URL, and no cookie may
		// exist for it.
		prefs().setPassword("wrong1");
		open();
		assertNull(CookieManager.getInstance().getCookie(page));
	}

	@Test
	public void backWalksThePageHistoryThenLeavesAndTheBackBarLeaves() throws Exception {
		loggedIn("1.00");
		open();
		// the WebView's history once a link on the page has been followed
		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory(page + "?step=2");
		// With two history entries, the first Back is expected to go back inside the WebView to
		// page and leave the activity running. The second Back, with nothing left to go back to,
		// is expected to finish it.
		pressBack();
		assertEquals(page, web.getUrl());
		assertFalse(buy.isFinishing());
		pressBack();
		assertTrue(buy.isFinishing());
		// A fresh activity is started, so the back bar is checked on an instance that has not
		// already begun finishing.
		open();
		buy.findViewById(R.id.backHolder).performClick();
		assertTrue(buy.isFinishing());
	}

	private void pressBack() {
		// Sends a whole key press, down then up, so a handler acting on either event sees it.
		buy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		buy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
