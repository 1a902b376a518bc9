package com.obvaria.sbt_integration.ui.notes

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A teacher's deletion of a note. Once the server has hidden it, the details screen closes, and
 * its RESULT_OK reloads the notes list without it.
 */
class HideNoteCallback(private val activity: DetailsNoteActivity) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            activity.finish()
        } else {
            showFailToast(activity, activity.getString(R.string.connect_error))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
