/*
 * Presents a sign-up form for a VoIP account and sends it to the web service. On creation it fills
 * a country spinner from the local country table, preselecting the row whose ISO2 code matches the
 * SIM country. It also limits the username to lowercase letters and digits and checks availability
 * when the username field loses focus. Pressing sign-up validates the email and password locally,
 * copies the form into fields and sends the request from a background task. Both web-service
 * replies arrive on resultListener and are moved to the UI thread; on success the details are
 * saved, the user is marked logged in and the main screen replaces this one.
 */
package com.dalromex.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualanor.R;
import com.dalromex.db.DBAdapter;
import com.dalromex.service.WebRequestsWrapper;
import com.dalromex.service.WebService;
import com.dalromex.service.WebServiceResultListener;
import com.dalromex.utils.ActivityUtils;
import com.dalromex.utils.VoipPreferencesWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class VoipSignup extends Activity implements View.OnClickListener {
	/**
	 * Lower bound used by checkPassLength; a five-character password fails and a six-character one
	 * passes.
	 */
	private static final int MIN_PASS_LENGTH = 6;
	private static final int MIN_PHONE_LENGTH = 5;

	/**
	 * Zero-based cursor row of the first country whose ISO2 equals the SIM country, or -1 while
	 * none has matched.
	 */
	private int defaultCountry = -1;

	/**
	 * Copied from the form in onClick just before the sign-up request and read back by
	 * saveSignupDetails after success, so the stored values are the ones that were sent.
	 */
	private String username;
	private String password;
	private EditText usernameField;
	private EditText passwordField;
	private EditText repeatPasswordField;
	private EditText emailAddressField;
	private Cursor countryCursor;
	private Spinner country;
	private Button signupButton;
	private Button loginButton;
	private TextView usernameAvailabilityStatus;
	private String email;
	private ProgressDialog progressDialog;
	/**
	 * Same object as this, assigned at the end of onCreate; the availability callback uses it to
	 * show the connection error.
	 */
	private Activity instance;

	/**
	 * Web-service results may arrive off the UI thread, so each handler posts its work with
	 * runOnUiThread before touching views or starting activities.
	 */
	private WebServiceResultListener resultListener = new WebServiceResultListener() {
		@Override
		public void asyncCheckUsernameFinished(
				final WebService.Result checkUsernameResult) {
			VoipSignup.this.runOnUiThread(new Runnable() {
				public void run() {
					// Any result code other than SUCCESS or ERROR_USERNAME_EXISTS leaves the
					// status label unchanged and is reported as a connection problem instead.
					if (checkUsernameResult.resultCode == WebService.Result.SUCCESS) {
						usernameAvailabilityStatus.setTextColor(Color.GREEN);
						usernameAvailabilityStatus
								.setText(getString(R.string.signup_username_available));
						usernameAvailabilityStatus.setVisibility(View.VISIBLE);
					} else if (checkUsernameResult.resultCode == WebService.Result.ERROR_USERNAME_EXISTS) {
						usernameAvailabilityStatus.setTextColor(Color.RED);
						usernameAvailabilityStatus
								.setText(getString(R.string.signup_username_already_taken));
						usernameAvailabilityStatus.setVisibility(View.VISIBLE);
					} else {
						ActivityUtils
								.showError(
										instance,
										R.string.app_name,
										instance.getString(
												R.string.generic_check_internet_connection,
												instance.getString(R.string.app_name)));
					}
				}
			});
		}

		@Override
		public void asyncSignupFinished(
				final WebService.Result signupResult) {
			VoipSignup.this.runOnUiThread(new Runnable() {
				public void run() {
					// The dialog was shown in onClick before the request; cancelling it first
					// dismisses it on both outcomes.
					progressDialog.cancel();
					if (signupResult.resultCode == WebService.Result.SUCCESS) {
						// Credentials are stored before setLoggedIn and before VoipMain starts, so
						// the main screen finds them already saved; sign-up is recorded as not yet
						// verified.
						saveSignupDetails();
						VoipPreferencesWrapper.getInstance(VoipSignup.this)
								.setLoggedIn(true);
						Intent gotoMainIntent = new Intent(VoipSignup.this,
								VoipMain.class);
						startActivity(gotoMainIntent);
						// Finishing removes the sign-up screen from the back stack, so back from
						// the main screen does not return here.
						finish();
					} else {
						// The server's "description" entry in the result data becomes the error
						// text.
						ActivityUtils.showError(VoipSignup.this,
								R.string.voip_signup_error, signupResult.resultData.getString("description"));
					}
				}
			});

		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_signup);

		signupButton = (Button) findViewById(R.id.bSignup);
		loginButton = (Button) findViewById(R.id.bLogin);
		usernameField = (EditText) findViewById(R.id.etUsername);
		passwordField = (EditText) findViewById(R.id.etPassword);
		repeatPasswordField = (EditText) findViewById(R.id.etRepeatPassword);
		emailAddressField = (EditText) findViewById(R.id.etEmailAddress);
		country = (Spinner) findViewById(R.id.spinner_country);
		usernameAvailabilityStatus = (TextView) findViewById(R.id.etUsernameStatus);
		signupButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		// Check if username exists on focus lost
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The old status is hidden while the name is being edited, and a fresh check runs
				// once focus leaves the field.
				if (hasFocus) {
					usernameAvailabilityStatus.setVisibility(View.GONE);
				} else {
					checkIfUsernameIsAvailable();
				}
			}
		});

		// Do not allow capital letters on username field;
		usernameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String filtered_str = s.toString();
				// For example "Bob_1" becomes "ob1". Testing first means clear and append run only
				// when something must go; that edit fires afterTextChanged again, which then finds
				// nothing to drop and stops.
				if (filtered_str.matches(".*[^a-z0-9].*")) {
					// dropping every character that is not a lowercase letter or digit
					filtered_str = filtered_str
							.replaceAll("[^a-z0-9]", "");
					s.clear();
					s.append(filtered_str);
				}
			}
		});

		// //////////////Progress Dialog
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot dismiss it while the request runs;
		// asyncSignupFinished cancels it.
		progressDialog.setMessage("Creating account...");
		progressDialog.setCancelable(false);

		// ISONUMBER is aliased as _id because SimpleCursorAdapter needs a column of that name;
		// column 1, COUNTRYDESC, is the text shown, sorted alphabetically.
		countryCursor = DBAdapter.getDBAdapterInstance(this)
				.selectRecordsFromDB(
						"SELECT ISONUMBER as _id, COUNTRYDESC, ISO2 FROM countrylist ORDER BY COUNTRYDESC ASC",
						null);
		SimpleCursorAdapter countryListAdapter = new SimpleCursorAdapter(this,
				R.layout.simple_spinner_item, countryCursor,
				new String[] { countryCursor.getColumnName(1) },
				new int[] { R.id.text1 });
		countryListAdapter
				.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		country.setAdapter(countryListAdapter);
		startManagingCursor(countryCursor);
		// Search for detected country with iso code
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String simCountryISO = telephonyManager.getSimCountryIso();
		int index = 0;

		// The cursor starts before its first row, so moveToNext visits every row while index
		// counts from 0; if the third row matches, defaultCountry becomes 2.
		while (countryCursor.moveToNext()) {
			if (defaultCountry < 0
					&& simCountryISO.equalsIgnoreCase(countryCursor
							.getString(countryCursor.getColumnIndex("ISO2")))) {
				defaultCountry = index;
			}
			index++;
		}

		if (defaultCountry > -1)
			country.setSelection(defaultCountry + 1);

		this.instance = this;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The check runs on a new thread; an empty username sends no request and the status stays
	 * hidden. The answer comes back through asyncCheckUsernameFinished.
	 */
	private void checkIfUsernameIsAvailable() {
		(new Thread() {
			@Override
			public void run() {
				if (!TextUtils.isEmpty(usernameField.getText().toString())) {
					WebRequestsWrapper.getInstace().doCheckUsername(
							resultListener, usernameField.getText().toString());
				}
			}
		}).start();
	}

	private void saveSignupDetails() {
		// The email is read again from the field here, while username and password come from the
		// copies taken in onClick.
		EditText emailEditText = (EditText) findViewById(R.id.etEmailAddress);
		String voipEmail = emailEditText.getText().toString();
		VoipPreferencesWrapper voipPreferencesWrapper = VoipPreferencesWrapper
				.getInstance(this);
		voipPreferencesWrapper.setUsername(username);
		voipPreferencesWrapper.setPassword(password);
		voipPreferencesWrapper.setEmail(voipEmail);
		voipPreferencesWrapper.setSignupVerified(false);
	}

	/**
	 * Checks run in order (email format, matching passwords, password length), and only the first
	 * failure shows its message; the progress dialog is cancelled on every failure.
	 */
	private boolean validateBeforeSending() {
		boolean isReady = false;
		if (!isValidEmail()) {
			progressDialog.cancel();
			ActivityUtils.showError(VoipSignup.this, R.string.voip_signup_error, R.string.voip_email_error);
		} else if (!isPassVerified()) {
			progressDialog.cancel();
			ActivityUtils.showError(VoipSignup.this, R.string.voip_signup_error, R.string.voip_password_error);
		} else if (!checkPassLength()) {
			progressDialog.cancel();
			ActivityUtils.showError(VoipSignup.this, R.string.voip_signup_error,
					R.string.voip_password_short_error);
		} else {
			isReady = true;
		}
		return isReady;
	}

	private boolean isValidEmail() {
		String email = emailAddressField.getText().toString();

		if (Pattern.matches(
				"^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$",
				email))
			return true;
		return false;
	}

	private boolean isPassVerified() {
		String password1 = passwordField.getText().toString();
		String password2 = repeatPasswordField.getText().toString();
		// Both entries must be non-empty and identical; two empty fields count as not verified.
		if (TextUtils.isEmpty(password1) || TextUtils.isEmpty(password2)
				|| !password1.equals(password2))
			return false;
		return true;
	}

	private boolean checkPassLength() {
		String enteredPassword = passwordField.getText().toString();
		if (enteredPassword.length() < MIN_PASS_LENGTH) {
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bSignup:
			// Username, password and email are copied into fields on the UI thread; the background
			// task sends those copies.
			if (validateBeforeSending()) {
				progressDialog.show();
				EditText usernameEditText = (EditText) findViewById(R.id.etUsername);
				username = usernameEditText.getText().toString();
				EditText passEditText = (EditText) findViewById(R.id.etPassword);
				password = passEditText.getText().toString();
				EditText emailEditText = (EditText) findViewById(R.id.etEmailAddress);
				email = emailEditText.getText().toString();
				(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// The first-run flag is set before the request, whatever the request's
							// outcome.
							VoipPreferencesWrapper.getInstance(VoipSignup.this)
									.setDoneWithFirstRun(true);
							// The selected spinner item is the cursor moved to the chosen row; its
							// _id (ISONUMBER) is URL-encoded and sent as the country, and the
							// reply arrives in asyncSignupFinished.
							WebRequestsWrapper
									.getInstace()
									.doSignup(
											resultListener,
											VoipMain.VOIP_LABEL_ID,
											username,
											password,
											URLEncoder.encode(
													((Cursor) country
															.getSelectedItem())
															.getString(countryCursor
																	.getColumnIndex("_id")),
													"UTF-8"), email);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						return null;
					}
				}).execute();
			}
			break;
		case R.id.bLogin:
			// The login path also marks the first run as done, then replaces this screen with
			// VoipLogin.
			VoipPreferencesWrapper.getInstance(this)
					.setDoneWithFirstRun(true);
			startActivity(new Intent(this, VoipLogin.class));
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the first Back event, not key repeats, opens the home screen, leaving this activity
		// in place; other keys return false so the system handles them.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			startActivity(new Intent().setAction(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_HOME));
			handled = true;
		}
		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
