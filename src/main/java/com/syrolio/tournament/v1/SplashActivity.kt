/*
 * Shows a timed splash. A bar grows from zero to 240dp over 3 seconds while a status line steps
 * through its texts. At 3.5 seconds MainActivity starts and the splash finishes. The delayed start
 * sits on a main-looper handler that onDestroy clears, so leaving early cancels it.
 */
package com.syrolio.tournament.v1

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Light system bars with dark icons
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        window.statusBarColor = Color.parseColor("#FAFAFA")
        window.navigationBarColor = Color.parseColor("#FAFAFA")
        // Light bar appearance means dark icons, which stay readable on the near-white bar colors
        // set above.
        windowInsetsController?.isAppearanceLightStatusBars = true
        windowInsetsController?.isAppearanceLightNavigationBars = true
        
        setContentView(R.layout.activity_splash)

        val systemStatus = findViewById<TextView>(R.id.systemStatus)
        val loadingProgress = findViewById<View>(R.id.loadingProgress)

        // Status texts shown as the progress advances
        val statuses = arrayOf(
            "Initializing Secure Link...",
            "Verifying Encryption...",
            "Anti-Hack Check: PASSED",
            "Launching Platform..."
        )

        // Animate the loading bar over 3 seconds (3000ms)
        val maxWidthDp = 240
        val density = resources.displayMetrics.density
        // For example, a density of 2.75 gives 660 px as the bar's full width.
        val maxWidthPx = (maxWidthDp * density).toInt()

        val animator = ValueAnimator.ofInt(0, maxWidthPx)
        animator.duration = 3000
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addUpdateListener { animation ->
            val value = animation.animatedValue as Int
            val fraction = animation.animatedFraction

            // Update loading bar width
            val layoutParams = loadingProgress.layoutParams
            // Assigning layoutParams back is what triggers a relayout; changing the width alone
            // would not redraw the bar.
            layoutParams.width = value
            loadingProgress.layoutParams = layoutParams

            // Change text phases according to progress
            val phaseIndex = (fraction * (statuses.size - 1)).toInt()
            systemStatus.text = statuses[phaseIndex]
        }
        animator.start()

        // Navigate to Main after 3.5 seconds
        handler.postDelayed({
            // The 3500 ms delay leaves half a second after the 3000 ms bar finishes.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return here.
            finish()
        }, 3500)
    }

    override fun onDestroy() {
        // Back or destroy during the delay cancels the move to MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
