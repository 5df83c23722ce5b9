package com.dalromex.linphone.ui;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;

import org.junit.Test;

import com.dalromex.AppTest;
import com.dalromex.ui.VoipDialer;
import com.dalromex.ui.VoipMain;
import com.qualanor.R;

public class ContactPickerActivityNewTest extends AppTest {

	@Test
	public void contactsListTheirNumbersWithTypesAndAChosenNumberGoesToTheDialer() {
		// Each number is followed by its phone type; Bob gets two numbers.
		device.contacts.add("Bob Jones", "0044700900", Phone.TYPE_MOBILE, "0044201", Phone.TYPE_WORK);
		device.contacts.add("Ann Smith", "0063912", Phone.TYPE_HOME);
		loggedIn("1.00");
		VoipMain main = startMain();
		// Tab 2 hosts the contacts picker, which is looked up by its tag.
		main.getTabHost().setCurrentTab(2);
		ContactPickerActivityNew picker = (ContactPickerActivityNew) main.getLocalActivityManager().getActivity("tag_contacts");

		ListView contacts = (ListView) picker.findViewById(R.id.contacts_list);
		assertEquals(2, contacts.getCount());
		// The names are sorted ascending, so Ann is row 0 and Bob is row 1.
		assertEquals("Ann Smith", text(contacts.getAdapter().getView(0, null, contacts), R.id.name));
		tap(contacts, 1);
		assertEquals("Bob Jones", text(picker, R.id.tvContactDetailsName));
		ListView numbers = (ListView) picker.findViewById(R.id.listview_numbers);
		assertEquals(2, numbers.getCount());
		// The numeric types come out as labels through the view binder.
		assertEquals("Mobile", text(numbers.getAdapter().getView(0, null, numbers), R.id.tvPhoneType));
		assertEquals("Work", text(numbers.getAdapter().getView(1, null, numbers), R.id.tvPhoneType));
		assertEquals("0044201", text(numbers.getAdapter().getView(1, null, numbers), R.id.tvPhoneNumber));

		tap(numbers, 1);
		// Tab 1 is the dialer, which the host switches to after a number is picked.
		assertEquals(1, main.getTabHost().getCurrentTab());
		assertEquals("0044201", text(VoipDialer.instance, R.id.SipUri));
	}
}
