package com.syrolio.tournament.v1

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * Main screen: shows the tournament site in a WebView. A "target_url" extra (from a tapped alert or
 * an accepted call) replaces siteUrl and is loaded, on a new start and in the running instance.
 */
class MainActivity : AppCompatActivity() {
    lateinit var webView: WebView
    var siteUrl = "https://games.example/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Links open inside the app instead of a browser
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        takeTargetUrl(intent)
        loadSiteUrl()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (takeTargetUrl(intent)) loadSiteUrl()
    }

    private fun takeTargetUrl(intent: Intent?): Boolean {
        val targetUrl = intent?.getStringExtra("target_url")
        if (targetUrl.isNullOrBlank()) return false
        siteUrl = targetUrl
        return true
    }
}
