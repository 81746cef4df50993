/*
 * Checks each plug-in job by calling its *ByJs companion function with UTS values built from json,
 * array and callback, then reading the result off the device through Robolectric: notifications
 * and channels from the NotificationManager shadow, started activities and services from the
 * application or activity shadow, and "FA" lines from ShadowLog. PluginTest runs the host setup
 * and clears the plug-in's shared state before each test, so no test sees another's handles,
 * cached messages or analytics instance. Jobs whose work is posted to the main looper are followed
 * by idle() before anything is asserted.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.ComponentDialogExternalSyntheticApiModelOutline0 as Helpers
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import java.io.File

/** One test for each job in the plug-in's list, called as the host calls it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest : PluginTest() {
    /**
     * The start is posted to the main looper, so nothing is checked until idle() has run it.
     */
    @Test
    fun initializeAppStartsFirebaseOnTheMainDispatcher() {
        UTSPushByJs.initializeAppByJs()
        idle()
        assertSame(app, FirebaseApp.getInstance().applicationContext)
    }

    /**
     * Unlike initializeAppByJs, configureByJs needs no idle: FirebaseApp exists as soon as the
     * call returns.
     */
    @Test
    fun configureStartsFirebaseAtOnce() {
        UTSFirebaseByJs.configureByJs()
        assertSame(app, FirebaseApp.getInstance().applicationContext)
    }

    /**
     * The service class is read from the manifest by its MESSAGING_EVENT action, and single()
     * fails unless exactly one service is registered for it.
     */
    @Test
    fun pushEventsReachTheCallbackThroughTheRegisteredService() {
        val received = ArrayList<UTSJSONObject>()
        val found = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(found.single().serviceInfo.name) as Class<FirebaseMessagingService>
        val service = Robolectric.buildService(type).create().get()
        val fields = Bundle().apply {
            putString("messageId", "m-1")
            putString("from", "sender-1")
            putBundle("data", Bundle().apply { putString("orderId", "42") })
            putBundle("notification", Bundle().apply { putString("title", "Hello"); putString("body", "World") })
        }
        service.onMessageReceived(RemoteMessage(fields)) // before the callback: cached, then handed over
        UTSPushByJs.onCallbackByJs(callback(received))
        service.onNewToken("t-2")
        service.onDeletedMessages()
        service.onMessageSent("up-1")

        // Events arrive in call order, with the early message first, and onNewToken is reported
        // with opt "onToken".
        assertEquals(listOf("onMessageReceived", "onToken", "onDeletedMessages", "onMessageSent"), received.map { it["opt"] })
        // The message is handed over as nested UTSJSONObjects, with data and notification as
        // objects of their own.
        val message = received[0]["message"] as UTSJSONObject
        assertEquals("m-1", message["messageId"])
        assertEquals("sender-1", message["from"])
        assertEquals("42", (message["data"] as UTSJSONObject)["orderId"])
        assertEquals("Hello", (message["notification"] as UTSJSONObject)["title"])
        assertEquals("World", (message["notification"] as UTSJSONObject)["body"])
        assertEquals("t-2", received[1]["token"])
        assertEquals("up-1", received[3]["msgId"])
    }

    @Test
    fun getTokenAnswersTheSameTokenEachTime() {
        UTSFirebaseByJs.configureByJs()
        val received = ArrayList<UTSJSONObject>()
        // Two requests are made in a row, and both answers arrive only after idle, each with flag
        // true and the same non-empty token.
        UTSPushByJs.getTokenByJs(callback(received))
        UTSPushByJs.getTokenByJs(callback(received))
        idle()
        assertEquals(listOf(true, true), received.map { it["flag"] })
        assertTrue((received[0]["token"] as String).isNotEmpty())
        assertEquals(received[0]["token"], received[1]["token"])
    }

    @Test
    fun showNotificationPostsItUnderItsIdentifier() {
        // One call both creates the channel from its "channel" entry and posts the notification
        // under identifier 7.
        UTSPushByJs.shownNotificationByJs(json("identifier" to 7,
            "channel" to json("channelId" to "orders", "channelName" to "Orders"),
            "notification" to json("channelId" to "orders", "smallIcon" to icon(), "contentTitle" to "Order 42",
                "contentText" to "On its way", "color" to "#3366FF", "autoCancel" to true, "visibility" to 1,
                "progress" to json("max" to 100, "progress" to 40, "indeterminate" to false), "largeIcon" to "examples/logo.png",
                "actions" to array(json("action" to "TRACK", "title" to "Track", "requestCode" to 1, "flags" to 67108864,
                    "icon" to icon(), "extra" to json("orderId" to "42"))),
                "contentIntent" to json("intent" to json("action" to "OPEN", "extra" to json("orderId" to "42"))))))

        val n = shadowOf(notificationManager).getNotification(7)
        assertEquals("orders", n.channelId)
        assertEquals("Order 42", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("On its way", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.resources.getIdentifier("ic_push", "drawable", app.packageName), n.smallIcon.resId)
        // A colour written as #3366FF comes out with full alpha, as 0xFF3366FF.
        assertEquals(0xFF3366FF.toInt(), n.color)
        // Only the auto-cancel bit is checked, so other flags may be set as well.
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags and Notification.FLAG_AUTO_CANCEL)
        // Visibility 1 is expected to arrive as VISIBILITY_PUBLIC.
        assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility)
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS))
        assertNotNull(n.getLargeIcon())
        // The action's PendingIntent keeps the intent with action TRACK and the action entry's
        // extra orderId.
        val action = shadowOf(n.actions.single().actionIntent).savedIntent
        assertEquals("Track", n.actions.single().title)
        assertEquals("TRACK", action.action)
        assertEquals("42", action.getStringExtra("orderId"))
        assertEquals("OPEN", shadowOf(n.contentIntent).savedIntent.action)
        // A second notification carries its own orderId, which checks that posting it leaves the
        // first one's content intent with 42 rather than 43.
        UTSPushByJs.shownNotificationByJs(json("identifier" to 8, "notification" to json("channelId" to "orders", "smallIcon" to icon(),
            "contentIntent" to json("intent" to json("action" to "OPEN", "extra" to json("orderId" to "43"))))))
        assertEquals("43", shadowOf(shadowOf(notificationManager).getNotification(8).contentIntent).savedIntent.getStringExtra("orderId"))
        assertEquals("42", shadowOf(n.contentIntent).savedIntent.getStringExtra("orderId"))
        assertEquals("Orders", notificationManager.getNotificationChannel("orders").name)
    }

    @Test
    fun notificationChannelsAreCreatedAndDeleted() {
        // Each channel field is passed through: importance 2 and lockscreen visibility -1 as
        // given, #00FF00 as 0xFF00FF00, the pattern 0, 200 as longs, and the sound url as the
        // channel's sound Uri.
        UTSPushByJs.createNotificationChannelByJs(json("channelId" to "news", "channelName" to "News", "importance" to 2,
            "lockscreenVisibility" to -1, "description" to "Breaking", "lightColor" to "#00FF00",
            "vibration" to json("enable" to true, "pattern" to array(0, 200)), "sound" to json("url" to "/sounds/ding.ogg")))
        val channel = notificationManager.getNotificationChannel("news")
        assertEquals("News", channel.name)
        assertEquals(2, channel.importance)
        assertEquals(-1, channel.lockscreenVisibility)
        assertEquals("Breaking", channel.description)
        assertEquals(0xFF00FF00.toInt(), channel.lightColor)
        assertTrue(channel.shouldVibrate())
        assertEquals(listOf(0L, 200L), channel.vibrationPattern.toList())
        assertEquals("/sounds/ding.ogg", channel.sound.toString())

        // Deleting by id makes getNotificationChannel return null.
        UTSPushByJs.deleteNotificationChannelByJs("news")
        assertNull(notificationManager.getNotificationChannel("news"))
    }

    @Test
    fun notificationPermissionIsReadAndItsSettingsOpened() {
        // The answer follows the NotificationManager's setting, which is true until the shadow
        // turns it off.
        assertTrue(UTSPushByJs.getNotificationsEnableByJs())
        shadowOf(notificationManager).setNotificationsEnabled(false)
        assertFalse(UTSPushByJs.getNotificationsEnableByJs())

        // The settings screen is started from the application context, with this package in
        // EXTRA_APP_PACKAGE.
        UTSPushByJs.openAppNotificatioinSettingsByJs()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(app.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun overlayAndAccessibilitySettings() {
        // The overlay answer starts as false and then follows ShadowSettings.
        assertFalse(UTSPushByJs.canDrawOverlaysByJs())
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(UTSPushByJs.canDrawOverlaysByJs())

        UTSPushByJs.goToOpenOverlaysSettingByJs()
        // These settings screens are started from the attached activity, so they are read from its
        // shadow rather than from the application's.
        val overlays = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlays.action)
        assertEquals("package:${app.packageName}", overlays.dataString)
        UTSPushByJs.goToAccessibilitySettingsByJs()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun launchIntentDataIsReturned() {
        val result = UTSPushByJs.getUTSIntentDataByJs()!!
        val data = result["data"] as UTSJSONObject
        assertEquals(listOf("wrspush", "open", "/detail", "id=7"), listOf("scheme", "host", "path", "query").map { data[it] })
        assertEquals("push", (result["extras"] as UTSJSONObject)["from"])
    }

    @Test
    fun foregroundServicePostsItsNotificationWhileItRuns() {
        // testServiceByJs only asks for ForeService to start, and Robolectric records that intent
        // without running it, so the test builds and starts the service from the intent itself.
        UTSPushByJs.testServiceByJs()
        val started = shadowOf(app).nextStartedService
        assertEquals(ForeService::class.java.name, started.component!!.className)

        val controller = Robolectric.buildService(ForeService::class.java, started).create().startCommand(0, 1)
        // While it runs, the service posts notification 102 with its fixed title.
        assertEquals("测试", shadowOf(notificationManager).getNotification(102).extras.getString(Notification.EXTRA_TITLE))
        // Destroying the service ends its foreground state and removes notification 102.
        controller.destroy()
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertNull(shadowOf(notificationManager).getNotification(102))
        // After killing the process, Android restarts the sticky service with no intent.
        val restarted: Service = Robolectric.buildService(ForeService::class.java).create().get()
        // A start with a null intent and start id 2 must still return START_STICKY.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2))
    }

    @Test
    fun smallLookups() {
        // The SDK level is expected to be 35, and a relative resource path is resolved against the
        // examples folder passed to attach, giving an absolute path.
        assertEquals(35, UTSPushByJs.getBuildSDKVersionByJs())
        assertEquals(File("examples/static/logo.png").absolutePath, UTSPushByJs.getResourcePathByJs("static/logo.png"))
    }

    @Test
    fun analyticsEventsCarryTheDefaultParameters() {
        // configureByJs sets the shared mFirebaseAnalytics, and getFirebaseAnalyticsByJs then
        // returns that same instance.
        UTSFirebaseAnalyticsByJs.configureByJs()
        assertNotNull(UTSFirebaseAnalytics.mFirebaseAnalytics)
        assertSame(UTSFirebaseAnalytics.mFirebaseAnalytics, UTSFirebaseAnalyticsByJs.getFirebaseAnalyticsByJs())
        UTSFirebaseAnalyticsByJs.setDefaultEventParametersByJs(json("app" to "demo"))
        UTSFirebaseAnalyticsByJs.setUserIdByJs("user-7")
        UTSFirebaseAnalyticsByJs.setUserPropertyByJs("plan", "gold")
        UTSFirebaseAnalyticsByJs.logEventByJs("select_item", json("count" to 2, "coupon" to null))
        UTSFirebaseAnalyticsByJs.setAnalyticsCollectionEnabledByJs(false)
        UTSFirebaseAnalyticsByJs.logEventByJs("ignored", null)
        UTSFirebaseAnalyticsByJs.resetAnalyticsDataByJs()

        // The event line merges the default parameter app=demo with the event's own, drops coupon
        // because its value is null, and carries the user id and property. Once collection is
        // disabled, the next event is logged as not recorded, and the reset is the last line.
        val lines = ShadowLog.getLogsForTag("FA").map { it.msg }
        assertEquals("Logging event: name=select_item, params={app=demo, count=2}, userId=user-7, userProperties={plan=gold}",
            lines.single { it.startsWith("Logging event") })
        assertTrue(lines.contains("Collection disabled, event not recorded: ignored"))
        assertEquals("Analytics data reset", lines.last())
    }

    @Test
    fun platformHelpersWrapTheirApis() {
        // Each helper wraps one platform call: the colour mode and cutout mode setters write the
        // given value, and the factories build objects with the given id or intent.
        // toOnBackInvokedCallback passes null through and throws ClassCastException for an object
        // that is not a callback.
        val configuration = Configuration()
        Helpers.setColorMode(configuration, Configuration.COLOR_MODE_HDR_YES)
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode)
        val params = WindowManager.LayoutParams()
        Helpers.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, params.layoutInDisplayCutoutMode)
        assertEquals("c", Helpers.createNotificationChannel("c", "C", 3).id)
        assertEquals("go", Helpers.createJobWorkItem(Intent("go")).intent.action)
        assertEquals("s", Helpers.createShortcutInfoBuilder(app, "s").setShortLabel("S").build().id)
        assertNotNull(Helpers.getDialogBackInvokedDispatcher(ComponentDialog(activity)))
        assertNull(Helpers.toOnBackInvokedCallback(null))
        assertTrue(runCatching { Helpers.toOnBackInvokedCallback("no") }.exceptionOrNull() is ClassCastException)
        assertNotNull(Helpers.createUninitializedPropertyMapException())
    }
}
