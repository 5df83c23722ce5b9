/*
 * Stand-in for Linphone's LinphoneUtils (the real SIP library is not available here): only the
 * contact look-up that the call logs use.
 */
package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.linphone.core.LinphoneAddress;

public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	/**
	 * Gives the address the display name of the phone contact whose number is its user name, where
	 * there is one.
	 */
	public static void findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address.getUserName()));
		Cursor cursor = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (cursor == null) {
			return;
		}
		if (cursor.moveToFirst()) {
			address.setDisplayName(cursor.getString(0));
		}
		cursor.close();
	}
}
