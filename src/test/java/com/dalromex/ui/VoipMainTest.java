package com.dalromex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

import com.dalromex.AppTest;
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
		final TextView balance = (TextView) VoipDialer.instance.findViewById(R.id.tvBalanceAndTariffView);
		device.waitFor(() -> balance.getText().toString().equals("Balance: 7.25"));
		assertFalse(prefs().getToken().isEmpty());
	}

	private static TextView label(TabWidget tabs, int index) {
		return (TextView) tabs.getChildTabViewAt(index).findViewById(R.id.tabLabel);
	}
}
