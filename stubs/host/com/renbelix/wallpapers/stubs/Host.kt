// The host's part (an Android device's) for the start and the tests under Robolectric: the server
// stand-in over stubs/server/data with the app's settings pointed at it, the launch of the
// manifest's MAIN/LAUNCHER activity as Android does it, and waiting for the app to settle.
package com.renbelix.wallpapers.stubs

import android.app.Activity
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

object Host {

    val server: StorageServer by lazy {
        StorageServer(File("stubs/server/data")).start().also {
            System.setProperty("cloud_functions_url", it.url + "/")
            System.setProperty("base_file_url", it.baseFileUrl)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun launch(): Activity {
        server
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /** Runs the main looper, letting background work post to it, until done() or 20 s. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "the app did not settle" }
            Thread.sleep(20)
        }
    }
}
