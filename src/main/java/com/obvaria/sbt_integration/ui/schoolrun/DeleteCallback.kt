/*
 * Handles the reply to the route screen's request, whose body is never read. A success or a 410
 * stops the activity's scheduled runnable and emits a last position message on the position
 * socket. It then closes the screen with RESULT_OK. Any other status, or a transport error, keeps
 * the screen open and shows a pink connection-error toast.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.graphics.Color
import android.os.BatteryManager
import android.view.View
import android.widget.ProgressBar
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.mSocketPosition
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteCallback(private val activity: RouteInProgressActivity): Callback<ResponseBody>{
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // 410: the route had already been finished, so the screen closes as on success
        if (!response.isSuccessful && response.code() != 410) {
            // Any other status, such as 500, follows the network-error path with "500" as the
            // message, and the return keeps the screen open.
            onFailure(call, Throwable(response.code().toString()))
            return
        }
        // Drops pending posts of the activity's runnable so it cannot fire for a finished screen.
        activity.handler.removeCallbacks(activity.runnable)
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        val j = JSONObject()
        j.put("idDriver",userLogged?.idUserapp)
        j.put("latitude",0.0)
        j.put("longitude",0.0)
        j.put("needReload",true)
        j.put("battery",activity.bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
        mSocketPosition.emit(activity.EVENT_POSITION, j)
        activity.setResult(Activity.RESULT_OK)
        activity.finish()

    }

    /**
     * Also called from onResponse for failing statuses, so both paths end the same way.
     */
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        StyleableToast.Builder(activity)
            .text(activity.getString(R.string.connect_error))
            .textColor(Color.WHITE)
            .backgroundColor(activity.resources.getColor(R.color.Pink))
            .show()
    }
}
