/*
 * Loads the excuse from the intent and sends a read receipt. It then fills the labels and the
 * attachment slots and waits for the teacher's decision. Accepting sends the status at once, while
 * rejecting first needs a non-empty reason. Both send the reason field's text with the status. The
 * state label reuses ExcuseAdapter's mapping, so it matches the list row.
 */
package com.obvaria.sbt_integration.ui.sat

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sat.adapter.ExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_validate_excuse.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A teacher's view of an excuse ("EXCUSE" extra): the student, the lesson, the parent's message
 * and attachments. A pending one is accepted, or rejected with a reason; an archived one
 * (EXCUSETYPE false) is read-only. The screen closes with RESULT_OK once the server took the
 * decision.
 */
class ValidateExcuseActivity : AppCompatActivity() {

    /**
     * Key of the boolean extra read in onCreate. A missing extra reads as true, which keeps the
     * decision buttons.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"
    private lateinit var excuse: Excuse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_validate_excuse)

        excuse = intent.getSerializableExtra("EXCUSE") as Excuse
        // Marks the excuse as read by the teacher; the screen opens whatever the answer.
        buildApiClient(this)?.postReadExcuse(excuse.idExcuse)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {}
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })

        lblStudentValidate.text = String.format("%s %s", excuse.name, excuse.surname1)
        lblDateValidate.text = String.format("%s · %s %s", excuse.date, excuse.time, excuse.subject)
        lblMessageValidate.text = excuse.message
        // Maps the type to a string resource and a colour resource. Any type other than pending,
        // sent or accepted gets the rejected label.
        val (state, color) = ExcuseAdapter.excuseState(excuse.type)
        lblStateValidate.text = getString(state)
        lblStateValidate.setBackgroundColor(resources.getColor(color))
        // Each of the two image slots and two file slots hides on its own. file1 goes to
        // imgFileValidate1 and file2 to imgFileValidate.
        showImage(imgPicValidate, excuse.image1)
        showImage(imgPicValidate1, excuse.image2)
        showFile(imgFileValidate1, excuse.file1)
        showFile(imgFileValidate, excuse.file2)

        // Pending excuses come without the extra; archived ones carry false.
        if (!intent.getBooleanExtra(EXCUSETYPE, true)) llValidate.visibility = View.GONE

        imgCloseValidate.setOnClickListener { finish() }
        btnAcceptValidate.setOnClickListener { validate("accepted") }
        btnRejectValidate.setOnClickListener {
            if (txtReasonValidate.text.isEmpty()) showFailToast(getString(R.string.reject_reason_empty))
            else validate("rejected")
        }
    }

    /** An empty string means no attachment in that slot. */
    private fun showImage(view: ImageView, image: String) {
        if (image == "") {
            view.visibility = View.GONE
            return
        }
        // The thumbnail is rotated 90 degrees. A tap opens the full-screen viewer with the same
        // address and a rotate extra of 1.
        Picasso.get().load(image).rotate(90F).into(view)
        view.setOnClickListener {
            startActivity(Intent(this, ShowImageActivity::class.java).apply {
                putExtra("image", image)
                putExtra("rotate", 1)
            })
        }
    }

    /**
     * A non-empty file opens in any app that handles ACTION_VIEW for its URI. When no such app
     * exists, the exception is caught and the tap does nothing.
     */
    private fun showFile(view: ImageView, file: String) {
        if (file == "") view.visibility = View.GONE
        else view.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(file)))
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Sends the id, the status and whatever the reason field holds, even when accepting. Only a
     * successful reply sets RESULT_OK and closes the screen. Otherwise the screen stays open so
     * the teacher can try again.
     */
    private fun validate(status: String) {
        buildApiClient(this)!!.postValidateExcuse(excuse.idExcuse, status, txtReasonValidate.text.toString())
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        showSuccessToast(getString(R.string.excuse_validated))
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else showFailToast(getString(R.string.excuse_not_validated))
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    showFailToast(getString(R.string.connect_error))
                }
            })
    }
}
