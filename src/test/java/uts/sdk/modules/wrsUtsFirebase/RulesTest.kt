/*
 * Checks the smaller rules the jobs depend on: how notification input is validated and turned into
 * actions, custom views, styles and intents, how channels default, how push events that come
 * before a callback are handled, how a failed token request is reported, and how analytics values
 * map into a Bundle. The show helper posts one notification on channel c with the shared icon and
 * returns what the NotificationManager then holds, so the notification tests read the built
 * Notification directly. The other rules are tested by calling the plug-in's functions or
 * UTSOnCompleteListener on their own.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.IOException
import java.math.BigDecimal

/** The rules and branches that the jobs rest on, by part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest : PluginTest() {
    /**
     * Adds channelId c and the icon to the given object itself, posts it, and returns the first
     * active notification, or null when nothing was posted. Reusing identifier 1 replaces the
     * previous notification.
     */
    private fun show(identifier: Any?, notification: UTSJSONObject): Notification? {
        UTSPushByJs.shownNotificationByJs(json("identifier" to identifier,
            "notification" to notification.apply { set("channelId", "c"); set("smallIcon", icon()) }))
        return notificationManager.activeNotifications.firstOrNull()?.notification
    }

    // Notifications (Index.kt)

    @Test
    fun notificationWithoutIdentifierIsNotPosted() {
        // Without an identifier nothing is posted, while identifier 1 posts it.
        assertNull(show(null, json("contentTitle" to "Lost")))
        assertEquals("Kept", show(1, json("contentTitle" to "Kept"))!!.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun actionOrCustomViewEntryMissingAFieldIsSkipped() {
        // The second action has no flags and is expected to be left out, while the complete one is
        // kept.
        val action = json("action" to "A", "title" to "Full", "requestCode" to 1, "flags" to 67108864, "icon" to icon())
        val incomplete = json("action" to "B", "title" to "No flags", "requestCode" to 2, "icon" to icon())
        // In the custom view the text entry has no text, the progress entry is complete and the
        // click entry has no flags, so only the progress bar is expected to change.
        val n = show(1, json("actions" to array(action, incomplete), "customContentView" to json("id" to "push_custom_view",
            "datas" to array(json("settingType" to "setTextViewText", "id" to "push_title"),
                json("settingType" to "setProgressBar", "id" to "push_progress", "max" to 4, "progress" to 3, "indeterminate" to false),
                json("settingType" to "setOnClickPendingIntent", "id" to "push_image", "action" to "OPEN", "requestCode" to 3)))))!!

        assertEquals(listOf("Full"), n.actions.map { it.title })
        // The RemoteViews are applied to a FrameLayout so that the resulting views can be read.
        val root = n.contentView.apply(app, FrameLayout(app))
        fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
        assertEquals(3, root.findViewById<ProgressBar>(id("push_progress"))!!.progress)
        assertEquals("", root.findViewById<TextView>(id("push_title"))!!.text.toString())
        assertFalse(root.findViewById<android.view.View>(id("push_image"))!!.hasOnClickListeners())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, so that a missing picture loads nothing
    fun stylesAreBuiltFromTheirType() {
        val bigText = show(1, json("style" to json("type" to "bigText", "bigText" to "Long text",
            "bigContentTitle" to "Big title", "summaryText" to "Summary")))!!.extras
        // Each style type sets its platform template, and bigText also fills the big text, the big
        // title and the summary.
        assertEquals("android.app.Notification\$BigTextStyle", bigText.getString(Notification.EXTRA_TEMPLATE))
        assertEquals("Long text", bigText.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals("Big title", bigText.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
        assertEquals("Summary", bigText.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())

        val picture = show(1, json("style" to json("type" to "bigPicture", "picture" to "file://examples/logo.png")))!!.extras
        assertEquals("android.app.Notification\$BigPictureStyle", picture.getString(Notification.EXTRA_TEMPLATE))
        @Suppress("DEPRECATION")
        assertEquals(64, (picture.get(Notification.EXTRA_PICTURE) as Bitmap).width)

        val inbox = show(1, json("style" to json("type" to "inbox", "lines" to array("one", "two"))))!!.extras
        assertEquals("android.app.Notification\$InboxStyle", inbox.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("one", "two"), inbox.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { "$it" })

        // An unsupported type and a picture that cannot be loaded both leave the notification
        // without a style.
        assertNull(show(1, json("style" to json("type" to "media")))!!.extras.getString(Notification.EXTRA_TEMPLATE))
        val missing = json("style" to json("type" to "bigPicture", "picture" to "target/no-such-folder/missing.png"))
        assertNull(show(1, missing)!!.extras.getString(Notification.EXTRA_TEMPLATE))
    }

    @Test
    fun contentIntentIsThePackagesLaunchIntentOrABareOne() {
        // Registering a launcher activity for this package makes it the launch intent that
        // getIntent resolves for pkg.
        val launcher = ComponentName(app.packageName, "uts.sdk.modules.wrsUtsFirebase.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val launch = getIntent(json("pkg" to app.packageName, "action" to "OPEN", "flags" to Intent.FLAG_ACTIVITY_CLEAR_TOP))
        assertEquals(launcher, launch.component)
        assertEquals("OPEN", launch.action)
        // For a launch intent, getIntent adds FLAG_ACTIVITY_NEW_TASK to the given flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.flags)

        // A package with no launch intent gets a bare intent built from the fields. A className
        // object without packageName resolves against this app, flags stay as given, and extras
        // keep their types except booleans, which are stored as the string true.
        val bare = getIntent(json("pkg" to "no.such.app", "action" to "OPEN", "categorys" to array("c1", "c2"),
            "data" to "wrspush://order/42", "className" to json("className" to "x.Detail"), "flags" to Intent.FLAG_ACTIVITY_NEW_TASK,
            "extra" to json("s" to "text", "i" to 2, "d" to 0.5, "f" to 1.5f, "b" to true)))
        assertEquals(ComponentName(app.packageName, "x.Detail"), bare.component)
        assertEquals("OPEN", bare.action)
        assertEquals(setOf("c1", "c2"), bare.categories)
        assertEquals(Uri.parse("wrspush://order/42"), bare.data)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, bare.flags)
        assertEquals("text", bare.getStringExtra("s"))
        assertEquals(2, bare.getIntExtra("i", 0))
        assertEquals(0.5, bare.getDoubleExtra("d", 0.0), 0.0)
        assertEquals(1.5f, bare.getFloatExtra("f", 0f), 0f)
        assertEquals("true", bare.getStringExtra("b"))

        // When packageName is given, the component points at that package.
        val other = getIntent(json("className" to json("packageName" to "other.app", "className" to "x.Y")))
        assertEquals(ComponentName("other.app", "x.Y"), other.component)
    }

    @Test
    fun channelDefaultsToHighImportanceAndAnExistingOneIsKept() {
        // The first create uses the default importance, HIGH, and a second create with the same id
        // changes neither the name nor the importance.
        UTSPushByJs.createNotificationChannelByJs(json("channelId" to "c", "channelName" to "First"))
        UTSPushByJs.createNotificationChannelByJs(json("channelId" to "c", "channelName" to "Second", "importance" to 1))
        val channel = notificationManager.getNotificationChannel("c")
        assertEquals("First", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    // Push messages (UTSPush)

    @Test
    fun messagesBeforeTheCallbackAreHandedOverAndTokensDropped() {
        // Before a callback is set, a message is kept and handed over once the callback arrives,
        // while a token is dropped. A message without a notification reports notification as null.
        UTSPushByJs.onMessageReceivedByJs(RemoteMessage(Bundle().apply { putString("messageId", "early") }))
        UTSPushByJs.onNewTokenByJs("early-token")
        val received = ArrayList<UTSJSONObject>()
        UTSPushByJs.onCallbackByJs(callback(received))
        assertEquals(listOf("onMessageReceived"), received.map { it["opt"] })
        assertEquals("early", (received[0]["message"] as UTSJSONObject)["messageId"])
        assertNull((received[0]["message"] as UTSJSONObject)["notification"])
    }

    @Test
    fun failedTokenRequestAnswersFlagFalseWithTheError() {
        // A failed task answers flag false, with the exception's toString as msg and no token.
        val received = ArrayList<UTSJSONObject>()
        val listener = UTSOnCompleteListener()
        listener.callback = { received.add(it) }
        listener.onComplete(Tasks.forException(IOException("SERVICE_NOT_AVAILABLE")))
        assertEquals(false, received.single()["flag"])
        assertEquals("java.io.IOException: SERVICE_NOT_AVAILABLE", received.single()["msg"])
        assertNull(received.single()["token"])
    }

    // Analytics (UTSFirebaseAnalytics)

    @Test
    fun converToBundleStoresEachTypeByItsRule() {
        // Each value type has its own rule: String, Int, Double, Float and Long keep their type,
        // and a BigDecimal becomes a Float, so 0.1234567891 is stored as 0.12345679f. Objects,
        // booleans and arrays become strings, with objects and arrays written as JSON.
        val bundle = UTSFirebaseAnalyticsByJs.converToBundleByJs(json("s" to "text", "i" to 3, "d" to 0.5, "f" to 1.5f,
            "l" to 5L, "big" to BigDecimal("0.1234567891"), "o" to json("a" to 1), "b" to true, "list" to array(1, "x")))
        assertEquals("text", bundle.getString("s"))
        assertEquals(3, bundle.getInt("i"))
        assertEquals(0.5, bundle.getDouble("d"), 0.0)
        assertEquals(1.5f, bundle.getFloat("f"), 0f)
        assertEquals(5L, bundle.getLong("l"))
        assertEquals(0.12345679f, bundle.getFloat("big"), 0f)
        assertEquals("{\"a\":1}", bundle.getString("o"))
        assertEquals("true", bundle.getString("b"))
        assertEquals("[1,\"x\"]", bundle.getString("list"))
        // A null input gives an empty Bundle.
        assertTrue(UTSFirebaseAnalyticsByJs.converToBundleByJs(null).isEmpty)
    }
}
