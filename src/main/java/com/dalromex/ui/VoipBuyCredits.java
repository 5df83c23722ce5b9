/*
 * Shows the provider's credit-purchase web page inside a WebView after logging in for the user.
 * onCreate wires up the back controls, the WebView settings, the progress bar and a single
 * DefaultHttpClient. Each onResume starts a background task that posts the stored username and
 * password to the login URL. That task copies the cookies the client collected into the WebView's
 * CookieManager for the buy-credits URL, then loads that page on the UI thread. Login failures are
 * only logged, so the page loads either way. onDestroy stops cookie syncing and shuts down the
 * client's connections.
 */
package com.dalromex.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.qualanor.R;
import com.dalromex.utils.VoipPreferencesWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class VoipBuyCredits extends Activity {

	private static final String TAG = VoipBuyCredits.class.getSimpleName();
	/**
	 * Holds the body text of the most recent login response as read by BasicResponseHandler.
	 */
	private String data;
	/**
	 * One client lives for the whole activity, so its cookie store keeps the session cookies
	 * across resumes. It is created in onCreate and shut down in onDestroy.
	 */
	private DefaultHttpClient httpclient;
	private HttpPost httppost;
	// The system properties voip.buycredits.url and voip.login.url point these pages elsewhere.
	private static final String BUY_CREDITS_URL = System.getProperty("voip.buycredits.url", "https://www.provider.example/mobile/main.php");
	private static final String LOGIN_URL = System.getProperty("voip.login.url", "https://www.provider.example/myaccount/process.php?loc=https://www.provider.example/mobile/login.php");
	private VoipPreferencesWrapper prefs;
	private String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private ProgressBar loadingProgressBar;
	private WebView webview;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voip_buycredit);

		// One listener is shared by the back holder, icon and label, so tapping any of the three
		// closes the activity.
		View.OnClickListener goBackToApp = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.backHolder)
				.setOnClickListener(goBackToApp);
		findViewById(R.id.ivBack)
				.setOnClickListener(goBackToApp);
		findViewById(R.id.tvBack)
				.setOnClickListener(goBackToApp);
		
		webview = (WebView) findViewById(R.id.webview);
		loadingProgressBar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);

		// The CookieSyncManager must exist before onResume's task calls getInstance().sync() and
		// before onDestroy stops syncing.
		CookieSyncManager.createInstance(this);
	 
		WebSettings webSettings = webview.getSettings();
		// Default zoom density is only set on API levels above DONUT.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		}

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Progress runs from 0 to 100. The bar hides at exactly 100 and shows for any lower value,
		// so every new page load makes it visible again.
		webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				loadingProgressBar.setProgress(newProgress);
				if (newProgress == 100) {
					loadingProgressBar.setVisibility(View.GONE);
				} else {
					loadingProgressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		// Keeps link navigation inside this WebView instead of handing it to another app.
		webview.setWebViewClient(new webViewClient());

		httpclient = new DefaultHttpClient();
		prefs = VoipPreferencesWrapper.getInstance(this);

	}

	@Override
	protected void onResume() {
		// The network I/O runs off the main thread. onPostExecute then loads the page on the UI
		// thread after the cookies are in place, so the first request already carries the session.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					httppost = new HttpPost(LOGIN_URL);
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							3);
					nameValuePairs.add(new BasicNameValuePair("username", prefs
							.getUsername()));
					nameValuePairs.add(new BasicNameValuePair("password", prefs
							.getPassword()));
					nameValuePairs.add(new BasicNameValuePair("app", "true"));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					HttpResponse response = httpclient.execute(httppost);
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// BasicResponseHandler throws HttpResponseException, a
					// ClientProtocolException, for status 300 or above, so the cookie copy below
					// is skipped in that case.
					data = responseHandler.handleResponse(response);
					// Hand the login session cookies over to the WebView
					CookieManager cookieManager = CookieManager.getInstance();
					List<Cookie> cookies = httpclient.getCookieStore()
							.getCookies();
					if (!cookies.isEmpty()) {
						for (int i = 0; i < cookies.size(); i++) {
							// Each cookie becomes a "name=value; domain=..." string and is set
							// against BUY_CREDITS_URL. For example, name sid, value abc and domain
							// .host give "sid=abc; domain=.host".
							String cookieString = cookies.get(i).getName() + "="
									+ cookies.get(i).getValue() + "; domain="
									+ cookies.get(i).getDomain();
							cookieManager.setCookie(BUY_CREDITS_URL,
									cookieString);
							// Flushes the cookie store after each cookie, so the WebView sees them
							// before the page load in onPostExecute.
							CookieSyncManager.getInstance().sync();
						}
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "ClientEx: " + e.toString());
				} catch (IOException e) {
					Log.e(TAG, "IOEx: " + e.toString());
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs even when login threw, because both exceptions are caught in
				// doInBackground.
				webview.loadUrl(BUY_CREDITS_URL);
				super.onPostExecute(result);
			}

		}.execute();
		super.onResume();
	}

	/**
	 * Loading every requested URL in the same view and returning true keeps all navigation inside
	 * this activity.
	 */
	private class webViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history. Only when there is nothing to go back to does
		// the default handling finish the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		CookieSyncManager.getInstance().stopSync();
		// Releases the client's connections when the activity ends.
		httpclient.getConnectionManager().shutdown();
		super.onDestroy();
	}

}
