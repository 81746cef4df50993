/*
 * Re-exposes UTSPush's companion functions under ByJs names for callers on the script side. Each
 * method forwards its arguments unchanged to the UTSPush member of the same base name, so the
 * registered callback and cached messages stay in UTSPush. The two methods taking a UTSCallback
 * first adapt it to the Kotlin function type UTSPush expects.
 */
package uts.sdk.modules.wrsUtsFirebase

import com.google.firebase.messaging.RemoteMessage

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

class UTSPushByJs: UTSPush() {
    companion object {
        var handle : ((res : UTSJSONObject) -> Unit)? = UTSPush.handle
        var messageArray : UTSArray<RemoteMessage> = UTSPush.messageArray
        var firebaseMessagingServiceHandle : UTSFirebaseMessagingServiceHandle = UTSPush.firebaseMessagingServiceHandle

        fun getBuildSDKVersionByJs(): Int {
            return getBuildSDKVersion();
        }
        fun initializeAppByJs(){
            initializeApp();
        }
        /**
         * Reuses the function already stored in callback.fnJS; otherwise wraps callback.invoke in
         * a new function and stores it there, so registering the same UTSCallback twice passes the
         * same function object.
         */
        fun onCallbackByJs(callback: UTSCallback){
            onCallback((callback.fnJS ?: fun(resp: UTSJSONObject){callback.invoke(resp)}.also{callback.fnJS = it}) as (resp: UTSJSONObject) -> Unit);
        }
        /**
         * Same adaptation as onCallbackByJs; the script callback fires once the token Task
         * completes.
         */
        fun getTokenByJs(callback: UTSCallback){
            getToken((callback.fnJS ?: fun(resp: UTSJSONObject){callback.invoke(resp)}.also{callback.fnJS = it}) as (resp: UTSJSONObject) -> Unit);
        }
        /**
         * Events forwarded from here are cached or dropped by UTSPush when no callback is
         * registered.
         */
        fun onMessageReceivedByJs(message: RemoteMessage){
            onMessageReceived(message);
        }

        fun onNewTokenByJs(token: String){
            onNewToken(token);
        }

        fun onDeletedMessagesByJs(){
            onDeletedMessages();
        }
        fun onMessageSentByJs(msgId: String){
            onMessageSent(msgId);
        }

        fun testServiceByJs(){
            testService();
        }

        fun canDrawOverlaysByJs(): Boolean {
            return canDrawOverlays();
        }

        fun goToOpenOverlaysSettingByJs() {
            goToOpenOverlaysSetting();
        }

        fun goToAccessibilitySettingsByJs() {
            goToAccessibilitySettings();
        }

        fun shownNotificationByJs(params: UTSJSONObject){
            shownNotification(params);
        }
        fun deleteNotificationChannelByJs(channelId: String) {
            deleteNotificationChannel(channelId);
        }
        fun getResourcePathByJs(path : String) : String {
            return getResourcePath(path);
        }
        fun createNotificationChannelByJs(params: UTSJSONObject){
            createNotificationChannel(params);
        }
        fun getUTSIntentDataByJs(): UTSJSONObject? {
            return getUTSIntentData();
        }
        fun getNotificationsEnableByJs() : Boolean {
            return getNotificationsEnable();
        }
        fun openAppNotificatioinSettingsByJs(){
            openAppNotificatioinSettings();
        }

    }
}
