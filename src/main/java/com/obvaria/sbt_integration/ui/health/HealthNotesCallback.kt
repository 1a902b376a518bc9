/*
 * Receives a chosen child's health notes, stores them on that child's object and asks the activity
 * to redraw the card with them. A failed status does nothing, and a network failure shows the
 * connection-error toast.
 */
package com.obvaria.sbt_integration.ui.health

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The health notes of the child that a teacher chose; the child's card is drawn with them.
 */
class HealthNotesCallback(private val child: ChildHealth, private val activity: HealthActivity) :
    Callback<ArrayList<HealthNote>> {
    override fun onResponse(call: Call<ArrayList<HealthNote>>, response: Response<ArrayList<HealthNote>>) {
        if (response.isSuccessful) {
            // The notes replace the child's earlier list before drawData reads it.
            child.healthNotes = response.body()!!
            activity.drawData(child, false)
        }
    }

    override fun onFailure(call: Call<ArrayList<HealthNote>>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
