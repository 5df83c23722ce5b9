package com.dalromex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import callprovider.CallProviderServer;

/**
 * The phone around the app under Robolectric, for the start and the tests: the call provider
 * stand-in on this machine with the app's settings pointed at it, a contacts provider, a SIM in the
 * United Kingdom, and the launching of what the app asks Android to start. Robolectric only
 * records those requests.
 */
public class Device {

	public static final CallProviderServer PROVIDER = startProvider();

	public final ContactsHost contacts;
	/** Activities in the order they came to the front. */
	public final List<Activity> screens = new ArrayList<Activity>();
	/** Intents for other apps: home screen, browser, share chooser. */
	public final List<Intent> outside = new ArrayList<Intent>();
	private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final ShadowApplication system;

	public Device() {
		Application application = RuntimeEnvironment.getApplication();
		system = shadowOf(application);
		contacts = Robolectric.setupContentProvider(ContactsHost.class, ContactsContract.AUTHORITY);
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
	}

	private static CallProviderServer startProvider() {
		try {
			CallProviderServer server = new CallProviderServer(0);
			System.setProperty("voip.webservice.url", server.serviceUrl());
			System.setProperty("voip.login.url", server.loginUrl());
			System.setProperty("voip.buycredits.url", server.purchaseUrl());
			return server;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What Android's launcher sends to open the app. */
	public static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.qualanor", "com.dalromex.ui.VoipMain");
	}

	/** Opens the activity as Android would, then starts what it asks for. */
	public <T extends Activity> T start(Intent intent) {
		@SuppressWarnings("unchecked")
		T activity = (T) open(intent);
		pump();
		return activity;
	}

	/** Runs the UI thread's queue and starts what the app asked for, until nothing is left. */
	public void pump() {
		boolean asked = true;
		while (asked) {
			shadowOf(Looper.getMainLooper()).idle();
			asked = false;
			for (Intent intent; (intent = system.getNextStoppedService()) != null; asked = true) {
				ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
				if (service != null) {
					service.destroy();
				}
			}
			for (Intent intent; (intent = system.getNextStartedService()) != null; asked = true) {
				String name = intent.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(type(name, Service.class), intent).create());
				}
				services.get(name).startCommand(0, 1);
			}
			for (Intent intent; (intent = system.getNextStartedActivity()) != null; asked = true) {
				open(intent);
			}
		}
	}

	/** Pumps until the condition holds; the app also works on threads of its own. */
	public void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			pump();
		}
	}

	/** The newest open activity of the type, or null. */
	public <T extends Activity> T find(Class<T> type) {
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (type.isInstance(screens.get(i)) && !screens.get(i).isFinishing()) {
				return type.cast(screens.get(i));
			}
		}
		return null;
	}

	private Activity open(Intent intent) {
		if (intent.getComponent() == null) {
			outside.add(intent);
			return null;
		}
		String name = intent.getComponent().getClassName();
		ActivityController<? extends Activity> running = activities.get(name);
		if (running != null && !running.get().isFinishing() && launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK) {
			running.newIntent(intent);
			screens.add(running.get());
			return running.get();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type(name, Activity.class), intent);
		activities.put(name, controller);
		screens.add(controller.get());
		controller.setup();
		opened(controller.get());
		return controller.get();
	}

	public ActivityController<? extends Activity> controller(Class<? extends Activity> type) {
		return activities.get(type.getName());
	}

	private static int launchMode(Intent intent) {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Called for each activity that opens. */
	protected void opened(Activity activity) {
	}

	private static <T> Class<? extends T> type(String name, Class<T> base) {
		try {
			return Class.forName(name).asSubclass(base);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
