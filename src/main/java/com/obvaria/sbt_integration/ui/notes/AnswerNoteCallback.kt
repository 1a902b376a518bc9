package com.obvaria.sbt_integration.ui.notes

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The answer to a note. Once the server has it, the details screen closes, and its RESULT_OK
 * reloads the notes list, where the note now stands among the viewed ones.
 */
class AnswerNoteCallback(private val activity: DetailsNoteActivity) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            showSuccessToast(activity, activity.getString(R.string.note_sent))
            activity.finish()
        } else {
            showFailToast(activity, activity.getString(R.string.connect_error))
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
