/*
 * Handles FCM token refreshes and messages. Tokens go to sendRegistrationToServer, which picks a
 * user id, skips repeats found in the companion's process-wide memo, and POSTs JSON on a new
 * thread, saving the id on HTTP 200. Messages with action_type incoming_match_call, and the same
 * OneSignal payloads via NotificationServiceExtension, go through showIncomingCall. Other messages
 * become a heads-up notification that opens MainActivity, optionally with target_url. Both alert
 * paths post to fcm_default_channel, which MyApplication creates.
 */
package com.syrolio.tournament.v1

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class MyFirebaseService : FirebaseMessagingService() {

    companion object {
        /** Settable, so a test or a person can point registration at a stand-in on this machine. */
        var NOTIFICON_API_URL = "https://notify.example/api/v1/players"
        const val NOTIFICON_APP_ID = "YOUR_NOTIFICON_APP_ID"

        /**
         * Process-wide memo of the last ID and token the server accepted. It is lost when the
         * process dies, so a restart re-registers once.
         */
        private var lastSyncedExternalId = ""
        private var lastSyncedToken = ""

        /** Id of the call alert that stands in for the call screen; the screen clears it. */
        const val CALL_NOTIFICATION_ID = 1

        /**
         * Opens the call screen. From Android 10 an app in the background may not start an
         * activity, so there it comes as a full-screen call alert instead.
         */
        fun showIncomingCall(context: Context, intent: Intent) {
            // getMyMemoryState fills this object with the current process's state. importance
            // IMPORTANCE_FOREGROUND means the app is in the foreground.
            val process = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(process)
            // For example, on Android 9 it always starts directly. On Android 12 with the app in
            // the background, it falls through to the full-screen alert.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                context.startActivity(intent)
                return
            }
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer
            // call's extras replace the older one's.
            val pendingIntent = PendingIntent.getActivity(context, CALL_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Title and text come from the intent extras; if they are absent, the alert shows with
            // an empty title or text.
            val builder = NotificationCompat.Builder(context, "fcm_default_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra("caller_name"))
                .setContentText(intent.getStringExtra("match_title"))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A fixed id means a new call alert replaces the previous one instead of stacking.
            notificationManager.notify(CALL_NOTIFICATION_ID, builder.build())
        }

        /**
         * This overload passes no Context and no callback, so no saved id is read, nothing is
         * saved and no result is reported.
         */
        fun sendRegistrationToServer(token: String, externalId: String = "") {
            sendRegistrationToServer(null, token, externalId, null)
        }

        /**
         * onResult gets (success, HTTP status or -1, response body or error text). After the
         * request it is invoked on the worker thread, not the main thread.
         */
        fun sendRegistrationToServer(context: Context? = null, token: String, externalId: String = "", onResult: ((Boolean, Int, String) -> Unit)? = null) {
            if (token.isBlank()) {
                // A blank token fails at once, on the caller's thread, before any id lookup.
                onResult?.invoke(false, -1, "FCM Token is empty")
                return
            }
            // A null context gives null prefs, so savedId is "" and the id is never persisted.
            val prefs = context?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val savedId = prefs?.getString("user_id", "") ?: ""
            // Blank or guest_ ids defer to the saved id. "guest_x" with saved "42" gives "42". ""
            // with nothing saved gives "". A real id such as "u7" wins over any saved id.
            val finalExternalId = if (externalId.isBlank() || externalId.startsWith("guest_")) {
                savedId.ifBlank { externalId }
            } else {
                externalId
            }
            // A model of "Pixel 7 Pro" becomes pixel_7_pro, giving guest_pixel_7_pro; devices of
            // the same model share that guest id.
            val deviceId = Build.MODEL.replace(" ", "_").lowercase()
            val userId = finalExternalId.ifBlank { "guest_$deviceId" }

            // Skips when this ID already registered this token in this process; onResult is not
            // called on this path.
            if (userId == lastSyncedExternalId && token == lastSyncedToken && lastSyncedExternalId.isNotBlank()) {
                return
            }

            // The request runs on a fresh thread because Android forbids network I/O on the main
            // thread.
            Thread {
                try {
                    val url = URL(NOTIFICON_API_URL)
                    val urlConnection = url.openConnection() as HttpURLConnection
                    // Connect and read each time out after 15 s; a timeout throws into the catch
                    // and reports (false, -1, message).
                    urlConnection.connectTimeout = 15000
                    urlConnection.readTimeout = 15000
                    urlConnection.requestMethod = "POST"
                    urlConnection.setRequestProperty("Content-Type", "application/json")
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
                    urlConnection.doOutput = true

                    // The token and userId are each written under several keys; the server may
                    // read any of them.
                    val payload = JSONObject().apply {
                        put("app_id", NOTIFICON_APP_ID)
                        put("token", token)
                        put("fcm_token", token)
                        put("fcm_device_token", token)
                        put("player_id", token)
                        put("external_id", userId)
                        put("external_user_id", userId)
                        put("user_id", userId)
                        put("uid", userId)
                        put("id", userId)
                        put("device_type", "android")
                        put("platform", "android")
                        put("device_model", Build.MODEL)
                        put("model", Build.MODEL)
                        put("os_version", Build.VERSION.RELEASE)
                        // app_version is this fixed literal, not read from the installed package.
                        put("app_version", "11.0")
                    }

                    // Writing and closing the body sends the request; responseCode then waits for
                    // the status line.
                    urlConnection.outputStream.use { os ->
                        os.write(payload.toString().toByteArray())
                    }

                    val statusCode = urlConnection.responseCode
                    // Only exactly 200 counts. A 201, for example, reads the error stream, which
                    // is null for 2xx, so the body becomes "HTTP 201 Error" and the result is
                    // failure.
                    val responseBody = if (statusCode == HttpURLConnection.HTTP_OK) {
                        urlConnection.inputStream.bufferedReader().use { it.readText() }
                    } else {
                        urlConnection.errorStream?.bufferedReader()?.use { it.readText() } ?: "HTTP $statusCode Error"
                    }
                    Log.d("NOTIFICON", "Token registration response code: $statusCode for ID: $userId")
                    val isSuccess = statusCode == HttpURLConnection.HTTP_OK
                    if (isSuccess) {
                        // The memo updates only on success, so after a failure the next call with
                        // the same pair tries again.
                        lastSyncedExternalId = userId
                        lastSyncedToken = token
                        // Save successfully synced ID to SharedPreferences
                        prefs?.edit()?.putString("user_id", userId)?.apply()
                    }
                    onResult?.invoke(isSuccess, statusCode, responseBody)
                } catch (e: Exception) {
                    Log.e("NOTIFICON", "Error sending token to Notificon: ${e.message}")
                    // The message falls back from localized to plain to a fixed text, because
                    // exception messages may be null.
                    onResult?.invoke(false, -1, e.localizedMessage ?: e.message ?: "Network error")
                }
            }.start()
        }
    }

    /**
     * No Context or id is passed, so this path always registers as guest_<model> and saves
     * nothing.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("NOTIFICON", "New FCM Token generated")
        sendRegistrationToServer(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A data payload may request the incoming match call screen
        if (remoteMessage.data.isNotEmpty()) {
            // Only the data map is checked for a call request; a notification-only message goes
            // straight to the heads-up path.
            val actionType = remoteMessage.data["action_type"]
            // Call requests open IncomingCallActivity, or its call alert in the background, and skip
            // the normal notification.
            if (actionType == "incoming_match_call") {
                // Missing fields fall back to fixed defaults, so IncomingCallActivity always
                // receives all four extras.
                val incomingIntent = Intent(this, IncomingCallActivity::class.java).apply {
                    putExtra("caller_name", remoteMessage.data["caller_name"] ?: "Sample Support")
                    putExtra("match_title", remoteMessage.data["match_title"] ?: "ম্যাচ শুরু হয়েছে")
                    putExtra("match_url", remoteMessage.data["match_url"] ?: "https://play.example/user/matches.php")
                    putExtra("voice_url", remoteMessage.data["voice_url"] ?: "https://play.example/assets/sounds/voice_reminder.mp3")
                    // NEW_TASK is needed because the activity is started from a service context,
                    // not from an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                showIncomingCall(this, incomingIntent)
                return
            }
        }

        // Extract title and message from either standard notification or data-only payload
        val notification = remoteMessage.notification
        // Title falls back from the notification block, to data "title", to the app name. With a
        // notification payload, FCM calls this method only while the app is in the foreground.
        val title = notification?.title 
            ?: remoteMessage.data["title"] 
            ?: getString(R.string.app_name)
            
        // Message tries "message" before "body"; if neither exists, the notification shows only a
        // title.
        val message = notification?.body 
            ?: remoteMessage.data["message"] 
            ?: remoteMessage.data["body"] 
            ?: ""
            
        // An empty targetUrl means MainActivity gets no target_url extra.
        val targetUrl = remoteMessage.data["target_url"] 
            ?: remoteMessage.data["url"] 
            ?: ""

        // Show a standard Heads-Up notification (HUN)
        showHeadsUpNotification(title, message, targetUrl)
    }

    private fun showHeadsUpNotification(title: String, message: String, targetUrl: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            if (targetUrl.isNotBlank()) {
                putExtra("target_url", targetUrl)
            }
            // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing top MainActivity
            // through onNewIntent instead of creating a new instance.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // A time-based request code gives each notification its own PendingIntent, so each keeps
        // its own target_url. toInt keeps only the low 32 bits of the millisecond clock.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = "fcm_default_channel"
        
        // Build heads-up alert
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher) // App Icon
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // Enable sound, vibration and lights
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reading the clock again gives each notification a distinct id, so they stack rather than
        // replace. This id may differ from the request code by a millisecond; nothing here relies
        // on them matching.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
