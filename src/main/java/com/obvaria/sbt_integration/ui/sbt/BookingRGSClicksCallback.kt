package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the seat check before an order is added. An empty list means every chosen route still
 * has seats; any entries mean at least one route has none.
 */
class BookingRGSClicksCallback(private val activity: BookingRGSActivity) : Callback<ArrayList<Int>> {

    override fun onResponse(call: Call<ArrayList<Int>>, response: Response<ArrayList<Int>>) {
        if (response.isSuccessful) {
            if (response.body()!!.isEmpty()) {
                activity.addOrder(activity.orderBookings)
            } else
                showFailToast(activity,"There are no seats available for any chosen route")
        }
        // Runs after success and error responses alike, so the Go button is usable again after any
        // reply.
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnGo).isEnabled = true
    }

    override fun onFailure(call: Call<ArrayList<Int>>, t: Throwable) {
        val message= activity.getString(R.string.connect_error)
        showFailToast(activity,message)
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnGo).isEnabled = true
    }
}
