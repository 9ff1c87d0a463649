/*
 * Feeds messages to MyFirebaseService.onMessageReceived and checks where each one goes. A call
 * request opens IncomingCallActivity directly in the foreground. In the background it posts a
 * full-screen alert instead. Any other data message posts an alert whose tap loads its url in
 * MainActivity. A notification message without a title uses the app name. The top-level helpers
 * inBackground and assertCallScreen are shared with NotificationServiceExtensionTest.
 */
package com.syrolio.tournament.v1

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Process

import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FirebaseMessageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read returns the notifications posted so far, not a snapshot taken
     * when the test was built.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Delivers a message as Firebase does: data keys as they are, notification fields as gcm.n.*. */
    private fun receive(vararg fields: Pair<String, String>) {
        val bundle = Bundle()
        fields.forEach { (key, value) -> bundle.putString(key, value) }
        // setupService creates and starts a new service instance on every call, so no state
        // carries over between received messages.
        Robolectric.setupService(MyFirebaseService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun callRequestOpensCallScreenWithPayloadAndDefaults() {
        // No match_title or voice_url is sent, so the checks below expect the service's defaults
        // for them.
        receive("action_type" to "incoming_match_call", "caller_name" to "Coach", "match_url" to "https://games.example/m/9")
        assertCallScreen(shadowOf(app).nextStartedActivity, "Coach", "ম্যাচ শুরু হয়েছে", "https://games.example/m/9")
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun callRequestInBackgroundPostsFullScreenCallAlert() {
        // The process is marked as cached, so starting an activity from the service is blocked and
        // the full-screen notification path is used instead.
        inBackground()
        receive("action_type" to "incoming_match_call", "caller_name" to "Coach")
        assertNull(shadowOf(app).nextStartedActivity)
        val alert = notifications.single()
        assertEquals("Coach", shadowOf(alert).contentTitle)
        // Without a match_url in the payload, the call intent carries the service's default
        // matches page.
        assertCallScreen(shadowOf(alert.fullScreenIntent).savedIntent, "Coach", "ম্যাচ শুরু হয়েছে", "https://play.example/user/matches.php")
    }

    @Test
    fun dataMessagePostsAlertWhoseTapLoadsTargetUrl() {
        receive("title" to "Round 2", "message" to "Starts now", "url" to "https://games.example/r/2")
        val alert = notifications.single()
        assertEquals("fcm_default_channel", alert.channelId)
        assertEquals("Round 2", shadowOf(alert).contentTitle)
        assertEquals("Starts now", shadowOf(alert).contentText)

        val tap = shadowOf(alert.contentIntent).savedIntent
        // Starting MainActivity with the tap intent shows that the message's url key arrives as
        // the target_url that MainActivity loads.
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://games.example/r/2", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun notificationWithoutTitleFallsBackToAppName() {
        // Setting gcm.n.e to 1 makes RemoteMessage treat the bundle as having a notification part,
        // with gcm.n.body as its body and no title.
        receive("gcm.n.e" to "1", "gcm.n.body" to "Body text")
        val alert = notifications.single()
        assertEquals(app.getString(R.string.app_name), shadowOf(alert).contentTitle)
        assertEquals("Body text", shadowOf(alert).contentText)
    }
}

/** No activity of the app is visible, so Android 10 and later block activity starts. */
fun inBackground() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
    .setProcesses(listOf(RunningAppProcessInfo().apply { pid = Process.myPid(); importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))

/** The call screen is opened from outside an activity, with the payload's fields or their defaults. */
fun assertCallScreen(call: Intent, callerName: String, matchTitle: String, matchUrl: String) {
    assertEquals(IncomingCallActivity::class.java.name, call.component!!.className)
    // The flags are compared exactly, so adding or dropping any flag on the call intent fails
    // every caller of this helper.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP, call.flags)
    assertEquals(callerName, call.getStringExtra("caller_name"))
    assertEquals(matchTitle, call.getStringExtra("match_title"))
    assertEquals(matchUrl, call.getStringExtra("match_url"))
    assertEquals("https://play.example/assets/sounds/voice_reminder.mp3", call.getStringExtra("voice_url"))
}
