/*
 * Handles the server's answer to a request that removes the feedback notifications, then sends a
 * second request to reload the ones still held and rebuilds the panel from them. The reload starts
 * only on a successful status; a failed status from the removal leaves the panel untouched. A
 * network failure of either request shows the same connection-error toast. The recycler and empty
 * label are passed in and are replaced or toggled on each successful reload.
 */
package com.obvaria.sbt_integration.ui.feedback

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Once the server has removed the feedback notifications, the panel shows what it still holds,
 * or its empty label.
 */
class NotificationClearCallback(
    private val activity: FeedbackModuleActivity,
    private val recycler: RecyclerView,
    private val lblEmpty: TextView
) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            // The list is read again from the server rather than emptied locally, so any
            // notification the server kept still appears; with no API client nothing is sent.
            buildApiClient(activity)?.getNotifications("android")?.enqueue(object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                    // A response with no body leaves the panel as it was.
                    val notifications = response.body() ?: return
                    val adapter = NotificationsAdapter(notifications, activity)
                    // The activity receives the taps on the rebuilt items.
                    adapter.setClickListener(activity)
                    recycler.adapter = adapter
                    lblEmpty.visibility = if (notifications.isEmpty()) View.VISIBLE else View.GONE
                }

                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                    activity.showFailToast(activity.getString(R.string.connect_error))
                }
            })
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        activity.showFailToast(activity.getString(R.string.connect_error))
    }
}
