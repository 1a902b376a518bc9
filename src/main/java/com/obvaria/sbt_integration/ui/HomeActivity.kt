/*
 * The app's home screen. It reads the logged-in user from userLogged, lists that user's modules in
 * a RecyclerView, and sends module, notification, booking and payment taps to feature activities.
 * onCreate inflates three overlay views once: the side menu, the notifications panel and the
 * boarding-pass card. These are added to and removed from the root ConstraintLayout, and each
 * view's isAttachedToWindow is its only open/closed state, which the open methods and
 * onBackPressed check. Server calls go through buildApiClient and Retrofit enqueue. Per-school
 * booking screens open only after checkVersionBooking gets a successful response. BuildConfig
 * flags and idSchool decide which entries and screens appear.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.ModuleAdapter
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Module
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.feedback.FeedbackModuleActivity
import com.obvaria.sbt_integration.ui.health.HealthActivity
import com.obvaria.sbt_integration.ui.late.LateRouteActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceActivity
import com.obvaria.sbt_integration.ui.performance.PerformanceTeacherActivity
import com.obvaria.sbt_integration.ui.sat.AttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.AssignmentsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBSGActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingEliteActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingListHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingMaidwellActivity
import com.obvaria.sbt_integration.ui.sbt.BookingPrepActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.ui.schoolrun.MainSchoolRunActivity
import com.obvaria.sbt_integration.utils.*
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.EnumMap

import jp.wasabeef.blurry.Blurry

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is the listener for both adapters. ModuleAdapter reports module rows to
 * onModuleClick. NotificationsAdapter reports booking and payment rows to onBookingClick and plain
 * notifications to onNotificationClick; setupRecycler and setupNotifications register it.
 */
class HomeActivity : AppCompatActivity(), ModuleAdapter.ClickListener, NotificationsAdapter.ClickListener,
    NotificationsAdapter.NotifClickListener {
    /**
     * Assigned in onCreate from userLogged before setupRecycler reads it; reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var modules: List<Module>
    /**
     * Name of the private preferences file. This class reads the keys
     * ACCESSIBILITY_SCREEN_TITTLE_VOICE and token_device from it.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"
    /**
     * Stays null until onCreate assigns it; every later read uses !!, so nothing that touches
     * prefs may run before that assignment.
     */
    var prefs: SharedPreferences? = null
    /**
     * The three overlay views are inflated without being attached, so they start closed; adding
     * one to the root opens it and removing it closes it.
     */
    var viewMenu: View? = null
    var viewVirtualBoarding: View? = null
    var viewNotifications: View? = null
    /**
     * Used only as a pair in showDialogPay: simpleDB parses the stored date and simpleNormal
     * reformats it, so "2019-08-22" becomes "22/08/2019". simpleNormal uses the device's default
     * locale.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val simpleNormal = SimpleDateFormat("dd/MM/yyyy")


    /**
     * The order of steps matters. The overlays must be inflated before setupProfile,
     * setupNotifications and clicks, because all three dereference them with !!. setupRecycler
     * needs modules assigned first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Runs before anything else is set up. The dialog it may show cannot be cancelled, so it
        // stays above the screen that the rest of onCreate builds.
        firstLogin()

        prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

        // Formats the first school's name into the welcome text. With a null user or null schools
        // list, the safe calls pass null and the text reads "null". An empty schools list makes
        // get(0) throw.
        findViewById<TextView>(R.id.textViewWelcome).text =
            String.format(getString(R.string.welcome_to), userLogged?.schools?.get(0)?.school)
        // The "powered by" label shows only in builds that set isPoweredBy.
        findViewById<TextView>(R.id.lblPoweredBy).visibility = if (BuildConfig.isPoweredBy) View.VISIBLE else View.GONE
        // The user and its module list must both be non-null here; either !! throws otherwise.
        modules = userLogged!!.modules!!


        // The root is passed only so that the layout parameters resolve against a
        // ConstraintLayout; attachToRoot is false, so the view is not shown yet.
        viewMenu = LayoutInflater.from(this).inflate(
            R.layout.nav_menu,
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false
        )
        viewNotifications = LayoutInflater.from(this).inflate(
            R.layout.nav_notifications,
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false
        )
        viewVirtualBoarding = LayoutInflater.from(this).inflate(
            R.layout.card_virtual_boarding,
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome), false
        )



        // The card's QR and buttons are set up only when the user's qr differs from the empty
        // string. clicks() repeats this check before opening the card.
        if (userLogged?.qr != "") {
            setupVirtualBoardingPass()
        }

        // The first school's payment fields are overwritten with fixed values before anything
        // reads them. showDialogPay formats them, PaymentActivity receives them, and payNecessary
        // = false means onModuleClick goes straight to the module routing.
        userLogged!!.schools[0].payValue = 200.25
        userLogged!!.schools[0].payCurrencySymbol = "€"
        userLogged!!.schools[0].payCurrency = "eur"
        userLogged!!.schools[0].payNecessary = false

        userLogged!!.schools[0].payValidDate = "2019-08-22"


        // Users with the corporate permission always get the meeting-room background. Corporate
        // passengers get it only in builds where idSchool is -1. Every other permission keeps the
        // layout's default image.
        when (userLogged?.permission) {
            UserTypes.CORPORATE.type -> {
                findViewById<ImageView>(R.id.imgBackground).setImageDrawable(getDrawable(R.drawable.meeting_room_image))
            }

            UserTypes.CORPORATE_PASSENGER.type -> {
                if (BuildConfig.idSchool == -1) {
                    findViewById<ImageView>(R.id.imgBackground).setImageDrawable(getDrawable(R.drawable.meeting_room_image))
                }
            }

        }

        // The build with idSchool 28 paints both the status bar and the root background with one
        // fixed color.
        if (BuildConfig.idSchool == 28) {
            window.statusBarColor =Color.parseColor("#D12429")
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome).
                setBackgroundColor(Color.parseColor("#D12429"))
        }
        // When the accessibility preference is on, the screen title is spoken. openVirtual,
        // openMenu and openNotifications repeat this pattern with their own titles.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, "Home")
        }

        setupProfile()
        setupNotifications()
        // With the bottom app bar set as the action bar, onCreateOptionsMenu inflates its items
        // into it and onOptionsItemSelected handles their taps.
        setSupportActionBar(findViewById<BottomAppBar>(R.id.bottom_appbar))

        setupRecycler()

        // Runs last because it attaches listeners to overlay views already filled in by the setup
        // calls above.
        clicks()
    }

    /**
     * Only a firstLogin value of exactly 1 triggers the password dialog; any other value, or a
     * null user, skips it.
     */
    private fun firstLogin() {
        if (userLogged?.firstLogin == 1)
            showDialog()

    }


    /**
     * Builds a full-screen dialog that cannot be dismissed and asks for a new password. Closing it
     * is left to PasswordChangeCallback, which receives both the dialog and this activity.
     */
    private fun showDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_first_login)

        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            // The password is accepted only when both fields are equal and non-empty. For example,
            // "abc"/"abc" is sent, "abc"/"abd" shows the mismatch toast, and ""/"" also shows it
            // because of the emptiness test.
            if (dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString() ==
                dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).text.toString() &&
                dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString().isNotEmpty()
            ){

                val api = buildApiClient(this)!!
                // The typed text is passed through hashString with SHA-1 and lowercased, so the
                // request carries that hash rather than the typed password. A null result from
                // hashString throws at !!.
                val hashedPassword =
                    hashString("SHA-1", dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).text.toString())!!
                        .toLowerCase()
                api.changePassword(hashedPassword).enqueue(PasswordChangeCallback(dialog, this))
            } else
                StyleableToast.Builder(this)
                    .text(getString(R.string.not_equal_password))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
        }

        val window = dialog.window
        // The animation style is set on the window before show(), so the opening animation uses
        // it.
        window?.attributes?.windowAnimations = R.style.DialogUpTheme
        // With cancelable false, neither the back key nor a tap outside dismisses the dialog.
        dialog.setCancelable(false)

        dialog.show()


        // The width and height are set to fill the screen after show(). Assigning the attributes
        // back to the window is what applies the changed values.
        val lp = dialog.window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = lp


        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    }

    /**
     * Public so that code holding the activity can call it. It sends a logout for this device's
     * stored token, or the literal "not_valid" when none is stored, and passes the dialog to
     * LogoutCallback.
     */
    fun closeDialog(dialog: Dialog) {
        val api = buildApiClient(this)!!
        val tokenFirebase = prefs!!.getString("token_device", "not_valid")!!

        api.postLogout(tokenFirebase).enqueue(LogoutCallback(dialog, this))
    }

    private fun clicks() {
        // The floating button gets the QR icon and an opener only for uni_passenger,
        // corporate_passenger and student permissions, and only in builds other than idSchool 70.
        // Otherwise it keeps whatever the layout gives it.
        if (BuildConfig.idSchool != 70) {
            if (userLogged?.permission == "uni_passenger" ||
                userLogged?.permission == "corporate_passenger" ||
                userLogged?.permission == "student"
            ) {
                findViewById<FloatingActionButton>(R.id.fab).setImageDrawable(getDrawable(R.drawable.qr_icon))
                findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
                    // The empty-QR check mirrors onCreate, so the card opens only when
                    // setupVirtualBoardingPass has filled it in.
                    if (userLogged?.qr != "")
                        openVirtual()
                }
            }
        }


        // The bottom bar's navigation icon opens the side menu.
        findViewById<BottomAppBar>(R.id.bottom_appbar).setNavigationOnClickListener {
            openMenu()
        }
        // A tap on the panel's root layout closes the panel; the side menu's root at clNavMenu
        // does the same for the menu.
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu)
            .setOnClickListener {
                closeMenu()
            }
        // The About and Privacy entries hand a fixed web address to whatever app handles
        // ACTION_VIEW.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            val webintent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.partner-site.example")
            )
            startActivity(webintent)
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val intentPrivacyPolicy = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://vendor-site.example/privacy-policy.html")
            )
            startActivity(intentPrivacyPolicy)
        }


    }

    /**
     * Fills the boarding-pass card once: the optional balance button, the QR image and the close
     * icon. It runs only from onCreate, so a change to the user's qr later is not redrawn.
     */
    private fun setupVirtualBoardingPass() {
        val imgClose = viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgClose)
        val imgQR = viewVirtualBoarding!!.findViewById<ImageView>(R.id.imgQR)
        val btnManage = viewVirtualBoarding!!.findViewById<Button>(R.id.btnManage)


        // The balance-management button is made visible and wired only in builds with haveBalance;
        // otherwise the layout's own visibility stands.
        if (BuildConfig.haveBalance) {
            btnManage.visibility = View.VISIBLE
            btnManage.setOnClickListener {
                startActivity(Intent(this, ManageBalanceActivity::class.java))
            }
        }


        // If encodeAsBitmap returns null because the input is rejected, setImageBitmap(null)
        // leaves the QR image empty.
        val bitmap = encodeAsBitmap(userLogged?.qr!!)
        imgQR.setImageBitmap(bitmap)

        imgClose.setOnClickListener {
            closeVirtual()
        }
    }

    /**
     * Opens the card only when neither the notifications panel nor the menu is attached. Unlike
     * those two overlays, it adds no blur behind itself.
     */
    private fun openVirtual() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                    textToVoice(this, getString(R.string.virtual_boarding_pass))
                }
                // beginDelayedTransition must come before addView so that the addition is animated
                // as a slide from the bottom edge.
                TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(R.id.constraintLayoutHome),
                    Slide(Gravity.BOTTOM)
                )
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome)
                    .addView(viewVirtualBoarding)

                // Draws attention to the QR: a shake that starts 500 ms after opening and lasts
                // 1000 ms.
                YoYo.with(Techniques.Shake).duration(1000)
                    .delay(500)
                    .playOn(viewVirtualBoarding!!.findViewById(R.id.imgQR))
            }
        }
    }

    /**
     * Mirrors openVirtual with the same bottom slide, so the card leaves the way it entered.
     */
    private fun closeVirtual() {
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome),
            Slide(Gravity.BOTTOM)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome)
            .removeView(viewVirtualBoarding)
    }

    /**
     * Encodes a string as a 150×150 QR bitmap with UTF-8 content and a one-module quiet zone. An
     * IllegalArgumentException from the writer returns null; a WriterException propagates to the
     * caller, as the annotation declares.
     */
    @Throws(WriterException::class)
    fun encodeAsBitmap(str: String): Bitmap? {
        val result: BitMatrix
        try {
            val hintMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
            hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8")
            // The margin hint sets the quiet zone to one module instead of the writer's default.
            hintMap[EncodeHintType.MARGIN] = 1
            result = MultiFormatWriter().encode(
                str,
                BarcodeFormat.QR_CODE, 150,
                150,
                hintMap
            )
        }

        catch (iae: IllegalArgumentException) {
            // Unsupported format
            return null
        }

        // The size is taken from the returned matrix rather than from the requested 150, so the
        // pixel array always matches what the writer produced.
        val w = result.width
        val h = result.height
        val pixels = IntArray(w * h)


        for (y in 0 until h) {
            // Pixels are stored row by row. With a width of 150, the module at x=3, y=2 goes to
            // index 2*150+3 = 303.
            val offset = y * w
            for (x in 0 until w) {
                // Set modules become opaque black and unset ones opaque white, so the code reads
                // against any background.
                pixels[offset + x] = if (result.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // A stride of w tells setPixels that each row in the array is exactly one bitmap row wide.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    /**
     * Fills the side menu with the user's picture and names and wires every entry. It runs in
     * onCreate and again when EditProfileActivity returns RESULT_OK (request 2); each run rebinds
     * the labels and replaces the listeners.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val facebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val twitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val instagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val linkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        val rlAccessibility = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility)
        val lblBookingServiceText = viewMenu!!.findViewById<TextView>(R.id.lblBookingServiceText)
        // The build with idSchool 11 relabels the booking entry with fixed text.
        if (BuildConfig.idSchool==11){
            lblBookingServiceText.text = "Travel type (Season ticket or BAYG)"
        }

        rlAccessibility.setOnClickListener {
            startActivity(
                Intent(this, AccessibilityActivity::class.java)
            )
        }
        // Build flags set the first visibility of these four entries; the permission checks below
        // can still hide the booking entry.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        rlMyBookings.setOnClickListener {
            startActivity(
                Intent(this, MyBookingsActivity::class.java)
            )
        }
        // Picasso loads the user's picture URL into the rounded image view asynchronously.
        Picasso.get().load(userLogged!!.img).into(imgProfile)


        imgBackWhite.setOnClickListener {
            closeMenu()
        }
        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener {
            closeMenu()
        }
        rlCalendar.setOnClickListener {
            startActivity(
                Intent(this, CalendarActivity::class.java)
            )
        }

        // Applied after the flag-based visibility, so corporate passengers, school-run users and
        // admins never see the booking entry, even in builds with isBookingService.
        when (userLogged?.permission) {
            UserTypes.CORPORATE_PASSENGER.type -> {
                rlBooking.visibility = View.GONE
            }
            UserTypes.SCHOOLRUN.type -> {
                rlBooking.visibility = View.GONE
            }
            UserTypes.ADMIN.type -> {
                rlBooking.visibility = View.GONE
            }
        }
        if (!BuildConfig.isContactUsAvailable)
            rlContact.visibility = View.GONE
        // In the idSchool 11 build, students also lose the booking entry.
        if (BuildConfig.idSchool==11){
            if (userLogged?.permission == "student" ){
                rlBooking.visibility = View.GONE
            }

        }

        // Corporate users go straight to BookingActivity. Otherwise idSchool picks a
        // school-specific screen, opened only after checkVersionBooking succeeds. Build 11 opens
        // ChangeNextTravelTypeActivity with no check, and every other id, including 67 and 71,
        // falls to BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else {
                when (BuildConfig.idSchool) {
                    53 -> {
                        val intent = Intent(this, BookingHDActivity::class.java)
                        checkVersionBooking(BOOKING_HD_VERSION, intent)
                    }
                    54 -> {
                        val intent = Intent(this, BookingWhitActivity::class.java)
                        checkVersionBooking(BOOKING_WHITGIGT_VERSION, intent)
                    }
                    56 -> {
                        val intent = Intent(this, BookingBrightonActivity::class.java)
                        checkVersionBooking(BOOKING_BRIGHTON_VERSION, intent)
                    }
                    28 -> {
                        val intent = Intent(this, BookingHurstActivity::class.java)
                        checkVersionBooking(BOOKING_HURST_VERSION, intent)
                    }
                    48 -> {
                        val intent = Intent(this, BookingRGSActivity::class.java)
                        checkVersionBooking(BOOKING_RGS_VERSION, intent)
                    }
                    57 -> {
                        val intent = Intent(this, BookingReptonActivity::class.java)
                        checkVersionBooking(BOOKING_REPTON_VERSION, intent)
                    }
                    61 -> {
                        val intent = Intent(this, BookingKESActivity::class.java)
                        checkVersionBooking(BOOKING_KES_VERSION, intent)
                    }
                    11 -> startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                    else -> startActivity(Intent(this, BookingServiceActivity::class.java))
                }

            }
        }
        rlEditProfile.setOnClickListener {
            // Request code 2 makes onActivityResult rerun setupProfile when the edit returns
            // RESULT_OK.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }
        rlContact.setOnClickListener {
            showDialogContactUs()
        }

        facebook.setOnClickListener {
            // Each social icon reads its link from the first school. An empty string means no
            // link, so the tap does nothing.
            val url = userLogged!!.schools[0].facebook
            if (url != "") {
                val webintent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(webintent)
            }
        }

        twitter.setOnClickListener {
            val url = userLogged!!.schools[0].twitter
            if (url != "") {
                val webintent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(webintent)
            }
        }

        instagram.setOnClickListener {
            val url = userLogged!!.schools[0].instagram
            if (url != "") {
                val webintent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(webintent)
            }
        }

        linkedin.setOnClickListener {
            val url = userLogged!!.schools[0].linkedin
            if (url != "") {
                val webintent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(webintent)
            }
        }

        rlLogout.setOnClickListener {
            // After logOut, LoginActivity starts with NEW_TASK and CLEAR_TASK, which removes this
            // activity and the rest of the back stack.
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }
    }

    /**
     * Loads the notification list into the panel and wires the clear and back icons. It runs in
     * onCreate and again when BookingDetailsActivity returns RESULT_OK (request 3); each
     * successful load installs a fresh adapter.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotifications = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgDeleteNotifications = viewNotifications!!.findViewById<ImageView>(R.id.imgClear)
        // Clear-all sends "all" and leaves updating the list and the empty label to
        // RemoveNotificationsCallback. The safe calls make the tap do nothing if no client is
        // built, unlike the !! used for the load below.
        imgDeleteNotifications.setOnClickListener {
            buildApiClient(this)?.postRemoveNotifications("all")?.enqueue(
                RemoveNotificationsCallback(
                    this,
                    recyNotifications,
                    lblEmptyNotif
                )
            )
        }

        val api = buildApiClient(this)!!
        // Retrofit on Android delivers these callbacks on the main thread, so the views can be
        // updated directly.
        api.getNotifications("android").enqueue(object : Callback<List<Notification>> {
            // A network failure only shows a toast; the panel keeps whatever adapter it had
            // before.
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                StyleableToast.Builder(this@HomeActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }

            override fun onResponse(
                call: Call<List<Notification>>, response: Response<List<Notification>>
            ) {
                // Non-2xx responses are ignored. A successful response must have a body, or the !!
                // below throws.
                if (response.isSuccessful) {
                    val notifications = response.body()

                    val layoutManager = LinearLayoutManager(
                        this@HomeActivity, LinearLayoutManager.VERTICAL, false
                    )
                    recyNotifications.layoutManager = layoutManager

                    // The activity is both the adapter's context and its two listeners, so row
                    // taps come back to onBookingClick and onNotificationClick.
                    val adapterRecycler = NotificationsAdapter(notifications!!, this@HomeActivity)
                    adapterRecycler.setClickListener(this@HomeActivity)
                    adapterRecycler.setNotifClickListener(this@HomeActivity)
                    recyNotifications.adapter = adapterRecycler

                    // The empty-state label shows only for an empty list; any list with at least
                    // one item hides it.
                    if (notifications.isEmpty())
                        lblEmptyNotif.visibility = View.VISIBLE
                    else
                        lblEmptyNotif.visibility = View.GONE
                }
            }
        })

        imgBackWhiteNotifications.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * Asks the server whether booking version `version` can be used, and opens `intent` only on a
     * 2xx response. Code 410 asks the user to update, 411 reports that all buses are full, any
     * other error code does nothing, and a network failure shows the connection error.
     */
    private fun checkVersionBooking(version: Int, intent: Intent) {
        val api = buildApiClient(this)!!
        api.checkVersionBooking(version).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful) {
                    startActivity(intent)
                } else {
                    if (response.code() == 410) {
                        showFailToast(
                            context = this@HomeActivity,
                            message = getString(R.string.need_update_booking_app_version)
                        )
                    } else if (response.code() == 411) {
                        showFailToast(
                            context = this@HomeActivity,
                            message = getString(R.string.all_buses_are_full)
                        )
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(
                    context = this@HomeActivity,
                    message = getString(R.string.connect_error)
                )
            }

        })
    }

    /**
     * A booking takes precedence over a payment. Booking details start with request 3, so a
     * RESULT_OK return reloads the notifications, and the panel closes after the start. Payment
     * details start without a result; with both arguments null, nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable?)
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable?)
            startActivity(intent)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        // The calendar build flag chooses between the two bottom menus, so the calendar item
        // exists only when isCalendar is set.
        if (BuildConfig.isCalendar)
            inflater.inflate(R.menu.menu_bottom, menu)
        else
            inflater.inflate(R.menu.menu_bottom_without_calendar, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.getItemId()) {
            R.id.app_bar_calendar -> {

                item.setVisible(BuildConfig.isCalendar)
                startActivity(
                    Intent(this, CalendarActivity::class.java)
                )
                true
            }
            // The bell item opens the notifications panel; the panel itself refuses to open while
            // the menu is showing.
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }

            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Public; builds the vertical module list from modules, which onCreate must have assigned
     * first. This activity is both the adapter's context and its click listener.
     */
    fun setupRecycler() {
        val layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        findViewById<RecyclerView>(R.id.recyModules).layoutManager = layoutManager

        val adapterRecycler = ModuleAdapter(modules, this)
        adapterRecycler.setClickListener(this)
        findViewById<RecyclerView>(R.id.recyModules).adapter = adapterRecycler

    }

    /**
     * Closes the panel, then routes by the module name string. Names not listed only close the
     * panel. Most targets use request 1, and a RESULT_OK return from them finishes this activity.
     */
    override fun onNotificationClick(notification: Notification) {
        closeNotifications()
        when (notification.module) {
            "SchoolBusTracker" -> validatePermissions()
            "SchoolNewsTracker" -> {
                val intent = Intent(this, NewsActivity::class.java)
                intent.putExtra("name", "Transport Information")
                startActivityForResult(intent, 1)
            }
            "SchoolNotesTracker" -> startActivityForResult(Intent(this, NotesActivity::class.java), 1)
            "SchoolPerformanceTracker" -> {
                // Within the performance module, the teacher permission picks the teacher screen;
                // every other permission gets the standard one.
                if (userLogged?.permission == "teacher") {
                    startActivityForResult(
                        Intent(this, PerformanceTeacherActivity::class.java),
                        1
                    )
                } else {
                    startActivityForResult(Intent(this, PerformanceActivity::class.java), 1)
                }
            }
            "SchoolAttendanceTracker" -> startActivityForResult(
                Intent(this, AttendanceActivity::class.java),
                1
            )
            "FeedbackChannel" -> startActivityForResult(
                Intent(this, FeedbackModuleActivity::class.java),
                1
            )
        }
    }

    /**
     * Opens the menu only when neither overlay is attached, so the menu and the notifications
     * panel never show together. The root is first blurred (radius 25, sampling 2, BlueDark tint,
     * 500 ms fade), then the menu slides in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                    textToVoice(this, "Menu")
                }

                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this, R.color.BlueDark))
                    .animate(500)
                    .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))

                TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(R.id.constraintLayoutHome),
                    Slide(Gravity.START)
                )
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewMenu)

            }
        }
    }

    private fun closeMenu() {
        // The blur is deleted before the menu is removed, so the restored screen is not left
        // blurred behind the slide-out.
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))

        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome),
            Slide(Gravity.START)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewMenu)

    }

    /**
     * Same guard and blur as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
                    textToVoice(this, "Notifications")
                }

                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this, R.color.BlueDark))
                    .animate(500)
                    .onto(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))

                TransitionManager.beginDelayedTransition(
                    findViewById<ConstraintLayout>(R.id.constraintLayoutHome),
                    Slide(Gravity.END)
                )
                findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewNotifications)

            }
        }
    }

    private fun closeNotifications() {
        // Removes the blur and slides the panel out toward the end edge, matching
        // openNotifications.
        Blurry.delete(findViewById<ConstraintLayout>(R.id.constraintLayoutHome))
        TransitionManager.beginDelayedTransition(
            findViewById<ConstraintLayout>(R.id.constraintLayoutHome),
            Slide(Gravity.END)
        )
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome)
            .removeView(viewNotifications)

    }

    /**
     * Trace by state. With notifications open, the panel closes. With the menu open, the else-if
     * is false and closeMenu runs below. With the card open, the inner check is false and
     * closeVirtual runs. With nothing open, the launcher comes forward and this activity finishes.
     * super is never called.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            if (!viewVirtualBoarding!!.isAttachedToWindow) {
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(startMain)

                finish()
            }
        }
        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }

        if (viewVirtualBoarding!!.isAttachedToWindow) {
            closeVirtual()
        }
    }

    override fun onModuleClick(v: View, position: Int, module: Module) {

        // When the first school's payNecessary is set, every module tap shows the payment dialog
        // instead of opening the module.
        if (userLogged!!.schools[0].payNecessary) { //If must pay show dialog
            showDialogPay()
        } else {
            // Module ids map to screens; several ids share one, such as 2 and 7 or 10 and 11. An
            // id with no branch does nothing. Request 1 means a RESULT_OK return finishes this
            // activity.
            when (module.moduleId) {
                1 -> validatePermissions()
                2, 7 -> startActivityForResult(Intent(this, AttendanceActivity::class.java), 1)
                3 -> {
                    val intent = Intent(this, NewsActivity::class.java)
                    intent.putExtra("name", module.name)
                    startActivityForResult(intent, 1)
                }
                4, 8 -> startActivityForResult(Intent(this, NotesActivity::class.java), 1)
                5 -> startActivityForResult(Intent(this, PerformanceActivity::class.java), 1)
                9 -> startActivityForResult(Intent(this, PerformanceTeacherActivity::class.java), 1)
                6 -> startActivityForResult(Intent(this, FeedbackModuleActivity::class.java), 1)
                10, 11 -> startActivityForResult(
                    Intent(this, HealthActivity::class.java),
                    1
                )
                12 -> startActivityForResult(Intent(this, LateRouteActivity::class.java), 1)
                13 -> startActivityForResult(Intent(this, MainSchoolRunActivity::class.java), 1)
                // Module 14 picks a per-school booking screen gated by checkVersionBooking.
                // Unlisted builds open BookingServiceActivity with request 1, and no version check
                // applies to them.
                14 -> when (BuildConfig.idSchool) {
                    11 -> {
                        val intent = Intent(this, BookingBSGActivity::class.java)
                        checkVersionBooking(BOOKING_BSG_VERSION, intent)
                    }
                    53 -> {
                        val intent = Intent(this, BookingHDActivity::class.java)
                        checkVersionBooking(BOOKING_HD_VERSION, intent)
                    }
                    54 -> {
                        val intent = Intent(this, BookingWhitActivity::class.java)
                        checkVersionBooking(BOOKING_WHITGIGT_VERSION, intent)
                    }
                    56 -> {
                        val intent = Intent(this, BookingBrightonActivity::class.java)
                        checkVersionBooking(BOOKING_BRIGHTON_VERSION, intent)
                    }
                    28 -> {
                        val intent = Intent(this, BookingHurstActivity::class.java)
                        checkVersionBooking(BOOKING_HURST_VERSION, intent)
                    }
                    48 -> {
                        val intent = Intent(this, BookingRGSActivity::class.java)
                        checkVersionBooking(BOOKING_RGS_VERSION, intent)
                    }
                    57 -> {
                        val intent = Intent(this, BookingReptonActivity::class.java)
                        checkVersionBooking(BOOKING_REPTON_VERSION, intent)
                    }
                    61 -> {
                        val intent = Intent(this, BookingKESActivity::class.java)
                        checkVersionBooking(BOOKING_KES_VERSION, intent)
                    }
                    67 -> {
                        val intent = Intent(this, BookingMaidwellActivity::class.java)
                        checkVersionBooking(BOOKING_MAIDWELL_VERSION, intent)
                    }
                    71 -> {
                        val intent = Intent(this, BookingEliteActivity::class.java)
                        checkVersionBooking(BOOKING_ELITE_VERSION, intent)
                    }
                    else -> startActivityForResult(Intent(this, BookingServiceActivity::class.java), 1)
                }
                // Module 15 is assignments everywhere except build 53, which shows its booking
                // list instead.
                15 -> if (BuildConfig.idSchool != 53) {
                    startActivityForResult(Intent(this, AssignmentsActivity::class.java), 1)
                } else {
                    startActivityForResult(Intent(this, BookingListHDActivity::class.java), 1)
                }
                16 -> startActivityForResult(Intent(this, BookingPrepActivity::class.java), 1)
                17 -> startActivityForResult(Intent(this, FAQActivity::class.java), 1)
                18 -> showDialogContactUs()
                19 -> {
                    showActionsHFARM()
                }
            }
        }

    }

    /**
     * Public; shows a list of route actions. Index 0 opens assignments. Indexes 1 to 3 fetch
     * students' simple data, and the matching callback carries the flow on. "Cancel" at index 4
     * has no branch, so picking it only closes the list.
     */
    fun showActionsHFARM() {
        val items = arrayOf<CharSequence>("Route Assignments", "Route Cancellations", "Change Route / Bus Stop", "Arriving late & Drop off", "Cancel")
        val builder =  AlertDialog.Builder(this)
        builder.setTitle(R.string.would_like_you)
                .setItems(items) { dialog, item ->
                    when (item) {
                        0 -> startActivity(Intent(this, AssignmentsActivity::class.java))
                        1 ->    buildApiClient(this)?.getStudentsSimpleData()?.enqueue(StudentsCallbackOne(this))
                        2 ->    buildApiClient(this)?.getStudentsSimpleData()?.enqueue(StudentsCallbackTwo(this))
                        3 ->    buildApiClient(this)?.getStudentsSimpleData()?.enqueue(StudentsCallbackThree(this))
                    }
                }
        builder.create()
        builder.show()
    }

    /**
     * Shows the unlock-modules prompt built from the first school's payment fields. With the
     * values set in onCreate, the message receives 200.25, "€" and "22/08/2019". A payValidDate
     * not in yyyy-MM-dd makes simpleDB.parse throw ParseException.
     */
    private fun showDialogPay() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unlock_modules)

        val lblQuestion = dialog.findViewById<TextView>(R.id.lblQuestion)

        val message = String.format(
            getString(R.string.pay_modules), userLogged!!.schools[0].payValue,
            userLogged!!.schools[0].payCurrencySymbol, simpleNormal.format(simpleDB.parse(userLogged!!.schools[0].payValidDate))
        )

        lblQuestion.text = message

        dialog.findViewById<TextView>(R.id.btnDiscardClassDialogClass).setOnClickListener {
            dialog.dismiss()
        }

        // The pay button passes price, currency and symbol to PaymentActivity with the code
        // "buyApp" and purchase id 0; the dialog itself stays open.
        dialog.findViewById<TextView>(R.id.btnStartClassDialogClass).setOnClickListener {
            val intent = Intent(this, PaymentActivity::class.java);
            intent.putExtra("price", userLogged!!.schools[0].payValue)
            intent.putExtra("currency", userLogged!!.schools[0].payCurrency)
            intent.putExtra("currencySymbol", userLogged!!.schools[0].payCurrencySymbol)
            intent.putExtra("code", "buyApp")
            intent.putExtra("idBuy", 0)
            startActivity(intent);
        }
        val window = dialog.window!!
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        // The transparent background lets the dialog layout draw its own frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * Contact dialog with an FAQ link and two email actions. Builds 58 and 70 hide the
     * school-email title, button and message. INVISIBLE keeps the space they take, so the rest of
     * the layout does not move.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        if (BuildConfig.idSchool == 58) {
            dialog.findViewById<TextView>(R.id.lblTitleContactEmail).visibility = View.INVISIBLE
            dialog.findViewById<Button>(R.id.btnSendEmailSchool).visibility = View.INVISIBLE
            dialog.findViewById<TextView>(R.id.lblMessageSchool).visibility = View.INVISIBLE
        }
        else if (BuildConfig.idSchool == 70) {
            dialog.findViewById<TextView>(R.id.lblTitleContactEmail).visibility = View.INVISIBLE
            dialog.findViewById<Button>(R.id.btnSendEmailSchool).visibility = View.INVISIBLE
            dialog.findViewById<TextView>(R.id.lblMessageSchool).visibility = View.INVISIBLE
        }

        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btnGoFAQ).setOnClickListener {
            startActivity(Intent(this, FAQActivity::class.java))
        }

        dialog.findViewById<Button>(R.id.btnSendEmailSchool).setOnClickListener {
            // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps, while the
            // recipient and subject travel as extras.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Contact from Parent App")
            startActivity(intent)
        }

        dialog.findViewById<Button>(R.id.btnSendEmailSupport).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // The support subject appends the first school's name so that messages can be told
            // apart.
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support " + userLogged!!.schools[0].school
            )
            startActivity(intent)
        }


        val window = dialog.window!!
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Opens the map screen. From API 33 it opens directly. Below that, WRITE_EXTERNAL_STORAGE must
     * be granted; if not, an explanatory dialog's button requests it with code 1, and
     * onRequestPermissionsResult finishes the flow.
     */
    private fun validatePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            val intent = Intent(this, MapActivity::class.java)
            startActivityForResult(intent, 1)
        } else {
            when {
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED -> {
                    val intent = Intent(this, MapActivity::class.java)
                    startActivityForResult(intent, 1)
                }
                else -> {
                    android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission))
                        .setMessage(getString(R.string.permission_map))
                        .setNeutralButton(getString(R.string.Vale)) { _, _ ->
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                1
                            )
                        }
                        .show()
                }

            }
        }


    }

    /**
     * Request 1 with RESULT_OK finishes the home screen. Request 2 refreshes the menu profile
     * after an edit. Request 3 reloads notifications after a booking is viewed. Any other code or
     * result is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finish()
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            setupProfile()
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            setupNotifications()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {

        when (requestCode) {
            1 -> {

                // Opening the map requires a non-empty result whose first entry is granted; an
                // empty array, as when the request is interrupted, is treated as a denial and
                // shows the toast.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(this, MapActivity::class.java)
                    startActivityForResult(intent, 1)
                } else {
                    StyleableToast.Builder(this)
                        .text("You must accept the permission to enter in SchoolBusTracker@")
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }
        }
    }

}
