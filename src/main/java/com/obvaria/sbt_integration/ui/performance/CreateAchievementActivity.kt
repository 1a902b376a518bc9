/*
 * Builds an achievement from an image picked in a dialog, plus a typed title and details, then
 * posts them to the API. Tapping imgPhoto opens a three-column grid of the intent's images over a
 * blurred clPerformance. A pick goes through onAchievementClick, which fills idImage and
 * selectedImage, shows the image and closes the dialog. btnSave reads those two fields, and on a
 * successful response the activity returns RESULT_OK and finishes. Every path that closes the
 * dialog also removes the blur.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementImageAdapter
import com.obvaria.sbt_integration.ui.performance.model.Image
import com.obvaria.sbt_integration.utils.buildApiClient
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_create_achievement.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateAchievementActivity : AppCompatActivity(), AchievementImageAdapter.ClickListener {

    /**
     * Holds the intent's list after onCreate, and the same list feeds the grid adapter.
     */
    var images = ArrayList<Image>()
    lateinit var dialogConfirm: Dialog
    /**
     * Id of the picked image, sent as the third argument of postCreateAchievement; 0 until a pick.
     */
    var idImage: Int = 0
    /**
     * Gate for btnSave; it becomes true only in onAchievementClick.
     */
    var selectedImage: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_achievement)

        // The launching intent must carry a serializable list under "images"; it replaces the
        // empty default.
        images = intent.getSerializableExtra("images") as ArrayList<Image>

        clicks()
    }

    private fun clicks(){
        imgClose.setOnClickListener {
            finish()
        }

        imgPhoto.setOnClickListener {
            // A new Dialog is built on each tap, so the field always refers to the latest one,
            // which onAchievementClick dismisses.
            dialogConfirm = Dialog(this)
            dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogConfirm.setContentView(R.layout.dialog_achievement_logos)
            val recyAch = dialogConfirm.findViewById<RecyclerView>(R.id.recyAch)
            val close = dialogConfirm.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)
            dialogConfirm.findViewById<TextView>(R.id.lblAssign).visibility = View.GONE

            // Three images per row, scrolling vertically.
            recyAch.layoutManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)
            val achievementImageAdapter =
                AchievementImageAdapter(images, this)
            // The activity itself receives picks, so a tap in the grid ends in onAchievementClick.
            achievementImageAdapter.setClickListener(this)
            recyAch.adapter = achievementImageAdapter

            close.setOnClickListener {
                dialogConfirm.dismiss()
                Blurry.delete(clPerformance)
            }
            dialogConfirm.show()
            // The size is edited after show(). Assigning the same attributes object back makes the
            // window apply the new width and height.
            dialogConfirm.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            dialogConfirm.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialogConfirm.window!!.attributes = dialogConfirm.window!!.attributes
            dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Back press or an outside touch cancels the dialog, and this clears the blur that the
            // close button would otherwise clear.
            dialogConfirm.setOnCancelListener {
                Blurry.delete(clPerformance)
            }
            // Blurs clPerformance behind the dialog that was just shown.
            openDialog()
        }

        btnSave.setOnClickListener {
            // Checks run in order: image, then title, then details. The first one that fails shows
            // its toast, and nothing is sent.
            if(selectedImage){
                if(txtTitle.text.isNotEmpty()){
                    if(txtDetails.text.isNotEmpty()){
                        val api = buildApiClient(this)!!
                        api.postCreateAchievement(
                            txtTitle.text.toString(),
                            txtDetails.text.toString(),
                            idImage
                        )
                            .enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                                    // A non-successful response does nothing, so the activity
                                    // stays open with no message.
                                    if (response.isSuccessful) {
                                        setResult(RESULT_OK)
                                        finish()
                                    }
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                                    // Shows the throwable's message, or empty text when it has
                                    // none.
                                    StyleableToast.Builder(this@CreateAchievementActivity).text(t.message ?: "").textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                                }
                            })
                    }else{
                        StyleableToast.Builder(this).text(getString(R.string.details_not_empty)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                    }
                }else{
                    StyleableToast.Builder(this).text(getString(R.string.title_empty)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            }else{
                StyleableToast.Builder(this).text(getString(R.string.must_select_image)).textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink)).show()
            }

        }
    }

    private fun openDialog(){
        // Radius 25, sampling 2, a black tint and a 100 ms animation, drawn onto the root layout.
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.black))
            .animate(100)
            .onto(clPerformance)
    }

    override fun onAchievementClick(v: View, position: Int, achievement: Image) {

        selectedImage = true
        // Loads the chosen image into the photo slot and hides the imgAdd placeholder. The id is
        // kept for the save request.
        Picasso.get().load(achievement.image).into(imgPhoto)
        imgAdd.visibility = View.GONE
        idImage = achievement.idImage
        dialogConfirm.dismiss()
        Blurry.delete(clPerformance)
    }
}
