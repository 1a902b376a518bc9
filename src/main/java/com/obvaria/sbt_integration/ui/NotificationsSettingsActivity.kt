/*
 * Shows the user's notification settings as switches and sends each change as soon as the user
 * makes it. toggle binds a switch to a value, a request builder and a setter. The switch shows the
 * value and a change sends a request. A success stores the new value in userLogged, and a refusal
 * or network failure flips the switch back without sending again. The four module switches each
 * post the full set of four through modules.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import kotlinx.android.synthetic.main.activity_notifications_settings.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The user's notification settings, as Login carries them (1 on, 0 off). The four school-bus
 * alerts each have their own toggle endpoint; the module notifications are sent together. A change
 * the server refuses is undone on screen.
 */
class NotificationsSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications_settings)
        // Both are required, so the screen throws without a logged-in user or a client.
        val user = userLogged!!
        val api = buildApiClient(this)!!

        imgClose.setOnClickListener { finish() }

        toggle(swOneStop, user.oneStopNotifications, { api.postOneStopAwayNotification(it) }) { user.oneStopNotifications = it }
        toggle(swDestination, user.destinationNotifications, { api.postDestinationNotification(it) }) { user.destinationNotifications = it }
        toggle(swRouteStart, user.routeStartNotifications, { api.postStartNotification(it) }) { user.routeStartNotifications = it }
        toggle(swChildState, user.childStateChangeNotification, { api.postChildStateNotification(it) }) { user.childStateChangeNotification = it }

        // modules reads all four module switches, which already show the change when the listener
        // runs, and the added pair overrides the changed key. Turning News on sends
        // moduleNewsTrakcerNotifications as "1" with the other three as the switches show them.
        // The values sent come from the switches, not from user.
        toggle(swBusTracker, user.moduleBusTrackerNotifications, { api.postUpdateNotificationsSettings(modules(user, "moduleBusTrackerNotifications", it)) }) { user.moduleBusTrackerNotifications = it }
        toggle(swAttendance, user.moduleAttendanceTrackerNotifications, { api.postUpdateNotificationsSettings(modules(user, "moduleAttendanceTrackerNotifications", it)) }) { user.moduleAttendanceTrackerNotifications = it }
        toggle(swNews, user.moduleNewsTrakcerNotifications, { api.postUpdateNotificationsSettings(modules(user, "moduleNewsTrakcerNotifications", it)) }) { user.moduleNewsTrakcerNotifications = it }
        toggle(swNotes, user.moduleNotesTrackerNotifications, { api.postUpdateNotificationsSettings(modules(user, "moduleNotesTrackerNotifications", it)) }) { user.moduleNotesTrackerNotifications = it }
    }

    /** The four module settings as the switches show them, with one of them changed. */
    private fun modules(user: Login, changed: String, status: Int): Map<String, String> = mapOf(
        "moduleBusTrackerNotifications" to (if (swBusTracker.isChecked) "1" else "0"),
        "moduleAttendanceTrackerNotifications" to (if (swAttendance.isChecked) "1" else "0"),
        "moduleNewsTrakcerNotifications" to (if (swNews.isChecked) "1" else "0"),
        "moduleNotesTrackerNotifications" to (if (swNotes.isChecked) "1" else "0")
    ) + (changed to status.toString())

    /** Shows the setting on the switch; a change is sent, and kept in the user once the server has it. */
    private fun toggle(switch: Switch, value: Int, send: (Int) -> Call<ResponseBody>, keep: (Int) -> Unit) {
        // Set before the listener is attached, so showing the stored value sends nothing.
        switch.isChecked = value == 1
        switch.setOnCheckedChangeListener { _, isChecked ->
            val status = if (isChecked) 1 else 0
            send(status).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // keep runs only on success, so on any other answer user keeps the old value.
                    if (response.isSuccessful) keep(status) else undo(getString(R.string.not_saved))
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) = undo(getString(R.string.connect_error))

                // If the server refuses turning a switch on (status 1), toggle is called with 0.
                // The switch goes off while it has no listener, then gets its listener back.
                private fun undo(message: String) {
                    showFailToast(message)
                    // Without this step, the flip back would fire the listener and send the
                    // opposite request.
                    switch.setOnCheckedChangeListener(null)
                    toggle(switch, 1 - status, send, keep)
                }
            })
        }
    }
}
