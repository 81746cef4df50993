package uts.sdk.modules.wrsUtsFirebase

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun sdk() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java, Intent()).setup().get()
        UTSAndroid.attach(app, activity, File("examples"))
        assertEquals(35, UTSPushByJs.getBuildSDKVersionByJs())
        assertEquals("uts.sdk.modules.wrsUtsFirebase", app.packageName)
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(1, found.size)
        println(app.resources.getIdentifier("ic_push", "drawable", app.packageName))
    }
}
