/*
 * Fills the form from userLogged and saves it through postUpdateUser. On success the same fields
 * are copied into userLogged before the screen closes with RESULT_OK. Tapping the photo opens an
 * image picker. The picked image is copied to the cache and uploaded at once through
 * postUpdateUserImg, which updates userLogged.img and also sets RESULT_OK but leaves the screen
 * open.
 */
package com.obvaria.sbt_integration.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.copyInputStreamToFile
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_edit_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

/**
 * Edits the logged-in user's name, surnames, password and photo. The side menus open it for
 * result 2 and reload the profile on RESULT_OK, which is set once the server has saved a change.
 */
class EditProfileActivity : AppCompatActivity() {

    /**
     * Request code matched in onActivityResult.
     */
    private val SELECTED_IMAGE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // Throws if no user is logged in.
        val user = userLogged!!
        txtName.setText(user.name)
        txtSurname1.setText(user.surname1)
        txtSurname2.setText(user.surname2)
        if (user.img != "") Picasso.get().load(user.img).into(imgProfile)

        imgClose.setOnClickListener { finish() }

        imgProfile.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_an_image)), SELECTED_IMAGE)
        }

        btnSave.setOnClickListener { saveProfile() }
    }

    /** The name is required; a new password, when one is typed, must be typed twice alike. Empty keeps the old one. */
    private fun saveProfile() {
        val password = txtPassword.text.toString()
        // Only the name is checked, so the surnames may be empty.
        if (txtName.text.isEmpty()) {
            showFailToast(getString(R.string.all_fields))
            return
        }
        // Two empty fields pass this check and send no new password.
        if (password != txtRepeatPassword.text.toString()) {
            showFailToast(getString(R.string.not_equal_password))
            return
        }
        progressBar.visibility = View.VISIBLE
        // A typed password is passed through hashString with "SHA-1" and lower-cased, never sent
        // as typed; an empty one is sent as "".
        buildApiClient(this)?.postUpdateUser(
            if (password.isEmpty()) "" else hashString("SHA-1", password).toLowerCase(),
            txtName.text.toString(), txtSurname1.text.toString(), txtSurname2.text.toString()
        )?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // userLogged changes only after the server has saved, so the caller reloads
                    // what was saved.
                    userLogged?.name = txtName.text.toString()
                    userLogged?.surname1 = txtSurname1.text.toString()
                    userLogged?.surname2 = txtSurname2.text.toString()
                    showSuccessToast(getString(R.string.profile_saved))
                    setResult(Activity.RESULT_OK)
                    finish()
                } else
                    showFailToast(getString(R.string.not_saved))
            }

            // The form keeps what was typed, so saving can be tried again.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                showFailToast(getString(R.string.connect_error))
            }
        })
    }

    /**
     * Other request codes, cancelled picks and results with no uri are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode == SELECTED_IMAGE && resultCode == Activity.RESULT_OK && uri != null) {
            // Each pick overwrites the same cache file.
            val file = File(cacheDir, "profile.jpg")
            copyInputStreamToFile(file, contentResolver.openInputStream(uri)!!)
            uploadImage(file)
        }
    }

    /** Sends the photo; the server answers with the address of the user's new image. */
    private fun uploadImage(file: File) {
        progressBar.visibility = View.VISIBLE
        // The server reads the image from the multipart part named "file".
        val body = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/*"), file))
        buildApiClient(this)?.postUpdateUserImg(body)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // The "img" field of the JSON answer becomes the user's image address.
                    userLogged?.img = JSONObject(response.body()!!.string()).getString("img")
                    Picasso.get().load(userLogged?.img).into(imgProfile)
                    // There is no finish here, but the result stays set, so closing later with
                    // imgClose still returns RESULT_OK.
                    setResult(Activity.RESULT_OK)
                } else
                    showFailToast(getString(R.string.not_saved))
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                showFailToast(getString(R.string.connect_error))
            }
        })
    }
}
