package com.obvaria.sbt_integration

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.utils.setUserLogged
import com.karumi.dexter.Dexter
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** Each test runs against a fresh stub server, seeded from stubs/server/data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer().start()
        // as the platform does for every provider of the manifest
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.obvaria.sbt_integration.com.squareup.picasso")
    }

    @After
    fun stopServer() {
        server.stop()
        setUserLogged(null)
        // each test is a fresh start of the app: no permission request left pending by the last one
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until the condition holds: the server's replies come in on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Logs in as the app starts: LoginActivity's form and enter button, then the HomeActivity that
     * it starts (what it starts before, such as the tutorial, is passed over), built with that intent.
     */
    fun loginAs(username: String, password: String = "1234"): HomeActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.txtUsername).setText(username)
        login.findViewById<EditText>(R.id.txtPassword).setText(password)
        login.findViewById<Button>(R.id.btnEnter).performClick()
        var home: Intent? = null
        waitFor("HomeActivity to start") {
            home = generateSequence { shadowOf(login).nextStartedActivity }.toList()
                .firstOrNull { it.component?.className == HomeActivity::class.java.name }
            home != null
        }
        return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
    }
}
