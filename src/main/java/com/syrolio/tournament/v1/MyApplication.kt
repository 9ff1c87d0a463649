/*
 * Runs once at process start. It creates the notification channel that MyFirebaseService posts to
 * by id, then starts Firebase and OneSignal in that order. A Firebase start-up exception is
 * swallowed, so OneSignal still starts.
 */
package com.syrolio.tournament.v1

import android.app.Application
import android.content.Context

import com.google.firebase.FirebaseApp
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel

class MyApplication : Application() {
    companion object {
        const val ONESIGNAL_REST_KEY = "YOUR_ONESIGNAL_REST_KEY"
        var currentOneSignalAppId = "YOUR_ONESIGNAL_APP_ID"
    }

    override fun onCreate() {
        super.onCreate()
        
        // Create the high-importance channel used for heads-up alerts
        createHighPriorityNotificationChannel()
        
        try {
            FirebaseApp.initializeApp(this)
        } catch (e: Exception) {
            // Startup continues without Firebase
        }
        
        // Enable verbose OneSignal logging
        OneSignal.Debug.logLevel = LogLevel.VERBOSE

        // Reads currentOneSignalAppId at this moment, so changing the var after onCreate does not
        // affect this initialization.
        OneSignal.initWithContext(this, currentOneSignalAppId)
    }

    private fun createHighPriorityNotificationChannel() {
        // Channels exist only from API 26; below that, the builders' channel id is ignored and
        // each notification's own priority and defaults apply.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // MyFirebaseService's builders use this same id; on API 26+ a notification posted to a
            // channel that was never created is not shown.
            val channelId = "fcm_default_channel"
            val channelName = "Important Notifications"
            val channelDescription = "High priority notifications, match updates, and calls"
            val importance = android.app.NotificationManager.IMPORTANCE_HIGH
            
            val channel = android.app.NotificationChannel(channelId, channelName, importance).apply {
                description = channelDescription
                enableLights(true)
                lightColor = android.graphics.Color.parseColor("#7F00FF")
                enableVibration(true)
                // The pattern alternates off and on in milliseconds: wait 0, vibrate 500, pause
                // 250, vibrate 500.
                vibrationPattern = longArrayOf(0, 500, 250, 500)
                setShowBadge(true)
            }
            
            // The safe cast means a missing manager skips channel creation silently. Creating an
            // existing id again on later launches updates only name and description, not
            // importance, lights or vibration.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
