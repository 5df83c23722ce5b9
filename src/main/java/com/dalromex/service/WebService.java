/*
 * Declares the five account operations that HttpWebService carries out and the Result type each
 * returns. A Result holds an int resultCode and a Bundle resultData keyed by the string constants
 * here. HttpWebService sets ERROR_CONNECTION (-2) itself when no reply body arrives, and leaves
 * all other filling to its XMLUtil parsers.
 */
package com.dalromex.service;

import android.os.Bundle;

public interface WebService {
	
	public static class Result {
		
		/**
		 * Each value is the name of a command posted by HttpWebService plus _response, along with
		 * one value for error.
		 */
		public static final String PROJECT_X_CHECK_USER_RESPONSE = "projectx_checkuser_response";
		public static final String PROJECT_X_CREATE_USER_RESPONSE = "projectx_createuser_response";
		public static final String PROJECT_X_GET_CHARGE_RESPONSE = "projectx_getcharge_response";
		public static final String PROJECT_X_GET_INFO_RESPONSE = "projectx_getinfo_response";
		public static final String PROJECT_X_LOGIN_RESPONSE = "projectx_login_response";
		public static final String PROJECT_X_ERROR = "error";
		public static final String RESPONSE_INVALID_AUTHENTICATION = "Invalid username or password";
		public static final String RESPONSE_NOT_ENOUGH_BALANCE = "Not enough balance";
		public static final String RESPONSE_UNKNOWN_USER = "Unknown user";
		public static final String RESPONSE_USERNAME_ALREADY_EXISTS = "User already exists";
		
		/**
		 * Keys under which values from a parsed reply are stored in resultData.
		 */
		public static final String ID = "id";
		public static final String USERNAME = "username";
		public static final String TOKEN = "token";
		public static final String CHARGE = "charge";
		public static final String CREATE_USER_CODE = "code";
		public static final String BALANCE = "balance";
		public static final String EMAIL_VERIFIED = "emailverified";
		public static final String FLAG = "flag";
		public static final String COUNTRY = "country";
		public static final String EMAIL = "email";
		public static final String TARIFF = "tariff";
		public static final String TARIFF_START = "tariffstart";
		public static final String MINUTES = "minutes";
		public static final String MAX_DURATION = "maxduration";
		public static final String PACKAGE = "package";
		public static final String NAME = "name";
		public static final String PACKAGEID = "packageid";
		public static final String PRODUCTID = "productid";
		
		public static final int SUCCESS = 0;
		/**
		 * A Result that no code path changes reports SUCCESS (0) with an empty Bundle.
		 */
		public int resultCode = SUCCESS;
		public Bundle resultData = new Bundle();
		
		public static final int ERROR_FAILED_AUTHENTICATION = -1;
		/**
		 * HttpWebService stores this code when a request throws or returns an empty body.
		 */
		public static final int ERROR_CONNECTION = -2;		
		public static final int ERROR_OTHER = -3;
		public static final int ERROR_INVALID_AUTHENTICATION = 106;
		public static final int ERROR_NOT_ENOUGH_BALANCE = 111;
		public static final int ERROR_UNKNOWN_USER = 100;
		public static final int ERROR_USERNAME_EXISTS = 105;
		
		/**
		 * On connection failure HttpWebService puts the same message under both this key and
		 * ERROR_DESCRIPTION.
		 */
		public static final String ERROR_RESULT_CAUSE = "cause";
		public static final String ERROR_DESCRIPTION = "description";
	}

	Result doLogon(String label, String username, String password);
	Result doGetTariff(String username, String password, String destination, String token);
	Result doCheckUsernameIfAvailable(String username);
	Result doSignup(String label, String username, String password, 
			String country, String email);
	Result doGetInfo(String username, String password, String token);
}
