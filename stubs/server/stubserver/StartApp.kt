// The start command of the README: starts the stub server and runs the app's launcher, LoginActivity,
// in Robolectric (its host), printing what each screen shows. With -Dlogin.user and -Dlogin.password
// it logs in too and prints the screen that follows.
package stubserver

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.LoginActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StubServer().start()
        // as the platform does for every provider of the manifest
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.obvaria.sbt_integration.com.squareup.picasso")
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            show(login)
            val user = System.getProperty("login.user") ?: return
            while (shadowOf(login).nextStartedActivity != null) Unit // what the screen opened by itself
            login.findViewById<EditText>(R.id.txtUsername).setText(user)
            login.findViewById<EditText>(R.id.txtPassword).setText(System.getProperty("login.password", ""))
            login.findViewById<View>(R.id.btnEnter).performClick()
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                val next = shadowOf(login).nextStartedActivity
                if (next != null) {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(next.component!!.className) as Class<Activity>
                    show(Robolectric.buildActivity(cls, next).setup().get())
                    return
                }
                Thread.sleep(20)
            }
            println("No next screen; the app says: " + (ShadowToast.getTextOfLatestToast() ?: "nothing"))
        } finally {
            server.stop()
        }
    }

    /** Prints the screen's class and the texts of its visible views, in layout order. */
    private fun show(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is EditText) println("  [${view.text.ifEmpty { view.hint ?: "" }}]")
            else if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }
}
