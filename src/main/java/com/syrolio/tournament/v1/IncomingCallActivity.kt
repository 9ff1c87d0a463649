/*
 * Shows a full-screen incoming call over the lock screen, loops the default ringtone and vibrates
 * until the user answers or declines. On answer it may stream a voice clip before handing a match
 * link to MainActivity. onCreate reads the caller name, match title and two links from the
 * launching intent, starts ringing and wires both buttons. Each button stops the ringing first;
 * accept goes through playVoiceAndOpenMatch, which reaches openMatchPage either at once or when
 * the clip completes. onDestroy stops ringing again and releases the voice player.
 */
package com.syrolio.tournament.v1

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

class IncomingCallActivity : Activity() {
    /**
     * After onCreate this is never empty, because a missing or empty extra is replaced with a
     * fixed page link.
     */
    private var matchUrl: String = ""
    /**
     * When empty, accepting skips the clip and opens the match page at once.
     */
    private var voiceUrl: String = ""
    private var ringtonePlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var voicePlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // স্ক্রিন লক থাকা অবস্থাতেও কল দেখানোর জন্য উইন্ডো কনফিগারেশন
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager?.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        setContentView(R.layout.activity_incoming_call)
        // The screen is up, so the call alert that may have opened it goes.
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(MyFirebaseService.CALL_NOTIFICATION_ID)

        val tvCallerName = findViewById<TextView>(R.id.tvCallerName)
        val tvMatchTitle = findViewById<TextView>(R.id.tvMatchTitle)
        val btnAccept = findViewById<ImageButton>(R.id.btnAccept)
        val btnDecline = findViewById<ImageButton>(R.id.btnDecline)

        // ইন্টেন্ট থেকে ডাটা রিড করা
        intent?.let {
            // The hasExtra checks keep the layout's own text when an extra is absent.
            if (it.hasExtra("caller_name")) tvCallerName.text = it.getStringExtra("caller_name")
            if (it.hasExtra("match_title")) tvMatchTitle.text = it.getStringExtra("match_title")
            matchUrl = it.getStringExtra("match_url") ?: ""
            voiceUrl = it.getStringExtra("voice_url") ?: ""
        }

        // যদি ইডি পেজ ইউআর সেট না করা থাকে তাহলে আপনার ডিফল্ট ইউআর সেট করা হবে
        if (matchUrl.isEmpty()) {
            matchUrl = "https://games.example/user/matches.php"
        }

        startRinging()

        // কল কেটে দেওয়া (Decline)
        btnDecline.setOnClickListener {
            stopRinging()
            finish()
        }

        // কল রিসিভ করা (Accept)
        btnAccept.setOnClickListener {
            stopRinging()
            playVoiceAndOpenMatch()
        }
    }

    private fun startRinging() {
        // Any exception here is swallowed, so the call screen still shows without sound or
        // vibration.
        try {
            // ফোনের ডিফল্ট রিংটোন প্লে করা
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            // MediaPlayer.create returns null when the URI cannot be played, so the safe calls
            // below then do nothing while vibration still starts.
            ringtonePlayer = MediaPlayer.create(this, ringtoneUri)
            ringtonePlayer?.isLooping = true
            ringtonePlayer?.start()

            // ভাইব্রেশন চালু করা
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // The pattern is a 0 ms delay, 1000 ms on and 1000 ms off. Repeat index 0 loops it
            // from the start until cancel, giving a one-second buzz every two seconds.
            val pattern = longArrayOf(0, 1000, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        } catch (e: Exception) {}
    }

    private fun stopRinging() {
        try {
            // The player is stopped only while playing, then released and nulled. This lets
            // stopRinging run twice, once from a button and again from onDestroy, without touching
            // a released player.
            ringtonePlayer?.let {
                if (it.isPlaying) it.stop()
                it.release()
            }
            ringtonePlayer = null
            vibrator?.cancel()
        } catch (e: Exception) {}
    }

    private fun playVoiceAndOpenMatch() {
        if (voiceUrl.isNotEmpty()) {
            try {
                Toast.makeText(this, "\u0995\u09b2 \u09af\u09c1\u0995\u09cd\u09a4 \u09b9\u09df\u09c7\u099b\u09c7, \u09ad\u09df\u09c7\u09b8 \u09b6\u09c1\u09a8\u09c1\u09a8...", Toast.LENGTH_SHORT).show()
                // Speech content and voice-communication usage route the clip as call audio rather
                // than media.
                voicePlayer = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build()
                    )
                    setDataSource(voiceUrl)
                    // prepareAsync loads the stream without blocking the main thread. Playback
                    // starts in the prepared callback, and the match page opens only from the
                    // completion callback.
                    setOnPreparedListener { start() }
                    setOnCompletionListener {
                        openMatchPage()
                    }
                    prepareAsync()
                }
            } catch (e: Exception) {
                // If setting up the player throws, for example on a malformed link, the match page
                // opens without the clip.
                openMatchPage()
            }
        } else {
            openMatchPage()
        }
    }

    private fun openMatchPage() {
        try {
            val intent = Intent(this, MainActivity::class.java).apply {
                putExtra("target_url", matchUrl)
                // CLEAR_TOP clears any activities above an existing MainActivity in the task, and
                // the link arrives as the target_url extra.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
        } catch (e: Exception) {
            // If MainActivity cannot be started, the link is offered to any app that handles
            // ACTION_VIEW.
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(matchUrl)))
        }
        // finish runs after either start, so the call screen leaves the back stack.
        finish()
    }

    override fun onDestroy() {
        stopRinging()
        try {
            // Releases the voice player in case the activity ends while a clip is still loading or
            // playing.
            voicePlayer?.release()
        } catch (e: Exception) {}
        super.onDestroy()
    }
}
