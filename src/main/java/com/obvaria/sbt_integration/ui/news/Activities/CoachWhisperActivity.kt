/*
 * A feedback form that sends the name, route, stop and message fields to the server through the
 * API client, but only when the message field has text. While the request runs, the progress bar
 * is shown and both the close and send controls are disabled. The callback then ends the screen on
 * a 2xx response. On any other status or a transport failure it restores those three views and
 * shows a connection error toast, so the form can be sent again.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import kotlinx.android.synthetic.main.activity_coach_whisper.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CoachWhisperActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coach_whisper)

        clicks()
    }

    fun clicks(){

        // Kept as a named reference because inside the anonymous Callback object below, `this`
        // would mean the callback rather than the activity.
        val activity = this

        imgClose.setOnClickListener {
            activity.finish()
        }

        btnSend.setOnClickListener {
            // Only the message is required, so name, route and stop may be sent as empty strings.
            if(txtInfo.text.toString().isNotEmpty()){

                // Locking both controls stops a second submission or closing the screen while the
                // request is still pending.
                progressBar.visibility = View.VISIBLE
                imgClose.isEnabled = false
                btnSend.isEnabled = false

                val call = buildApiClient(activity)
                    ?.sendCoachWhisper(
                        txtName.text.toString(),
                        txtRoute.text.toString(),
                        txtStop.text.toString(),
                        txtInfo.text.toString()
                    )

                call?.enqueue(object : Callback<ResponseBody>{

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // isSuccessful is true only for HTTP 200 to 299, so a 4xx or 5xx reply
                        // takes the same error path as a network failure.
                        if(response.isSuccessful){
                            showSuccessToast(activity, "Submited!")
                            activity.finish()
                        }else{
                            progressBar.visibility = View.GONE
                            imgClose.isEnabled = true
                            btnSend.isEnabled = true
                            showFailToast(activity, getString(R.string.connect_error))
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        imgClose.isEnabled = true
                        btnSend.isEnabled = true
                        showFailToast(activity, getString(R.string.connect_error))
                    }

                })

            }else{
                showFailToast(activity, "The message field can't be empty")
            }
        }

    }
}
