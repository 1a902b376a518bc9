/*
 * Retrofit callback for the booking call made from BookVehicleVtcActivity. A 2xx reply shows a
 * success toast, sets RESULT_OK and finishes the activity. Any other reply is passed to onFailure,
 * so it gets the same connection-error toast as a network failure.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Activity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** The VTC ride request: once the server holds it, the form closes. */
class BookingCallback(private val activity: BookVehicleVtcActivity) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(activity, activity.getString(R.string.resquest_success))
            // RESULT_OK is set before finish(), so a caller that started this form for a result
            // receives it.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } else onFailure(call, Throwable())
    }

    /**
     * Also reached from onResponse for non-2xx codes with an empty Throwable, so t is never read.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
