package org.geometerplus.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import org.geometerplus.zlibrary.core.resources.ZLResource;

public class UIUtil {

	public static void showMessageText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the text held under errorMessage/key.
	 */
	public static void showErrorMessage(Context context, String key) {
		showMessageText(context, ZLResource.resource("errorMessage").getResource(key).getValue());
	}

	/**
	 * Shows the text under dialog/waitMessage/key in a progress dialog while action runs on a
	 * worker thread (of the lowest priority when minPriority is set), then dismisses the dialog and
	 * runs postAction on the UI thread.
	 */
	public static void runWithMessage(final Activity activity, String key, final Runnable action,
			final Runnable postAction, final boolean minPriority) {
		final String message = ZLResource.resource("dialog").getResource("waitMessage").getResource(key).getValue();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final ProgressDialog progress = ProgressDialog.show(activity, null, message, true, false);
				Thread runner = new Thread() {
					public void run() {
						action.run();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								progress.dismiss();
								postAction.run();
							}
						});
					}
				};
				if (minPriority) {
					runner.setPriority(Thread.MIN_PRIORITY);
				}
				runner.start();
			}
		});
	}
}
