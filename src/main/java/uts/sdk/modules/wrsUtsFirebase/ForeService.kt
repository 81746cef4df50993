/*
 * Runs an Android service that puts itself in the foreground with a notification each time it is
 * started. onStartCommand builds the notification and, on API 26 and later, registers a
 * high-importance channel for it. It then calls startForeground with id 102, and onDestroy takes
 * the service out of the foreground again.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

open class ForeService : Service() {
	override fun onBind(intent: Intent): IBinder? {
		return null;
	}

	override fun onCreate() {
		super.onCreate();
		console.log("onCreate");
	}

	override fun onStartCommand(intent : Intent?, flags : Int, startId : Int) : Int {
		val builder = NotificationCompat.Builder(this, "uts-test");
		builder.setAutoCancel(true);
		builder.setContentText("测试");
		builder.setContentTitle("测试");
		builder.setWhen(System.currentTimeMillis());
		builder.setPriority(3);
		builder.setOngoing(false);
		builder.setDefaults(Notification.DEFAULT_ALL)
		// Channels only exist from API 26 (O), so on those versions the builder's initial channel
		// id is replaced by the one registered here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val notificationManager = UTSAndroid.getAppContext()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
			// A fixed channel id, so repeated starts on API 26+ reuse one channel.
			val channelId = "channelId";
			notificationManager.createNotificationChannel(
				NotificationChannel(
					channelId, "appName",
					NotificationManager.IMPORTANCE_HIGH
				)
			);
			builder.setChannelId(channelId);
		}
		builder.setContentIntent(null);
		this.startForeground(102, builder.build());
		return super.onStartCommand(intent, flags, startId);
	}

	override fun onDestroy() {
		super.onDestroy();
		// Passing true also removes the notification that startForeground posted.
		this.stopForeground(true);
	}
}
