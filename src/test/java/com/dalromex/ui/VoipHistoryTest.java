/*
 * Checks the call-log tab of the main screen. Each row shows a contact's name when the device
 * contacts hold the number, and the number otherwise. Tapping a row places a call unless one is
 * already in progress. Context-menu item 1 empties both the core's logs and the list. logsOf
 * creates LinphoneService and places and ends one call per number, in order, before logging in and
 * starting the main screen. The logs therefore exist when the "tag_call_logs" activity builds its
 * list.
 */
package com.dalromex.ui;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall.State;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.dalromex.AppTest;
import com.qualanor.R;

public class VoipHistoryTest extends AppTest {

	private VoipHistory history;

	/** Starts the app with a call log for each number, the newest last. */
	private ListView logsOf(String... numbers) {
		Robolectric.buildService(LinphoneService.class).create();
		for (String number : numbers) {
			LinphoneManager.getLc().invite(number);
			// Ending each call right after inviting it leaves exactly one log per number given.
			LinphoneManager.getLc().setCallState(State.CallEnd, "Call ended");
		}
		loggedIn("1.00");
		history = (VoipHistory) startMain().getLocalActivityManager().getActivity("tag_call_logs");
		return history.getListView();
	}

	private static String row(ListView list, int position) {
		return text(list.getAdapter().getView(position, null, list), R.id.line1);
	}

	@Test
	public void logsShowContactNamesElseNumbersAndATapDialsThatNumber() {
		device.contacts.add("Ann Smith", "004420", Phone.TYPE_MOBILE);
		ListView list = logsOf("004420", "0063912");
		assertEquals(2, list.getCount());
		// 0063912 was called last, so it is expected in row 0, with the newest log first. 004420
		// matches the contact added above, so row 1 shows "Ann Smith" in its place.
		assertEquals("0063912", row(list, 0));
		assertEquals("Ann Smith", row(list, 1));
		tap(list, 1);
		device.pump();
		// The tap is expected to call the row's number, not the displayed name, and to open
		// VoipInCall showing that number.
		assertEquals("004420", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		assertEquals("004420", text(device.find(VoipInCall.class), R.id.incallNumber));

		// The call from the first tap is still in progress. This tap is expected to show the toast
		// and leave the current call on 004420.
		tap(list, 0);
		assertEquals("There's an ongoing call. End the call first and then try again later.", ShadowToast.getTextOfLatestToast());
		assertEquals("004420", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
	}

	@Test
	public void deleteAllClearsTheLogsAndTheList() {
		logsOf("004420", "0063912");
		// Row info for position 0 with no view. getMenuInfo is overridden below so that the
		// handler receives it with menu item id 1.
		final ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		history.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return row;
			}
		});
		assertEquals(0, LinphoneManager.getLc().getCallLogs().size());
		assertEquals(0, history.getListView().getCount());
	}
}
