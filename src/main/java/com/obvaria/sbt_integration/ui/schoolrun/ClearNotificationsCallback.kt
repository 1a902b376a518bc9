package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.utils.showFailToast
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Result of clearing every notification from the school-run screen's panel: once the server has
 * removed them, the list empties and the empty label shows.
 */
class ClearNotificationsCallback(private val recycler: RecyclerView, private val lblEmpty: TextView, private val activity: MainSchoolRunActivity) :
    Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        if (response.isSuccessful) {
            recycler.adapter = NotificationsAdapter(emptyList(), activity)
            lblEmpty.visibility = View.VISIBLE
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
