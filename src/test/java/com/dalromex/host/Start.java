/*
 * Builds a Device whose hook prints each activity's view tree as the activity opens, then launches
 * the app the way Android's launcher would. The walk prints the visible views in depth-first
 * order. A spinner prints its selected item, a list prints every row, a text view prints its text,
 * and any other group is walked through its children.
 */
package com.dalromex.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as Android's launcher would, and prints each screen that opens
 * with the texts it shows. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() {
		System.out.println("Call provider stand-in at " + Device.PROVIDER.baseUrl());
		// opened runs after each activity's setup, so its views are already filled.
		new Device() {
			@Override
			protected void opened(Activity activity) {
				System.out.println("== " + activity.getClass().getSimpleName());
				print(activity.getWindow().getDecorView(), "  ");
			}
		}.start(Device.launcher());
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Spinner is tested before AdapterView because a spinner is also an adapter view. It
		// prints only its selected row and the item count, e.g. "[x] of 3".
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			System.out.println(indent + "[" + text(spinner.getAdapter().getView(spinner.getSelectedItemPosition(), null, spinner))
					+ "] of " + spinner.getCount());
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				// Each row is built fresh by getView with no view to recycle.
				System.out.println(indent + "- " + text(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field prints its hint in parentheses instead.
			System.out.println(indent + (textView.length() > 0 ? textView.getText() : "(" + textView.getHint() + ")"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	/**
	 * Gives a TextView's text, or the texts of a group's children joined by spaces and trimmed.
	 * Each row must be made only of TextViews and ViewGroups.
	 */
	private static String text(View row) {
		if (row instanceof TextView) {
			return ((TextView) row).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
			text.append(text(((ViewGroup) row).getChildAt(i))).append(' ');
		}
		return text.toString().trim();
	}
}
