/*
 * Handles the answer to clearing a notifications panel. On a successful answer the list loses its
 * adapter, so all its rows go, and the empty label shows.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Clearing a screen's notifications panel: once the server has removed them, the list empties. */
class RemoveNotificationsCallback(
    private val activity: Context,
    private val recycler: RecyclerView,
    private val lblEmpty: TextView
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A refused request changes nothing on screen.
        if (response.isSuccessful) {
            recycler.adapter = null
            lblEmpty.visibility = View.VISIBLE
        }
    }

    /**
     * On failure the rows stay as they were, and a toast reports the connection error.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
