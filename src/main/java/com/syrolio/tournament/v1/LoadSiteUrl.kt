/*
 * Loads MainActivity's siteUrl into its webView; call it from MainActivity.
 */
package com.syrolio.tournament.v1

fun MainActivity.loadSiteUrl() {
    webView.loadUrl(siteUrl)
}
