package com.syrolio.tournament.v1

import android.content.Intent

import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension

/**
 * OneSignal hook. Call requests open the call screen (in the background, its call alert) instead
 * of the default notification, and every other payload keeps default display.
 */
class NotificationServiceExtension : INotificationServiceExtension {
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        val data = event.notification.additionalData
        if (data != null) {
            // optString yields "" for a missing key, so a payload without action_type falls
            // through to default display.
            val actionType = data.optString("action_type")
            if (actionType == "incoming_match_call") {
                val intent = Intent(event.context, IncomingCallActivity::class.java).apply {
                    putExtra("caller_name", data.optString("caller_name", "Sample Event Support"))
                    putExtra("match_title", data.optString("match_title", "ম্যাচ শুরু হয়েছে"))
                    putExtra("match_url", data.optString("match_url", "https://play.example/user/matches.php"))
                    putExtra("voice_url", data.optString("voice_url", "https://play.example/assets/sounds/voice_reminder.mp3"))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                MyFirebaseService.showIncomingCall(event.context, intent)
                event.preventDefault() // Prevent default system notification popup
            }
        }
    }
}
