package com.obvaria.sbt_integration.ui

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The first-login password change. Once the server holds the new password the session is closed
 * (HomeActivity.closeDialog), so the user logs in again with it.
 */
class PasswordChangeCallback(private val dialog: Dialog, private val activity: HomeActivity) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(activity, activity.getString(R.string.password_changed))
            activity.closeDialog(dialog)
        } else {
            showFailToast(activity, activity.getString(R.string.could_not_be_updated))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
