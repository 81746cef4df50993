/*
 * Sets up what every test shares: before each test it launches an Activity with a fixed launch
 * intent, attaches the host to it, and clears the plug-in's companion state, so results don't
 * carry over from one test to the next. The helpers build UTS arguments the way the host passes
 * them and collect callback answers in a list.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What every test starts from: the host's part, as the example host plays it. */
abstract class PluginTest {
    protected val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so the service is fetched anew on each use.
     */
    protected val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    protected lateinit var activity: Activity

    @Before
    fun attachHost() {
        // launchIntentDataIsReturned reads this data and this extra back.
        val launch = Intent(Intent.ACTION_MAIN, Uri.parse("wrspush://open/detail?id=7")).putExtra("from", "push")
        activity = Robolectric.buildActivity(Activity::class.java, launch).setup().get()
        // The folder is relative, and getResourcePathByJs results are checked against absolute
        // paths under examples.
        UTSAndroid.attach(app, activity, File("examples"))
        // The plug-in keeps its state in companions, which outlive a test in Robolectric's sandbox.
        UTSPush.handle = null
        ModuleMyFirebaseMessagingService.setHandle(null)
        UTSPush.messageArray = UTSArray()
        UTSFirebaseAnalytics.mFirebaseAnalytics = null
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    protected fun json(vararg entries: Pair<String, Any?>) = UTSJSONObject().apply { entries.forEach { set(it.first, it.second) } }

    protected fun array(vararg items: Any?) = UTSArray<Any?>().apply { push(*items) }

    /**
     * Records only the first argument of each call, which must be a UTSJSONObject, or the cast
     * throws.
     */
    protected fun callback(received: MutableList<UTSJSONObject>) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = received.add(args[0] as UTSJSONObject)
    }

    /**
     * This resource icon description names the drawable ic_push and is passed as smallIcon and as
     * the action icon.
     */
    protected fun icon() = json("type" to "resource", "defType" to "drawable", "name" to "ic_push")
}
