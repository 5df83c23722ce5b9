/*
 * Runs as a tab inside the tab host. It queries the contacts provider for names, and a tap queries
 * that contact's phone numbers. One view switcher flips between the two lists. A tapped number
 * goes to the parent activity, which must implement ContactPicked, and the switcher flips back to
 * the names.
 */
package com.dalromex.linphone.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.qualanor.R;
import com.dalromex.utils.PhoneUtils;

/**
 * The Contacts tab. It lists the phone's contacts; choosing one shows its numbers, and choosing a
 * number hands it to the tab host, which shows it in the dialer.
 */
public class ContactPickerActivityNew extends Activity {

	/**
	 * Its first child is the contacts list and its second is one contact's numbers; showNext and
	 * showPrevious move between them.
	 */
	private ViewSwitcher viewSwitcher;
	private TextView contactName;
	private ListView numbersList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_contacts);

		viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
		contactName = (TextView) findViewById(R.id.tvContactDetailsName);
		numbersList = (ListView) findViewById(R.id.listview_numbers);
		ListView contactsList = (ListView) findViewById(R.id.contacts_list);

		// _ID is queried because the cursor adapter needs that column, and sorting by name
		// ascending sets the list order.
		Cursor contacts = getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, Contacts.DISPLAY_NAME + " ASC");
		// The activity deactivates and requeries the cursor along with its own lifecycle.
		startManagingCursor(contacts);
		contactsList.setAdapter(new SimpleCursorAdapter(this, R.layout.voip_contacts_list_item, contacts,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { R.id.name }));
		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is the adapter's cursor moved to the tapped row, and id is that
				// contact's _ID.
				Cursor contact = (Cursor) parent.getItemAtPosition(position);
				showNumbers(id, contact.getString(contact.getColumnIndex(Contacts.DISPLAY_NAME)));
			}
		});
	}

	/**
	 * Each call makes a new phones query and a new adapter for the numbers list, replacing the
	 * previous contact's.
	 */
	private void showNumbers(long contactId, final String name) {
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.TYPE, Phone.NUMBER }, Phone.CONTACT_ID + " = ?",
				new String[] { String.valueOf(contactId) }, null);
		startManagingCursor(phones);
		SimpleCursorAdapter numbersAdapter = new SimpleCursorAdapter(this, R.layout.voip_contacts_details_phone_item, phones,
				new String[] { Phone.TYPE, Phone.NUMBER }, new int[] { R.id.tvPhoneType, R.id.tvPhoneNumber });
		// The TYPE column holds an integer code, which is shown as a label resource. Returning
		// false for every other view leaves the number to the adapter's default text binding.
		numbersAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() != R.id.tvPhoneType) {
					return false;
				}
				((TextView) view).setText(PhoneUtils.getPhoneTypeResource(cursor.getInt(columnIndex)));
				return true;
			}
		});
		numbersList.setAdapter(numbersAdapter);
		numbersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor phone = (Cursor) parent.getItemAtPosition(position);
				((ContactPicked) getParent()).setAddressAndGoToDialer(
						phone.getString(phone.getColumnIndex(Phone.NUMBER)), name, null);
				// Flips back, so the next visit to this tab starts at the contact names.
				viewSwitcher.showPrevious();
			}
		});
		contactName.setText(name);
		viewSwitcher.showNext();
	}
}
