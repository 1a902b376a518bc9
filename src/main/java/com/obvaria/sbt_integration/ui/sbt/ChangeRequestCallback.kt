package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Answer to an inbound route-change request. The progress bar is hidden and the request button
 * enabled again after any reply. A success shows a popup whose OK closes the screen; a refusal
 * shows one that leaves the form open.
 */
open class ChangeRequestCallback(private val activity: ChangeRouteActivity) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        activity.findViewById<ProgressBar>(R.id.pbRequest).visibility = View.GONE
        activity.findViewById<TextView>(R.id.btnRequestChangeRouteSbt).isEnabled = true
        if (response.isSuccessful) {
            activity.showPopupMessageConfirm(true, activity.getString(R.string.resquest_success), true)
        } else {
            activity.showPopupMessageConfirm(false, activity.getString(R.string.bus_request_not_sent), false)
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        activity.findViewById<ProgressBar>(R.id.pbRequest).visibility = View.GONE
        activity.findViewById<TextView>(R.id.btnRequestChangeRouteSbt).isEnabled = true
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
