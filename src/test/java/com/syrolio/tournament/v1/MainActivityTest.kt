/*
 * Checks which page MainActivity loads. Without an extra it loads the default site. A target_url
 * is loaded at launch, and a later intent delivered to the running instance replaces siteUrl and
 * reloads the page.
 */
package com.syrolio.tournament.v1

import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun mainIntent(targetUrl: String) =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("target_url", targetUrl)

    @Test
    fun withoutTargetUrlLoadsTheSite() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://games.example/", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun targetUrlIsLoadedOnStartAndInTheRunningInstance() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, mainIntent("https://games.example/a")).setup()
        val main = controller.get()
        assertEquals("https://games.example/a", shadowOf(main.webView).lastLoadedUrl)

        // newIntent delivers onNewIntent to the same activity instance, so the new URL must
        // replace siteUrl and be loaded without recreating the activity.
        controller.newIntent(mainIntent("https://games.example/b"))
        assertEquals("https://games.example/b", main.siteUrl)
        assertEquals("https://games.example/b", shadowOf(main.webView).lastLoadedUrl)
    }
}
