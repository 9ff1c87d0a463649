/*
 * Checks that the app starts correctly under Robolectric. The application must create a
 * high-importance default notification channel and initialize OneSignal. The splash screen must
 * step its status text as simulated time passes, and it may open the main screen only after its
 * last step.
 */
package com.syrolio.tournament.v1

import android.app.NotificationManager
import android.view.View
import android.widget.TextView

import com.onesignal.OneSignal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationCreatesChannelAndInitsOneSignal() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        // getNotificationChannel returns null for an id that was never created, so a missing
        // channel fails on the next line with an exception rather than with an assertion message.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("fcm_default_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(OneSignal.isInitialized)
    }

    @Test
    fun splashAdvancesWithTheClockThenOpensMain() {
        // With the choreographer paused, frame callbacks and animations run only when the idle
        // calls below move the clock, so each status change happens at a fixed simulated time.
        ShadowChoreographer.setPaused(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val status = splash.findViewById<TextView>(R.id.systemStatus)
        val bar = splash.findViewById<View>(R.id.loadingProgress)

        // The idle times add up: 100 ms shows the first status, 1500 ms the second and 3400 ms the
        // third.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals("Initializing Secure Link...", status.text.toString())
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
        assertEquals("Verifying Encryption...", status.text.toString())
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
        assertEquals("Launching Platform...", status.text.toString())
        // The bar's width is 240 dp converted to pixels, which is 240 px at density 1.0.
        assertEquals((240 * splash.resources.displayMetrics.density).toInt(), bar.layoutParams.width)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // At 3500 ms in total, MainActivity is started and the splash finishes, so the hand-off
        // falls between 3400 and 3500 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
