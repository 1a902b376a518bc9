/*
 * Receives the nearby-routes search result. A successful reply replaces activity.routesNear and
 * has the activity draw the routes in the dialog's recycler, while an unsuccessful reply leaves
 * the previous routes in place and shows no message.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.model.RouteBooking
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RouteSearchCallback(
    private val activity: BookingServiceActivity,
    private val recyRoutes: RecyclerView,
    private val dialogConfirm: Dialog,
    private val progressBar: ProgressBar,
    private val txtPostCode: EditText
) : Callback<ArrayList<RouteBooking>> {

    override fun onResponse(
        call: Call<ArrayList<RouteBooking>>,
        response: Response<ArrayList<RouteBooking>>
    ) {

        if (response.isSuccessful) {
            activity.routesNear = response.body()!!
            activity.drawRoutes(recyRoutes, dialogConfirm)
        }

        // This runs after both successful and unsuccessful replies, as onFailure does too. It
        // hides the spinner and lets the postcode field take focus again for another search.
        progressBar.visibility = View.GONE

        txtPostCode.isFocusableInTouchMode = true
    }

    override fun onFailure(call: Call<ArrayList<RouteBooking>>, t: Throwable) {
        progressBar.visibility = View.GONE

        txtPostCode.isFocusableInTouchMode = true
    }
}
