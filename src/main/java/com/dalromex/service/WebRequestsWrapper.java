/*
 * Forwards each request to a lazily created HttpWebService and hands the Result straight to the
 * matching callback of the given listener. Despite the async-style callback names, everything is
 * synchronous: the network call blocks the calling thread, and the listener runs before the method
 * returns. A null listener skips the request entirely.
 */
package com.dalromex.service;

import android.util.Log;

public class WebRequestsWrapper {
	public static final String TAG = WebRequestsWrapper.class.getSimpleName();
	
	public static WebRequestsWrapper instance;
	
	private WebService _webService;
	
	/**
	 * Creates the shared wrapper on the first call and returns it afterwards. Code can also read
	 * or replace the public instance field directly.
	 */
	public static WebRequestsWrapper getInstace(){
		if(instance == null){
			instance = new WebRequestsWrapper();
		}
		return instance;
	}
	
	/**
	 * Every do method goes through this, so a subclass can override it to supply another
	 * WebService.
	 */
	protected WebService getWebservice(){
		Log.i(TAG, "getWebservice");
		if(_webService == null){
			_webService = new HttpWebService();
		}
		return _webService;
	}
	
	public void doLogon(final WebServiceResultListener resultListener, String label, String username, String password){
		if(resultListener != null){
			resultListener.asyncLogonFinished(getWebservice().doLogon(label, username, password));
		}
	}
	
	public void doGetInfo(final WebServiceResultListener resultListener, String username, String password, String token){
		if(resultListener != null){
			resultListener.asyncGetAccountInfoFinished(getWebservice().doGetInfo(username, password, token));
		}
	}
	
	public void doCheckUsername(final WebServiceResultListener resultListener, String username){
		if(resultListener != null){
			resultListener.asyncCheckUsernameFinished(getWebservice().doCheckUsernameIfAvailable(username));
		}
	}
	
	public void doSignup(final WebServiceResultListener resultListener, String label, String username, String password, String country, String email){
		if(resultListener != null){
			resultListener.asyncSignupFinished(getWebservice().doSignup(label, username, password, country, email));
		}
	}
	
	public void doGetTariff(final WebServiceResultListener resultListener, String username, String password, String destination, String token){
		if(resultListener != null){
			resultListener.asyncGetTariffFinished(getWebservice().doGetTariff(username, password, destination, token));
		}
	}
}
