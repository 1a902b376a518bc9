/*
 * Shows the home screen with a fragment container, a bottom app bar and two overlay panels: a
 * navigation menu and a notifications list. Both panels are inflated once in onCreate and shown by
 * adding them to constraintLayoutHome, then hidden by removing them. setupProfile and
 * setupNotifications wire each panel before clicks attaches more handlers, so the panels must
 * exist before any of these run. Opening a panel blurs the root layout and slides the panel in,
 * and the open methods refuse while either panel is attached. The booking entry is routed by
 * BuildConfig.idSchool and the user's permission, and some routes first ask the server through
 * checkVersionBooking.
 */
package com.obvaria.sbt_integration.ui.news.Activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.news.Fragments.GalleryFragment
import com.obvaria.sbt_integration.ui.news.Fragments.NewsFragment
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.google.android.material.tabs.TabLayout
import com.joooonho.SelectableRoundedImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_news.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements NotificationsAdapter.ClickListener so that rows in the notifications list call back
 * into onBookingClick.
 */
class NewsActivity: AppCompatActivity(), NotificationsAdapter.ClickListener {

    private var tabLayout: TabLayout? = null
    /**
     * Inflated in onCreate but not attached, so viewMenu.isAttachedToWindow tells openMenu,
     * openNotifications and onBackPressed whether the menu panel is on screen.
     */
    lateinit var viewMenu: View
    /**
     * Same pattern as viewMenu: whether this view is attached to the window is the only record of
     * whether the notifications panel is open.
     */
    lateinit var viewNotifications: View
    private var newsTabSelected = true
    /**
     * Number dialled through a tel: URI, both from the emergency support dialog and from the
     * Dexter grant callback in validatePermission.
     */
    private var alanNumber = "+44 7700 900000"

    /**
     * Steps run in order. The two panels are inflated first, then setupProfile and
     * setupNotifications query views inside them, and clicks runs last so its handlers take effect
     * over earlier ones on the same views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        supportActionBar?.elevation = 0F
        // The root is passed only so the panel gets layout parameters. With attachToRoot false the
        // panel is not added until openMenu adds it.
        viewMenu = LayoutInflater.from(this).inflate(
            R.layout.nav_menu,
            findViewById(R.id.constraintLayoutHome), false
        )
        viewNotifications = LayoutInflater.from(this).inflate(
            R.layout.nav_notifications,
            findViewById(R.id.constraintLayoutHome), false
        )

        // Uses the "name" extra as the title when present, otherwise a fixed fallback. Lines
        // further down can still overwrite this title.
        val name = intent.getStringExtra("name")
        if(name != null){
            lblSchoolName.text = name
        }else{
            lblSchoolName.text = "Transport Information"
        }

        // Both methods dereference userLogged with !!, so a logged-in user must already be set
        // before this activity is created.
        setupProfile()
        setupNotifications()

        // init the bottom app bar
        setSupportActionBar(bottom_appbar)
        // load the home fragment on launch
        loadFragment(NewsFragment())

        // Tab rows swap the fragment in the container and move the underline between below1 and
        // below2.
        rl1.setOnClickListener {
            loadFragment(NewsFragment())
            newsTabSelected = true
            below1.visibility = View.VISIBLE
            below2.visibility = View.INVISIBLE
        }

        rl2.setOnClickListener {
            loadFragment(GalleryFragment())
            newsTabSelected = false
            below1.visibility = View.INVISIBLE
            below2.visibility = View.VISIBLE
        }


        // For idSchool 11 or 22 the title set above is replaced by the info_support string. The
        // emergency support entry appears only when the user's permission matches
        // UserTypes.STUDENT.type.
        if(BuildConfig.idSchool == 11 || BuildConfig.idSchool == 22){
            lblSchoolName.text = getString(R.string.info_support)
            if(userLogged?.permission == UserTypes.STUDENT.type){
                clEmergencySupport.visibility = View.VISIBLE
            }
        }

        // The coach whisper entry needs both idSchool 11 and the student permission. For idSchool
        // 11 this means a student sees both this entry and emergency support.
        if(BuildConfig.idSchool == 11){
            if(userLogged?.permission == UserTypes.STUDENT.type){
                clCoachWhisper.visibility = View.VISIBLE
            }
        }

        // Both tab rows are hidden after their listeners are set, and the NewsFragment loaded
        // above stays in the container.
        rl1.visibility = View.GONE
        rl2.visibility = View.GONE

        // Runs after setupProfile, so handlers set in clicks replace ones that setupProfile put on
        // the same menu rows.
        clicks()

    }


    /**
     * Attaches handlers to activity views and to the panel views. viewMenu and viewNotifications
     * must already be inflated.
     */
    private fun clicks(){


        clEmergencySupport.setOnClickListener{

            // The call is placed only after the user confirms the dialog. ACTION_CALL needs
            // CALL_PHONE at the moment startActivity runs, so the positive button checks first and
            // hands off to validatePermission when the permission is missing.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert))
                .setMessage(getString(R.string.calls_recorded))
                .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i -> }
                .setPositiveButton(getString(R.string.call)) { dialogInterface, i ->

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:$alanNumber")
                        startActivity(intent)
                    } else {
                        validatePermission()
                    }

                }.setIcon(android.R.drawable.stat_sys_warning).show()

        }


        clCoachWhisper.setOnClickListener{
            startActivity(Intent(this, CoachWhisperActivity::class.java))
        }

        bottom_appbar.setNavigationOnClickListener{
            openMenu()
        }

        // Tapping the panel's root layout closes the notifications panel.
        viewNotifications.findViewById<ConstraintLayout>(R.id.clNotifications)
            .setOnClickListener{
                closeNotifications()
            }

        // Tapping the menu panel's root layout closes the menu.
        viewMenu.findViewById<ConstraintLayout>(R.id.clNavMenu)
            .setOnClickListener{
                closeMenu()
            }
        // Request code 2 is the only one onActivityResult handles, so returning RESULT_OK from the
        // profile editor rebuilds the menu through setupProfile.
        viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
            .setOnClickListener{
                startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
            }

        viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
            .setOnClickListener{
                startActivity(Intent(this, CalendarActivity::class.java))
            }

        viewMenu.findViewById<RelativeLayout>(R.id.rlAbout)
            .setOnClickListener{
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.club.example")))
            }

        viewMenu.findViewById<RelativeLayout>(R.id.rlPrivacy)
            .setOnClickListener{
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://transport-app.example/privacy-policy.html")))
            }

        // This replaces the contact-dialog handler that setupProfile put on rlContact, so the row
        // opens an email draft directly. A later setupProfile call from onActivityResult restores
        // the dialog handler.
        viewMenu.findViewById<RelativeLayout>(R.id.rlContact)
            .setOnClickListener{
                val emailIntent = Intent(Intent.ACTION_SENDTO)
                emailIntent.data = Uri.parse("mailto:")
                // ACTION_SENDTO with a bare mailto: URI leaves the recipient in EXTRA_EMAIL. The
                // subject appends the first school's name from userLogged.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "SchoolTrackerApp - Support " + userLogged!!.schools[0].school
                )
                startActivity(emailIntent)
            }

        // The floating button closes this activity instead of navigating within it.
        fab.setOnClickListener{
            finish()
        }

    }

    /**
     * This asks for CALL_PHONE through Dexter and places the call inside the grant callback.
     * Denial only shows a toast. The rationale callback shows no explanation and continues the
     * request through the token.
     */
    private fun validatePermission(){
        Dexter.withActivity(this)
            .withPermission(
                Manifest.permission.CALL_PHONE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {

                    // The grant callback checks the permission again before the call starts, with
                    // the same guard as the direct path in clicks.
                    if (ContextCompat.checkSelfPermission(this@NewsActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        val intent = Intent(Intent.ACTION_CALL)
                        intent.data = Uri.parse("tel:$alanNumber")
                        startActivity(intent)
                    }

                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    Toast.makeText(
                        this@NewsActivity,
                        "You should allow this permission to cal",
                        Toast.LENGTH_LONG
                    ).show()
                }
                override fun onPermissionRationaleShouldBeShown(
                    permission: PermissionRequest,
                    permissionToken: PermissionToken
                ) {
                    permissionToken.continuePermissionRequest()
                }
            }).check()
    }

    /**
     * Fills and wires the menu panel from userLogged and BuildConfig. Runs from onCreate and again
     * after a successful profile edit. Each run reloads the image and names and sets every
     * listener again, replacing the earlier ones.
     */
    private fun setupProfile() {
        // Nav Menu
        val imgProfile = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        // This id is taken from a different R class than the other lookups in the menu panel.
        val lblName: TextView = viewMenu.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblName)
        val lblUsername: TextView = viewMenu.findViewById(R.id.lblUsername)
        val rlHome: RelativeLayout = viewMenu.findViewById(R.id.rlHome)
        val rlCalendar: RelativeLayout = viewMenu.findViewById(R.id.rlCalendar)
        val rlEditProfile: RelativeLayout = viewMenu.findViewById(R.id.rlEditProfile)
        val rlContact: RelativeLayout = viewMenu.findViewById(R.id.rlContact)
        val imgFacebook: ImageView = viewMenu.findViewById(R.id.facebook)
        val imgTwitter: ImageView = viewMenu.findViewById(R.id.twitter)
        val imgInstagram: ImageView = viewMenu.findViewById(R.id.instagram)
        val imgLinkedin: ImageView = viewMenu.findViewById(R.id.linkedin)
        val rlLogout: RelativeLayout = viewMenu.findViewById(R.id.rlLogout)
        val rlNotificationSettings: RelativeLayout =
            viewMenu.findViewById(R.id.rlNotificationSettings)
        val rlBooking: RelativeLayout = viewMenu.findViewById(R.id.rlBooking)
        val linearLayoutSocial: ConstraintLayout = viewMenu.findViewById(R.id.linearSocial)

        val rlMyBookings: RelativeLayout = viewMenu.findViewById(R.id.rlMyBookings)
        val rlAccessibility: RelativeLayout = viewMenu.findViewById(R.id.rlAccessibility)
        val lblBookingServiceText: TextView = viewMenu.findViewById(R.id.lblBookingServiceText)


        // Only the label text changes for idSchool 11. The row's handler is decided further down.
        if(BuildConfig.idSchool == 11){
            lblBookingServiceText.setText("Travel type (Season ticket or BAYG)")
        }

        rlAccessibility.setOnClickListener{
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Each menu row follows a build flag. These assignments run before the permission checks
        // below, which can hide the booking row again.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if(BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if(BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearLayoutSocial.visibility = if(BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE


        // Picasso loads the profile image asynchronously into the round image view. It is reloaded
        // each time setupProfile runs.
        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener{
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        // Shows both surnames separated by a space.
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2
        rlHome.setOnClickListener { finish() }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Hides booking for the CORPORATE_PASSENGER permission, even when isBookingService made
        // the row visible above.
        if (userLogged?.permission == "CORPORATE_PASSENGER") {
            rlBooking.visibility = View.GONE
        }

        // For idSchool 11 the booking row is also hidden when the permission string is exactly
        // "student".
        if(BuildConfig.idSchool == 11){
            if (userLogged?.permission == "student") {
                rlBooking.visibility = View.GONE
            }
        }

        // Routing order: the "corporate" permission always opens BookingActivity. Otherwise seven
        // idSchool values each pass their own version constant to checkVersionBooking, which opens
        // the matching screen only on a successful reply. For example, idSchool 56 opens
        // BookingBrightonActivity after the BOOKING_BRIGHTON_VERSION check passes. idSchool 11
        // opens ChangeNextTravelTypeActivity without a check, and any other value opens
        // BookingServiceActivity.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else {
                if (BuildConfig.idSchool == 53) {
                    val nextActivity = Intent(this, BookingHDActivity::class.java)
                    checkVersionBooking(BOOKING_HD_VERSION, nextActivity)
                } else if(BuildConfig.idSchool == 54) {
                    val nextActivity = Intent(this, BookingWhitActivity::class.java)
                    checkVersionBooking(BOOKING_WHITGIGT_VERSION, nextActivity)
                } else if(BuildConfig.idSchool == 56) {
                    val nextActivity = Intent(this, BookingBrightonActivity::class.java)
                    checkVersionBooking(BOOKING_BRIGHTON_VERSION, nextActivity)
                }else if(BuildConfig.idSchool == 28) {
                    val nextActivity = Intent(this, BookingHurstActivity::class.java)
                    checkVersionBooking(BOOKING_HURST_VERSION, nextActivity)
                }else if(BuildConfig.idSchool == 48) {
                    val nextActivity = Intent(this, BookingRGSActivity::class.java)
                    checkVersionBooking(BOOKING_RGS_VERSION, nextActivity)
                }
                else if(BuildConfig.idSchool == 57) {
                    val nextActivity = Intent(this, BookingReptonActivity::class.java)
                    checkVersionBooking(BOOKING_REPTON_VERSION, nextActivity)
                }
                else if(BuildConfig.idSchool == 61) {
                    val nextActivity = Intent(this, BookingKESActivity::class.java)
                    checkVersionBooking(BOOKING_KES_VERSION, nextActivity)
                }else if(BuildConfig.idSchool == 11) {
                    startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                }
                else {
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }
            }
        }

        // Request code 2 ties this row to the refresh in onActivityResult.
        rlEditProfile.setOnClickListener {
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        rlContact.setOnClickListener {
            // Contact us
            showDialogContactUs()
        }

        // Each social icon opens the link stored on the first school and does nothing when that
        // link is an empty string.
        imgFacebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook)))
            }
        }

        imgTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter)))
            }
        }

        imgInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram)))
            }
        }

        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin)))
            }
        }

        // After logOut, CLEAR_TASK together with NEW_TASK starts LoginActivity in a fresh task,
        // which removes this activity and anything under it from the back stack.
        rlLogout.setOnClickListener {
            logOut(this)
            val nextActivity = Intent(this, LoginActivity::class.java)
            nextActivity.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK


            startActivity(nextActivity)

        }

        rlNotificationSettings.setOnClickListener {
            startActivity(
                Intent(this, NotificationsSettingsActivity::class.java)
            )
        }
    }

    /**
     * Loads notifications once, when called from onCreate, and wires the panel's clear and back
     * controls. Opening the panel later shows the list from that single request.
     */
    private fun setupNotifications() {
        val recyNotification: RecyclerView =
            viewNotifications.findViewById(R.id.recyNotifications)
        val imgBackWhite: ImageView = viewNotifications.findViewById(R.id.imgBackWhiteNotif)
        val lblEmpty: TextView = viewNotifications.findViewById(R.id.lblEmptyNotif)

        // The clear button asks the server to remove the notifications. The on-screen list is
        // emptied only after a successful response.
        viewNotifications.findViewById<ImageView>(R.id.imgClear)
            .setOnClickListener {
                // Remove all notifications on the server
                buildApiClient(this)
                    ?.postRemoveNotifications("SchoolNewsTracker")
                    ?.enqueue(object : Callback<ResponseBody> {
                        // A network failure shows a connection error toast and leaves the list as
                        // it was.
                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            StyleableToast.Builder(this@NewsActivity)
                                .text(getString(R.string.connect_error))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        }
                        // A non-successful response changes nothing on screen. Success drops the
                        // adapter and shows the empty label.
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            if (response.isSuccessful) {
                                recyNotification.adapter = null
                                lblEmpty.visibility = View.VISIBLE
                            }
                        }
                    })
            }

        // Unlike the clear call, this request needs a non-null API client.
        val call = buildApiClient(this)!!.getNotifications("android")

        call.enqueue(object : Callback<List<Notification>> {
            // A failed request leaves the list without an adapter and the empty label in its
            // layout state, and shows a connection error toast.
            override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                // Toast with error
                StyleableToast.Builder(this@NewsActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
            override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                if (response.isSuccessful) {
                    // The adapter is installed before the emptiness check, so an empty list still
                    // replaces any older adapter and only toggles the empty label.
                    val notifications = response.body()!!

                    recyNotification.layoutManager =
                        LinearLayoutManager(this@NewsActivity, LinearLayoutManager.VERTICAL, false)

                    val notificationsAdapter = NotificationsAdapter(notifications, this@NewsActivity)
                    notificationsAdapter.setClickListener(this@NewsActivity)
                    recyNotification.adapter = notificationsAdapter

                    // An empty list shows the empty label and a non-empty one hides it. The layout
                    // manager and adapter are set up either way.
                    if (notifications.isNullOrEmpty()) {
                        lblEmpty.visibility = View.VISIBLE
                    } else {
                        lblEmpty.visibility = View.GONE
                    }
                }
            }
        })

        imgBackWhite.setOnClickListener{
            closeNotifications()
        }
    }

    /**
     * A booking takes precedence over a payment. The booking path opens details with request code
     * 3 and closes the notifications panel. The payment path opens payment details and leaves the
     * panel open. When both are null, nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val nextActivity = Intent(this, BookingDetailsActivity::class.java)
            nextActivity.putExtra("booking", booking)
            startActivityForResult(nextActivity, 3)
            closeNotifications()
        } else if (payment != null) {
            val nextActivity = Intent(this, PaymentDetailsActivity::class.java)
            nextActivity.putExtra("payment", payment)
            startActivity(nextActivity)
        }
    }

    /**
     * The calendar item is shown only when BuildConfig.isCalendar is set. Returning true makes the
     * menu visible in the bottom app bar set as the support action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar

        return true
    }

    /**
     * Asks the server whether the given booking version is accepted before opening nextActivity.
     * Success starts it. Code 410 and a network failure both show the update-needed toast, and 411
     * shows the buses-full toast. Any other unsuccessful code does nothing, so the booking screen
     * is not opened.
     */
    private fun checkVersionBooking(version: Int, nextActivity: Intent) {
        buildApiClient(this)?.checkVersionBooking(version)!!.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@NewsActivity, getString(R.string.need_update_booking_app_version))
            }
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful)
                    startActivity(nextActivity)
                else if (response.code() == 410)
                    showFailToast(this@NewsActivity, getString(R.string.need_update_booking_app_version))
                else if (response.code() == 411) {
                    showFailToast(this@NewsActivity, getString(R.string.all_buses_are_full))
                }
            }
        })
    }

    /**
     * Handles the bottom app bar's calendar and notification items. Everything else goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                // Visibility follows BuildConfig.isCalendar when the menu is created and again
                // here. The calendar then opens.
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            // Opens the notifications panel, which openNotifications refuses while either panel is
            // already attached.
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Each call replaces the container's fragment and pushes the transaction onto the back stack.
     * onBackPressed here never calls super, so the back key does not pop these entries.
     */
    private fun loadFragment(fragment: Fragment) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.news_fragment_container, fragment)
        fragmentTransaction.addToBackStack(null)

        fragmentTransaction.commit()
    }
    /**
     * The guard allows the menu to open only when neither panel is attached, so at most one
     * overlay is shown. Blurry draws a tinted blur onto the root layout, and the delayed
     * transition is started before addView so the menu slides in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(ContextCompat.getColor(this, R.color.BlueDark))
                .animate(500)
                .onto(findViewById(R.id.constraintLayoutHome))

            TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutHome), Slide(Gravity.START))

            findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewMenu)
        }
    }

    /**
     * Has no guard. The blur is removed and the menu slides out toward the start edge, matching
     * how openMenu brought it in.
     */
    private fun closeMenu() {
        Blurry.delete(findViewById(R.id.constraintLayoutHome))
        TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutHome), Slide(Gravity.START))
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewMenu)
    }
    /**
     * Same guard and blur settings as openMenu, but the panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(ContextCompat.getColor(this, R.color.BlueDark))
                .animate(500)
                .onto(findViewById(R.id.constraintLayoutHome))

            TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutHome), Slide(Gravity.END))

            findViewById<ConstraintLayout>(R.id.constraintLayoutHome).addView(viewNotifications)
        }
    }

    /**
     * Mirrors closeMenu for the notifications panel, using the end-edge slide.
     */
    private fun closeNotifications() {
        Blurry.delete(findViewById(R.id.constraintLayoutHome))
        TransitionManager.beginDelayedTransition(findViewById(R.id.constraintLayoutHome), Slide(Gravity.END))
        findViewById<ConstraintLayout>(R.id.constraintLayoutHome).removeView(viewNotifications)
    }

    /**
     * Trace: with notifications open, only that panel closes. With the menu open, the first block
     * does nothing and the second closes the menu. With neither open, the activity finishes.
     */
    override fun onBackPressed() {
        if(viewNotifications.isAttachedToWindow){
            closeNotifications()
        }else if(!viewMenu.isAttachedToWindow){
            finish()
        }

        if(viewMenu.isAttachedToWindow){
            closeMenu()
        }
    }

    /**
     * Only request code 2 with RESULT_OK is acted on, and it rebuilds the menu panel so an edited
     * name or image shows. Other codes, including 3 from booking details, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                setupProfile()
            }
        }
    }

    /**
     * Builds a new contact dialog on each call. It offers the FAQ, an email to the school and an
     * email to support.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        // For idSchool 58 the school-email title, button and message are made INVISIBLE, so they
        // keep their space in the layout but cannot be seen.
        if(BuildConfig.idSchool == 58) {
            dialog.findViewById<TextView>(R.id.lblTitleContactEmail).visibility =
                View.INVISIBLE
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
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Contact from Parent App")
            startActivity(emailIntent)
        }

        dialog.findViewById<Button>(R.id.btnSendEmailSupport).setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support " + userLogged!!.schools[0].school
            )
            startActivity(emailIntent)
        }

        // The window attributes are set before show so the dialog fills the screen. The
        // transparent background lets the layout's own drawing show at the edges.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

}
