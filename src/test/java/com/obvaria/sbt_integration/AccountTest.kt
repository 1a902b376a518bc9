/*
 * Drives the app's account and profile screens with Robolectric against the stub server that
 * AppTest starts fresh for each test. The screens covered are login, remembered sessions,
 * fingerprint confirmation, one-time passwords, sign-up, password and username recovery, profile
 * editing, notification and accessibility settings, and the tutorial. Each test builds an
 * activity, fills its fields, clicks, and then waits on waitFor, which idles the main looper until
 * the server's reply has been handled. It then asserts on the latest toast, the intents the
 * activity started, shared preferences or the server's tables. Robolectric does not launch a
 * started screen by itself, so a test takes the started intent through shadowOf and builds the
 * next activity from it. FakeAndroidKeyStore registers the AndroidKeyStore provider, whose
 * generator and store share one companion map of keys, so the fingerprint flow can create its key
 * and read it back.
 */
package com.obvaria.sbt_integration

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.app.KeyguardManager
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obvaria.sbt_integration.ui.AboutUsActivity
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.TutorialActivity
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import stubserver.Reply
import stubserver.sha1
import java.io.File
import java.net.URL
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AccountTest : AppTest() {

    /**
     * A getter, so every read asks the application for the preferences again. The tests read the
     * app's keys token, auto, infoSRT, tutorialComplete and the accessibility flags from this
     * file.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREFERENCES", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume, so anything the screen does on
     * opening has run by the time the activity is returned, such as starting the tutorial or
     * showing a dialog.
     */
    private fun loginScreen(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Reads the stub server's users table at call time, so it reflects what the app has changed
     * there. first throws if no user has that username.
     */
    private fun user(name: String) = server.users().first { it["username"].asString == name }

    /** The last word of the last e-mail the server sent to the address: the code or password in it. */
    private fun inbox(to: String) =
        server.table("mails").map { it.asJsonObject }.last { it["to"].asString == to }["text"].asString.substringAfterLast(" ")

    /**
     * Returns null until a toast has been shown. A waitFor that compares it to a string simply
     * keeps looping until the expected toast appears.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Resolves a string resource through the application, so assertions compare against the same
     * text the app puts in its toasts.
     */
    private fun str(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Returns the most recently shown dialog, so tests call it right after the click that opens
     * the dialog they mean.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Looks the field up in the dialog's own views, not the activity's. The ids used here belong
     * to the dialog layouts.
     */
    private fun Dialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Clicks the dialog's send button and waits for the server's reply to be handled. */
    private fun Dialog.send(until: () -> Boolean) {
        // The same button id acts as the send button in every dialog these tests drive: the
        // first-login, one-time password, sign-up and forgot dialogs.
        findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        // waitFor idles the main looper and re-checks the condition every 10 ms for up to 10
        // seconds, failing the test with "the reply" if the condition is still false then.
        waitFor("the reply") { until() }
    }

    /**
     * Each call pops one intent from the activity's queue of started intents and returns null once
     * the queue is empty. A generateSequence over it therefore drains the queue, and every intent
     * it reads is gone for later calls.
     */
    private fun startedFrom(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * Passing the started intent hands its extras and action to the new screen. Tests that only
     * need the screen itself pass null.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent?): T = Robolectric.buildActivity(cls, intent).setup().get()

    @Test
    fun logInOpensHomeWithTheUsersSession() {
        // loginAs types the default password "1234", clicks enter, and builds the HomeActivity
        // that the login screen started.
        val home = loginAs("parent@oakfield.example")
        assertEquals("Laura", userLogged!!.name)
        // A successful login leaves a non-empty token in the preferences.
        // loggingOutEndsTheSessionAndShowsTheLogin checks that logging out clears it.
        assertNotEquals("", prefs.getString("token", ""))
        // The name shows in the header of the home screen's side menu, viewMenu, once the session
        // is set.
        assertEquals("Laura", home.viewMenu!!.findViewById<TextView>(R.id.lblName).text.toString())
    }

    @Test
    fun logInChecksFieldsAndShowsTheServersRefusal() {
        val login = loginScreen()
        // With both fields empty the screen refuses at once without asking the server, so no
        // waitFor is needed before reading the toast.
        login.findViewById<Button>(R.id.btnEnter).performClick()
        assertEquals(str(R.string.all_fields), toast())

        fun tryLogin(username: String, password: String, message: Int) {
            login.findViewById<EditText>(R.id.txtUsername).setText(username)
            login.findViewById<EditText>(R.id.txtPassword).setText(password)
            login.findViewById<Button>(R.id.btnEnter).performClick()
            // Server refusals arrive on another thread, so the toast is waited for rather than
            // read straight away.
            waitFor("the refusal") { toast() == str(message) }
        }
        // A wrong password for a known user is answered with login_not_correct.
        tryLogin("parent@oakfield.example", "4321", R.string.login_not_correct)
        // An account the server holds as pending is refused with not_validated. ApiClientTest
        // shows the server answers 411 for this account.
        tryLogin("pending@oakfield.example", "1234", R.string.not_validated)
        // Neither refused attempt may leave a logged-in user behind.
        assertNull(userLogged)
    }

    @Test
    fun aVtcUserGoesToTheMapOnceStorageIsAllowed() {
        // The permission is granted before the screen is built, so the app finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val login = loginScreen()
        login.findViewById<EditText>(R.id.txtUsername).setText("driver@oakfield.example")
        login.findViewById<EditText>(R.id.txtPassword).setText("1234")
        login.findViewById<Button>(R.id.btnEnter).performClick()
        var started: Intent? = null
        waitFor("the map") {
            // Drains every intent the login screen has started so far and keeps the first one
            // aimed at MapActivity. Intents started before it, such as the tutorial, are passed
            // over. Intents left over are read again on the next loop, because the queue is empty
            // by then.
            started = generateSequence { startedFrom(login) }.firstOrNull { it.component?.className == MapActivity::class.java.name }
            started != null
        }
    }

    @Test
    fun aRememberedSessionLogsInAgainByItself() {
        val login = loginScreen()
        login.findViewById<EditText>(R.id.txtUsername).setText("parent@oakfield.example")
        login.findViewById<EditText>(R.id.txtPassword).setText("1234")
        // The checkbox asks the app to remember the session. The test expects "auto" in the
        // preferences afterwards.
        login.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        login.findViewById<Button>(R.id.btnEnter).performClick()
        waitFor("the login") { userLogged != null }
        assertEquals("auto", prefs.getString("auto", ""))

        val again = loginScreen()
        // A second login screen opened with a remembered session hides its enter button while it
        // logs in by itself.
        assertEquals(View.GONE, again.findViewById<View>(R.id.btnEnter).visibility)
        waitFor("home") {
            // any stops draining at the first HomeActivity intent, and the loop keeps polling
            // until the automatic login has started one.
            generateSequence { startedFrom(again) }.any { it.component?.className == HomeActivity::class.java.name }
        }
    }

    @Test
    fun aSessionTheServerNoLongerKnowsShowsTheForm() {
        // Fakes a remembered session whose token the stub server does not recognise.
        prefs.edit().putString("auto", "auto").putString("token", "expired").apply()
        val login = loginScreen()
        // Once the server rejects the token, the screen must show the form again, with the enter
        // button visible, and leave nobody logged in.
        waitFor("the form") { login.findViewById<View>(R.id.btnEnter).visibility == View.VISIBLE }
        assertNull(userLogged)
    }

    @Test
    fun aFingerprintConfirmsTheRememberedSession() {
        // Position 1 puts this provider ahead of all others, so lookups of the AndroidKeyStore key
        // store and of the AES key generator reach it first. The finally block takes it out again.
        Security.insertProviderAt(FakeAndroidKeyStore(), 1)
        try {
            val app = RuntimeEnvironment.getApplication()
            // A secure keyguard, one enrolled fingerprint and the USE_FINGERPRINT permission
            // together make fingerprint authentication available on the test device.
            shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
            val fingerprints = Shadow.extract<ShadowFingerprintManager>(app.getSystemService(FingerprintManager::class.java))
            fingerprints.setDefaultFingerprints(1)
            shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT)
            loginAs("parent@oakfield.example")
            prefs.edit().putString("auto", "auto").apply()

            val login = loginScreen()
            // With a remembered session and fingerprints available, the new login screen opens the
            // dialog that holds the fingerprint image.
            assertTrue(dialog().findViewById<ImageView>(R.id.imgFinger) != null)
            // Delivers a successful authentication to the callback the app registered with the
            // fingerprint manager.
            fingerprints.authenticationSucceeds()
            waitFor("home") {
                generateSequence { startedFrom(login) }.any { it.component?.className == HomeActivity::class.java.name }
            }
            // Cancel gives the form back
            val again = loginScreen()
            // Cancelling the fingerprint dialog on a fresh login screen has to bring the form back
            // with its progress bar hidden.
            dialog().findViewById<Button>(R.id.btnCancelFinger).performClick()
            waitFor("the form") { again.findViewById<View>(R.id.btnEnter).visibility == View.VISIBLE }
            assertEquals(View.GONE, again.findViewById<View>(R.id.progressBar).visibility)
        } finally {
            // Removing the provider by name keeps it from serving later tests that run in the same
            // JVM.
            Security.removeProvider("AndroidKeyStore")
        }
    }

    @Test
    fun aOneTimePasswordIsMailedAndLetsTheUserIn() {
        val login = loginScreen()
        // The "generate password" link opens the dialog that takes the new user's e-mail address.
        login.findViewById<View>(R.id.lblGeneratePassword).performClick()
        val dialog = dialog()
        dialog.type(R.id.txtPasswordFirstLogin, "newparent@oakfield.example")
        dialog.send { toast() == str(R.string.password_success) }
        // inbox takes the last word of the mail the server sent, which is the generated password,
        // and the login has to succeed with it.
        loginAs("newparent@oakfield.example", inbox("newparent@oakfield.example"))
    }

    @Test
    fun aOneTimePasswordNeedsAKnownNewUsersEmail() {
        loginScreen().findViewById<View>(R.id.lblGeneratePassword).performClick()
        val dialog = dialog()
        dialog.type(R.id.txtPasswordFirstLogin, "not an e-mail")
        // A malformed address is refused locally with invalid_email, so the toast can be read
        // without waiting.
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(str(R.string.invalid_email), toast())
        dialog.type(R.id.txtPasswordFirstLogin, "nobody@oakfield.example")
        // An address the server does not know is refused with email_not_exist.
        dialog.send { toast() == str(R.string.email_not_exist) }
        dialog.type(R.id.txtPasswordFirstLogin, "parent@oakfield.example")
        // For a user who has already logged in, the server refuses with this_user_logged instead
        // of mailing a password.
        dialog.send { toast() == str(R.string.this_user_logged) }
    }

    @Test
    fun signingUpWithTheMailedCodeCreatesAnAccount() {
        loginScreen().findViewById<View>(R.id.lblSignUp).performClick()
        val dialog = dialog()
        dialog.type(R.id.txtName, "Ana")
        dialog.type(R.id.txtEmail, "ana@oakfield.example")
        dialog.type(R.id.txtPasswordFirstLogin, "secret")
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "secret")
        // The first send asks the server for a code, and the dialog then shows its code field. The
        // wait ends when txtCode becomes visible.
        dialog.send { dialog.findViewById<View>(R.id.txtCode).visibility == View.VISIBLE }
        // The code is read from the mail sent to the new address. The second send then creates the
        // account.
        dialog.type(R.id.txtCode, inbox("ana@oakfield.example"))
        dialog.send { toast() == str(R.string.account_created) }
        // Logging in with the chosen password proves that the account exists with the name typed
        // into the form.
        loginAs("ana@oakfield.example", "secret")
        assertEquals("Ana", userLogged!!.name)
    }

    @Test
    fun signUpChecksItsFieldsAndTheCode() {
        loginScreen().findViewById<View>(R.id.lblSignUp).performClick()
        val dialog = dialog()
        dialog.type(R.id.txtName, "Ana")
        dialog.type(R.id.txtEmail, "ana@oakfield.example")
        dialog.type(R.id.txtPasswordFirstLogin, "secret")
        // With the repeat field still empty, the form is refused locally with all_fields.
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(str(R.string.all_fields), toast())
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "other")
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        // A repeat that differs from the password is refused locally with not_equal_password.
        assertEquals(str(R.string.not_equal_password), toast())
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "secret")
        dialog.type(R.id.txtEmail, "parent@oakfield.example")
        // An address that already belongs to a user is refused by the server, which is why this
        // step waits, and the toast is invalid_email.
        dialog.send { toast() == str(R.string.invalid_email) }
        dialog.type(R.id.txtEmail, "ana@oakfield.example")
        dialog.send { dialog.findViewById<View>(R.id.txtCode).visibility == View.VISIBLE }
        dialog.type(R.id.txtCode, "000000")
        // The test expects the server to refuse this typed code with invalid_code.
        dialog.send { toast() == str(R.string.invalid_code) }
        // Because no sign-up in this test reached a valid code, no account may exist for the
        // address.
        assertTrue(server.users().none { it["username"].asString == "ana@oakfield.example" })
    }

    /**
     * Opens the "forgot" chooser list and picks an item. In these tests item 0 leads to the
     * username dialog and item 1 to the password-reset dialog. The click is given a null view,
     * which is enough for the list's item listener.
     */
    private fun forgotChooser(login: LoginActivity, item: Int): Dialog {
        login.findViewById<View>(R.id.lblForgotPassword).performClick()
        (dialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        // The dialog that the chosen item opened is now the latest one, so that dialog is returned
        // rather than the chooser.
        return dialog()
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCode() {
        val dialog = forgotChooser(loginScreen(), 1)
        dialog.type(R.id.txtEmail, "parent@oakfield.example")
        // The first send mails a code and reveals the code field. The same dialog then takes the
        // code and the new password twice.
        dialog.send { dialog.findViewById<View>(R.id.txtCode).visibility == View.VISIBLE }
        dialog.type(R.id.txtCode, inbox("parent@oakfield.example"))
        dialog.type(R.id.txtPasswordFirstLogin, "newpass")
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "newpass")
        dialog.send { toast() == str(R.string.password_changed) }
        // Logging in with the new password proves the reset reached the server.
        loginAs("parent@oakfield.example", "newpass")
    }

    @Test
    fun aPasswordResetNeedsAnEmailUsernameAndTheRightCode() {
        val dialog = forgotChooser(loginScreen(), 1)
        dialog.type(R.id.txtEmail, "nobody@oakfield.example")
        // An e-mail the server does not know is refused with username_doesnt_exist.
        dialog.send { toast() == str(R.string.username_doesnt_exist) }
        dialog.type(R.id.txtEmail, "jsmith")
        // A plain username instead of an e-mail address is refused with username_valid_email.
        dialog.send { toast() == str(R.string.username_valid_email) }
        dialog.type(R.id.txtEmail, "parent@oakfield.example")
        dialog.send { dialog.findViewById<View>(R.id.txtCode).visibility == View.VISIBLE }
        dialog.type(R.id.txtCode, "000000")
        dialog.type(R.id.txtPasswordFirstLogin, "newpass")
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "other")
        // The mismatch is caught in the dialog before anything is sent, so no wait is needed.
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(str(R.string.not_equal_password), toast())
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "newpass")
        dialog.send { toast() == str(R.string.invalid_code) }
        // The server stores the SHA-1 of the password. Comparing it with sha1("1234") shows the
        // refused reset left the original password in place.
        assertEquals(sha1("1234"), user("parent@oakfield.example")["password"].asString)
    }

    @Test
    fun aForgottenUsernameIsMailed() {
        // Item 0 of the chooser leads to the username dialog.
        val dialog = forgotChooser(loginScreen(), 0)
        dialog.type(R.id.txtEmail, "jsmith@oakfield.example")
        dialog.send { toast() == str(R.string.username_sent) }
        // The last word of the mail is the username itself.
        assertEquals("jsmith", inbox("jsmith@oakfield.example"))
    }

    @Test
    fun theFirstLoginAsksForANewPassword() {
        // This user's account is marked for a first login, so a password dialog follows the login.
        loginAs("newparent@oakfield.example")
        val dialog = dialog()
        dialog.type(R.id.txtPasswordFirstLogin, "mine")
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "other")
        // Different passwords are refused in the dialog with not_equal_password.
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(str(R.string.not_equal_password), toast())
        dialog.type(R.id.txtRepeatPasswordFirstLogin, "mine")
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        // Waits until the server stores sha1("mine") for the user.
        waitFor("the new password") { user("newparent@oakfield.example")["password"].asString == sha1("mine") }
        // Saving the new password clears the user's firstLogin flag to 0.
        assertEquals(0, user("newparent@oakfield.example")["firstLogin"].asInt)
    }

    @Test
    fun loggingOutEndsTheSessionAndShowsTheLogin() {
        val home = loginAs("parent@oakfield.example")
        // The logout row of the side menu starts LoginActivity and ends the session.
        home.viewMenu!!.findViewById<View>(R.id.rlLogout).performClick()
        assertEquals(LoginActivity::class.java.name, startedFrom(home)!!.component!!.className)
        assertNull(userLogged)
        // The token read back has to be the default, meaning the app removed it or left it empty.
        assertEquals("", prefs.getString("token", ""))
    }

    @Test
    fun editingTheProfileSavesItAndHomeShowsIt() {
        val home = loginAs("parent@oakfield.example")
        home.viewMenu!!.findViewById<View>(R.id.rlEditProfile).performClick()
        // The request intent is kept so the result can be delivered to home under the same request
        // later.
        val request = startedFrom(home)
        val edit = open(EditProfileActivity::class.java, request)
        edit.findViewById<EditText>(R.id.txtName).setText("Lara")
        edit.findViewById<EditText>(R.id.txtPassword).setText("newpass")
        edit.findViewById<EditText>(R.id.txtRepeatPassword).setText("newpass")
        edit.findViewById<Button>(R.id.btnSave).performClick()
        // The screen finishes once the server has accepted the save, so isFinishing marks the end
        // of the request.
        waitFor("the save") { edit.isFinishing }
        assertEquals("Lara", user("parent@oakfield.example")["name"].asString)
        assertEquals(sha1("newpass"), user("parent@oakfield.example")["password"].asString)
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Hands the edit screen's RESULT_OK to home, which then shows the new name in its side
        // menu.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null)
        assertEquals("Lara", home.viewMenu!!.findViewById<TextView>(R.id.lblName).text.toString())
    }

    @Test
    fun aNewProfilePhotoIsUploaded() {
        loginAs("parent@oakfield.example")
        val edit = open(EditProfileActivity::class.java, null)
        // Tapping the profile image starts a picker, and its intent is read back so the result can
        // be answered.
        edit.findViewById<View>(R.id.imgProfile).performClick()
        val pick = startedFrom(edit)
        // A small temporary file with three known bytes acts as the chosen photo.
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The user's image becomes a URL containing "uploads" once the server has stored the file.
        waitFor("the upload") { userLogged!!.img.contains("uploads") }
        assertEquals(userLogged!!.img, user("parent@oakfield.example")["img"].asString)
        // Reading the URL back from the stub server has to return exactly the bytes of the picked
        // file.
        assertArrayEquals(photo.readBytes(), URL(userLogged!!.img).readBytes())
    }

    @Test
    fun aProfileNeedsANameAndMatchingPasswords() {
        loginAs("parent@oakfield.example")
        val edit = open(EditProfileActivity::class.java, null)
        // An empty name is refused locally with all_fields.
        edit.findViewById<EditText>(R.id.txtName).setText("")
        edit.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(str(R.string.all_fields), toast())
        edit.findViewById<EditText>(R.id.txtName).setText("Lara")
        // A password with no matching repeat is refused with not_equal_password.
        edit.findViewById<EditText>(R.id.txtPassword).setText("a")
        edit.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(str(R.string.not_equal_password), toast())
        // Neither refused save reached the server, so the user still has the seeded name.
        assertEquals("Laura", user("parent@oakfield.example")["name"].asString)
    }

    @Test
    fun notificationSettingsAreSavedOnTheServer() {
        val home = loginAs("parent@oakfield.example")
        home.viewMenu!!.findViewById<View>(R.id.rlNotificationSettings).performClick()
        val settings = open(NotificationsSettingsActivity::class.java, startedFrom(home))
        // Clicking a checked switch turns it off, and each switch saves its own setting on the
        // server.
        settings.findViewById<Switch>(R.id.swOneStop).performClick()
        settings.findViewById<Switch>(R.id.swNews).performClick()
        waitFor("the settings") {
            // The wait ends only when both flags have reached 0 on the server.
            user("parent@oakfield.example")["oneStopNotifications"].asInt == 0 &&
                user("parent@oakfield.example")["moduleNewsTrakcerNotifications"].asInt == 0
        }
        // A setting that was not touched keeps its value of 1.
        assertEquals(1, user("parent@oakfield.example")["moduleNotesTrackerNotifications"].asInt)
        // A fresh settings screen opened without an intent reads the saved state, so the one-stop
        // switch shows off.
        assertFalse(open(NotificationsSettingsActivity::class.java, null).findViewById<Switch>(R.id.swOneStop).isChecked)
    }

    @Test
    fun aSettingTheServerRefusesIsUndone() {
        loginAs("parent@oakfield.example")
        // Makes the server answer this toggle with a 500 for the rest of the test.
        server.post("toggleRouteStartNotifications") { throw Reply(500) }
        val settings = open(NotificationsSettingsActivity::class.java, null)
        val switch = settings.findViewById<Switch>(R.id.swRouteStart)
        switch.performClick()
        waitFor("the refusal") { toast() == str(R.string.not_saved) }
        // After the refusal the switch is turned back to checked, and the logged user's field
        // stays 1.
        assertTrue(switch.isChecked)
        assertEquals(1, userLogged!!.routeStartNotifications)
    }

    @Test
    fun theSchoolRunInfoShowsOnceInTheSchoolsBuild() {
        loginScreen()
        // getLatestDialog is null when no dialog was shown, so shown may be null.
        val shown = ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnOk)
        // Only builds whose idSchool is 58 are expected to show this dialog at all. Every other
        // build must show no dialog and ends the test here.
        if (BuildConfig.idSchool != 58) {
            assertNull(shown)
            return
        }
        shown!!.performClick()
        // Pressing OK records infoSRT in the preferences.
        assertTrue(prefs.getBoolean("infoSRT", false))
        ShadowDialog.reset()
        loginScreen()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun accessibilitySettingsAreKept() {
        val home = loginAs("parent@oakfield.example")
        home.viewMenu!!.findViewById<View>(R.id.rlAccessibility).performClick()
        val screen = open(AccessibilityActivity::class.java, startedFrom(home))
        screen.findViewById<Switch>(R.id.swContrast).performClick()
        screen.findViewById<Switch>(R.id.swVoiceMessage).performClick()
        // Only the two switches that were clicked are true, and the screen-title voice setting
        // stays false.
        assertTrue(prefs.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false))
        assertTrue(prefs.getBoolean("ACCESSIBILITY_TOAST_VOICE", false))
        assertFalse(prefs.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false))
        // A new accessibility screen reads the kept value back into its contrast switch.
        assertTrue(open(AccessibilityActivity::class.java, null).findViewById<Switch>(R.id.swContrast).isChecked)
    }

    @Test
    fun theTutorialShowsUntilItIsDone() {
        val login = loginScreen()
        // A first login screen starts the tutorial, and the tutorial is built from that intent.
        val tutorial = open(TutorialActivity::class.java, startedFrom(login))
        val pages = tutorial.findViewById<ViewPager>(R.id.container)
        // Jumps to page index 3, the fourth page.
        pages.currentItem = 3
        var go: Button? = null
        waitFor("the last page") {
            // The pager creates its page views only when measured and laid out, so each loop lays
            // it out again before searching.
            pages.measure(0, 0); pages.layout(0, 0, 1000, 2000)
            // The pager keeps neighbouring pages as children too, so the visible btnGo is searched
            // among all of them.
            go = (0 until pages.childCount).map { pages.getChildAt(it).findViewById<Button>(R.id.btnGo) }.firstOrNull { it.visibility == View.VISIBLE }
            go != null
        }
        go!!.performClick()
        assertTrue(tutorial.isFinishing)
        assertTrue(prefs.getBoolean("tutorialComplete", false))
        // Once the tutorial is complete, a new login screen starts nothing.
        assertNull(startedFrom(loginScreen()))
    }

    @Test
    fun aboutUsCloses() {
        val home = loginAs("parent@oakfield.example")
        // The about screen is built straight from an explicit intent rather than from the menu.
        val about = open(AboutUsActivity::class.java, Intent(home, AboutUsActivity::class.java))
        about.findViewById<View>(R.id.imgCloseAboutUs).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun theFaqOpensOneAnswerAtATime() {
        val home = loginAs("parent@oakfield.example")
        // Finds the position of the user's module with moduleId 17, and then taps it the way the
        // home screen's tile does.
        val faqModule = userLogged!!.modules.indexOfFirst { it.moduleId == 17 }
        home.onModuleClick(View(home), faqModule, userLogged!!.modules[faqModule])
        val faq = open(FAQActivity::class.java, startedFrom(home))
        val list = faq.findViewById<RecyclerView>(R.id.recFAQ)
        // Waits until the list holds the two questions loaded from the server.
        waitFor("the questions") { list.adapter?.itemCount == 2 }
        // A RecyclerView creates its child views only on layout, so it is laid out before and
        // after the click.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.getChildAt(1).performClick()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Clicking the second question opens its answer and leaves the first one closed.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.lblAnswer).visibility)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.lblAnswer).visibility)
    }

    @Test
    fun anImageShowsFullScreenAndCloses() {
        val home = loginAs("parent@oakfield.example")
        // The image to show is passed as the "image" extra.
        val image = open(ShowImageActivity::class.java, Intent(home, ShowImageActivity::class.java).putExtra("image", "file:///photo.jpg"))
        image.findViewById<View>(R.id.imgClose).performClick()
        assertTrue(image.isFinishing)
    }
}

/**
 * The device's "AndroidKeyStore", which Robolectric lacks: the AES keys that KeyGenerator makes are
 * kept under their alias, for the key store to hand back.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", 1.0, "keys of the test device") {
    /**
     * Class names are registered rather than instances. The security framework creates Store and
     * Generator by reflection, so both need public no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    /**
     * Creates AES keys and files each one in keys under the alias from its KeyGenParameterSpec.
     */
    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Initialising without a parameter spec leaves the alias unchanged.
         */
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Any spec that is not a KeyGenParameterSpec fails here with a ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * A key made of 16 random bytes, 128 bits of AES key, is put in keys under the alias,
         * where Store.engineGetKey finds it.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    /**
     * A key store view over keys. It holds no certificates, and only the generator adds keys.
     */
    class Store : KeyStoreSpi() {
        /**
         * The password is ignored. An alias with no key gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Setting entries does nothing, so an entry reaches the store only through the generator.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {}
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {}
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) {}
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates the live key set of the map.
         */
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) {}
        /**
         * Loading ignores its arguments, so a load with a null stream or null password does not
         * throw.
         */
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    companion object {
        /**
         * A companion object, so the generator and every store instance see the same map.
         */
        val keys = mutableMapOf<String, SecretKey>()
    }
}
