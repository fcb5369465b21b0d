/*
 * Shows an ongoing status bar notification whose icon level tracks service state. startQuietIcon
 * starts a QuietIconTask thread and shows level 0, and setLevel must come after it because it does
 * nothing while not running. Level 1 schedules the task, whose fire calls setLevel(0) back. Level
 * 2 cancels the task so the icon stays at 2. stopQuietIcon stops the task and removes the
 * notification.
 */
package net.calmerex.bettersleep.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import net.calmerex.bettersleep.AppConfig;
import net.calmerex.bettersleep.Icons;
import net.calmerex.bettersleep.StringIds;

/**
 * サービスが起動中であることをステータスバーに表示
 * アイコンレベル 1 の表示は一定時間後にレベル 0 へ戻る
 */
public final class QuietIconNotifier {
	private NotificationManager notificationManager;
	private QuietIconTask quietIconTask;
	private Notification level0Notification, level1Notification, level2Notification;
	private boolean running;
	private int level;

	public QuietIconNotifier(final Context context, AppConfig config) {
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// 未表示状態
		level = -1;

		// One PendingIntent opening the configured activity is shared by the three prebuilt
		// notifications, which differ only in iconLevel.
		Intent intent = new Intent(context, config.getActivityClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		level0Notification =  createNotification(context, pendingIntent);
		level0Notification.iconLevel = 0;

		level1Notification =  createNotification(context, pendingIntent);
		level1Notification.iconLevel = 1;

		level2Notification =  createNotification(context, pendingIntent);
		level2Notification.iconLevel = 2;
	}

	public final synchronized void startQuietIcon() {
		if (running == false) {
			quietIconTask = new QuietIconTask(this);
			(new Thread(quietIconTask, "QuietIconThread")).start();
			running = true;
			setLevel(0);
		}
	}

	public final synchronized void setLevel(int newLevel) {
		if (running == true) {
			switch (newLevel) {
			case 0:
				// Every level posts under id 1, so each notify replaces the previous icon; the
				// level check skips reposting an unchanged one.
				if (newLevel != level) {
					notificationManager.notify(1, level0Notification);
				}
				break;
			case 1:
				if (newLevel != level) {
					notificationManager.notify(1, level1Notification);
				}
				// Runs even when the level is already 1, so each level-1 call schedules the reset
				// again.
				quietIconTask.scheduleIn(300L);
				break;
			case 2:
				// Cancelling first keeps a pending level-1 reset from dropping level 2 back to 0.
				quietIconTask.cancel();
				if (newLevel != level) {
					notificationManager.notify(1, level2Notification);
				}
				break;
			}
			// Values other than 0, 1 and 2 post nothing but are still stored; for example
			// setLevel(5) followed by setLevel(0) reposts level 0.
			level = newLevel;
		}
	}

	/**
	 * running becomes false, so a later setLevel, including a fire from the stopped task, is
	 * ignored.
	 */
	public final synchronized void stopQuietIcon() {
		quietIconTask.stop();
		quietIconTask = null;
		notificationManager.cancel(1);
		running = false;
	}

	/**
	 * アクティビティを開く通常アイコンの通知を生成する
	 */
	public static Notification createDefaultNotification(Context context, AppConfig config) {
		// Builds a level-0 notification the same way the constructor does, without needing an
		// instance.
		Intent intent = new Intent(context, config.getActivityClass());
		PendingIntent pendingIntent =
				PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification = createNotification(context, pendingIntent);
		notification.iconLevel = 0;
		return notification;
	}

	private static Notification createNotification(Context context, PendingIntent pendingIntent) {
		Notification notification;
		notification = new Notification();
		notification.icon = Icons.iconEnabled;
		// Ongoing and no-clear flags keep the notification in place when the user clears
		// notifications.
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		CharSequence contentTitle = context.getString(StringIds.quietIconText);
		CharSequence contentText = "";
		notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
		notification.number = 0;
		return notification;
	}
}
