/*
 * Builds OneSignal notification payloads and passes them through OneSignal's notification
 * lifecycle service, which calls the app's extension. Match-call payloads must prevent the default
 * alert. They either open the call screen directly or, in the background, post a full-screen
 * alert. Any other payload must leave OneSignal's default handling unchanged.
 */
package com.syrolio.tournament.v1

import android.app.NotificationManager

import com.onesignal.OneSignal
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.internal.Notification
import com.onesignal.notifications.internal.NotificationReceivedEvent
import com.onesignal.notifications.internal.lifecycle.INotificationLifecycleService

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Pushes go through OneSignal's own lifecycle service, which finds the extension in the manifest. */
@RunWith(RobolectricTestRunner::class)
class NotificationServiceExtensionTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun receive(additionalData: JSONObject): NotificationReceivedEvent {
        // The custom value is serialized to a string holding a notification id under i and the
        // additional data under a, and the notification is built from that payload.
        val payload = JSONObject().put("custom", JSONObject().put("i", "n-1").put("a", additionalData).toString())
        val event = NotificationReceivedEvent(app, Notification(payload, Time()))
        OneSignal.services.getService(INotificationLifecycleService::class.java).externalRemoteNotificationReceived(event)
        return event
    }

    @Test
    fun callPayloadOpensCallScreenInsteadOfTheAlert() {
        val event = receive(JSONObject().put("action_type", "incoming_match_call").put("match_title", "Final"))
        assertTrue(event.isPreventDefault)
        // The payload gives only match_title, so the caller name and match URL are the defaults
        // filled in by the extension.
        assertCallScreen(shadowOf(app).nextStartedActivity, "Sample Event Support", "Final", "https://play.example/user/matches.php")

        inBackground()
        // The second call arrives in the background. It still prevents the default alert, but it
        // posts a full-screen notification instead of starting the activity. single() also shows
        // that the first call posted nothing.
        assertTrue(receive(JSONObject().put("action_type", "incoming_match_call")).isPreventDefault)
        assertNull(shadowOf(app).nextStartedActivity)
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(alert.fullScreenIntent).savedIntent.component!!.className)
    }

    @Test
    fun otherPayloadKeepsTheDefaultAlert() {
        val event = receive(JSONObject().put("action_type", "news"))
        // Any other action_type leaves isPreventDefault false, so OneSignal shows its own alert
        // and no screen is opened.
        assertFalse(event.isPreventDefault)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
