/*
 * Checks that launching SplashActivity inflates its layout with the updater container.
 */
package com.app.revenda

import android.widget.LinearLayout
import com.app.revenda.ui.splash.SplashActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Test
    fun launcherShowsSplashLayout() {
        // setup runs the activity through create, start and resume.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.findViewById<LinearLayout>(R.id.ll_updater))
    }
}
