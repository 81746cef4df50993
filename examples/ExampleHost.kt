/*
 * Example host: plays the uni-app app's part under Robolectric. It starts the app with the
 * plug-in's manifest, runs a page of calls (a JSON file, examples/page.json by default) through the
 * plug-in's *ByJs functions and as Firebase push events, and prints after each step what it
 * returned and what it changed on the device. Run it with: mvn -q test-compile exec:exec
 */
package uts.sdk.modules.wrsUtsFirebase

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.lang.reflect.InvocationTargetException
import kotlin.system.exitProcess

/**
 * Runs as a single JUnit test so that Robolectric supplies the application, the package manager
 * and the shadows the host needs, and main starts it outside a test runner.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The page path goes through a system property because JUnitCore builds the class
            // itself, and run reads the path back from there.
            System.setProperty("example.page", args.firstOrNull() ?: "examples/page.json")
            val result = JUnitCore().run(ExampleHost::class.java)
            // Failures are printed and turned into exit status 1, so any exception that escapes a
            // step ends the whole page.
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val notificationManager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Callback output waits here until report prints it, so it shows after the step heading and
     * after the work that idle runs on the main looper.
     */
    private val received = ArrayList<String>()
    /**
     * Holds the services the plug-in starts during steps, which stay created until the page ends
     * and are then destroyed together.
     */
    private val running = ArrayList<ServiceController<out Service>>()
    /**
     * These are the last snapshots of posted notifications by id and of channels by channel id;
     * report diffs against them and replaces them each time.
     */
    private var notifications = mapOf<Int, Notification>()
    private var channels = mapOf<String, NotificationChannel>()
    /**
     * Counts the ShadowLog entries report has already gone through, so each log line is printed
     * once.
     */
    private var logsSeen = 0

    @Test
    fun run() {
        // The page is a JSON object with an optional "intent" holding "data" and string "extras"
        // for the launch, and with "steps", each either {"push": name, ...} or {"call":
        // "Class.function", "args": [...]}.
        val page = JSONObject(File(System.getProperty("example.page")!!).readText())
        val launch = page.optJSONObject("intent") ?: JSONObject()
        val intent = Intent(Intent.ACTION_MAIN)
        if (launch.has("data")) intent.data = Uri.parse(launch.getString("data"))
        launch.optJSONObject("extras")?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.getString(it)) } }
        // setup() takes the activity through create, start and resume before the plug-in is
        // attached to it, with the examples folder as its resource root.
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
        UTSAndroid.attach(app, activity, File("examples").absoluteFile)
        // A first report shows what the launch alone changed, before any step runs.
        report()
        val steps = page.getJSONArray("steps")
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            if (step.has("push")) {
                println("== ${i + 1}. push ${step.getString("push")}")
                push(step)
            } else {
                println("== ${i + 1}. ${step.getString("call")}")
                call(step.getString("call"), step.optJSONArray("args") ?: JSONArray())
            }
            report()
        }
        println("== end of page: stopping the services")
        // Destroying the kept services lets the final report show the notifications and other
        // state they remove.
        running.forEach { it.destroy() }
        report()
    }

    private fun call(name: String, args: JSONArray) {
        // A name such as "UTSPushByJs.getTokenByJs" splits into a class and a function. A name
        // without a dot throws here, and anything after a second dot is ignored.
        val (className, function) = name.split(".")
        // Kotlin companion members are reached through the class's static Companion field, so the
        // function is invoked on that object.
        val companion = Class.forName("uts.sdk.modules.wrsUtsFirebase.$className").getField("Companion").get(null)
        // The function is chosen by name and argument count alone, so with two overloads of the
        // same arity the first one found wins, and no match throws NoSuchElementException.
        val method = companion.javaClass.methods.first { it.name == function && it.parameterCount == args.length() }
        val values = method.parameterTypes.mapIndexed { i, type -> argument(type, args.opt(i)) }
        try {
            val result = method.invoke(companion, *values.toTypedArray())
            // Functions returning Unit compile to void methods, which give no result to print.
            if (method.returnType != Void.TYPE) println("returned: " + show(result))
        } catch (error: InvocationTargetException) {
            println("threw: ${error.cause}")
        }
    }

    /**
     * For a callback parameter the page's argument is only a label: args ["cb"] yields a callback
     * that records "callback cb received: " followed by each argument as JSON.
     */
    private fun argument(type: Class<*>, value: Any?): Any? = when {
        UTSCallback::class.java.isAssignableFrom(type) -> object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                received.add("callback $value received: " + args.joinToString(" ") { JSON.stringify(it) })
                return null
            }
        }
        type == RemoteMessage::class.java -> RemoteMessage(bundle(value as JSONObject))
        else -> fromJson(value)
    }

    /**
     * Converts org.json values into UTS values recursively: objects become UTSJSONObject, arrays
     * become UTSArray, whole numbers become Int and other numbers Double, so 3 arrives as 3 and
     * 3.5 as 3.5.
     */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { item -> value.keys().forEach { item.set(it, fromJson(value.get(it))) } }
        is JSONArray -> UTSArray<Any?>().also { list -> for (i in 0 until value.length()) list.push(fromJson(value.get(i))) }
        is Int, is Long -> (value as Number).toInt()
        is Number -> value.toDouble()
        // JSONObject.NULL is the marker org.json uses for a JSON null, and it becomes a Kotlin
        // null.
        JSONObject.NULL -> null
        else -> value
    }

    /** A message's fields as the RemoteMessage stand-in reads them. */
    private fun bundle(fields: JSONObject): Bundle = Bundle().also { bundle ->
        fields.keys().forEach { key ->
            when (val value = fields.get(key)) {
                is JSONObject -> bundle.putBundle(key, bundle(value))
                is String -> bundle.putString(key, value)
                is Number -> if (key.endsWith("Time")) bundle.putLong(key, value.toLong()) else bundle.putInt(key, value.toInt())
            }
        }
    }

    /** Delivers a push event as Firebase does: to the service that the manifest registers for it. */
    private fun push(step: JSONObject) {
        // The service is looked up by the MESSAGING_EVENT action within this package, so the page
        // runs whichever class the manifest registers.
        val found = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(found.first().serviceInfo.name) as Class<FirebaseMessagingService>
        // Each push gets a fresh service that is created, started and destroyed after its single
        // event, unlike the services kept in running.
        val controller = Robolectric.buildService(type).create().startCommand(0, 1)
        val service = controller.get()
        // An unknown push name calls nothing, although the service is still created and destroyed.
        when (step.getString("push")) {
            "onMessageReceived" -> service.onMessageReceived(RemoteMessage(bundle(step.getJSONObject("message"))))
            "onNewToken" -> service.onNewToken(step.getString("token"))
            "onDeletedMessages" -> service.onDeletedMessages()
            "onMessageSent" -> service.onMessageSent(step.getString("msgId"))
        }
        controller.destroy()
    }

    /** Android's part after a step, then what the step changed on the device. */
    private fun report() {
        // Idling the main looper first runs any work the step posted, so its effects appear in
        // this report.
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService returns null once its queue is empty, which ends the sequence. Each
        // started service is built and started with start ids 1, 2, 3 in order of arrival.
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            println("service started: ${intent.toUri(0)}")
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            running.add(Robolectric.buildService(type, intent).create().startCommand(0, running.size + 1))
            // A service that has just started may post its own work, and this idle runs it before
            // the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle()
        }
        received.forEach { println(it) }
        received.clear()
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity started: ${it.toUri(0)}") }
        // A notification counts as posted when its id is new or when the object under that id is
        // not the same instance as before, so a repost under an old id is reported again.
        val nowPosted = notificationManager.activeNotifications.associate { it.id to it.notification }
        nowPosted.filter { (id, n) -> notifications[id] !== n }.forEach { (id, n) -> println("notification posted: ${describe(id, n)}") }
        (notifications.keys - nowPosted.keys).forEach { println("notification removed: id=$it") }
        notifications = nowPosted
        // Channels are compared by id only, so a change to an existing channel prints nothing.
        val nowChannels = notificationManager.notificationChannels.associateBy { it.id }
        (nowChannels.keys - channels.keys).forEach { println("channel created: ${describe(nowChannels[it]!!)}") }
        (channels.keys - nowChannels.keys).forEach { println("channel deleted: $it") }
        channels = nowChannels
        val logs = ShadowLog.getLogs()
        // Only logs with the "FA" tag are shown, and only those added since the last report.
        logs.drop(logsSeen).filter { it.tag == "FA" }.forEach { println("logcat ${it.tag}: ${it.msg}") }
        logsSeen = logs.size
    }

    /**
     * JSON-like values print as JSON, a Bundle prints as its sorted keys with each value's class,
     * and anything else prints as its class name.
     */
    private fun show(value: Any?): String = when (value) {
        null, is String, is Number, is Boolean, is UTSJSONObject, is Iterable<*> -> JSON.stringify(value)
        is Bundle -> value.keySet().sorted().joinToString(", ", "Bundle{", "}") { "$it=${value.get(it)} (${value.get(it)?.javaClass?.simpleName})" }
        else -> value.javaClass.name
    }

    private fun describe(id: Int, n: Notification): String {
        val extras = n.extras
        val parts = arrayListOf("id=$id", "channel=${n.channelId}", "title=${extras.getCharSequence(Notification.EXTRA_TITLE)}",
            "text=${extras.getCharSequence(Notification.EXTRA_TEXT)}", "flags=0x${Integer.toHexString(n.flags)}")
        // The small icon is printed as a resource name only when it carries a non-zero resource
        // id.
        n.smallIcon?.takeIf { it.resId != 0 }?.let { parts.add("smallIcon=${app.resources.getResourceName(it.resId)}") }
        // Colour 0 is the default, so it is left out.
        if (n.color != 0) parts.add("color=#${Integer.toHexString(n.color)}")
        // Progress is shown when there is a maximum or the bar is indeterminate, so progress 40 of
        // 100 prints progress=40/100 indeterminate=false.
        if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 || extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
            parts.add("progress=${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}" +
                " indeterminate=${extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)}")
        }
        n.getLargeIcon()?.loadDrawable(app)?.let { parts.add("largeIcon=${it.intrinsicWidth}x${it.intrinsicHeight}") }
        // The template extra holds the style's class name, such as
        // android.app.Notification$BigTextStyle, which prints as BigTextStyle. The style extras
        // that are present follow, each key without its android. prefix, such as title.big.
        extras.getString(Notification.EXTRA_TEMPLATE)?.let { template ->
            parts.add("style=${template.substringAfter('$')}" + listOf(Notification.EXTRA_TITLE_BIG, Notification.EXTRA_SUMMARY_TEXT,
                Notification.EXTRA_BIG_TEXT, Notification.EXTRA_TEXT_LINES, Notification.EXTRA_PICTURE)
                .filter { extras.containsKey(it) }.joinToString(", ", "{", "}") { "${it.substringAfter("android.")}=${styleValue(extras.get(it))}" })
        }
        n.actions?.forEach { parts.add("action=${it.title} -> ${intentOf(it.actionIntent)}") }
        n.contentIntent?.let { parts.add("contentIntent=${intentOf(it)}") }
        // The custom view is inflated into a throwaway FrameLayout so that its views can be read
        // back.
        n.contentView?.let { views ->
            val root = views.apply(app, FrameLayout(app))
            parts.add("customView=${app.resources.getResourceName(views.layoutId)}${viewsOf(root).joinToString(", ", "{", "}")}")
        }
        return parts.joinToString(", ")
    }

    /**
     * Text lines arrive as an array and are joined with " | ", and pictures are given as their
     * pixel size.
     */
    private fun styleValue(value: Any?): String = when (value) {
        is Array<*> -> value.joinToString(" | ")
        is android.graphics.Bitmap -> "bitmap ${value.width}x${value.height}"
        is android.graphics.drawable.Icon -> value.loadDrawable(app)?.let { "bitmap ${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: "icon"
        else -> "$value"
    }

    /**
     * Robolectric's shadow keeps the Intent that the PendingIntent was created with.
     */
    private fun intentOf(pending: PendingIntent): String = shadowOf(pending).savedIntent.toUri(0)

    /**
     * Lists views depth first, each parent before its children. Only views with an id are named,
     * by their resource entry name, along with their text, progress or image size and whether they
     * are clickable.
     */
    private fun viewsOf(view: View): List<String> {
        val own = if (view.id == View.NO_ID) null else "${app.resources.getResourceEntryName(view.id)}=" + when (view) {
            is TextView -> "text '${view.text}' colour #${Integer.toHexString(view.currentTextColor)}"
            is ProgressBar -> "progress ${view.progress}/${view.max} indeterminate=${view.isIndeterminate}"
            is ImageView -> if (view.drawable != null) "image ${view.drawable.intrinsicWidth}x${view.drawable.intrinsicHeight}" else "no image"
            else -> view.javaClass.simpleName
        } + if (view.hasOnClickListeners()) " clickable" else ""
        val children = if (view is ViewGroup) (0 until view.childCount).flatMap { viewsOf(view.getChildAt(it)) } else emptyList()
        return listOfNotNull(own) + children
    }

    /**
     * A channel without a vibration pattern prints nothing in its place.
     */
    private fun describe(c: NotificationChannel): String = "id=${c.id}, name=${c.name}, importance=${c.importance}, " +
        "lockscreenVisibility=${c.lockscreenVisibility}, description=${c.description}, vibration=${c.shouldVibrate()} " +
        "${c.vibrationPattern?.joinToString(",", "[", "]") ?: ""}, sound=${c.sound}, lightColor=#${Integer.toHexString(c.lightColor)}"
}
