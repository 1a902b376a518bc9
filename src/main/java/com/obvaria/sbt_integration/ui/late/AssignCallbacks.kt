/*
 * Two callbacks, one for putting a child on a late route and one for taking it off, share one
 * success path in onAssignmentSaved and differ only in the toast text they pass to it. On success
 * the dialog closes before loadData reloads the routes. A failed status keeps the dialog open and
 * shows an error toast, and a network failure does the same.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A child put on, or taken off, a late route: once the server has it, the dialog closes and the
 * routes are loaded again.
 */
private fun onAssignmentSaved(activity: LateRouteActivity, dialog: Dialog, response: Response<ResponseBody>, message: Int) {
    if (response.isSuccessful) {
        dialog.dismiss()
        showSuccessToast(activity, activity.getString(message))
        // Reloading after the dismiss picks up the server's new assignment for the route list.
        activity.loadData()
    } else {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}

class AssignCallback(private val activity: LateRouteActivity, private val dialog: Dialog) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) =
        onAssignmentSaved(activity, dialog, response, R.string.assigned)

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) =
        showFailToast(activity, activity.getString(R.string.connect_error))
}

class UnassignCallback(private val activity: LateRouteActivity, private val dialog: Dialog) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) =
        onAssignmentSaved(activity, dialog, response, R.string.assignment_removed)

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) =
        showFailToast(activity, activity.getString(R.string.connect_error))
}
