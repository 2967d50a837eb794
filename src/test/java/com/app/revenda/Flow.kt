package com.app.revenda

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.app.revenda.ui.login.LoginActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.ui.splash.SplashActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Runs the main looper (the app's network and timers answer on other threads) until [done] holds. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for [from] to start an activity of class [to] (other intents, such as permission requests, pass by) and creates it. */
fun <T : Activity> follow(from: Activity, to: Class<T>, timeoutMs: Long = 30_000): T {
    val app = shadowOf(from.application)
    var intent: Intent? = null
    idleUntil(timeoutMs) {
        intent = app.nextStartedActivity?.takeIf { it.component?.className == to.name }
        intent != null
    }
    return Robolectric.buildActivity(to, intent).setup().get()
}

/** Launches the launcher activity and follows it to the screen it opens (the login screen). */
fun splashToLogin(): LoginActivity =
    follow(Robolectric.buildActivity(SplashActivity::class.java).setup().get(), LoginActivity::class.java)

/** Splash, then the login with the stand-in terminal's password, up to the main screen. */
fun loginToMain(): MainActivity {
    val login = splashToLogin()
    login.findViewById<EditText>(R.id.ed_password).setText(TestApp.terminal["SENHA"].toString())
    login.findViewById<Button>(R.id.bt_login).performClick()
    return follow(login, MainActivity::class.java)
}

fun screenshot(activity: Activity, name: String): File {
    shadowOf(Looper.getMainLooper()).idle()
    val root = activity.window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
