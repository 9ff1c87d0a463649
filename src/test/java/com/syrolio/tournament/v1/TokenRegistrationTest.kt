/*
 * Tests MyFirebaseService.sendRegistrationToServer against a local HTTP server that records the
 * last body for each external id. Results arrive through a callback as ok, status code and body.
 * An accepted id is saved in app_prefs as user_id, and the same token for the same id is not sent
 * again. A saved id replaces a guest id. Blank tokens, HTTP errors and failed connections are
 * reported without saving anything. onNewToken registers the device under a guest id derived from
 * Build.MODEL.
 */
package com.syrolio.tournament.v1

import android.content.Context
import android.os.Build

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Registration against the Notificon stand-in in stubs/. IDs differ per test: the process memo lasts the run. */
@RunWith(RobolectricTestRunner::class)
class TokenRegistrationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val server = NotificonServer().also { MyFirebaseService.NOTIFICON_API_URL = it.url }

    @After
    fun stop() = server.close()

    private fun register(token: String, externalId: String, seconds: Long = 10): Triple<Boolean, Int, String>? {
        val results = LinkedBlockingQueue<Triple<Boolean, Int, String>>()
        MyFirebaseService.sendRegistrationToServer(app, token, externalId) { ok, code, body -> results.put(Triple(ok, code, body)) }
        // The callback may run on another thread, so the queue hands the result over. poll returns
        // null if no callback arrives in time, which is how a skipped send is detected.
        return results.poll(seconds, TimeUnit.SECONDS)
    }

    @Test
    fun newTokenRegistersTheDeviceAsGuest() {
        Robolectric.setupService(MyFirebaseService::class.java).onNewToken("token-new")
        // The guest id has spaces in the model name turned into underscores and is lowercased, so
        // a model named "Model X" gives guest_model_x.
        val id = "guest_" + Build.MODEL.replace(" ", "_").lowercase()
        // onNewToken registers in the background, so this waits up to about 10 s, in 100 ms steps,
        // for the server to record the player.
        for (wait in 1..100) if (server.players[id] == null) Thread.sleep(100)
        assertEquals("token-new", server.players[id]!!.getString("fcm_token"))
    }

    @Test
    fun acceptedIdIsSavedAndOnlyANewTokenIsSentAgain() {
        val (ok, code, _) = register("token-a", "user-a")!!
        assertTrue(ok)
        assertEquals(200, code)
        assertEquals("user-a", prefs.getString("user_id", ""))
        // Sending the same token for the same id again produces no callback within 1 s, so the
        // result is null.
        assertNull(register("token-a", "user-a", seconds = 1))
        assertTrue(register("token-a2", "user-a")!!.first)
        // The server keeps the last body it received for each id, so the new token replaces the
        // old one.
        assertEquals("token-a2", server.players["user-a"]!!.getString("token"))
    }

    @Test
    fun guestIdGivesWayToTheSavedOne() {
        // commit() writes synchronously, so the saved id is in place before the registration reads
        // it.
        prefs.edit().putString("user_id", "user-saved").commit()
        assertTrue(register("token-b", "guest_b")!!.first)
        assertTrue(server.players.containsKey("user-saved"))
        assertFalse(server.players.containsKey("guest_b"))
    }

    @Test
    fun blankTokenIsReportedAndNotSent() {
        // A token made only of whitespace counts as blank. It is reported as false, -1 with a
        // message, and no request is made.
        assertEquals(Triple(false, -1, "FCM Token is empty"), register(" ", "user-c"))
        assertTrue(server.players.isEmpty())
    }

    @Test
    fun failuresReportTheErrorAndSaveNothing() {
        // HttpServer answers a path outside its registered context with 404 Not Found, and that
        // status and body are passed through to the callback.
        MyFirebaseService.NOTIFICON_API_URL = server.url.replace("/players", "/missing")
        val (ok, code, body) = register("token-d", "user-d")!!
        assertFalse(ok)
        assertEquals(404, code)
        assertTrue(body.contains("Not Found"))

        // When no connection can be made there is no HTTP status, so the failure is reported with
        // code -1.
        MyFirebaseService.NOTIFICON_API_URL = "http://127.0.0.1:1/api/v1/players"
        assertEquals(-1, register("token-d", "user-d")!!.second)
        // Neither failure saved an id, so user_id still reads as the default empty string.
        assertEquals("", prefs.getString("user_id", ""))
    }
}
