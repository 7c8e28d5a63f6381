package com.lanvanix.swappyapp.swappy.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvanix.swappyapp.swappy.R;

/**
 * Shared dialogs: the connection check, the one progress dialog and the plain alert.
 */
public class AlertDialogManager {

	private static ProgressDialog progressDialog;

	/**
	 * True when a network is connected; otherwise the no-connection alert shows.
	 */
	public static boolean checkInternetConnection(Context context) {
		return checkConnection(context, false);
	}

	/**
	 * As checkInternetConnection, but the alert finishes the activity.
	 */
	public static boolean checkInternetConnectionAndFinish(Activity activity) {
		return checkConnection(activity, true);
	}

	private static boolean checkConnection(Context context, boolean finish) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		generalAlert(context, context.getString(R.string.alert_no_internet_title),
				context.getString(R.string.alert_no_internet), finish);
		return false;
	}

	/**
	 * Shows a progress dialog with the message, closing the one shown before.
	 */
	public static void showProcess(Context context, String message) {
		closeProcess();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * May be called from any thread; the dialog itself dismisses on its own thread.
	 */
	public static void closeProcess() {
		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				AppLog.handleException("AlertDialogManager closeProcess", e);
			}
		}
	}

	/**
	 * An alert with one OK button; with finishOnOk it finishes the activity it was shown on.
	 */
	public static void generalAlert(final Context context, String title, String message,
			final boolean finishOnOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(message).setCancelable(false)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						if (finishOnOk && context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				});
		builder.create().show();
	}
}
