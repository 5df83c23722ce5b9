/*
 * Static helpers for UI chores shared across screens: sending the user to the login screen,
 * showing single-button alert dialogs with a string or string-resource message, and hiding the
 * soft keyboard. Each dialog helper builds an AlertDialog whose one neutral button uses
 * R.string.ok and shows it at once.
 */
package com.dalromex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.qualanor.R;
import com.dalromex.ui.VoipLogin;

public class ActivityUtils {

	/**
	 * Skips null or finishing activities, so a screen already on its way out starts no further
	 * login screen; it finishes the caller after starting login so the caller leaves the back
	 * stack, and the static synchronized lock keeps concurrent calls from interleaving.
	 */
	public synchronized static void redirectToLogin(Activity aActivity) {
		if (aActivity != null && !aActivity.isFinishing()) {
			Log.i(aActivity.getClass().getSimpleName(), "Switching to LOGIN screen");
			Intent intent = new Intent(aActivity, VoipLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aActivity.startActivity(intent);
			aActivity.finish();
		}
	}

	public static void showError(Activity activity, int tittleId, String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Not cancelable, so the dialog closes only through the OK button, whose listener cancels
		// it.
		builder.setTitle(tittleId).setMessage(errorMsg).setCancelable(false).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	public static void showErrorWithActionOnDissmiss(Activity activity, int tittleId, String errorMsg, DialogInterface.OnClickListener okButtonListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(tittleId).setMessage(errorMsg).setCancelable(false)
				.setNeutralButton(R.string.ok, okButtonListener).show();
	}

	public static void showError(Activity activity, int tittleId, int errorMsg) {
		// Delegates with isCancelable false, so this resource-id overload behaves like the String
		// overload.
		showMessage(activity, tittleId, errorMsg, false);
	}

	public static void showMessage(Activity activity, int tittleId, int msg) {
		showMessage(activity, tittleId, msg, true);
	}

	public static void showMessage(Activity activity, int tittleId, int msg, boolean isCancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(tittleId).setMessage(msg).setCancelable(isCancelable).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
	}

	public static void showMessageWithActionOnDismiss(Activity activity, int tittleId, int errorMsg, boolean cancelable, DialogInterface.OnClickListener okButtonListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(tittleId).setMessage(errorMsg).setCancelable(cancelable)
				.setNeutralButton(R.string.ok, okButtonListener).show();
	}

	public static void hideSoftKeyboard(Context ctx, EditText edit) {
		// Uses the field's window token to hide the keyboard of the window holding it; flags 0
		// asks for no special hide conditions.
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

	}

}
