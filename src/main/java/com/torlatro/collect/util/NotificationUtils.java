/*
 * Plays the default notification sound on request and manages a single notification telling the
 * user that credentials are wrong. notifyAboutWrongCredentials makes sure the notification channel
 * exists, builds a notification whose tap opens the preferences screen, posts it under a fixed id
 * and sets a static flag. cancelWrongCredentialsNotification removes it by the same id and clears
 * the flag, which isWrongCredentialsNotificationShown reports.
 */
package com.torlatro.collect.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torlatro.collect.android.R;
import com.torlatro.collect.report.SCTOUncaughtExceptionHandler;

import org.raltalor.collect.android.application.Collect;
import org.raltalor.collect.android.preferences.PreferencesActivity;

public final class NotificationUtils {
	private static final String TAG = "NotificationUtils";

	private static final String WRONG_CREDENTIALS_NOTIFICATION_CHANNEL_ID = "WRONG_CREDENTIALS_NOTIFICATION_CHANNEL_ID";
	/**
	 * One fixed id means a repeated post replaces the shown notification rather than adding
	 * another, and cancel finds it.
	 */
	private static final int WRONG_CREDENTIALS_NOTIFICATION_ID = -708407370;

	/**
	 * Held in memory only, so it starts false in each new process.
	 */
	private static boolean wrongCredentialsNotificationShown;

	/**
	 * Only plays the ringtone; no notification is posted. Failures to get or play the sound are
	 * logged and written to the errors file.
	 */
	public static void notify(Context context, boolean playSound) {

		if(playSound) {
			try {
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context, notification);
				r.play();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				SCTOUncaughtExceptionHandler.appendToErrorsTxt(e, context);
			}
		}
	}

	/**
	 * Shows a notification that leads the user to the preferences to fix the credentials.
	 */
	public static void notifyAboutWrongCredentials() {
		Collect collect = Collect.getInstance();
		assertWrongCredentialsNotificationsChannel(collect);

		Intent intent = new Intent(collect, PreferencesActivity.class);
		// The activity is started from the application context, which needs
		// FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK clears any task the activity would join.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// From Android 12 a pending intent must state its mutability, so FLAG_IMMUTABLE is added
		// there.
		PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? PendingIntent.getActivity(collect, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
				: PendingIntent.getActivity(collect, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Auto-cancel off keeps the notification after a tap, and only-alert-once keeps repeated
		// posts under the same id from alerting again.
		Notification notification =  new NotificationCompat.Builder(collect, WRONG_CREDENTIALS_NOTIFICATION_CHANNEL_ID)
				.setContentTitle(collect.getString(R.string.wrong_credentials_notification_title))
				.setContentText(collect.getString(R.string.wrong_credentials_notification_text))
				.setSmallIcon(R.drawable.scto_collect_notification)
				.setContentIntent(pendingIntent)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setCategory(NotificationCompat.CATEGORY_ERROR)
				.setAutoCancel(false)
				.setOnlyAlertOnce(true).build();

		NotificationManager notificationManager = (NotificationManager) collect.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(WRONG_CREDENTIALS_NOTIFICATION_ID, notification);

		wrongCredentialsNotificationShown = true;
	}

	/**
	 * From API 26 a notification must go to an existing channel, so the channel is created when
	 * the manager has none with this id; older versions need nothing.
	 */
	private static void assertWrongCredentialsNotificationsChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(WRONG_CREDENTIALS_NOTIFICATION_CHANNEL_ID);
			if (notificationChannel == null) {
				NotificationChannel channel = new NotificationChannel(
						WRONG_CREDENTIALS_NOTIFICATION_CHANNEL_ID, "Wrong credentials notifications", NotificationManager.IMPORTANCE_DEFAULT);
				channel.enableVibration(false);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	public static void cancelWrongCredentialsNotification() {
		Collect collect = Collect.getInstance();
		NotificationManager notificationManager = (NotificationManager) collect.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(WRONG_CREDENTIALS_NOTIFICATION_ID);

		wrongCredentialsNotificationShown = false;
	}

	public static boolean isWrongCredentialsNotificationShown() {
		return wrongCredentialsNotificationShown;
	}

}
