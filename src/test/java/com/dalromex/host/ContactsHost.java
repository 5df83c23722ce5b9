/*
 * Serves contact queries from an in-memory SQLite database during tests. Tests call add to put
 * contacts and their numbers in. query then picks a table by the address's first path segment:
 * contacts, phone rows, or a join that finds contacts by exact number. Writes through the provider
 * interface throw.
 */
package com.dalromex.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The phone's contacts provider, which Robolectric does not have: contacts with their phone
 * numbers, read through ContactsContract's contacts, phones and phone look-up addresses.
 */
public class ContactsHost extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so the contacts last only as long as this
		// provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		// data1 and data2 are the column names behind Phone.NUMBER and Phone.TYPE, so the app's
		// projections find them.
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)");
		return true;
	}

	/** Adds a contact with its numbers, each followed by its ContactsContract phone type. */
	public void add(String name, Object... numbersAndTypes) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		long id = db.insert("contacts", null, contact);
		// The arguments come in number-and-type pairs: ("Bob", "0044", 2) adds one phone row. An
		// odd count throws once the loop reads past the end.
		for (int i = 0; i < numbersAndTypes.length; i += 2) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", (String) numbersAndTypes[i]);
			phone.put("data2", (Integer) numbersAndTypes[i + 1]);
			db.insert("phones", null, phone);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (uri.getPathSegments().get(0)) {
		case "contacts":
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case "data":
			// Every address under data, such as Phone.CONTENT_URI, reads the phone rows.
			return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		case "phone_lookup":
			// The caller's selection is replaced by an exact match of the number, taken from the
			// address's last segment. A number stored in a different form finds nothing.
			return db.query("(SELECT contacts._id AS _id, display_name, data1 AS number FROM phones JOIN contacts ON contacts._id = contact_id)",
					projection, "number = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
		default:
			return null;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
