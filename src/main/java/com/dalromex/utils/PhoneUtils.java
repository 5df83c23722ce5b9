package com.dalromex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qualanor.R;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class PhoneUtils {

	public static final String TAG = PhoneUtils.class.getSimpleName();
	private static int currentApi = 0;
	public static final String PHONE_PATTERN = "^(\\+|0{2})?[0-9-())]{3,}";
	public static final String SIP_URI_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?";
	public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	public static final String CONTACT_ID = "_id";
	public static final String CONTACT_DISPLAY_NAME = "display_name";

	/***
	 * Formats the phone number: a leading "+" becomes "00" and all non-digits are removed.
	 * 
	 * @param phoneNumber
	 * @return the formatted number, or null if the input is empty
	 */
	public static String formatPhone(String phoneNumber) {
		return TextUtils.isEmpty(phoneNumber) ? null : phoneNumber.replaceFirst("^\\+", "00").replaceAll("\\D", "");
	}

	/**
	 * Removes all characters from the number except digits and a leading "+".
	 * 
	 * @param phoneNumber
	 * @return the trimmed number, or null if the input is empty
	 */
	public static String trimPhone(String phoneNumber) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			StringBuilder sb = new StringBuilder();
			if(phoneNumber.startsWith("+")){
				sb.append("+");
			}
			for (int i = 0; i < phoneNumber.length(); i++) {
				if (Character.isDigit(phoneNumber.charAt(i))) {
					sb.append(phoneNumber.charAt(i));
				}
			}
			return sb.toString();
		}
		return null;
	}
	
	/***
	 * This method gets the sim card phone number
	 * @return
	 */
	public static String getSimNumber(Context ctx) {
		TelephonyManager tMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String phone = tMgr.getLine1Number();
		return phone;
	}

	public static boolean isValidPhone(String phoneNumber) {
		return Pattern.matches(PHONE_PATTERN, phoneNumber);
	}

	public static String getContactNameFromPhoneNumber(ContentResolver contentResolver, String pPhone) {

		String contactName = null;

		// define variables which will be used later
		Uri oldContentFilterUri;
		Uri newContentFilterUri;
		Cursor contactLookup;
		int displayNameColumn;

		// Specifying Uris in a condition way (depending on current API level) to avoid deprecation problems.
		oldContentFilterUri = Contacts.Phones.CONTENT_FILTER_URL;
		newContentFilterUri = Uri.parse("content://com.android.contacts/phone_lookup");

		// execute query depending on current API level
		if (getApiLevel() >= Build.VERSION_CODES.ECLAIR) {
			// perform lookup
			contactLookup = contentResolver.query(Uri.withAppendedPath(newContentFilterUri, Uri.encode(pPhone)), new String[] {
					ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER },
					null,
					null,
					null);
		} else {
			// perform lookup using older Android API
			contactLookup = contentResolver.query(Uri.withAppendedPath(oldContentFilterUri, Uri.encode(pPhone)),
					new String[] { CONTACT_ID, CONTACT_DISPLAY_NAME, "number" }, null, null, null);
		}

		// move to first test result
		contactLookup.moveToFirst();

		// go through the results; the last one wins
		while (!contactLookup.isAfterLast()) {

			// display name is the second column of the projection
			displayNameColumn = 1;

			// get contact data
			contactName = contactLookup.getString(displayNameColumn);
			// prepare things for results processing
			contactLookup.moveToNext();

		}
		contactLookup.close();

		// done, return result
		return contactName;
	}

	public static int getApiLevel() {

		if (currentApi > 0) {
			return currentApi;
		}
		int api = 0;
		if (Build.VERSION.SDK.equalsIgnoreCase("3")) {
			api = Build.VERSION_CODES.CUPCAKE;
			currentApi = api;
			return currentApi;
		}
		try {
			Field fld = Build.VERSION.class.getDeclaredField("SDK_INT");
			api = fld.getInt(null);

		}
		catch (Exception e) {
			return 0;
		}
		currentApi = api;
		return currentApi;
	}

	public static int getPhoneTypeResource(int type) {
		switch (type) {
		case Phone.TYPE_HOME:
			return R.string.call_home;
		case Phone.TYPE_MOBILE:
			return R.string.call_mobile;
		case Phone.TYPE_WORK:
			return R.string.call_work;
		case Phone.TYPE_WORK_MOBILE:
			return R.string.call_work_mobile;
		case Phone.TYPE_FAX_WORK:
			return R.string.call_fax_work;
		case Phone.TYPE_FAX_HOME:
			return R.string.call_fax_home;
		case Phone.TYPE_PAGER:
			return R.string.call_pager;
		case Phone.TYPE_CALLBACK:
			return R.string.call_callback;
		case Phone.TYPE_CAR:
			return R.string.call_car;
		case Phone.TYPE_COMPANY_MAIN:
			return R.string.call_company_main;
		case Phone.TYPE_ISDN:
			return R.string.call_isdn;
		case Phone.TYPE_MAIN:
			return R.string.call_main;
		case Phone.TYPE_OTHER_FAX:
			return R.string.call_other_fax;
		case Phone.TYPE_RADIO:
			return R.string.call_radio;
		case Phone.TYPE_TELEX:
			return R.string.call_telex;
		case Phone.TYPE_TTY_TDD:
			return R.string.call_tty_tdd;
		case Phone.TYPE_WORK_PAGER:
			return R.string.call_work_pager;
		case Phone.TYPE_ASSISTANT:
			return R.string.call_assistant;
		case Phone.TYPE_MMS:
			return R.string.call_mms;
		case Phone.TYPE_CUSTOM:
			return R.string.call_custom;
		case Phone.TYPE_OTHER:
		default:
			return R.string.call_other;
		}
	}

}
