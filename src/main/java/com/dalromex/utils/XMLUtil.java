/*
 * Turns XML web-service replies for login, account info, username check, user creation and tariff
 * lookup into the caller's WebService.Result, filling its resultCode and a Bundle of string
 * fields. Each parser walks the text once with an XmlPullParser: the document start installs a
 * fresh Bundle, the reply's root tag sets SUCCESS, an error tag arms a flag so a following id
 * tag's number becomes the code, and some description texts replace that code. Parse or read
 * failures set ERROR_OTHER and return the partly filled result.
 */
package com.dalromex.utils;

import android.os.Bundle;

import com.dalromex.service.WebService;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extending WebService.Result lets the static parsers name result codes such as SUCCESS and
 * ERROR_OTHER without qualification; all its methods are static.
 */
public class XMLUtil extends WebService.Result {

	/**
	 * Example: a login_response root holding error, id 5 and description "Invalid username or
	 * password" sets SUCCESS, then 5, then ERROR_FAILED_AUTHENTICATION, since each later tag
	 * overwrites resultCode; were the description before the id, the id would win. Without the
	 * root tag, resultCode keeps whatever the caller had set.
	 */
	public static WebService.Result parseLoginXML(String response, WebService.Result result) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			// A fresh parser starts at START_DOCUMENT, so the first loop pass creates the Bundle
			// before any START_TAG writes into it.
			int eventType = parser.getEventType();
			// Never reset, so once an error element is seen every later id tag is read as an error
			// code.
			boolean errorMessage = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result.resultData = new Bundle();
					break;
				case XmlPullParser.START_TAG:

					String localName = parser.getName();
					if (localName.equalsIgnoreCase("projectx_login_response")) {
						result.resultCode = SUCCESS;
					}
					if (localName.equalsIgnoreCase("error")) {
						errorMessage = true;
					}
					if (localName.equalsIgnoreCase("id") && errorMessage) {
						// nextText leaves the parser on the matching end tag, so the parser.next
						// below steps past it; a non-numeric id throws NumberFormatException,
						// which is not caught here and reaches the caller.
						result.resultCode = Integer.parseInt(parser.nextText());
					}
					if (localName.equalsIgnoreCase("username")) {
						result.resultData.putString("username", parser.nextText());
					}
					if (localName.equalsIgnoreCase("email")) {
						result.resultData.putString("email", parser.nextText());
					}
					if (localName.equalsIgnoreCase("emailverified")) {
						result.resultData.putString("emailverified", parser.nextText());
					}
					if (localName.equalsIgnoreCase("token")) {
						result.resultData.putString("token", parser.nextText());
					}
					if (localName.equalsIgnoreCase("description")) {
						String text = parser.nextText();
						// Only this text, compared ignoring case, maps to
						// ERROR_FAILED_AUTHENTICATION; other descriptions are just stored.
						if (text.equalsIgnoreCase("Invalid username or password")) {
							result.resultCode = ERROR_FAILED_AUTHENTICATION;
						}
						result.resultData.putString("description", text);
					}
					if (localName.equalsIgnoreCase("cause")) {
						result.resultData.putString("cause", parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Parsing stops here; fields already put into the Bundle stay there.
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		} catch (IOException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same scheme as parseLoginXML with its own root tag; it also keeps balance as text and maps
	 * the description "Unknown user" to ERROR_UNKNOWN_USER.
	 */
	public static WebService.Result parseGetInfoXML(String response, WebService.Result result) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			boolean errorMessage = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result.resultData = new Bundle();
					break;
				case XmlPullParser.START_TAG:

					String localName = parser.getName();
					if (localName.equalsIgnoreCase("projectx_getinfo_response")) {
						result.resultCode = SUCCESS;
					}
					if (localName.equalsIgnoreCase("error")) {
						errorMessage = true;
					}
					if (localName.equalsIgnoreCase("id") && errorMessage) {
						result.resultCode = Integer.parseInt(parser.nextText());
					}
					if (localName.equalsIgnoreCase("username")) {
						result.resultData.putString("username", parser.nextText());
					}
					if (localName.equalsIgnoreCase("email")) {
						result.resultData.putString("email", parser.nextText());
					}
					if (localName.equalsIgnoreCase("balance")) {
						result.resultData.putString("balance", parser.nextText());
					}
					if (localName.equalsIgnoreCase("emailverified")) {
						result.resultData.putString("emailverified", parser.nextText());
					}
					if (localName.equalsIgnoreCase("description")) {
						String text = parser.nextText();
						if (text.equalsIgnoreCase("Unknown user")) {
							result.resultCode = ERROR_UNKNOWN_USER;
						}
						result.resultData.putString("description", text);
					}
					if (localName.equalsIgnoreCase("cause")) {
						result.resultData.putString("cause", parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		} catch (IOException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same scheme; the description "User already exists" maps to ERROR_USERNAME_EXISTS, replacing
	 * an error id read earlier.
	 */
	public static WebService.Result parseCheckUsernameXML(String response, WebService.Result result) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			boolean errorMessage = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result.resultData = new Bundle();
					break;
				case XmlPullParser.START_TAG:

					String localName = parser.getName();
					if (localName.equalsIgnoreCase("projectx_checkuser_response")) {
						result.resultCode = SUCCESS;
					}
					if (localName.equalsIgnoreCase("username")) {
						result.resultData.putString("username", parser.nextText());
					}

					if (localName.equalsIgnoreCase("error")) {
						errorMessage = true;
					}
					if (localName.equalsIgnoreCase("id") && errorMessage) {
						result.resultCode = Integer.parseInt(parser.nextText());
					}
					if (localName.equalsIgnoreCase("description")) {
						String text = parser.nextText();
						if (text.equalsIgnoreCase("User already exists")) {
							result.resultCode = ERROR_USERNAME_EXISTS;
						}
						result.resultData.putString("description", text);
					}
					if (localName.equalsIgnoreCase("cause")) {
						result.resultData.putString("cause", parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		} catch (IOException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same scheme, but no description text maps to a code, so an error reply's code comes only
	 * from its id tag; a code tag is kept as text under "code".
	 */
	public static WebService.Result parseCreateUser(String response, WebService.Result result) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			boolean errorMessage = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result.resultData = new Bundle();
					break;
				case XmlPullParser.START_TAG:

					String localName = parser.getName();
					if (localName.equalsIgnoreCase("projectx_createuser_response")) {
						result.resultCode = SUCCESS;
					}
					if (localName.equalsIgnoreCase("error")) {
						errorMessage = true;
					}
					if (localName.equalsIgnoreCase("id") && errorMessage) {
						result.resultCode = Integer.parseInt(parser.nextText());
					}
					if (localName.equalsIgnoreCase("username")) {
						result.resultData.putString("username", parser.nextText());
					}
					if (localName.equalsIgnoreCase("code")) {
						result.resultData.putString("code", parser.nextText());
					}
					if (localName.equalsIgnoreCase("description")) {
						String text = parser.nextText();
						result.resultData.putString("description", text);
					}
					if (localName.equalsIgnoreCase("cause")) {
						result.resultData.putString("cause", parser.nextText());
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		} catch (IOException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Besides top-level fields it reads package elements: a package start tag creates a new
	 * object, its child tags fill it, and its end tag stores it under "package", so each later
	 * package replaces the previous one and only the last survives.
	 */
	public static WebService.Result parseGetTariff(String response, WebService.Result result) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(response));
			int eventType = parser.getEventType();
			boolean errorMessage = false;
			// Written with its full name because the simple name Package would mean
			// java.lang.Package, which every Java file imports implicitly.
			com.dalromex.model.Package pack = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					result.resultData = new Bundle();
					break;
				case XmlPullParser.START_TAG:
					String localName = parser.getName();
					if (localName.equalsIgnoreCase("projectx_getcharge_response")) {
						result.resultCode = SUCCESS;
					}
					if (localName.equalsIgnoreCase("username")) {
						result.resultData.putString("username", parser.nextText());
					}
					if (localName.equalsIgnoreCase("tariffstart")) {
						result.resultData.putString("tariffstart", parser.nextText());
					}
					if (localName.equalsIgnoreCase("tariff")) {
						result.resultData.putString("tariff", parser.nextText());
					}
					if (localName.equalsIgnoreCase("maxduration")) {
						result.resultData.putString("maxduration", parser.nextText());
					}
					if (localName.equalsIgnoreCase("package")) {
						pack = new com.dalromex.model.Package();
					}
					// packageid, name, country, productid, flag and a non-error description write
					// into pack, so they must appear inside a package element; before the first
					// one pack is null.
					if (localName.equalsIgnoreCase("packageid")) {
						pack.packageid = Integer.parseInt(parser.nextText());
					}
					if (localName.equalsIgnoreCase("name")) {
						pack.name = parser.nextText();
					}
					if (localName.equalsIgnoreCase("country")) {
						pack.country = Integer.parseInt(parser.nextText());
					}
					if (localName.equalsIgnoreCase("productid")) {
						pack.productId = parser.nextText();
					}
					if (localName.equalsIgnoreCase("description")) {
						// Before any error element a description belongs to the current package;
						// after one it is error text and goes into the Bundle.
						if (errorMessage) {
							String text = parser.nextText();
							result.resultData.putString("description", text);
						} else {
							pack.description = parser.nextText();
						}
					}
					if (localName.equalsIgnoreCase("flag")) {
						pack.flag = Integer.parseInt(parser.nextText());
					}

					if (localName.equalsIgnoreCase("error")) {
						errorMessage = true;
					}
					if (localName.equalsIgnoreCase("id") && errorMessage) {
						result.resultCode = Integer.parseInt(parser.nextText());
					}
				
					if (localName.equalsIgnoreCase("cause")) {
						result.resultData.putString("cause", parser.nextText());
					}
					break;
				case XmlPullParser.END_TAG:
					String tag = parser.getName();
					// Stored when the element closes, after all its child tags have set its
					// fields.
					if (tag.equalsIgnoreCase("package")) {
						result.resultData.putParcelable("package", pack);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		} catch (IOException e) {
			result.resultCode = ERROR_OTHER;
			e.printStackTrace();
		}
		return result;
	}

}
