/*
 * Runs splash through to login and checks that the terminal field shows the catalogue's terminal
 * ID.
 */
package com.app.revenda

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashLoadsStartupDataAndLoginShowsTerminal() {
        val login = splashToLogin()
        // The ID is compared as text, as the field holds it.
        assertEquals(TestApp.terminal["ID"].toString(), login.findViewById<TextView>(R.id.ed_terminal).text.toString())
    }
}
