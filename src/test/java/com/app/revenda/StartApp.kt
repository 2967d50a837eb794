package com.app.revenda

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (`mvn -B -Pstart test`): the app launched as its users launch it, up to the login screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val login = splashToLogin()
        val shot = screenshot(login, "login")
        println("Reached ${login.javaClass.simpleName}; terminal field: " +
                "'${login.findViewById<TextView>(R.id.ed_terminal).text}'; screenshot: ${shot.absolutePath}")
    }
}
