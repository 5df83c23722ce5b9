/*
 * Hosts the signed-in calling UI as four tabs (call logs, dialer, contacts, more) and ties the SIP
 * service lifecycle to account web requests. onCreate sends first-run or logged-out users to
 * signup or login and finishes. Otherwise it builds the tabs, listens for call-state changes,
 * publishes itself in the static instance and starts a background logon. A successful logon stores
 * the token and requests the balance, which is saved and pushed to VoipDialer on the UI thread.
 * onResume starts LinphoneService if it is not ready; a pause, or a released call while in the
 * background, schedules delayedStopSipService 15 seconds later.
 */
package com.dalromex.ui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualanor.R;
import com.dalromex.linphone.prefs.LinphonePreferencesActivity;
import com.dalromex.linphone.ui.ContactPicked;
import com.dalromex.linphone.ui.ContactPickerActivityNew;
import com.dalromex.linphone.ui.ContactPickerActivityOld;
import com.dalromex.service.WebRequestsWrapper;
import com.dalromex.service.WebService;
import com.dalromex.service.WebServiceResultListener;
import com.dalromex.utils.VoipPreferencesWrapper;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;
import org.linphone.mediastream.Version;

public class VoipMain extends TabActivity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener,
		View.OnClickListener,ContactPicked,TabHost.OnTabChangeListener {

	/**
	 * Set in onCreate only after routing succeeds; VoipMore reaches logoutAction through it.
	 */
	public static VoipMain instance;
	public static final String TAG = VoipMain.class.getSimpleName();
	/**
	 * Passed unchanged to doLogon as its label argument.
	 */
	public static final String VOIP_LABEL_ID = "266";
	/**
	 * While true, onPause leaves appIsInForeground set and schedules no service stop; Error and
	 * CallEnd reset it to false.
	 */
	public static boolean userPlacingCall = false;
	/**
	 * Set true in onResume and false in onPause only when no call is being placed;
	 * delayedStopSipService and the CallReleased branch read it.
	 */
	public static boolean appIsInForeground = false;
	public static boolean resumedFromInCallScreen = false;

	/**
	 * Index of the tab whose label is highlighted, so onTabChanged can restore that label's
	 * colour.
	 */
	private int lastSelectedTabIndex = 0;
	/**
	 * Kept so onResume can skip showing the low-balance dialog while one is already on screen.
	 */
	private AlertDialog alert;
	private AlertDialog.Builder builder;
	private ServiceWaitThread mThread;
	/**
	 * Blocks a second logon while one is in flight; asyncLogonFinished clears it.
	 */
	private boolean logonBusy = false;
	/**
	 * Static flag letting only one delayed balance refresh be pending; cleared when an
	 * account-info result arrives.
	 */
	private static boolean willGetInfo = false;
	private Handler mHandler;

	/**
	 * Checks the foreground flag when it runs, not when it was posted, so an app resumed within
	 * the delay keeps its service; removeCallbacks drops any other queued copies of this runnable.
	 */
	private Runnable delayedStopSipService = new Runnable(){
		@Override
		public void run() {

			if(!appIsInForeground){
				Log.w(TAG,"call ended while app is in background. Stopping sip service now...");
				stopService(new Intent(Intent.ACTION_MAIN).setClass(VoipMain.this, LinphoneService.class));
			}
			else{
				Log.w(TAG,"App is active. We're not stopping it since user might place call");
				mHandler.removeCallbacks(this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// handleAppRouting returns false once it has launched signup or login, so this activity
		// closes without building its tabs.
		if(!this.handleAppRouting()){
			finish();
		}
		else{

			setContentView(R.layout.voip_main_tabhost);
			
			// Tab order matters: index 1 is the dialer, which setCurrentTab(1) here, in
			// setAddressAndGoToDialer and in goToDialer relies on.
			this.addTab("tag_call_logs", "Call Logs", new Intent().setClass(this, VoipHistory.class),R.drawable.voip_tab_icon_states_logs);
			this.addTab("tag_dialer", "Dialer", new Intent().setClass(this, VoipDialer.class),R.drawable.voip_tab_icon_states_dialer);
			// ECLAIR or newer gets ContactPickerActivityNew, older systems
			// ContactPickerActivityOld.
			this.addTab("tag_contacts", "Contacts", new Intent().setClass(this, Version.sdkAboveOrEqual(Build.VERSION_CODES.ECLAIR) ?
					ContactPickerActivityNew.class : ContactPickerActivityOld.class),R.drawable.voip_tab_icon_states_contacts);
			this.addTab("tag_more", "More", new Intent().setClass(this, VoipMore.class),R.drawable.voip_tab_icon_states_more);

			// Paired with removeListener in onDestroy.
			LinphoneManager.addListener(this);
			
			getTabHost().setCurrentTab(1);
			// Recorded before the listener is attached, so the first onTabChanged call resets and
			// highlights the same dialer tab.
			lastSelectedTabIndex = getTabHost().getCurrentTab();
			instance = this;
			
			Log.d(TAG, "User is signed in. Authenticating accoutn details.");
			// The logon runs on a worker thread; its outcome arrives in
			// getInfoResultListener.asyncLogonFinished.
			if(!this.logonBusy){
				this.logonBusy = true;
				this.authenticateUser();
			}

			// Created on the main thread, so runnables posted through it run there.
			mHandler = new Handler();

			getTabHost().setOnTabChangedListener(this);
			// Called directly so the initially selected dialer tab gets its highlight colour.
			onTabChanged(getTabHost().getCurrentTabTag());

		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

		Log.w(TAG,"app is active now");
		appIsInForeground = true;

		if(VoipPreferencesWrapper.getInstance(this).isLoggedIn()){
			Log.d(TAG, "User is signed in. Authenticating accoutn details.");
			
			// A ServiceWaitThread is started alongside the service to poll until it reports ready.
			if (!LinphoneService.isReady()) {
				Log.e(TAG, "Starting sip service.");
				startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
				mThread = new ServiceWaitThread();
				mThread.start();
			}
			else{
				Log.i(TAG, "Sip service is already running");
			}
			
			//if user already logged in, check credits
			if(VoipPreferencesWrapper.getInstance(this).getShowUserLowBalanceDialog()){
		
				//not yet showing dialog
				if((alert == null) || (alert != null && !alert.isShowing())){
					// Shown only when the stored low-balance flag is set and no earlier dialog
					// from this activity is still showing.
					this.showNotEnoughCreditsDialog();
				}
			}
				
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// If a call is already running and no incoming invite is pending, return to the in-call screen
		if (intent.getData() == null
				&& LinphoneManager.isInstanciated()
				&& LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null
				&& LinphoneManager.getLc().getCallsNb() != 0
				) {
			// A pending incoming invite leaves the screen as it is; any other running call reopens
			// the in-call screen.
			if(LinphoneManager.getLc().isInComingInvitePending()){
			}
			else{
				this.startIncallActivity();
			}
		}
	}

	/**
	 * Every exit from the dialog (OK, Cancel, or dismissal, including a back-key cancel) clears
	 * the stored flag, so it is not shown again until something sets that flag once more.
	 */
	private void showNotEnoughCreditsDialog(){

		this.builder = new AlertDialog.Builder(this);
		this.builder.setMessage(this.getString(R.string.redirect_to_buy_credit))
		.setCancelable(true)
		.setTitle(this.getString(R.string.app_name))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				VoipPreferencesWrapper.getInstance(VoipMain.this).setShowUserLowBalanceDialog(false);
				
				Intent browserIntent = new Intent(VoipMain.this,VoipBuyCredits.class);
				VoipMain.this.startActivity(browserIntent);

			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				VoipPreferencesWrapper.getInstance(VoipMain.this).setShowUserLowBalanceDialog(false);

			}
		});
		
		this.alert = this.builder.create();
		this.alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {

				VoipPreferencesWrapper.getInstance(VoipMain.this).setShowUserLowBalanceDialog(false);
				
			}
		});
		this.alert.show();

	}

	/**
	 * Builds a tab whose indicator is the inflated icon-and-label layout and whose content is the
	 * given activity intent, run inside the TabHost.
	 */
	private void addTab(String tag, String label,Intent content, int iconResourceID) {

		TabHost tabHost = this.getTabHost();
		TabHost.TabSpec tabspec = tabHost.newTabSpec(tag).setContent(content);

		// setup tab view using custom tab layout
		View genericTabView = LayoutInflater.from(this).inflate(R.layout.voip_tab_icon_layout, null,true);

		ImageView tabIcon = (ImageView) genericTabView.findViewById(R.id.tabIcon);
		TextView tabLabel = (TextView) genericTabView.findViewById(R.id.tabLabel);

		tabIcon.setImageResource(iconResourceID);
		tabLabel.setText(label);
		tabLabel.setSingleLine();

		tabspec.setIndicator(genericTabView);
		tabHost.addTab(tabspec);

	}

	/**
	 * Example: moving from the dialer (1) to contacts (2) turns child 1's label white, colours
	 * child 2's label, and stores 2.
	 */
	@Override
	public void onTabChanged(String tag) {

		View previousTabView = getTabHost().getTabWidget().getChildAt(lastSelectedTabIndex);
		TextView prevLabel = (TextView) previousTabView.findViewById(R.id.tabLabel);
		prevLabel.setTextColor(Color.parseColor("#FFFFFF"));

		View v = getTabHost().getTabWidget().getChildAt(getTabHost().getCurrentTab());
		TextView activeTextView = (TextView) v.findViewById(R.id.tabLabel);
		activeTextView.setTextColor(Color.parseColor("#21AEFF"));


		lastSelectedTabIndex = getTabHost().getCurrentTab();

	}

	/**
	 * Returns true only when the first run is done and the user is logged in; a first run opens
	 * VoipSignup, a logged-out user opens VoipLogin with NEW_TASK and SINGLE_TOP, and both return
	 * false.
	 */
	private boolean handleAppRouting(){

		//check if this is the first time the user is running the app
		if(!VoipPreferencesWrapper.getInstance(this).doneWithFirstRun()){

			//redirect to signup form activity as this is the first time the user has opened this app
			this.startActivity(new Intent(this,VoipSignup.class));
	
		}
		//not the first run, logged in still?
		else{

			if(VoipPreferencesWrapper.getInstance(this).isLoggedIn()){
				return true;
			}
			else{
				if(!VoipPreferencesWrapper.getInstance(this).isLoggedIn()){
					
					Intent goToLoginIntent = new Intent(this,VoipLogin.class);
					goToLoginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					this.startActivity(goToLoginIntent);				
				}
			}
		}//end first run

		return false;
	}

	/**
	 * Does nothing while the core is unavailable. OutgoingInit opens the in-call screen, progress,
	 * ringing and connected states are ignored, and Error or CallEnd schedule a balance refresh.
	 * CallReleased is checked separately.
	 */
	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();

		if(lc != null){

			if(state == LinphoneCall.State.OutgoingInit){
				startIncallActivity();
			}
			else{
				if(state == LinphoneCall.State.OutgoingProgress 
						||state == LinphoneCall.State.OutgoingRinging 
						||state == LinphoneCall.State.Connected );
				else{
					if(state == LinphoneCall.State.Error
							||state == LinphoneCall.State.CallEnd){
						
						userPlacingCall = false;

						// refresh the balance a little after the call has ended
						if(!willGetInfo){
							// Set before posting, so several end states close together queue a
							// single refresh 4000 ms later.
							willGetInfo = true;
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									requestBalance();
								}
							},4000);
						}
					}
				}//end check for incall screen pass constants
			}

			//check CallState Finished
			if(state == LinphoneCall.State.CallReleased){

				if(!appIsInForeground){
					Log.w(TAG, "App is in background after the call has ended. Scheduling delayed stop sip service");
					// Example: a call released while backgrounded stops the service 15 s later,
					// unless onResume sets the foreground flag first.
					mHandler.postDelayed(delayedStopSipService, 15000L);
				}
				else{
					Log.i(TAG, "app is active. Not stopping service");
				}
					
			}//end check CallState Finished
		}

	}

	/**
	 * Opens VoipInCall with request code 120; reached from OutgoingInit and from onNewIntent.
	 */
	public synchronized void startIncallActivity() {
		
		Intent intent = new Intent().setClass(VoipMain.this, VoipInCall.class);
		startActivityForResult(intent, 120);

	}

	/**
	 * Clears call logs when the core is available, wipes the stored token and credentials, resets
	 * the balance to "0.00", marks the user logged out, stops the SIP service, then opens login
	 * and finishes. It starts activities, so callers run it on the UI thread.
	 */
	public void logoutAction(){

		if(LinphoneManager.isInstanciated()){
			
			if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
				LinphoneManager.getLc().clearCallLogs();
			}
		}
		
		VoipPreferencesWrapper.getInstance(this)
		.setToken("");
		VoipPreferencesWrapper.getInstance(this)
		.setShowUserLowBalanceDialog(false);

		VoipPreferencesWrapper.getInstance(this)
		.setUsername("");
		VoipPreferencesWrapper.getInstance(this)
		.setPassword("");
		VoipPreferencesWrapper.getInstance(this)
		.setBalance("0.00");
		VoipPreferencesWrapper.getInstance(this)
		.setLoggedIn(false);

		// Stopping the service is done on a separate thread, so login opens without waiting for
		// it.
		new Thread(){
			public void run() {
				stopService(new Intent(Intent.ACTION_MAIN).setClass(VoipMain.this, LinphoneService.class));
			};
		}.start();

		this.startActivity(new Intent(this,VoipLogin.class));
		finish();

	}
	
	/**
	 * Sends the stored username and password with VOIP_LABEL_ID from a worker thread; the result
	 * goes to asyncLogonFinished.
	 */
	private void authenticateUser(){
		
		new Thread(){
			public void run() {

				Log.e(TAG,"dologon at thread: " + Thread.currentThread().getId());

				WebRequestsWrapper.getInstace().doLogon(getInfoResultListener,VOIP_LABEL_ID,
						VoipPreferencesWrapper.getInstance(VoipMain.this).getUsername(),
						VoipPreferencesWrapper.getInstance(VoipMain.this).getPassword());

			};

		}.start();

	}

	/**
	 * Sends the stored username, password and token from a worker thread; called after a
	 * successful logon and 4 s after a call ends, with the result going to
	 * asyncGetAccountInfoFinished.
	 */
	public void requestBalance(){

		new Thread(){
			public void run() {
				
				Log.e(TAG,"get info at thread: " + Thread.currentThread().getId());

				WebRequestsWrapper.getInstace().doGetInfo(getInfoResultListener,
						VoipPreferencesWrapper.getInstance(VoipMain.this).getUsername(),
						VoipPreferencesWrapper.getInstance(VoipMain.this).getPassword(),
						VoipPreferencesWrapper.getInstance(VoipMain.this).getToken());

			};
		}.start();

	}

	void startprefActivity(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, LinphonePreferencesActivity.class);
		startActivity(intent);
	}

	/**
	 * The error text fills the config_error format string; Yes opens LinphonePreferencesActivity,
	 * No cancels, and the back key cannot dismiss it.
	 */
	public void showPreferenceErrorDialog(String error) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(String.format(getString(R.string.config_error),error))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startprefActivity();
			}
		})
		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).create();
		dialog.show();
	}

	/**
	 * Polls LinphoneService.isReady every 30 ms, turns an interruption into a RuntimeException,
	 * and clears mThread once the service is ready.
	 */
	public class ServiceWaitThread extends Thread {
		public void run() {
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
				}
			});
			mThread = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onClick(View v) {


	}

	@Override
	protected void onPause() {
		
		super.onPause();

		// The foreground flag stays true here, so the CallReleased branch will not schedule a stop
		// for this call either.
		if(userPlacingCall){

			if(userPlacingCall){
				Log.w(TAG,"User is placing a call. Do NOT stop SIP service");
			}
		}
		else{
			// Example: pausing then resuming within 15 s sets the flag back to true, so the
			// delayed runnable keeps the service running.
			appIsInForeground = false;
			Log.d(TAG, "User is not in a call. scheduling to stop sip service");
			mHandler.postDelayed(delayedStopSipService, 15000L);
		}

	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		LinphoneManager.removeListener(this);
		super.onDestroy();
		
	}

	/**
	 * Shared by logon and account-info requests; its callbacks arrive on the worker threads that
	 * made them.
	 */
	private WebServiceResultListener getInfoResultListener = new WebServiceResultListener() {

		@Override
		public void asyncGetAccountInfoFinished(final WebService.Result getInfoResult) {
			
			// Preference and VoipDialer updates are moved to the UI thread; failed account-info
			// results change nothing.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					// The dialer view is updated only if that activity exists.
					if(getInfoResult.resultCode == WebService.Result.SUCCESS){

						VoipPreferencesWrapper.getInstance(VoipMain.this).setBalance(getInfoResult.resultData.getString("balance"));

						if(VoipDialer.instance != null){
							VoipDialer.instance.updateBalanceView();
						}
					}
				}
			});

			// Cleared on the calling thread whatever the result, so the next call end can schedule
			// another refresh.
			willGetInfo = false;

		}

		@Override
		public void asyncLogonFinished(final WebService.Result logonResult) {

			// Cleared before handling the result.
			logonBusy = false;
			if(logonResult.resultCode == WebService.Result.SUCCESS){

				//save the token and the logged in state to shared preferences
				VoipPreferencesWrapper.getInstance(VoipMain.this).setToken(logonResult.resultData.getString("token"));
				VoipPreferencesWrapper.getInstance(VoipMain.this).setLoggedIn(true);

				requestBalance();


			}else{

				//HANDLE THE LOGON ERROR
				if(logonResult.resultCode == WebService.Result.ERROR_CONNECTION);
				else{

					// Any code other than SUCCESS and ERROR_CONNECTION signs the user out.
					// logoutAction starts activities, so it runs on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							logoutAction();

						}
					});
				}
			}
		}
	};

	/**
	 * Switches to the dialer tab first, then fills in the contact only if VoipDialer has been
	 * created.
	 */
	@Override
	public void setAddressAndGoToDialer(String number, String name, Uri photo) {

		//go back to dialer
		this.getTabHost().setCurrentTab(1);
		
		if(VoipDialer.instance != null)
			VoipDialer.instance.setContactAddress(number, name, photo);

	}

	/**
	 * Does not change tabs; nothing happens when VoipDialer has not been created.
	 */
	@Override
	public void dialSelectedNumber(String number, String name, Uri photo) {

		if(VoipDialer.instance != null){
			VoipDialer.instance.setContactAddress(number, name, photo);
			VoipDialer.instance.dialNumberOnSelect();
		}

	}

	@Override
	public void goToDialer() {
		this.getTabHost().setCurrentTab(1);
		
	}
}
