/*
 * Handles the ResponseBody result of a Retrofit request for ChatSchoolRunActivity and the dialog
 * passed with it, and reports the outcome with a styled toast.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Dialog
import android.graphics.Color
import com.obvaria.sbt_integration.R
import com.muddzdev.styleabletoastlibrary.StyleableToast
import okhttp3.ResponseBody
import retrofit2.Callback
import retrofit2.Response

class SendRequestCallback(private val chatActivity: ChatSchoolRunActivity, private val dialogConfirm: Dialog):
    Callback<ResponseBody> {
    override fun onResponse(call: retrofit2.Call<ResponseBody>, response: Response<ResponseBody>) {
        // On success it shows a green toast, finishes the activity and dismisses the dialog. A
        // non-2xx response shows the pink connection-error toast and leaves the dialog open.
        if(response.isSuccessful){
            StyleableToast.Builder(chatActivity).text(chatActivity.getString(R.string.resquest_success)).textColor(Color.WHITE).backgroundColor(chatActivity.resources.getColor(
                R.color.Green)).show()
            chatActivity.finish()
            dialogConfirm.dismiss()
        } else {
            StyleableToast.Builder(chatActivity).text(chatActivity.getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(chatActivity.resources.getColor(
                R.color.Pink)).show()
        }
    }

    /**
     * Retrofit calls this when no HTTP response was obtained, for example after a network error.
     * As with a non-2xx reply, it shows the pink toast and leaves both the dialog and the activity
     * open.
     */
    override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
        StyleableToast.Builder(chatActivity).text(chatActivity.getString(R.string.connect_error)).textColor(Color.WHITE).backgroundColor(chatActivity.resources.getColor(
            R.color.Pink)).show()
    }
}
