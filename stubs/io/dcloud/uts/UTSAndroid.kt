/*
 * Stand-in for the uni-app runtime's UTSAndroid, which the host app provides on a device. It holds
 * only what this plug-in calls, plus attach(), the one way the host hands over its application
 * context, its current activity and its resource folder.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null
    private var resourceFolder: File = File(".")

    fun attach(context: Context?, activity: Activity?, resources: File) {
        appContext = context
        uniActivity = activity
        resourceFolder = resources
    }

    fun getAppContext(): Context? = appContext

    fun getUniActivity(): Activity? = uniActivity

    fun getResourcePath(path: String): String = File(resourceFolder, path).absolutePath

    fun getDispatcher(name: String): Dispatcher = Dispatcher(Looper.getMainLooper())

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Int -> "Int"
        is Double -> "Double"
        is Float -> "Float"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }

    /** Runs the functions it is given on its looper's thread. */
    class Dispatcher(looper: Looper) {
        private val handler = Handler(looper)

        fun async(action: (Any?) -> Unit, param: Any?) {
            handler.post { action(param) }
        }
    }
}
