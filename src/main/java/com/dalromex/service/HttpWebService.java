/*
 * Implements WebService by sending each operation as a URL-encoded form POST to one endpoint and
 * turning the reply body into a Result. Each public method builds name-value pairs headed by a
 * command field, runs the request on the calling thread, and reads the whole entity as a String.
 * Protocol and I/O exceptions are printed and swallowed, which leaves the response null. A null or
 * empty body yields ERROR_CONNECTION with the same message under both the description and cause
 * keys. A non-empty body goes to an XMLUtil parser that fills the same Result. The client and its
 * connection pool are static, so every instance shares them.
 */
package com.dalromex.service;

import android.text.TextUtils;

import com.dalromex.utils.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpWebService implements WebService {
	
	/**
	 * Every command posts to this one endpoint; the "command" form field selects the operation.
	 * The system property voip.webservice.url points it elsewhere.
	 */
	final String WEB_SERVICE_URL = System.getProperty("voip.webservice.url", "https://www.callprovider.example/myaccount/serverconnect2.php");
	/**
	 * Built together with _httpClient in setupHttpConnPool and kept static so pooled connections
	 * outlive any single call or instance.
	 */
	private static ThreadSafeClientConnManager manager;
	/**
	 * Stays null until the first getHttpClient call. After that, every request from every instance
	 * reuses it.
	 */
	private static DefaultHttpClient _httpClient;
	
	protected static final String TAG = HttpWebService.class.getSimpleName();

	@Override
	public Result doLogon(String label, String username, String password) {
		
		Result doLogonResult = new Result();

		String response = null;
		
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("command", "projectx_login"));
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("label", label));
		
		HttpPost httpPost; 
		HttpResponse httpResponse;
		try {
			httpPost = new HttpPost(WEB_SERVICE_URL);
			// Pairs are sent as application/x-www-form-urlencoded, so a username "a b" goes out as
			// username=a+b.
			StringEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);
			httpResponse = getHttpClient().execute(httpPost);
			// The whole body is read into memory as one String before any parsing starts.
			response = EntityUtils.toString(httpResponse.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();						
		}
		
		
		// TextUtils.isEmpty is true both for null, when the request failed, and for "", when the
		// server sent no body. Either way the caller sees ERROR_CONNECTION.
		if(TextUtils.isEmpty(response)){
			doLogonResult.resultCode = Result.ERROR_CONNECTION;
			doLogonResult.resultData.putString(Result.ERROR_DESCRIPTION, "Logon failed. Check your internet connection.");
			doLogonResult.resultData.putString(Result.ERROR_RESULT_CAUSE, "Logon failed. Check your internet connection.");
		}else{
			// XMLUtil writes resultCode and resultData into the Result passed in, and this method
			// returns that same object.
			XMLUtil.parseLoginXML(response, doLogonResult);
		}		
		
		return doLogonResult;
	}
	
	@Override
	public Result doCheckUsernameIfAvailable(String username){
		Result checkUsernameResult = new Result();
		
		String response = null;
		
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("command", "projectx_checkuser"));
		postParameters.add(new BasicNameValuePair("username", username));
		
		HttpPost httpPost; 
		HttpResponse httpResponse;
		try {
			httpPost = new HttpPost(WEB_SERVICE_URL);
			StringEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);

			httpResponse = getHttpClient().execute(httpPost);

			response = EntityUtils.toString(httpResponse.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();						
		}
		
		if(TextUtils.isEmpty(response)){
			checkUsernameResult.resultCode = Result.ERROR_CONNECTION;
			checkUsernameResult.resultData.putString(Result.ERROR_DESCRIPTION, "Check username failed. Check your internet connection.");
			checkUsernameResult.resultData.putString(Result.ERROR_RESULT_CAUSE, "Check username failed. Check your internet connection.");
		}else{
			XMLUtil.parseCheckUsernameXML(response, checkUsernameResult);
		}
		return checkUsernameResult;
	}
	
	@Override
	public Result doSignup(String label, String username, String password, String country, String email){
		Result doSignupResult = new Result();

		String response = null;
		
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("command", "projectx_createuser"));
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("label", label));
		postParameters.add(new BasicNameValuePair("country", country));
		postParameters.add(new BasicNameValuePair("email", email));
		
		HttpPost httpPost; 
		HttpResponse httpResponse;
		try {
			httpPost = new HttpPost(WEB_SERVICE_URL);
			StringEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);
			httpResponse = getHttpClient().execute(httpPost);
			response = EntityUtils.toString(httpResponse.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();						
		}
		
		
		if(TextUtils.isEmpty(response)){
			doSignupResult.resultCode = Result.ERROR_CONNECTION;
			doSignupResult.resultData.putString(Result.ERROR_DESCRIPTION, "Signup failed. Check your internet connection.");
			doSignupResult.resultData.putString(Result.ERROR_RESULT_CAUSE, "Signup failed. Check your internet connection.");
		}else{
			// parseCreateUser receives the raw reply and fills doSignupResult in place.
			XMLUtil.parseCreateUser(response, doSignupResult);
		}		
		
		return doSignupResult;
	}
	
	@Override
	public Result doGetInfo(String username, String password, String token){
		Result getInfoResult = new Result();
		
		String response = null;
		
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("command", "projectx_getinfo"));
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("token", token));
		HttpPost httpPost; 
		HttpResponse httpResponse;
		try {
			httpPost = new HttpPost(WEB_SERVICE_URL);
			StringEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);	
			httpResponse = getHttpClient().execute(httpPost);
			response = EntityUtils.toString(httpResponse.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();						
		}
		
		if(TextUtils.isEmpty(response)){
			getInfoResult.resultCode = Result.ERROR_CONNECTION;
			getInfoResult.resultData.putString(Result.ERROR_DESCRIPTION, "Failed to get account info. Check your internet connection.");
			getInfoResult.resultData.putString(Result.ERROR_RESULT_CAUSE, "Failed to get account info. Check your internet connection.");
		}else{
			XMLUtil.parseGetInfoXML(response, getInfoResult);
		}
		
		return getInfoResult;
	}
	
	@Override
	public Result doGetTariff(String username, String password, String destination, String token){
		Result getTariffResult = new Result();
		
		String response = null;
		
		ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>(4);
		postParameters.add(new BasicNameValuePair("command", "projectx_getcharge"));
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("destination", destination));
		postParameters.add(new BasicNameValuePair("token", token));

		HttpPost httpPost; 
		HttpResponse httpResponse;
		try {
			httpPost = new HttpPost(WEB_SERVICE_URL);
			StringEntity formEntity = new UrlEncodedFormEntity(postParameters);
			httpPost.setEntity(formEntity);	
			httpResponse = getHttpClient().execute(httpPost);
			response = EntityUtils.toString(httpResponse.getEntity());
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();						
		}
		
		if(TextUtils.isEmpty(response)){
			getTariffResult.resultCode = Result.ERROR_CONNECTION;
			getTariffResult.resultData.putString(Result.ERROR_DESCRIPTION, "Failed to get account info. Check your internet connection.");
			getTariffResult.resultData.putString(Result.ERROR_RESULT_CAUSE, "Failed to get account info. Check your internet connection.");
		}else{
			XMLUtil.parseGetTariff(response, getTariffResult);
		}
		
		return getTariffResult;
	}
	
	/**
	 * Returns the single static client, creating it and its pool on the first call. Later calls
	 * return the same object.
	 */
	protected static DefaultHttpClient getHttpClient(){
		if(_httpClient == null){
			setupHttpConnPool();
		}
		return _httpClient;
	}
	
	private static void setupHttpConnPool(){
		// Uses HTTP/1.1 with UTF-8 as the default content charset. With expect-continue off, each
		// POST sends its body at once rather than first waiting for a 100 Continue reply.
		HttpParams params = new BasicHttpParams();
		
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(params, "utf-8");
	    params.setBooleanParameter("http.protocol.expect-continue", false);
	    
		// Up to 10 pooled connections per host route. Because every command posts to one URL, an
		// eleventh concurrent request waits until a connection is released.
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(10));
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		// Registers plain http on port 80 and https on port 443, so the URL's scheme selects the
		// socket factory and default port.
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
		factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		schemeRegistry.register(new Scheme("https", factory, 443));
		
		// The thread-safe manager lets several threads use _httpClient at once, each borrowing its
		// own connection from the pool.
		manager = new ThreadSafeClientConnManager(params, schemeRegistry);

		// The client gets the same params, so the protocol settings above apply to every request
		// it executes.
		_httpClient = new DefaultHttpClient(manager, params);
	}
}
