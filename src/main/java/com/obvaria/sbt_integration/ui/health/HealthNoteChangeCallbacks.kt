package com.obvaria.sbt_integration.ui.health

import android.app.Dialog
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A saved change of a child's health (a note added, edited or deleted, a consent given): the
 * dialog closes and the card is drawn again from what the server now holds.
 */
class HealthAddNoteCallback(private val activity: HealthActivity, private val dialog: Dialog) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (!response.isSuccessful) {
            showFailToast(activity, activity.getString(R.string.connect_error))
            return
        }
        dialog.dismiss()
        if (getUserLogged()?.permission == "teacher")
            activity.getHealthNotesByChild(activity.childHealth[activity.childSelected])
        else
            activity.getChildren()
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) =
        showFailToast(activity, activity.getString(R.string.connect_error))
}

typealias HealthEditNoteCallback = HealthAddNoteCallback
typealias HealthDeleteNoteCallback = HealthAddNoteCallback
typealias HealthConsentCallback = HealthAddNoteCallback
