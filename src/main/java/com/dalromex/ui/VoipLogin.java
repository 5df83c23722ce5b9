/*
 * Signs a user in with a username and password. The input is checked for emptiness, then the logon
 * request runs on an AsyncTask through WebRequestsWrapper while a progress dialog is shown. The
 * result comes back through resultListener, which switches to the UI thread. On success it stores
 * the credentials, the token and account flags in VoipPreferencesWrapper and opens VoipMain; on
 * failure it shows the server's description in an alert. Buttons also lead to the signup flow or
 * open a password-recovery page in the browser.
 */
package com.dalromex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualanor.R;
import com.dalromex.service.WebRequestsWrapper;
import com.dalromex.service.WebService;
import com.dalromex.service.WebServiceResultListener;
import com.dalromex.utils.VoipPreferencesWrapper;

public class VoipLogin extends Activity implements View.OnClickListener {
	
	private EditText passwordField;
	private EditText usernameField;
	private Button loginButton;
	private Button signupButton;
	private TextView forgotPasswordLink;
	private ProgressDialog dialog;
	private String username;
	private String password;
	/**
	 * Opened in the browser by the forgot-password link.
	 */
	public static final String FORGOT_PASSWORD_URL = "http://www.provider.example/myaccount/forgot_password.php";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_login);
		
		// get relevant objects and references
		loginButton = (Button) findViewById(R.id.bLogin);
		signupButton = (Button) findViewById(R.id.bSignup);
		passwordField = (EditText) findViewById(R.id.etPassword);
		usernameField = (EditText) findViewById(R.id.etUsername);
		forgotPasswordLink = (TextView) findViewById(R.id.tvForgotPassword);
		
		// attach the relevant listeners/callbacks
		loginButton.setOnClickListener(this);
		signupButton.setOnClickListener(this);
		forgotPasswordLink.setOnClickListener(this);
		
		// force the username to lower case
		usernameField.addTextChangedListener(new TextWatcher(){
		    
			@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    
		    @Override
		    public void afterTextChanged(Editable s) {
				String filtered_str = s.toString();
				if (filtered_str.matches(".*[A-Z].*")) {
					filtered_str = filtered_str.toLowerCase();
					s.clear();
					s.append(filtered_str);
				}
		    }
		});
	}

	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Returns false when either field is empty; text made only of spaces still counts as filled
	 * in.
	 */
	private boolean validateInput () {
		if (TextUtils.isEmpty(usernameField.getText()) || TextUtils.isEmpty(passwordField.getText()))
			return false;
		return true;
	}
	
	/**
	 * Called when the logon request completes; all handling is moved onto the UI thread because it
	 * changes views and starts activities.
	 */
	private WebServiceResultListener resultListener = new WebServiceResultListener() {
		
		@Override
		public void asyncLogonFinished(final WebService.Result logonResult) {
				// check the result of the logon request
				VoipLogin.this.runOnUiThread(new Runnable(){
					@Override
					public void run(){
						if (logonResult.resultCode == WebService.Result.SUCCESS){
							// save account details and token
							VoipPreferencesWrapper.getInstance(VoipLogin.this).setUsername(username);
							VoipPreferencesWrapper.getInstance(VoipLogin.this).setPassword(password);
							VoipPreferencesWrapper.getInstance(VoipLogin.this).setToken(logonResult.resultData.getString("token"));
							VoipPreferencesWrapper.getInstance(VoipLogin.this).setLoggedIn(true);
							// Only the exact string "1" marks the e-mail as verified; any other
							// value stores false.
							VoipPreferencesWrapper.getInstance(VoipLogin.this).setSignupVerified((logonResult.resultData.getString("emailverified").equals("1"))?true:false);
							// start the main activity
							startActivity(new Intent (VoipLogin.this, VoipMain.class));
							// finish the login activity
							finish();
						}
						else{
							// show login failed alert
							new AlertDialog.Builder(VoipLogin.this)
							.setTitle(getResources().getString(R.string.app_name))
							.setMessage(logonResult.resultData.getString("description"))
							.setPositiveButton("OK", null)
							.show();
						}
						// Runs on both paths; dialog was created in onClick before the request
						// started, so it is already set when this runs.
						dialog.dismiss();
					}
				});
			}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.bLogin:
				if (validateInput()) {
					// The dialog is indeterminate and stays up until resultListener dismisses it.
					dialog = ProgressDialog.show(VoipLogin.this, getResources().getString(R.string.app_name), "Signing in. Please wait.", true);
					// keep the credentials for the logon request
					username = usernameField.getText().toString();
					password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
					// The network request runs off the UI thread; it returns nothing because the
					// result arrives through resultListener.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							WebRequestsWrapper.getInstace().doLogon(resultListener, VoipMain.VOIP_LABEL_ID, username, password);
							return null;
						}
					}.execute();
				} else Toast.makeText(VoipLogin.this, getResources().getString(R.string.login_toast_message_invalid_details), Toast.LENGTH_SHORT).show();
				break;
			case R.id.bSignup:
				// set doneWithFirstRun to false before going to the signup flow
				VoipPreferencesWrapper.getInstance(this).setDoneWithFirstRun(false);
				startActivity(new Intent (VoipLogin.this, VoipSignup.class));
				// finish the login activity
				finish();
				break;
			case R.id.tvForgotPassword:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_URL));
				startActivity(browserIntent);
				break;
		}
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
