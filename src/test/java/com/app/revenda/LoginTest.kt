package com.app.revenda

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun terminalPasswordOpensMainScreen() {
        loginToMain()
    }
}
