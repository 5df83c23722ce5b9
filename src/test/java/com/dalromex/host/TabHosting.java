package com.dalromex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of tab hosting. Robolectric's own TabHost, TabSpec and TabActivity shadows start
 * no tab activity; these let Android's own code run, and the local activity manager builds each
 * tab's activity under Robolectric, as a child of the tab host.
 */
public class TabHosting {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		private LocalActivityManager realManager;
		private final Map<String, Activity> activities = new HashMap<String, Activity>();
		private Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			current = activities.get(id);
			if (current == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity parent = ReflectionHelpers.getField(realManager, "mParent");
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
				shadowOf(controller.get()).setParent(parent);
				current = controller.setup().get();
				activities.put(id, current);
			}
			return current.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return activities.get(id);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}
}
