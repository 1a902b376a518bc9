/*
 * Runs the sign-in screen. The login button sends the username and a lowercased SHA-1 hash of the
 * password through the API client, stores the returned Login and its token, and then routes the
 * user: those whose permission is "vtc_user" go to MapActivity after a storage-permission check,
 * and everyone else goes to HomeActivity. Each onResume calls checkAutoLogin. When the "auto"
 * preference and a saved token exist, it hides the form and either calls postIsAlive at once or
 * first runs a fingerprint check through a keystore key, a cipher and FingerprintHandler, whose
 * success callback calls proccessAutoLogin. Full-screen dialogs handle a one-time password
 * request, sign-up, and forgotten password or username; the code-based flows use the code field's
 * visibility to tell which step they are on.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.annotation.TargetApi
import android.app.Dialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.text.InputType
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.obvaria.crypto.gcm.RegistrationIntentService
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Login
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.setUserLogged
import com.obvaria.sbt_integration.utils.isEmailValid
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.hashString
import com.obvaria.sbt_integration.utils.putStringPref
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import kotlinx.android.synthetic.main.activity_login.*

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fields keyguardManager through cipher are filled only on the auto-login path, by getManagers,
 * generateKey and cipherInit; on a normal form login they stay null.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Set in getManagers and used only to ask whether the device lock screen is secure.
     */
    private var keyguardManager: KeyguardManager? = null
    /**
     * Set in getManagers and passed to FingerprintHandler.startAuth; stays null when the device
     * reports no fingerprint service.
     */
    private var fingerprintManager: FingerprintManager? = null
    /**
     * Android keystore handle; generateKey stores the key in it and cipherInit loads it again to
     * read the key back by KEY_NAME.
     */
    private var keyStore: KeyStore? = null
    private var keyGenerator: KeyGenerator? = null
    /**
     * Wraps the initialised cipher for FingerprintManager.authenticate; it is built only after
     * cipherInit returns true.
     */
    private var cryptoObject: FingerprintManager.CryptoObject? = null
    private var cipher: Cipher? = null
    /**
     * Alias shared by generateKey and cipherInit; both must use the same value or the key lookup
     * in cipherInit finds nothing.
     */
    private val KEY_NAME = "example_key"
    /**
     * Assigned in checkAutoLogin right after showDialogFinger, before the user can press cancel,
     * so the dialog's cancel listener can reach stopAuth.
     */
    private lateinit var helper: FingerprintHandler
    /**
     * Icon inside the fingerprint dialog; FingerprintHandler tints it black when a finger is
     * accepted, so showDialogFinger must run before authentication starts.
     */
    private lateinit var imgFinger: ImageView
    /**
     * Holds only the fingerprint dialog, which proccessAutoLogin dismisses; the other dialog
     * methods declare their own local dialog that shadows this field.
     */
    var dialog: Dialog? = null
    /**
     * Tracks whether imgEye currently shows the password as plain text; it flips on every tap.
     */
    private var passwordVisible: Boolean = false
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Assigned in onCreate before onResume can call checkAutoLogin, so every read of prefs here
     * happens after assignment.
     */
    lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        startService(Intent(this, RegistrationIntentService::class.java))
        // Only registers listeners. The login listener reads prefs later, on a tap, by which time
        // prefs is assigned below.
        clicks()
        //Show dialog Info
        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
        // TutorialActivity is opened over this screen until a true "tutorialComplete" flag exists;
        // this class reads that flag but never writes it.
        val tutorialCompleted = prefs.getBoolean("tutorialComplete", false)
        if (!tutorialCompleted) startActivity(Intent(this, TutorialActivity::class.java))


        // Shown only in builds whose idSchool is 58, and only until showDialogInfoSRT stores
        // "infoSRT" as true when its OK button is pressed.
        if (BuildConfig.idSchool == 58) {
            val infoSRT = prefs.getBoolean("infoSRT", false)
            if (!infoSRT) {
                showDialogInfoSRT()
            }
        }

        //Accesibility
        if (prefs.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false))
            // The contrast flag recolours only the login button's background tint; other views
            // keep their theme colours.
            btnEnter.background.setTint(getColor(R.color.sbtContrast))
        if (prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
            // Speaks the screen title aloud when the voice-title accessibility flag is set; the
            // call happens on every creation.
            textToVoice(this, "Login")

        // idSchool values 56 and 70 get identical styling: the clPoweredBrighton view is shown and
        // the button becomes white with blue text.
        if (BuildConfig.idSchool == 56) {
            clPoweredBrighton.visibility = View.VISIBLE
            btnEnter.background = getDrawable(R.drawable.shape_edittext_white)
            btnEnter.setTextColor(getColor(R.color.blueBrighton))

        }else if (BuildConfig.idSchool == 70) {
            clPoweredBrighton.visibility = View.VISIBLE
            btnEnter.background = getDrawable(R.drawable.shape_edittext_white)
            btnEnter.setTextColor(getColor(R.color.blueBrighton))
        }

        // A separate if rather than part of the chain above, so it is checked independently of the
        // 56/70 styling.
        if (BuildConfig.idSchool == 53) {
            btnEnter.background = getDrawable(R.drawable.shape_button_purple)
        }

    }


    //********************************GENERATE PASSWORD
    private fun showDialog() {
        // Reuses the first-login layout for a one-time password request. The repeat field is
        // hidden and the password field is relabelled and retyped for an email, so the ids still
        // say password while holding an email.
        val dialog = Dialog(this@LoginActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_first_login)

        //Hide repeat pass and change tittle
        dialog.findViewById<TextView>(R.id.lblTittleFirstLogin).text = getString(R.string.enter_email_one_time)
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).visibility = View.GONE
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).hint = getString(R.string.email)
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).text = getString(R.string.send)
        // Both flags are combined: TYPE_CLASS_TEXT with the email variation shows an email
        // keyboard without masking the text.
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
        // Checks run in order: an empty field shows all_fields, a bad format shows invalid_email,
        // and only then is postGenerateFirstTimePassword called with the email and idSchool.
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            //Validate email
            if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty()) {
                if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString().isEmailValid()) {
                    // If buildApiClient returns null, call is null, enqueue is skipped, and the
                    // press gives no feedback.
                    val call: Call<ResponseBody>? =
                        buildApiClient(this@LoginActivity)?.postGenerateFirstTimePassword(
                            dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString(),
                            BuildConfig.idSchool
                        )

                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            // Only success closes the dialog. Codes 412, 413 and 411 map to their
                            // messages; any other error code shows nothing and leaves the dialog
                            // open for another try.
                            if (response.isSuccessful) {
                                this@LoginActivity.showSuccessToast(getString(R.string.password_success))
                                dialog.dismiss()
                            } else {
                                if (response.code() == 412)
                                    this@LoginActivity.showFailToast(
                                        getString(R.string.error_email_server)
                                    )
                                else if (response.code() == 413)
                                    this@LoginActivity.showFailToast(
                                        getString(R.string.this_user_logged)
                                    )
                                else if (response.code() == 411)
                                    this@LoginActivity.showFailToast(
                                        getString(R.string.email_not_exist)
                                    )
                            }
                        }

                        // Reached when no HTTP response arrives at all, as opposed to an error
                        // status, which goes to onResponse.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            this@LoginActivity.showFailToast(getString(R.string.connect_error))
                        }
                    })
                } else
                    this@LoginActivity.showFailToast(this@LoginActivity.getString(R.string.invalid_email))
            } else
                this@LoginActivity.showFailToast(
                    getString(R.string.all_fields))
        }

        // The animation is set before show. Width and height are changed after show and written
        // back through window.attributes so the dialog fills the screen, and ColorDrawable(0)
        // gives a fully transparent window background so only the layout's own shapes are drawn.
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))

    }

    /**
     * Sign-up runs in two presses of one button. The first press, with txtCode hidden, asks
     * generateCodeSr for a code and reveals the code field on success. The second press sends
     * signUpSr with the email, the hashed password, the name, the code and idSchool.
     */
    private fun showDialogSignUp() {
        val dialog = Dialog(this@LoginActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_signup)

        // Each of password, repeat, email and name must be non-empty (otherwise all_fields), then
        // the email must be valid (otherwise invalid_email), and both password entries must match
        // (otherwise not_equal_password).
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {

            //Validation
            if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty())
            {
                if (dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.isNotEmpty())
                {
                    if (dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty())
                    {
                        if (dialog.findViewById<EditText>(R.id.txtName).text.isNotEmpty())
                        {
                            if (dialog.findViewById<EditText>(R.id.txtEmail).text.toString().isEmailValid()) {

                                //Validate equal password
                                if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString() == dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString()) {
                                    // The spinner is shown before either step's request; each
                                    // callback of both requests sets it back to GONE when it
                                    // completes.
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                        View.VISIBLE

                                    //Verify code
                                    if (dialog.findViewById<EditText>(R.id.txtCode).visibility == View.GONE) {
                                        val call: Call<ResponseBody>? =
                                            buildApiClient(this@LoginActivity)?.generateCodeSr(
                                                dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                                                BuildConfig.idSchool
                                            )

                                        call?.enqueue(object : Callback<ResponseBody> {
                                            override fun onResponse(
                                                call: Call<ResponseBody>,
                                                response: Response<ResponseBody>
                                            ) {
                                                // A successful code request reveals the explanation
                                                // text and the code field, so the next press takes
                                                // the other branch. Status 410 means the email was
                                                // rejected; other codes give no message.
                                                if (response.isSuccessful) {
                                                    dialog.findViewById<TextView>(R.id.lblExplainCode).visibility = View.VISIBLE
                                                    dialog.findViewById<EditText>(R.id.txtCode).visibility = View.VISIBLE
                                                }else if (response.code() == 410) {
                                                    this@LoginActivity.showFailToast(getString(R.string.invalid_email))
                                                }
                                                else {
                                                    response.code()
                                                }
                                                dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =View.GONE                                            }

                                            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                                this@LoginActivity.showFailToast(getString(R.string.connect_error))
                                                dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                                    View.GONE

                                            }
                                        })
                                    } else {
                                        // In the second step the code must also be non-empty; the
                                        // earlier checks on the other fields have already passed.
                                        if (dialog.findViewById<EditText>(R.id.txtCode).text.isNotEmpty())
                                        {
                                            // The password is hashed the same way as in the login
                                            // request (SHA-1, then lowercased), so the stored form
                                            // matches what postLogin later sends.
                                            val call: Call<ResponseBody>? =
                                                buildApiClient(this@LoginActivity)?.signUpSr(
                                                    dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                                                    hashString("SHA-1", dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString())
                                                        .toLowerCase(),
                                                    dialog.findViewById<EditText>(R.id.txtName).text.toString(),
                                                    dialog.findViewById<EditText>(R.id.txtCode).text.toString(),
                                                    BuildConfig.idSchool
                                                )

                                            call?.enqueue(object : Callback<ResponseBody> {
                                                override fun onResponse(
                                                    call: Call<ResponseBody>,
                                                    response: Response<ResponseBody>
                                                ) {
                                                    // Only success dismisses the dialog. Status 410 is
                                                    // reported as a wrong code, and the user can correct
                                                    // it and press again.
                                                    if (response.isSuccessful) {
                                                        this@LoginActivity.showSuccessToast(
                                                            getString(R.string.account_created)
                                                        )
                                                        dialog.dismiss()
                                                    }
                                                    else if (response.code() == 410) {
                                                        this@LoginActivity.showFailToast(getString(R.string.invalid_code))
                                                    } else {
                                                        response.code()
                                                    }
                                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                                        View.GONE
                                                }

                                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                                    this@LoginActivity.showFailToast(getString(R.string.connect_error))
                                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                                        View.GONE

                                                }
                                            })
                                        }else
                                            this@LoginActivity.showFailToast(
                                                this@LoginActivity.getString(R.string.all_fields))
                                    }

                                } else
                                    this@LoginActivity.showFailToast(
                                        this@LoginActivity.getString(
                                            R.string.not_equal_password))
                            } else
                                this@LoginActivity.showFailToast(
                                    this@LoginActivity.getString(
                                        R.string.invalid_email)
                                )
                        } else
                            this@LoginActivity.showFailToast(
                                this@LoginActivity.getString(R.string.all_fields))
                    } else
                        this@LoginActivity.showFailToast(
                            this@LoginActivity.getString(R.string.all_fields))
                } else
                    this@LoginActivity.showFailToast(
                        this@LoginActivity.getString(R.string.all_fields))
            }else
                this@LoginActivity.showFailToast(this@LoginActivity.getString(R.string.all_fields))
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))

    }

    /**
     * Password reset also takes two presses, with txtCode visibility marking the step. The first
     * press asks generateCodeForgotPassword for a code. The second press checks the code and the
     * new password together through checkCodeForgotPassword.
     */
    private fun showDialogForgotPassword() {
        val dialog = Dialog(this@LoginActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forgot)

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {

            //Validation
            if (dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty()) {

                //Verify code
                if (dialog.findViewById<EditText>(R.id.txtCode).visibility == View.GONE) {
                    val call: Call<ResponseBody>? =
                        buildApiClient(this@LoginActivity)?.generateCodeForgotPassword(
                            dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                            BuildConfig.idSchool
                        )

                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            // A successful code request reveals the password, repeat, explanation
                            // and code fields and relabels the button to save, so the next press
                            // runs the second step. Codes 411, 412 and 413 map to their messages.
                            if (response.isSuccessful) {
                                dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).visibility = View.VISIBLE
                                dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).visibility = View.VISIBLE
                                dialog.findViewById<TextView>(R.id.lblExplainCode).visibility = View.VISIBLE
                                dialog.findViewById<EditText>(R.id.txtCode).visibility = View.VISIBLE
                                dialog.findViewById<Button>(R.id.btnSaveFirstLogin).text =
                                    getString(R.string.save)
                            }else {
                                if (response.code() == 411) {
                                    this@LoginActivity.showFailToast(getString(R.string.school_demo_error))
                                } else if (response.code() == 412) {
                                    this@LoginActivity.showFailToast(getString(R.string.username_doesnt_exist))
                                } else if (response.code() == 413) {
                                    this@LoginActivity.showFailToast(getString(R.string.username_valid_email))
                                }
                            }
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                View.GONE
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                            this@LoginActivity.showFailToast(getString(R.string.connect_error))
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                View.GONE

                        }
                    })
                } else {
                    //Validation
                    if (dialog.findViewById<EditText>(R.id.txtCode).text.isNotEmpty() && dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.isNotEmpty()
                        && dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.isNotEmpty()) {
                        if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString()
                            == dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString()) {
                            val call: Call<ResponseBody>? = buildApiClient(this@LoginActivity)
                                ?.checkCodeForgotPassword(
                                    dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                                    BuildConfig.idSchool,
                                    dialog.findViewById<EditText>(R.id.txtCode).text.toString(),
                                    hashString("SHA-1", dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString())
                                        .toLowerCase()
                                )

                            call?.enqueue(object : Callback<ResponseBody> {
                                override fun onResponse(
                                    call: Call<ResponseBody>,
                                    response: Response<ResponseBody>
                                ) {
                                    // Success shows password_changed and closes the dialog. Codes
                                    // 412, 413 and 414 each keep it open with a distinct message.
                                    if (response.isSuccessful) {
                                        this@LoginActivity.showSuccessToast(
                                            getString(R.string.password_changed)
                                        )
                                        dialog.dismiss()
                                    } else if (response.code() == 412) {
                                        this@LoginActivity.showFailToast(
                                            getString(R.string.username_doesnt_exist)
                                        )
                                    } else if (response.code() == 413) {
                                        this@LoginActivity.showFailToast(
                                            getString(R.string.invalid_code)
                                        )
                                    } else if (response.code() == 414) {
                                        this@LoginActivity.showFailToast(
                                            getString(
                                                R.string.could_not_be_updated
                                            )
                                        )
                                    }
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                        View.GONE
                                }

                                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                                    this@LoginActivity.showFailToast(getString(R.string.connect_error))
                                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility =
                                        View.GONE

                                }
                            })
                        } else
                            this@LoginActivity.showFailToast(
                                this@LoginActivity.getString(
                                    R.string.not_equal_password
                                )
                            )
                    } else
                        this@LoginActivity.showFailToast(this@LoginActivity.getString(R.string.all_fields))
                }

            } else
                this@LoginActivity.showFailToast(
                    this@LoginActivity.getString(R.string.all_fields))
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))

    }
    /**
     * Offers a choice between recovering the username and the password; the list index selects the
     * dialog, so the order of items must stay username then password to match the when branches.
     */
    private fun showDialogUsernameOrPassword() {
        val builder =
            AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.forgot_your))
        val items = arrayOf<CharSequence>(getString(R.string.username), getString(R.string.password))
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    showDialogForgotUsername()
                }
                1 -> {
                    showDialogForgotPassword()
                }
            }
        }
        builder.show()
    }

    /**
     * Username recovery is a single request. The email is checked for content and format, then
     * forgotUsername is called with the email alone, without idSchool.
     */
    private fun showDialogForgotUsername() {
        val dialog = Dialog(this@LoginActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_forgot_username)

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {

            //Validation
            if (dialog.findViewById<EditText>(R.id.txtEmail).text.isNotEmpty()) {
                if (dialog.findViewById<EditText>(R.id.txtEmail).text.toString().isEmailValid())
                {
                    val call: Call<ResponseBody>? =
                        buildApiClient(this@LoginActivity)?.forgotUsername(
                            dialog.findViewById<EditText>(R.id.txtEmail).text.toString(),
                        )

                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(
                            call: Call<ResponseBody>,
                            response: Response<ResponseBody>
                        ) {
                            // Any non-success status is shown as a connection error; no status
                            // codes are told apart here.
                            if (response.isSuccessful) {
                                this@LoginActivity.showSuccessToast(getString(R.string.username_sent))
                                dialog.dismiss()
                            } else
                                this@LoginActivity.showFailToast(getString(R.string.connect_error))
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                            this@LoginActivity.showFailToast(getString(R.string.connect_error))

                        }
                    })
                }else
                    this@LoginActivity.showFailToast(this@LoginActivity.getString(R.string.invalid_email))
            } else
                this@LoginActivity.showFailToast(this@LoginActivity.getString(R.string.all_fields))
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))

    }

    /**
     * Shown from onCreate for idSchool 58. Only the OK button stores "infoSRT" as true, so closing
     * the dialog any other way leaves the flag unset and it appears again on the next onCreate.
     */
    private fun showDialogInfoSRT() {
        val dialog = Dialog(this@LoginActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_info_srt)

        dialog.findViewById<Button>(R.id.btnOk).setOnClickListener {
            val editor = prefs.edit()
            editor.putBoolean("infoSRT", true)
            editor.apply()
            dialog.dismiss()
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0))

    }

    //*******************************************************************************
    private fun checkAutoLogin() {
        // Runs on every onResume. Auto-login needs "auto" equal to "auto" and a non-empty stored
        // token. Without both, logOut clears the session and the form is shown, so unchecking the
        // box ends the saved login on the next resume.
        val auto = prefs.getString("auto", "")
        if (auto == "auto" && prefs.getString("token", "") != "") {
            showViewsFromLogin(false)
            progressBar.visibility = View.VISIBLE
            // True only when getManagers finds a usable fingerprint setup; otherwise the session
            // check runs at once with no fingerprint step.
            val canContinue: Boolean = getManagers()
            if (!canContinue) { proccessAutoLogin() } else {
                // A key is generated again on every auto-login attempt under the same alias, and
                // the cipher is then initialised with that new key.
                generateKey()
                val cipherBoolean = cipherInit()
                if (cipherBoolean){
                    // The dialog is shown before authentication starts so that imgFinger is
                    // assigned before onAuthenticationSucceeded can tint it.
                    showDialogFinger()
                    //Initialize first the crypto object
                    cipher?.let {
                        cryptoObject = FingerprintManager.CryptoObject(
                            it
                        )
                    }
                    helper = FingerprintHandler(this, this)

                    val manager = fingerprintManager
                    val crypto = cryptoObject
                    // Authentication starts only when both the manager and the crypto object
                    // exist; helper keeps its CancellationSignal so stopAuth can end the scan.
                    if (manager != null && crypto != null) helper.startAuth(manager, crypto)

                }
            }

        } else {
            logOut(this)
            showViewsFromLogin(true)
        }
    }

    /**
     * Reached directly from checkAutoLogin or from FingerprintHandler after a finger is accepted.
     * A successful postIsAlive response is handled like a fresh login: the Login is stored, its
     * token saved under "token", and the user routed by permission exactly as the login button
     * does.
     */
    private fun proccessAutoLogin() {
        val api = buildApiClient(this)!!
        api.postIsAlive().enqueue(object : Callback<Login> {
            override fun onResponse(call: Call<Login>, response: Response<Login>?) {
                // A null or unsuccessful response only brings the form back; it does not log out,
                // unlike onFailure below.
                if (response != null && response.isSuccessful) {
                    setUserLogged(response!!.body())
                    putStringPref("token", response.body()!!.token, this@LoginActivity)
                    val user = getUserLogged()
                    if (user?.permission == "vtc_user")
                        validatePermissions()
                    else {
                        val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                    }
                } else { showViewsFromLogin(true) }

                // The spinner is hidden after either branch; on success the next activity has
                // already been started.
                progressBar.visibility = View.GONE

            }

            // A transport failure shows the form and also calls logOut, so the next resume will
            // not try auto-login again until the user logs in with the box checked.
            override fun onFailure(call: Call<Login>, t: Throwable) {
                progressBar.visibility = View.GONE
                showViewsFromLogin(true)
                logOut(this@LoginActivity)
            }

        })
        // Runs right after enqueue, before any response arrives. dismiss, unlike cancel, does not
        // fire the fingerprint dialog's cancel listener, so stopAuth and the form reveal are not
        // triggered. The field is null when no fingerprint dialog was created.
        dialog?.dismiss()
    }

    /**
     * Toggles the whole login form. When shown, the generate-password and sign-up links still obey
     * their BuildConfig flags; checkBox and progressBar are never changed here.
     */
    private fun showViewsFromLogin(show: Boolean) {
        if (show) {
            txtUsername.visibility = View.VISIBLE
            txtPassword.visibility  = View.VISIBLE
            btnEnter.visibility  = View.VISIBLE
            imgEye.visibility  = View.VISIBLE
            lblGeneratePassword.visibility = if (BuildConfig.isOneTimePassword) View.VISIBLE else View.GONE
            lblSignUp.visibility = if (BuildConfig.isSignUp) View.VISIBLE else View.GONE
            lblForgotPassword.visibility  = View.VISIBLE
        } else {
            txtUsername.visibility = View.GONE
            txtPassword.visibility  = View.GONE
            btnEnter.visibility  = View.GONE
            imgEye.visibility  = View.GONE
            lblGeneratePassword.visibility = View.GONE
            lblSignUp.visibility = View.GONE
            lblForgotPassword.visibility  = View.GONE
        }

    }

    fun clicks() {
        // The same BuildConfig flags are applied again in showViewsFromLogin, because
        // checkAutoLogin may hide these links and show them again later.
        lblGeneratePassword.visibility = if (BuildConfig.isOneTimePassword) View.VISIBLE else View.GONE
        lblSignUp.visibility = if (BuildConfig.isSignUp) View.VISIBLE else View.GONE

        lblGeneratePassword.setOnClickListener {
            showDialog()
        }

        lblSignUp.setOnClickListener {
            showDialogSignUp()
        }
        lblForgotPassword.setOnClickListener {
            // Builds with isForgotUsername offer the username/password picker; the others go
            // straight to password recovery.
            if (BuildConfig.isForgotUsername) showDialogUsernameOrPassword()
            else showDialogForgotPassword()
        }


        imgEye.setOnClickListener {

            // Setting inputType replaces the previous value, so each branch sets the full class
            // and variation pair.
            if (!passwordVisible ) {
                passwordVisible = true
                txtPassword.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            } else {
                passwordVisible = false
                txtPassword.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
        }

        btnEnter.setOnClickListener {

            // Both fields must be non-empty; their content is not checked any further before the
            // request.
            if (txtUsername.text.isNotEmpty() && txtPassword.text.isNotEmpty()) {
                // The auto-login choice is saved before the request and kept whatever the outcome.
                // checkAutoLogin acts on it only together with a saved token, which is written
                // only on success.
                if (checkBox.isChecked) {
                    putStringPref("auto", "auto", this)
                } else {
                    putStringPref("auto", "", this)
                }

                progressBar.visibility = View.VISIBLE
                val api = buildApiClient(this)!!
                // Sends the username, the lowercased SHA-1 hash of the password, the device token
                // from prefs (or "not_valid" if none is stored), the platform string "android" and
                // idSchool.
                api.postLogin(
                    txtUsername.text.toString(),
                    hashString("SHA-1", txtPassword.text.toString()).toLowerCase(),
                    prefs.getString("token_device", "not_valid")!!, "android",
                    BuildConfig.idSchool
                ).enqueue(object : Callback<Login> {
                    override fun onResponse(call: Call<Login>, response: Response<Login>?) {
                        // Stores the user and its token, then users with "vtc_user" permission go
                        // through validatePermissions and everyone else opens HomeActivity with a
                        // cleared task, so Back cannot return to this screen.
                        if (response != null && response.isSuccessful) {
                            setUserLogged(response.body())
                            putStringPref("token", response.body()!!.token, this@LoginActivity)
                            val user = getUserLogged()
                            if (user?.permission == "vtc_user")
                                validatePermissions()
                            else {
                                val intent = Intent(this@LoginActivity, HomeActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                startActivity(intent)
                            }

                        } else if(response != null && !response.isSuccessful) {
                            // 401 is shown as wrong credentials and 411 as an unvalidated account;
                            // other error codes only hide the spinner.
                            if (response.code() == 401) {
                                this@LoginActivity.showFailToast(getString(R.string.login_not_correct))
                            } else if (response.code() == 411) {
                                this@LoginActivity.showFailToast(getString(R.string.not_validated))
                            }
                        }
                        progressBar.visibility = View.GONE
                    }

                    override fun onFailure(call: Call<Login>, t: Throwable) {
                        progressBar.visibility = View.GONE
                        this@LoginActivity.showFailToast(getString(R.string.connect_error))

                    }
                })
            } else {
                this@LoginActivity.showFailToast(
                    getString(R.string.all_fields))
            }
        }

        // Opens a fixed web address in whatever app handles ACTION_VIEW for it.
        clPoweredBrighton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://vendor-site.example")
            startActivity(intent)
        }
    }

    //********************************PERMISSIONS
    fun validatePermissions() {
        // On API 33 and above the storage check is skipped and MapActivity opens directly. Below
        // that, WRITE_EXTERNAL_STORAGE must already be granted, or it is requested with request
        // code 1, which onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= 33 || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(this, MapActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only request code 1 is handled. An empty grantResults array, as when the request is
        // interrupted, counts as a denial and shows the failure toast.
        if (requestCode == 1) {
            if (grantResults.size != 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED
            ) {
                val intent = Intent(this, MapActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Uses the same clear-task flags as validatePermissions, so this screen leaves the
                // back stack once MapActivity opens.
                startActivityForResult(intent, 1)
            } else
                this.showFailToast("You must accept the permission to enter in RideWatch@")
        }
    }

    /**
     * Builds the fingerprint dialog into the shared field so proccessAutoLogin can dismiss it
     * later. The !! on imgFinger throws if the layout lacks that id.
     */
    private fun showDialogFinger() {
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.dialog_fingerprint)

        imgFinger = dialog?.findViewById<ImageView>(R.id.imgFinger)!!

        // The cancel button calls cancel, not dismiss, so the cancel listener below runs: it stops
        // the scan, hides the spinner and shows the login form again.
        dialog?.findViewById<Button>(R.id.btnCancelFinger)?.setOnClickListener {
            dialog?.cancel()
        }

        dialog?.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        if (dialog?.isShowing == false)
            dialog?.show()

        // The listener is attached after show but before any user action can cancel the dialog, so
        // it is in place for the first cancel.
        dialog?.setOnCancelListener {
            helper.stopAuth()
            progressBar.visibility = View.GONE
            showViewsFromLogin(true)
        }

        val window = dialog?.window
        val layoutParams = window!!.attributes
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(0))
    }

    /****************************************************************************************/
    //***************************************FINGERPRINT*************************************//
    //****************************************************************************************/
    //Function for fingerprint
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getManagers(): Boolean {

        // Get an instance of FingerprintManager on Android Marshmallow or above
        if (getSystemService(Context.FINGERPRINT_SERVICE) == null) {
            // Returns false, meaning plain auto-login without fingerprint, when there is no
            // fingerprint service. It returns true only when the lock screen is secure,
            // USE_FINGERPRINT is granted and hasEnrolledFingerprints does not report false.
            return false
        } else {
            // Keyguard manager handles user authentication on a device
            keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // FingerprintManager handles authentication and identification
            fingerprintManager = getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
            // Check whether the combination of lock screen and fingerprint is available or not
            if (keyguardManager?.isKeyguardSecure == false) {
                // An insecure lock screen rules out fingerprint use, because the keystore key
                // created later requires user authentication.
                return false
            } else {

                if (ActivityCompat.checkSelfPermission(
                        this,
                        Manifest.permission.USE_FINGERPRINT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // A missing permission shows a toast and still falls back to plain auto-login
                    // rather than stopping the flow.
                    this.showFailToast(getString(R.string.permission_fingerprint))
                    return false
                }

                // Continue only if at least one fingerprint is enrolled
                return fingerprintManager?.hasEnrolledFingerprints() != false
            }
        }
    }


    /**
     * Creates an AES key in AndroidKeyStore under KEY_NAME for CBC mode with PKCS7 padding, usable
     * only after user authentication. A failure to get the keystore is only printed, leaving
     * keyStore null; generator and init failures are rethrown as RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        } catch (e: NoSuchProviderException) {
            throw RuntimeException("Failed to get KeyGenerator instance", e)
        }

        try {
            // A keystore of type AndroidKeyStore must be loaded, here with a null parameter,
            // before keys can be added to or read from it.
            keyStore?.load(null)
            // setUserAuthenticationRequired(true) makes the key unusable until the user
            // authenticates, which is why the cipher built on it is passed through a CryptoObject
            // into authenticate.
            keyGenerator?.init(
                KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
                    )
                    .build()
            )

            keyGenerator?.generateKey()
        } catch (exc: NoSuchAlgorithmException) {
            throw RuntimeException(exc)
        } catch (exc: InvalidAlgorithmParameterException) {
            throw RuntimeException(exc)
        } catch (exc: CertificateException) {
            throw RuntimeException(exc)
        } catch (exc: IOException) {
            throw RuntimeException(exc)
        }
    }

    /**
     * This method prepares the cipher to encrypt and wrap it inside the cryptoObject
     * After an new fingerprint is enrolled, calling KeyGenerator#generateKey() is
     * invalidating all secret keys and KeyPermanentlyInvalidatedException is thrown
     * in Cipher.init() to notify that the key was invalidated
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun cipherInit(): Boolean {
        try {
            // The transformation string must match the key's block mode and padding; a mismatch
            // would surface as InvalidKeyException from init below.
            cipher = Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to get Cipher", e)
        } catch (e: NoSuchPaddingException) {
            throw RuntimeException("Failed to get Cipher", e)
        }

        return try {
            keyStore?.load(null)
            // The keystore is loaded again before reading the key, because cipherInit gets the key
            // only by alias and does not reuse generateKey's in-memory state.
            val key = keyStore?.getKey(KEY_NAME, null) as SecretKey
            // The cipher is initialised for encryption only so it can be wrapped in a
            // CryptoObject; no data is encrypted with it here.
            cipher?.init(Cipher.ENCRYPT_MODE, key)
            true
        } catch (e: KeyPermanentlyInvalidatedException) {
            // Only an invalidated key returns false; checkAutoLogin then skips the fingerprint
            // dialog and the authentication step. Every other failure is rethrown.
            false
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: UnrecoverableKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: IOException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException("Failed to init Cipher", e)
        } catch (e: InvalidKeyException) {
            throw RuntimeException("Failed to init Cipher", e)
        }

    }

    /**
     * Runs on first display and every time the screen returns, so auto-login is tried again on
     * each return.
     */
    override fun onResume() {
        super.onResume()
        checkAutoLogin()
        // The fields are cleared after checkAutoLogin has started, so typed credentials do not
        // remain when the screen comes back.
        txtUsername.setText("")
        txtPassword.setText("")
        txtUsername.clearFocus()
        txtPassword.clearFocus()
    }

    /**
     * A nested, not inner, class: it gets the activity passed in explicitly so it can tint
     * imgFinger and call proccessAutoLogin on success.
     */
    class FingerprintHandler(private val appContext: Context, private val loginActivity: LoginActivity) :
        FingerprintManager.AuthenticationCallback() {
        /**
         * Replaced on each startAuth, so stopAuth cancels only the most recent scan.
         */
        private var cancellationSignal: CancellationSignal? = null

        @RequiresApi(Build.VERSION_CODES.M)
        fun startAuth(
            manager: FingerprintManager,
            cryptoObject: FingerprintManager.CryptoObject
        ) {
            cancellationSignal = CancellationSignal()

            // Checks the permission again before calling authenticate, which requires
            // USE_FINGERPRINT. Without it the method returns silently and no scan starts.
            if (ActivityCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.USE_FINGERPRINT
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                return;
            }
            // Flags are 0 and the handler is null, so callbacks arrive on the main thread, where
            // they may touch views and show toasts directly.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null)
        }

        fun stopAuth() {
            cancellationSignal?.cancel()
        }


        override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {

        }

        /**
         * Shows the system's help text, such as a request to hold the finger still, while scanning
         * continues.
         */
        override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
            Toast.makeText(appContext, "Authentication help\n$helpString", Toast.LENGTH_LONG).show()
        }

        /**
         * Called when a finger is read but not matched. Scanning continues, so only a toast is
         * shown and the dialog stays open.
         */
        override fun onAuthenticationFailed() {
            Toast.makeText(
                appContext,
                appContext.getString(R.string.auth_failed),
                Toast.LENGTH_LONG
            ).show()

        }

        /**
         * The returned crypto object is not used: success only tints the icon and hands control to
         * proccessAutoLogin, which also dismisses the fingerprint dialog.
         */
        override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
            loginActivity.imgFinger.setColorFilter(ContextCompat.getColor(appContext, R.color.black), PorterDuff.Mode.SRC_IN)
            loginActivity.proccessAutoLogin()
        }

    }

}
