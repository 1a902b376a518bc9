/*
 * Shows the school's events in a list loaded from the server when the screen opens, and shows an
 * event's title and content in a dialog when it is tapped. The progress bar hides on any answer,
 * and a successful empty result shows lblEmptyEvents.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.EventAdapter
import com.obvaria.sbt_integration.model.EventModel
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import kotlinx.android.synthetic.main.activity_calendar.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The calendar of the school's events (side menu and bottom bar). A tap on an event shows its content. */
class CalendarActivity : AppCompatActivity(), EventAdapter.ClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        imgClose.setOnClickListener { finish() }

        // Starts empty, and swapData fills it when the list arrives.
        val adapter = EventAdapter(ArrayList(), this)
        adapter.setClickListener(this)
        recyEvents.layoutManager = LinearLayoutManager(this)
        recyEvents.adapter = adapter

        // With no client from buildApiClient, nothing is requested.
        buildApiClient(this)?.getEvents()?.enqueue(object : Callback<List<EventModel>> {
            override fun onResponse(call: Call<List<EventModel>>, response: Response<List<EventModel>>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // A successful answer is taken to carry a body.
                    val events = ArrayList(response.body()!!)
                    adapter.swapData(events)
                    lblEmptyEvents.visibility = if (events.isEmpty()) View.VISIBLE else View.GONE
                }
            }

            // On failure the list stays empty and the empty label stays hidden.
            override fun onFailure(call: Call<List<EventModel>>, t: Throwable) {
                progressBar.visibility = View.GONE
                showFailToast(this@CalendarActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * The close button has no listener, so it only dismisses the dialog.
     */
    override fun onEventClick(v: View, position: Int, event: EventModel) {
        AlertDialog.Builder(this)
            .setTitle(event.title)
            .setMessage(event.content)
            .setPositiveButton(R.string.close, null)
            .show()
    }
}
