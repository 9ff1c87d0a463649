/*
 * Tests IncomingCallActivity while the phone is locked. It checks that the screen shows over the
 * lock screen, that ringing and vibration start at launch and stop on accept or decline, and when
 * the match page opens. Accept opens it at once, or only after a voice clip finishes. Media info
 * registered with ShadowMediaPlayer for each data source decides whether a player can be prepared,
 * how long it plays, or whether it throws.
 */
package com.syrolio.tournament.v1

import android.app.KeyguardManager
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.widget.TextView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vibrator: Vibrator get() = app.getSystemService(VibratorManager::class.java).defaultVibrator

    @Before
    fun lockThePhone() {
        // The keyguard is locked before every test, so the activity is visible only if it asks to
        // be shown when locked.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    private fun call(vararg extras: Pair<String, String>): IncomingCallActivity {
        val intent = Intent(app, IncomingCallActivity::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // setup() drives the activity through create, start and resume, so ringing has already
        // started when this returns.
        return Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
    }

    private fun openedMatchUrl(activity: IncomingCallActivity): String? {
        // Returns null when nothing was started. Otherwise it checks that the started screen is
        // MainActivity, opened with exactly NEW_TASK and CLEAR_TOP, and returns its target_url.
        val next = shadowOf(activity).nextStartedActivity ?: return null
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
        return next.getStringExtra("target_url")
    }

    @Test
    fun showsCallerOverLockScreenAndAcceptWithoutVoiceOpensDefaultMatchPageAtOnce() {
        val activity = call("caller_name" to "Coach", "match_title" to "Final")
        assertTrue(shadowOf(activity).showWhenLocked)
        assertEquals("Coach", activity.findViewById<TextView>(R.id.tvCallerName).text.toString())
        assertEquals("Final", activity.findViewById<TextView>(R.id.tvMatchTitle).text.toString())
        // No ringtone media is known here, so the player cannot be created: vibration still runs
        assertTrue(shadowOf(vibrator).isVibrating)

        activity.findViewById<View>(R.id.btnAccept).performClick()
        // No match_url extra was given, so accept falls back to the activity's own default matches
        // page. No voice_url was given either, so there is no wait.
        assertEquals("https://games.example/user/matches.php", openedMatchUrl(activity))
        assertFalse(shadowOf(vibrator).isVibrating)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ringsUntilDeclined() {
        val ringtone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        // Registers the default ringtone as 5000 ms of media with no preparation delay, so the
        // ringing player can be created and started.
        ShadowMediaPlayer.addMediaInfo(ringtone, ShadowMediaPlayer.MediaInfo(5000, 0))
        val players = mutableListOf<MediaPlayer>()
        // Collects every player that gets created; single() below then proves that setup created
        // exactly one, the ringer.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }

        val activity = call("match_url" to "https://games.example/m/1")
        val ringer = players.single()
        assertTrue(ringer.isLooping)
        assertTrue(ringer.isPlaying)
        assertTrue(shadowOf(vibrator).isVibrating)
        // The pattern waits 0 ms, vibrates for 1000 ms and pauses for 1000 ms. A repeat index of 0
        // loops the whole pattern until it is cancelled.
        assertArrayEquals(longArrayOf(0, 1000, 1000), shadowOf(vibrator).pattern)
        assertEquals(0, shadowOf(vibrator).repeat)

        activity.findViewById<View>(R.id.btnDecline).performClick()
        // END is the state a player reaches once it is released, so decline both stops and frees
        // the ringer.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringer).state)
        assertFalse(shadowOf(vibrator).isVibrating)
        assertTrue(activity.isFinishing)
        assertNull(openedMatchUrl(activity))
    }

    @Test
    fun acceptWithVoiceOpensMatchPageOnlyAfterTheClip() {
        val voiceUrl = "https://play.example/voice.mp3"
        // The voice clip lasts 2000 ms, so the match page may only open once that time has passed
        // on the looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), ShadowMediaPlayer.MediaInfo(2000, 0))
        val activity = call("match_url" to "https://games.example/m/2", "voice_url" to voiceUrl)

        activity.findViewById<View>(R.id.btnAccept).performClick()
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertNull(openedMatchUrl(activity))
        assertFalse(activity.isFinishing)

        // The clock is now at 2500 ms, past the clip's end, so its completion opens the match page
        // and finishes the activity.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertEquals("https://games.example/m/2", openedMatchUrl(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptWithVoiceThatCannotBeSetUpOpensMatchPageAtOnce() {
        val voiceUrl = "https://play.example/broken.mp3"
        // setDataSource now throws for this clip, so accept cannot wait for a completion and opens
        // the match page in the same step.
        ShadowMediaPlayer.addException(DataSource.toDataSource(voiceUrl), IOException("unreadable"))
        val activity = call("match_url" to "https://games.example/m/3", "voice_url" to voiceUrl)

        activity.findViewById<View>(R.id.btnAccept).performClick()
        assertEquals("https://games.example/m/3", openedMatchUrl(activity))
    }
}
