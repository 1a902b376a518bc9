package com.obvaria.sbt_integration.ui

import android.app.Dialog
import android.content.Intent
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Ends the session after the first-login dialog: the dialog closes and the user is sent back to
 * LoginActivity, as the side menu's logout does.
 */
class LogoutCallback(private val dialog: Dialog, private val activity: HomeActivity) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        dialog.dismiss()
        logOut(activity)
        val intent = Intent(activity, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
