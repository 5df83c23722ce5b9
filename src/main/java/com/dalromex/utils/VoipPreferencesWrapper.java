/*
 * Typed getters and setters for the app's stored account settings, each mapping one private key
 * constant onto the string, boolean or integer accessors inherited from PreferencesWrapper.
 * getInstance lazily builds one shared instance for screens to use. Values come back as stored,
 * except that the balance falls back to a fixed text and the in-call volume is kept as text and
 * parsed to an int.
 */
package com.dalromex.utils;

import android.content.Context;

public class VoipPreferencesWrapper extends PreferencesWrapper {
	private static final String KEY_USER_SIGNUP_VERIFIED = "key_user_signup_verified";
	private static final String KEY_TOKEN = "key_token";
	private static final String KEY_BALANCE_VALUE = "key_user_balance_value";
	/**
	 * The key text begins with a space, so any other code reading this setting must use this exact
	 * string, space included.
	 */
	private static final String KEY_BALANCE_LAST_CHECK = " key_balance_last_check";
	private static final String KEY_USER_ISLOGGEDIN = "key_user_is_logged_in";
	private static final String KEY_USER_NAME = "key_username";
	private static final String KEY_USER_PASSWORD = "key_password";
	private static final String KEY_USER_EMAIL = "key_user_email";
	private static final String KEY_FIRST_RUN = "key_first_run";
	private static final String KEY_TARIFF_VALUE = "key_tariff_value";
	private static final String KEY_SHOW_USER_LOW_BALANCE = "key_show_user_low_balance";
	private static final String KEY_FIRST_CALL_MADE = "key_first_call_made";
	private static final String KEY_LAST_INCALL_VOLUME = "key_last_incall_volume";

	private static VoipPreferencesWrapper instance;

	public VoipPreferencesWrapper(Context aContext) {
		super(aContext);
	}

	/**
	 * Creates the instance on the first call with that call's context and returns it afterwards,
	 * ignoring later ctx arguments; there is no locking, and the public constructor can still make
	 * separate instances.
	 */
	public static VoipPreferencesWrapper getInstance(Context ctx) {
		if (instance == null) {
			instance = new VoipPreferencesWrapper(ctx);
		}
		return instance;
	}

	public String getUsername() {
		return getPreferenceStringValue(KEY_USER_NAME);
	}

	public void setUsername(String value) {
		setPreferenceStringValue(KEY_USER_NAME, value);
	}

	public String getPassword() {
		return getPreferenceStringValue(KEY_USER_PASSWORD);
	}

	public void setPassword(String value) {
		setPreferenceStringValue(KEY_USER_PASSWORD, value);
	}

	public boolean isLoggedIn() {
		return getPreferenceBooleanValue(KEY_USER_ISLOGGEDIN);
	}

	public void setLoggedIn(boolean value) {
		setPreferenceBooleanValue(KEY_USER_ISLOGGEDIN, value);
	}

	/**
	 * Substitutes "0.00" when the stored value is null, so this getter never returns null and
	 * callers get a displayable amount.
	 */
	public String getBalance() {
		String balance = getPreferenceStringValue(KEY_BALANCE_VALUE);
		if (balance == null) {
			balance = "0.00";
		}
		return balance;
	}

	public void setBalance(String value) {
		setPreferenceStringValue(KEY_BALANCE_VALUE, value);
	}

	public int getBalanceLastCheck() {
		return getPreferenceIntegerValue(KEY_BALANCE_LAST_CHECK);
	}

	public void setEmail(String value) {
		setPreferenceStringValue(KEY_USER_EMAIL, value);
	}

	public String getEmail() {
		return getPreferenceStringValue(KEY_USER_EMAIL);
	}

	public void setSignupVerified(boolean value) {
		setPreferenceBooleanValue(KEY_USER_SIGNUP_VERIFIED, value);
	}

	public boolean getSignupVerified() {
		return getPreferenceBooleanValue(KEY_USER_SIGNUP_VERIFIED);
	}

	public void setDoneWithFirstRun(boolean value) {
		setPreferenceBooleanValue(KEY_FIRST_RUN, value);
	}

	public boolean doneWithFirstRun() {
		return getPreferenceBooleanValue(KEY_FIRST_RUN);
	}

	public void setTariffValue(String value) {
		setPreferenceStringValue(KEY_TARIFF_VALUE, value);
	}

	public String getTariffValue() {
		return getPreferenceStringValue(KEY_TARIFF_VALUE);
	}

	public void setShowUserLowBalanceDialog(boolean value) {
		setPreferenceBooleanValue(KEY_SHOW_USER_LOW_BALANCE, value);
	}

	public boolean getShowUserLowBalanceDialog() {
		return getPreferenceBooleanValue(KEY_SHOW_USER_LOW_BALANCE);
	}

	public void setToken(String token) {
		setPreferenceStringValue(KEY_TOKEN, token);
	}

	public String getToken() {
		return getPreferenceStringValue(KEY_TOKEN);
	}

	public void setFirstCallMade(boolean value) {
		setPreferenceBooleanValue(KEY_FIRST_CALL_MADE, value);
	}

	public boolean isFirstCallMade() {
		return getPreferenceBooleanValue(KEY_FIRST_CALL_MADE);
	}

	public void setLastInCallVolume(int value) {
		// Stored as text rather than through an integer accessor, e.g. 7 is saved as "7" and
		// parsed back by getLastInCallVolume.
		setPreferenceStringValue(KEY_LAST_INCALL_VOLUME, Integer.toString(value));
	}

	public int getLastInCallVolume() {
		// If the stored text is null or not a number, Integer.parseInt throws
		// NumberFormatException, so the volume has to be set before it is read.
		return Integer.parseInt(getPreferenceStringValue(KEY_LAST_INCALL_VOLUME));
	}
}
