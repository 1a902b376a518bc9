package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of cancelling a passenger's journey from the passenger's dialog. On success the dialog
 * closes and the dashboard reloads, so the passenger leaves today's list.
 */
class CancelJourneyCallback(private val dialog: Dialog, private val activity: MainSchoolRunActivity) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(activity, activity.getString(R.string.cancelation_sent_success))
            dialog.dismiss()
            activity.getInfoSchoolRun()
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
