package com.syrolio.tournament.v1

import android.app.Activity
import android.content.Intent
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric stands in for the device and this class does the host's part. Android
 * creates the application from the manifest, starts the launcher activity, runs the main looper as
 * time passes and starts the activity that the splash asks for. Prints what each screen shows.
 * Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        // Frames follow the clock, so the splash animation runs over its 3 s
        ShadowChoreographer.setPaused(true)
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val splash = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val status = splash.findViewById<TextView>(R.id.systemStatus)
        var shown = ""
        var next: Intent? = null
        for (tick in 1..100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            if (status.text.toString() != shown) {
                shown = status.text.toString()
                println("Splash: $shown")
            }
            next = shadowOf(splash).nextStartedActivity ?: continue
            break
        }
        val main = start(next!!) as MainActivity
        println("Main screen: ${shadowOf(main.webView).lastLoadedUrl}")
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("Started ${activityClass.simpleName}")
        return activity
    }
}
