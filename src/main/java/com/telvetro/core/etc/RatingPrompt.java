/*
 * Runs a three-step in-app prompt flow. shouldShowRatingPrompt checks the launch count and install
 * age, and if both pass it posts an "enjoying" dialog to the UI thread. A positive answer leads to
 * the rating dialog, which opens the store listing. A negative answer leads to the feedback
 * dialog, which composes an email through EmailComposer. The RatingListener hears each choice
 * before its action runs, or in place of it, and the latest dialog is kept so dismiss can close
 * it.
 */
package com.telvetro.core.etc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.telvetro.clinician.R;

public class RatingPrompt {
	private static final String LOG_TAG = FormatUtils.buildLogTag(RatingPrompt.class.getSimpleName());

	public interface RatingListener {
		public void onFeedbackAccepted();

		public void onFeedbackDeclined();

		public void onRateAccepted();

		public void onRateDeclined();
	}


	private Activity activity;
	private String appName;
	private int themeId;
	private RatingListener listener;
	/**
	 * Holds whichever of the three dialogs was built last, because each show method overwrites it,
	 * so dismiss only reaches the most recent one.
	 */
	private AlertDialog dialog;
	private String feedbackEmail;

	public RatingPrompt(
		final Activity activity,
		final RatingListener listener,
		final String appName,
		final int themeId,
		String feedbackEmail
	) {
		this.activity = activity;
		this.appName = appName;
		this.themeId = themeId;
		this.feedbackEmail = feedbackEmail;
		this.listener = listener;
	}

	private void showFeedbackPrompt() {
		activity.runOnUiThread(
			() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeId);
				builder.setMessage(R.string.rating_email_request);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.rating_ok, (dialog, which) -> {
					dialog.cancel();
					sendFeedbackEmail();
				});
				builder.setNegativeButton(R.string.rating_no_thanks, (dialog, which) -> {
					dialog.cancel();
					notifyFeedbackDeclined();
				});
				dialog = builder.create();
				// When the activity is finishing, the dialog is created but never shown, so it is
				// not attached to a window that is going away; dismiss still sees it but skips it
				// because isShowing is false.
				if (activity.isFinishing()) {
					return;
				}
				dialog.show();
			}
		);
	}

	private void showRatingPrompt() {
		activity.runOnUiThread(
			() -> {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeId);
				builder.setMessage(R.string.rating_rating_request);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.rating_sure, (dialog, which) -> {
					dialog.cancel();
					openStore();
				});
				builder.setNegativeButton(R.string.rating_no_thanks, (dialog, which) -> {
					dialog.cancel();
					notifyRateDeclined();
				});
				dialog = builder.create();
				if (activity.isFinishing()) {
					return;
				}
				dialog.show();
			}
		);
	}

	private void notifyFeedbackDeclined() {
		listener.onFeedbackDeclined();
	}

	private void notifyRateDeclined() {
		listener.onRateDeclined();
	}

	public void dismiss() {
		// The field is null before any prompt has been built, and a dialog built but never shown
		// is skipped through isShowing.
		if ((dialog != null) && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void sendFeedbackEmail() {
		listener.onFeedbackAccepted();
		// The subject is rating_feedback formatted with appName, and the mail body stays empty.
		String subject = activity.getString(R.string.rating_feedback, appName);
		String body = "";
		EmailComposer email = new EmailComposer(activity, appName, feedbackEmail, subject, body);
		email.sendEmail();
	}

	private void openStore() {
		listener.onRateAccepted();
		final String packageName = activity.getPackageName();
		// The market scheme opens the store app directly; when no activity handles it, the catch
		// retries with the web listing for the same package id.
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch(ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
	 * Returns true only when the dialog was posted. launchTimes must exceed 15, so it must be 16
	 * or more, and at least 7 whole days must have passed since installDate, given in epoch
	 * milliseconds. For example, an install 6.9 days ago gives days = 6 and no prompt. The flag is
	 * set before the posted work runs, so it stays true even if a finishing activity skips the
	 * dialog.
	 */
	public boolean shouldShowRatingPrompt(
		final long installDate,
		final int launchTimes
	) {
		boolean showPrompt = false;

		// Wait for enough launches and days before opening
		if (launchTimes > 15) {
			long now = System.currentTimeMillis();
			// Integer division floors partial days, and an installDate in the future gives a
			// negative count, so no prompt is shown.
			long days = (now - installDate) / DateUtils.DAY_IN_MILLIS;
			if (days >= 7) {
				showPrompt = true;
				activity.runOnUiThread(
					() -> {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeId);
						builder.setMessage(activity.getString(R.string.rating_are_you_enjoying, appName));
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.rating_i_am, (dialog, which) -> {
							dialog.cancel();
							showRatingPrompt();
						});
						builder.setNegativeButton(R.string.rating_not_really, (dialog, which) -> {
							// The lambda's dialog parameter shadows the field, so cancel still
							// closes this prompt even though showFeedbackPrompt, running at once
							// on the UI thread, has already replaced the field.
							showFeedbackPrompt();
							dialog.cancel();
						});
						dialog = builder.create();
						if (activity.isFinishing()) {
							return;
						}
						dialog.show();
					}
				);
			}
			else {
				Log.d(LOG_TAG, "not enough DAYS (" + days + ") since install");
			}
		}
		else {
			Log.d(LOG_TAG, "not enough LAUNCHES (" + launchTimes + ") since install");
		}

		return showPrompt;
	}
}
