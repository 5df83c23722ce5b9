/*
 * Callback base whose methods all do nothing, so a caller overrides only the results it needs.
 * WebRequestsWrapper calls five of them, each with the Result of the matching request.
 */
package com.dalromex.service;

import com.dalromex.service.WebService.Result;

public abstract class WebServiceResultListener {

	public void asyncLogonFinished(Result logonResult) {
		
	}
	
	public void asyncGetAccountInfoFinished(Result getInfoResult) {
		
	}
	
	public void asyncCheckUsernameFinished(Result checkUsernameResult) {
		
	}
	
	public void asyncSignupFinished(Result signupResult) {
		
	}
	
	public void asyncVerificationFinished(Result signupResult) {
		
	}
	
	public void asyncPreCallGetInfo(Result precallGetInfo) {
		
	}
	
	public void asyncGetTariffFinished(Result getTariffResult) {
		
	}
}
