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
 * tab's activity under Robolectric, as a child of the tab host. As on a phone, a tab's activity is
 * no window of its own: the tab host puts its decor view into the tab content.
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
		private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> current;

		/** Pauses the shown tab's activity; resumes the one asked for, or creates it the first time. */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> target = activities.get(id);
			if (current != null && current != target) {
				current.pause();
			}
			if (target == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				target = Robolectric.buildActivity(type, intent);
				shadowOf(target.get()).setParent((Activity) ReflectionHelpers.getField(realManager, "mParent"));
				activities.put(id, target.create().start().postCreate(null).resume());
			} else if (current != target) {
				target.resume();
			}
			current = target;
			return target.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return activities.containsKey(id) ? activities.get(id).get() : null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}
	}
}
