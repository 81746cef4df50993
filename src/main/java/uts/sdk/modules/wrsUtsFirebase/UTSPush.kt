/*
 * Bridges Firebase Cloud Messaging, Android notifications and system settings screens to a uni-app
 * script layer through static companion functions. Push events arrive through onMessageReceived
 * and its siblings. Each is turned into a UTSJSONObject whose "opt" field names the event, then
 * passed to the single callback stored in handle. Events reach script code only after onCallback
 * is called. Messages that arrive earlier are kept in messageArray and replayed at that point,
 * while the other event kinds are dropped. The other functions read platform state or open
 * settings screens, and do nothing or return a default when no context or activity exists.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

open class UTSPush {
    companion object {

        fun getBuildSDKVersion(): Int {
            return Build.VERSION.SDK_INT;
        }

        /**
         * Initialisation is posted to the main dispatcher, so it runs asynchronously and Firebase
         * may not be ready when this returns; with no app context it only logs.
         */
        fun initializeApp() {
            UTSAndroid.getDispatcher("main").async(fun(_){
                val context = UTSAndroid.getAppContext()
                if (context != null) {
                    FirebaseApp.initializeApp(context);
                } else {
                    console.log("UTSAndroid.getAppContext() is null");
                }
            }, null);
        }

        /**
         * Single shared receiver for every push event; a later onCallback replaces it.
         */
        var handle : ((res : UTSJSONObject) -> Unit)? = null
        /**
         * Holds messages that arrived while handle was null, in arrival order, for replay in
         * onCallback.
         */
        var messageArray : UTSArray<RemoteMessage> = UTSArray();
        /**
         * Registers the messaging-service handle before storing the callback, then replays every
         * cached message through the new callback with the same payload shape onMessageReceived
         * builds.
         */
        fun onCallback(callback: (res : UTSJSONObject) -> Unit) {
            ModuleMyFirebaseMessagingService.setHandle(firebaseMessagingServiceHandle)
            handle = callback
            // 将回调设置之前缓存的消息交给回调
            if(messageArray.length > 0){
                for (message in messageArray) {
                    var res = UTSJSONObject()
                    res.set("opt", "onMessageReceived")
                    res.set("message", RemoteMessageToJSON(message))
                    handle?.invoke(res)
                }
            }
        }

        /**
         * The callback is handed to a UTSOnCompleteListener attached to the token Task, so the
         * result is delivered when the Task completes rather than returned here.
         */
        fun getToken(callback: (res: UTSJSONObject) -> Unit){
            var listener = UTSOnCompleteListener();
            listener.callback = callback;
            var task = FirebaseMessaging.getInstance().token;
            task.addOnCompleteListener(listener);
        }
        /**
         * Only received messages are cached when no callback exists yet; onNewToken,
         * onDeletedMessages and onMessageSent below discard their event instead.
         */
        fun onMessageReceived( message: RemoteMessage) {
            if(handle != null){
                // 获取到推送消息，通过回调函数返回给用户
                var res = UTSJSONObject()
                res.set("opt", "onMessageReceived")
                res.set("message",RemoteMessageToJSON(message))
                handle?.invoke(res)
            }else{
                // 获取到推送消息，但还没有设置回调，先保存到缓存中
                messageArray.push(message)
            }
        }
        /**
         * Emits {opt: "onToken", token}; without a registered callback this token is not kept
         * anywhere, so getToken is the way to read it later.
         */
        fun onNewToken( token: String) {
            if(handle != null){
                var res = UTSJSONObject()
                res.set("opt", "onToken")
                res.set("token",token)
                handle?.invoke(res)
            }
        }

        fun onDeletedMessages(){
            if(handle != null){
                var res = UTSJSONObject()
                res.set("opt", "onDeletedMessages")
                handle?.invoke(res)
            }
        }
        fun onMessageSent( msgId: String) {
            if(handle != null){
                var res = UTSJSONObject()
                res.set("opt", "onMessageSent")
                res.set("msgId",msgId)
                handle?.invoke(res)
            }

        }

        /**
         * Passed to ModuleMyFirebaseMessagingService.setHandle each time onCallback runs.
         */
        var firebaseMessagingServiceHandle : UTSFirebaseMessagingServiceHandle =
            UTSFirebaseMessagingServiceHandle()
        /**
         * Both branches need a non-null app context or the !! throws; API 26 (O) and above use
         * startForegroundService because plain service starts from the background are restricted
         * there.
         */
        fun testService(){
            // 启动服务
            val intent = Intent(UTSAndroid.getUniActivity(), ForeService::class.java)
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                UTSAndroid.getAppContext()!!.startForegroundService(intent);
            }else{
                UTSAndroid.getAppContext()!!.startService(intent);
            }
        }

        /**
         * Falls back to true when no app context is available.
         */
        fun canDrawOverlays() : Boolean {
            val context = UTSAndroid.getAppContext();
            if (context != null) {
                return Settings.canDrawOverlays(context);
            }
            return true;
        }

        /**
         * The package: URI opens the overlay permission page for this app only; nothing happens
         * without a current activity.
         */
        fun goToOpenOverlaysSetting() {
            var activity = UTSAndroid.getUniActivity();
            if(activity != null){
                activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${activity.packageName}")));
            }
        }

        fun goToAccessibilitySettings() {
            var activity = UTSAndroid.getUniActivity();
            if(activity != null){
                activity.startActivity(
                    Intent()
                        .setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                )
            }
        }

        fun shownNotification(params: UTSJSONObject){
            notificationNotify(params)
        }

        fun deleteNotificationChannel(channelId: String) {
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                val notificationManager = NotificationManagerCompat.from(context)
                notificationManager.deleteNotificationChannel(channelId);
            }
        }

        fun getResourcePath(path : String) : String {
            return UTSAndroid.getResourcePath(path);
        }

        fun createNotificationChannel(params: UTSJSONObject){
            createChannel(params)
        }

        /**
         * Describes the launch intent of the current uni activity: a "data" object with scheme,
         * host, path and query when the intent carries a URI, and an "extras" object copying each
         * extra key. Returns null with no activity, and an empty object when the intent has
         * neither.
         */
        fun getUTSIntentData(): UTSJSONObject? {
            val activity = UTSAndroid.getUniActivity();
            if(activity != null) {
                val intent = activity.intent;

                val responseJSONObject: UTSJSONObject = UTSJSONObject();

                intent.data?.let { intentData ->
                    val dataJSONObject: UTSJSONObject = UTSJSONObject();
                    dataJSONObject.set("scheme", intentData.scheme);
                    dataJSONObject.set("host", intentData.host);
                    dataJSONObject.set("path", intentData.path);
                    dataJSONObject.set("query", intentData.query);
                    responseJSONObject.set("data", dataJSONObject)
                }

                intent.extras?.let { extras ->
                    var extrasJSON = UTSJSONObject();
                    var keySet = extras.keySet();
                    for (key in keySet) {
                        var value = extras.get(key);
                        extrasJSON.set(key, value);
                        // Set inside the loop, so the "extras" key appears only when the Bundle
                        // has at least one key; later iterations just reassign the same object.
                        responseJSONObject.set("extras", extrasJSON);
                    }
                }

                return responseJSONObject;
            }
            return null;
        }

        /**
         * Like canDrawOverlays, returns true when no context is available, after logging.
         */
        fun getNotificationsEnable() : Boolean {
            val context = UTSAndroid.getAppContext();
            if (context != null) {
                val notificationManager = NotificationManagerCompat.from(context)
                return notificationManager.areNotificationsEnabled();
            } else{
                console.log("UTSAndroid.getAppContext() is null");
            }
            return true;
        }

        /**
         * Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK;
         * EXTRA_APP_PACKAGE selects this app's notification page.
         */
        fun openAppNotificatioinSettings(){
            val context = UTSAndroid.getAppContext();
            if (context != null) {
                val intent = Intent();
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else{
                console.log("UTSAndroid.getAppContext() is null");
            }
        }



    }

}
