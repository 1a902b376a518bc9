/*
 * Runs the school-run home screen. In onCreate it inflates a side menu and a notifications panel,
 * fills both from the logged-in user and a notifications request, and asks the server for the run
 * info. When that info arrives, drawInfo sets the message and request badges and the passenger
 * list. If the server says a route is already under way, drawInfo also jumps to the in-progress
 * route screen. Starting a route goes from the button to the location permission, then one network
 * fix, then postStartRoute, then RouteInProgressActivity. Screens opened with request code 1 that
 * return RESULT_OK trigger a fresh getInfoSchoolRun, and the two overlay panels count as open only
 * while their views are attached.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.schoolrun.model.InfoRun
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_main_school_run.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The suppression covers the deprecated framework calls used throughout, such as
 * resources.getColor(int), startActivityForResult and onBackPressed.
 */
@Suppress("DEPRECATION")
class MainSchoolRunActivity : AppCompatActivity() {
    /**
     * Assigned only by the success callback of getInfoSchoolRun and replaced whole on every
     * refresh. Until the first response it is uninitialized, so the click handlers that read it
     * test isInitialized first, since a read would throw UninitializedPropertyAccessException.
     */
    private lateinit var infoRun: InfoRun
    /**
     * Rebuilt by every drawInfo call rather than updated in place.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Holds the contacts adapter of the most recently opened child dialog; it stays null until the
     * first showDialogChild call.
     */
    private var mAdapterContact: RecyclerAdapter<ViewHolderImplContact>? = null
    /**
     * Inflated once in onCreate without being attached. openMenu and closeMenu add it to and
     * remove it from constraintLayoutHome, and its attachment is the only record of whether the
     * menu is open.
     */
    private lateinit var viewMenu: View
    /**
     * Same life cycle as viewMenu, but for the notifications panel, which slides from the end edge
     * instead of the start.
     */
    private lateinit var viewNotifications: View
    /**
     * Set by getLocation. onDestroy uses it to drop the listener; when no route start was ever
     * tried it is still null and the safe call skips that.
     */
    private var locManager: LocationManager? = null
    /**
     * Holds the single fix that the location listener receives, which startRoute then sends to the
     * server.
     */
    private var currentLocation: Location? = null
    var prefs: SharedPreferences? = null
    /**
     * Name of the preferences file that holds the flag recording whether the settings alert has
     * been shown.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    /**
     * The order matters: both overlay views must be inflated before setupProfile,
     * setupNotifications and clicks look up children in them. getInfoSchoolRun only enqueues a
     * request, so infoRun is normally still unset when the alert dialog and the click handlers are
     * set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_school_run)

        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutHome, false)

        // The change-school icon appears only when both the build flag is on and the user's
        // permission equals the USER type. In every other case it keeps the visibility given in
        // the layout.
        if (BuildConfig.schoolRunWithCoordinates) {
            if (userLogged?.permission == UserTypes.USER.type) {
                imgChangeSchool.visibility = View.VISIBLE
            }
        }

        setupProfile()
        setupNotifications()

        setSupportActionBar(bottom_appbar)

        setupRecycler()
        getInfoSchoolRun()

        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // The alert shows only while the flag is missing or false, which is on the first launch.
        if (!prefs!!.getBoolean("alertSettingsViewed", false)) {
            showDialogAlertSettings()
        }

        clicks()
    }

    /**
     * Shows a full-screen prompt pointing to transport settings. It is reached only from onCreate,
     * and only once per installation, because of the flag written below.
     */
    private fun showDialogAlertSettings() {
        // The flag is written before the dialog is built. Closing with the X therefore also counts
        // as viewed, and apply saves it asynchronously.
        val editor = prefs!!.edit()
        editor.putBoolean("alertSettingsViewed", true)
        editor.apply()

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_settings)

        val btnGoSettings: Button = dialog.findViewById(R.id.btnGoSettings)
        val imgClose = dialog.findViewById<View>(R.id.imgClose) as ImageView
        val lblInfo = dialog.findViewById<View>(R.id.lblInfo) as TextView

        lblInfo.text = getString(R.string.fill_transport_settings)

        imgClose.setOnClickListener { dialog.dismiss() }

        btnGoSettings.setOnClickListener {
            // This dialog opens from onCreate, usually before getInfoSchoolRun has answered.
            // Without infoRun, settings opens with no driveSetting, so it starts from a blank one,
            // and with no result request, so no refresh follows.
            if (this::infoRun.isInitialized) {
                val intent = Intent(this, TransportSettingsActivity::class.java)
                intent.putExtra("driveSetting", infoRun.driveSetting)
                startActivityForResult(intent, 1)
            } else {
                startActivity(Intent(this, TransportSettingsActivity::class.java))
            }

            dialog.dismiss()
        }

        // The window attributes are changed after show. Assigning the attributes object back to
        // the window applies the new width and height, stretching the dialog over the whole screen
        // behind a translucent background.
        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(getDrawable(R.color.black50alpha))
    }

    /**
     * Passengers scroll horizontally. The adapter is attached later by drawInfo, once data has
     * arrived.
     */
    private fun setupRecycler() {
        val myLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        recyPassengers.layoutManager = myLayoutManager
    }

    /**
     * Fetches the run summary and redraws the screen from it. If buildApiClient returns null, the
     * safe calls skip the request entirely. A non-successful HTTP response is ignored without a
     * message, and only a transport failure shows the connection-error toast. onCreate calls this
     * first, and onActivityResult calls it again after any request-code-1 screen returns
     * RESULT_OK.
     */
    internal fun getInfoSchoolRun() {
        val apiInterface = buildApiClient(this)

        val call = apiInterface?.getInfSchoolRun()
        call?.enqueue(object : Callback<InfoRun> {
            override fun onResponse(call: Call<InfoRun>, response: Response<InfoRun>) {

                if (response.isSuccessful) {
                    infoRun = response.body()!!

                    drawInfo()
                }
            }

            override fun onFailure(call: Call<InfoRun>, t: Throwable) {
                StyleableToast.Builder(this@MainSchoolRunActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * Pushes the fields of infoRun into the screen. Everything it reads must already be set, so it
     * is called only right after infoRun is assigned.
     */
    private fun drawInfo() {
        // An already started route opens the in-progress screen with firstStop false. The code
        // below still runs, so this screen is fully drawn underneath and shows current data when
        // the user comes back.
        if (infoRun.isRouteStarted) {
            val intent = Intent(this, RouteInProgressActivity::class.java)
            intent.putExtra("passengers", infoRun.passengers as Serializable)
            intent.putExtra("isTracking", infoRun.driveSetting?.isTracking)
            intent.putExtra("firstStop", false)
            startActivity(intent)
        }

        // Only the exact value 1 shows the new-message marker; 0 or any other number hides it.
        if (infoRun.isNewMessage == 1) {
            clNewMessage.visibility = View.VISIBLE
        } else {
            clNewMessage.visibility = View.GONE
        }

        // A pending request count, for example 3, shows the badge with the text "3". Zero hides
        // it.
        if (infoRun.requests != 0) {
            clNumber.visibility = View.VISIBLE
            lblNumber.text = infoRun.requests.toString()
        } else {
            clNumber.visibility = View.GONE
        }

        // INVISIBLE rather than GONE keeps the empty label's space in the layout, so the views
        // positioned around it do not move.
        if (infoRun.passengers.isEmpty()) {
            lblEmptyPassengers.visibility = View.VISIBLE
        } else {
            lblEmptyPassengers.visibility = View.INVISIBLE
        }

        // A new adapter is built from the current passenger list each time, so a refresh replaces
        // the rows entirely.
        mAdapter =
            PassengersAdapter(this, infoRun.passengers)
        recyPassengers.adapter = mAdapter
    }

    /**
     * Opens a full-screen card for one passenger. It shows the name and how long the child
     * travels, lists the parents as contacts, and offers a button that cancels the passenger's
     * journeys on the server.
     */
    internal fun showDialogChild(
        passenger: Passenger
    ) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_child)

        val imgClose = dialog.findViewById<View>(R.id.imgClose) as ImageView
        val lblChild = dialog.findViewById<View>(R.id.lblChild) as TextView
        val lblTravelTo = dialog.findViewById<View>(R.id.lblTravelTo) as TextView
        val recyContact = dialog.findViewById<View>(R.id.recyContact) as RecyclerView
        val btnCancelJourney = dialog.findViewById<View>(R.id.btnCancelJourney) as Button
        // sdfOrigin reads the server's yyyy-MM-dd form with a fixed US locale. sdfFormat writes
        // dd/MM/yyyy in the device's default locale.
        val sdfOrigin =
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val sdfFormat =
            SimpleDateFormat("dd/MM/yyyy")

        imgClose.setOnClickListener { dialog.dismiss() }

        lblChild.text = passenger.name
        // The all-zero date marks a passenger with no end date, and the card then shows the
        // end-of-course wording. Any other value is reparsed, so yyyy-MM-dd input comes out as
        // day/month/year with slashes.
        if (passenger.dateEnd == "0000-00-00") {
            lblTravelTo.text =
                String.format(getString(R.string.travel_to), getString(R.string.end_of_course_low))
        } else {
            lblTravelTo.text = String.format(
                getString(R.string.travel_to),
                sdfFormat.format(sdfOrigin.parse(passenger.dateEnd))
            )
        }

        // The cancellation is sent for this passenger's id. The dialog and the activity are handed
        // to CancelJourneyCallback, which receives the server's answer.
        btnCancelJourney.setOnClickListener {
            val apiInterface = buildApiClient(this)

            val call = apiInterface?.postCancelJourneys(passenger.idPassenger)
            call?.enqueue(CancelJourneyCallback(dialog, this))
        }

        // Contacts are listed vertically inside the dialog's own RecyclerView.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyContact.layoutManager = layoutManager

        // The adapter gets the passenger as well as the parents list, so each contact row has
        // access to the child it belongs to.
        mAdapterContact =
            ContactsAdapter(passenger,
                this,
                passenger.parents
            )
        recyContact.adapter = mAdapterContact

        // As in the settings alert, the dialog is shown first and then stretched to full screen,
        // this time over a transparent background.
        dialog.show()
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = dialog.window!!.attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Wires every control on the main layout and on the two overlays. It must run after onCreate
     * has inflated viewMenu and viewNotifications.
     */
    private fun clicks() {
        // Finishing returns to whichever screen opened this one.
        fab.setOnClickListener {
            finish()
        }

        imgChangeSchool.setOnClickListener {
            startActivity(Intent(this, ChangeSchoolSrtActivity::class.java))
        }

        bottom_appbar.setNavigationOnClickListener { openMenu() }

        // Tapping the background of either overlay closes it, in the same way as its back arrow.
        viewNotifications.findViewById<ConstraintLayout>(R.id.clNotifications)
            .setOnClickListener { closeNotifications() }
        viewMenu.findViewById<ConstraintLayout>(R.id.clNavMenu)
            .setOnClickListener { closeMenu() }

        // The About and Privacy entries hand fixed web addresses to whatever app handles
        // ACTION_VIEW.
        viewMenu.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.club-site.example"))
            startActivity(browserIntent)
        }

        viewMenu.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://appsite.example/privacy-policy.html"))
            startActivity(browserIntent)
        }


        // Settings needs the current driveSetting, so it opens only after the run info has loaded.
        // Request code 1 makes a saved change refresh the screen through onActivityResult.
        imgSettings.setOnClickListener {
            if (this::infoRun.isInitialized) {
                val intent = Intent(this, TransportSettingsActivity::class.java)
                intent.putExtra("driveSetting", infoRun.driveSetting)
                startActivityForResult(intent, 1)
            } else {
                StyleableToast.Builder(this).text(getString(R.string.loading_info))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

        // The requests icon and the count badge both open the same screen with code 1, so handled
        // requests update the badge on return.
        imgRequest.setOnClickListener {
            startActivityForResult(Intent(this, RequestsActivity::class.java), 1)
        }

        clNumber.setOnClickListener {
            startActivityForResult(Intent(this, RequestsActivity::class.java), 1)
        }
        clCommunications.setOnClickListener {
            startActivityForResult(Intent(this, CommunicationsActivity::class.java), 1)
        }

        // The tracker opens only after the storage permission check below.
        clTracking.setOnClickListener {
            validatePermissions()
        }

        // There are three outcomes: data not loaded yet gives a toast, passengers present starts
        // the location fix with the spinner visible, and an empty list gives a different toast.
        // The route request itself is sent later, from the location listener.
        btnInitiateRoute.setOnClickListener {
            if (!this::infoRun.isInitialized) {
                StyleableToast.Builder(this).text(getString(R.string.loading_info))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            } else if (infoRun.passengers.isNotEmpty()) {
                progressBar.visibility = View.VISIBLE
                getLocation()
            } else {
                StyleableToast.Builder(this)
                    .text(getString(R.string.you_don_t_have_passengers_today))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }
    }

    /**
     * From API 33 the tracker opens with no check. Below that, WRITE_EXTERNAL_STORAGE must already
     * be granted, otherwise it is requested with code 1 and onRequestPermissionsResult continues
     * the flow.
     */
    private fun validatePermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            startActivityForResult(Intent(this, JourneyTrackerActivity::class.java), 1)
        } else {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startActivityForResult(Intent(this, JourneyTrackerActivity::class.java), 1)
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    1
                )
            }
        }
    }

    /**
     * Code 1 here is a permission request code, kept apart from the activity request code 1 used
     * in onActivityResult. An empty result array, as when the request is interrupted, is treated
     * like a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(Intent(this, JourneyTrackerActivity::class.java), 1)
                } else {
                    StyleableToast.Builder(this).text(getString(R.string.accept_permissions_to_enter_in_map))
                        .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                }
            }
        }
    }

    /**
     * One-shot listener: the first fix is stored, updates are removed and the route is started.
     * Provider changes only hide the spinner, and the listener stays registered until a fix
     * arrives or the screen is destroyed.
     */
    private val locationListener: LocationListener = object : LocationListener {
        // Updates are removed before startRoute, so a second fix arriving quickly cannot post the
        // route twice.
        override fun onLocationChanged(location: Location) {
            currentLocation = location

            locManager?.removeUpdates(this)

            startRoute()
        }

        // These provider callbacks only stop the spinner. The listener stays registered and can
        // still deliver a fix later.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderEnabled(provider: String) {
            progressBar.visibility = View.GONE
        }

        override fun onProviderDisabled(provider: String) {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Posts the start of the route with the stored coordinates, sending 0.0 for both when no fix
     * is stored. On success the in-progress screen opens with firstStop true. Any other error
     * code, or a failure, hides the spinner and leaves the user on this screen.
     */
    private fun startRoute() {
        val latitude = currentLocation?.latitude ?: 0.0
        val longitude = currentLocation?.longitude ?: 0.0

        val apiInterface = buildApiClient(this)

        val call = apiInterface?.postStartRoute(latitude, longitude)
        call?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The spinner shown by the initiate button is hidden on every response before the
                // outcome is checked.
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
                    intent.putExtra("passengers", infoRun.passengers as Serializable)
                    intent.putExtra("isTracking", infoRun.driveSetting?.isTracking)
                    intent.putExtra("firstStop", true)
                    startActivity(intent)
                } else {
                    // 410: the route had already been started
                    if (response.code() == 410) {
                        val intent = Intent(this@MainSchoolRunActivity, RouteInProgressActivity::class.java)
                        intent.putExtra("passengers", infoRun.passengers as Serializable)
                        intent.putExtra("isTracking", infoRun.driveSetting?.isTracking)
                        intent.putExtra("firstStop", false)
                        startActivity(intent)
                    }
                }
            }

            // A transport failure means the route was not started. The user gets the connection
            // toast and can press the button again.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE

                StyleableToast.Builder(this@MainSchoolRunActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })
    }

    /**
     * Asks for a single position, the first step of starting a route. With fine location already
     * granted, updates come from the "network" provider with zero time and distance thresholds, so
     * the first available fix is delivered. Otherwise Dexter requests the permission, and the same
     * registration follows a grant.
     */
    private fun getLocation() {

        // The manager is stored in the field so that the listener and onDestroy can unregister
        // later.
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            locManager?.requestLocationUpdates("network", 0L, 0f, locationListener)
        } else {
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        // The grant is checked again with checkSelfPermission because
                        // requestLocationUpdates throws SecurityException when the permission is
                        // missing.
                        if (ContextCompat.checkSelfPermission(
                                this@MainSchoolRunActivity,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            locManager?.requestLocationUpdates("network", 0L, 0f, locationListener)
                        } else {
                            StyleableToast.Builder(this@MainSchoolRunActivity)
                                .text(getString(R.string.location_permission))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        }
                    }

                    // A denial stops the spinner, since no fix and no route request will follow.
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                        progressBar.visibility = View.GONE
                        StyleableToast.Builder(this@MainSchoolRunActivity)
                            .text(getString(R.string.location_permission))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    }

                    // Continuing the token sends the system request again without showing any
                    // rationale UI first.
                    override fun onPermissionRationaleShouldBeShown(
                        permission: PermissionRequest?,
                        token: PermissionToken?
                    ) {
                        token?.continuePermissionRequest()
                    }
                }).check()
        }
    }

    /**
     * Only request code 1 with RESULT_OK reloads the run info. EditProfileActivity uses code 2, so
     * its result does not trigger a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getInfoSchoolRun()
        }
    }

    /**
     * Removing the listener covers the case where the screen closes before any fix arrived and the
     * listener is still registered.
     */
    override fun onDestroy() {
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Fills the side menu and wires its entries. The !! reads require a logged-in user, and the
     * social links and support e-mail read only the first school in the user's list.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu.findViewById<View>(R.id.imgProfile) as SelectableRoundedImageView
        val imgBack = viewMenu.findViewById<View>(R.id.imgBackWhite) as SelectableRoundedImageView
        val lblName = viewMenu.findViewById<View>(R.id.lblName) as TextView
        val lblUsername = viewMenu.findViewById<View>(R.id.lblUsername) as TextView

        val rlHome = viewMenu.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu.findViewById<RelativeLayout>(R.id.rlContact)

        val socialFacebook = viewMenu.findViewById<ImageView>(R.id.facebook)
        val socialTwitter = viewMenu.findViewById<ImageView>(R.id.twitter)
        val socialInstagram = viewMenu.findViewById<ImageView>(R.id.instagram)
        val socialLinkedin = viewMenu.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotification = viewMenu.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu.findViewById<RelativeLayout>(R.id.rlMyBookings)

        viewMenu.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    AccessibilityActivity::class.java
                )
            )
        }

        // Build flags decide which optional entries exist at all. The permission check further
        // down can still hide the booking entry.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Picasso loads the profile picture asynchronously into the menu header.
        Picasso.get().load(userLogged!!.img).into(imgProfile)

        imgBack.setOnClickListener { closeMenu() }

        rlMyBookings.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    MyBookingsActivity::class.java
                )
            )
        }

        lblName.text = userLogged!!.name
        // The second label joins both surnames with a single space.
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener { closeMenu() }

        rlCalendar.setOnClickListener {
            startActivity(
                Intent(
                    this@MainSchoolRunActivity,
                    CalendarActivity::class.java
                )
            )
        }

        // For STUDENT, CORPORATE_PASSENGER and SCHOOLRUN users the booking entry is hidden even
        // when isBookingService is on. Every other user type keeps the visibility set by the flag.
        when (userLogged?.permission) {
            UserTypes.STUDENT.type, UserTypes.CORPORATE_PASSENGER.type -> rlBooking.visibility = View.GONE
            UserTypes.SCHOOLRUN.type -> {
                rlBooking.visibility = View.GONE
            }
        }

        rlBooking.setOnClickListener {
            // A permission string of "corporate" opens BookingActivity. Any other user goes to one
            // of the service booking flows chosen by idSchool.
            if (userLogged?.permission == "corporate") startActivity(
                Intent(
                    this,
                    BookingActivity::class.java
                )
            )
            else {
                // School 48 uses its own booking flow
                val intent = if (BuildConfig.idSchool != 48) {
                    Intent(this, BookingServiceActivity::class.java)
                } else {
                    Intent(this, BookingRGSActivity::class.java)
                }
                startActivity(intent)
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = (Intent(this, EditProfileActivity::class.java))
            // Code 2 keeps the profile result apart from the run-info refresh in onActivityResult.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            showDialogContactUs()
        }

        socialFacebook.setOnClickListener {
            // An empty link leaves the icon without any action. Each of the four networks follows
            // the same rule with its own field.
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        socialTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        socialInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        socialLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
        }

        // After logOut the login screen starts with CLEAR_TASK and NEW_TASK. Every screen of the
        // old task is removed, so Back cannot return into the session.
        rlLogout.setOnClickListener {
            logOut(this)
            val myIntent = Intent(this, LoginActivity::class.java)
            myIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(myIntent)
        }

        rlNotification.setOnClickListener {
            val intent = (Intent(this, NotificationsSettingsActivity::class.java))
            startActivity(intent)
        }
    }

    /**
     * Builds the notifications panel. Clearing posts "all" and leaves the list and empty label to
     * ClearNotificationsCallback. The list itself is requested right away for the "android"
     * platform, and its layout manager and adapter are set only when that request succeeds.
     */
    private fun setupNotifications() {
        val recyNotification =
            viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBack = viewNotifications.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val imgClear = viewNotifications.findViewById<ImageView>(R.id.imgClear)
        val lblEmptyNotif = viewNotifications.findViewById<TextView>(R.id.lblEmptyNotif)

        imgClear.setOnClickListener {
            val apiInterface = buildApiClient(this)

            val call = apiInterface?.postRemoveNotifications("all")
            call?.enqueue(ClearNotificationsCallback(recyNotification, lblEmptyNotif, this))
        }

        val apiInterface = buildApiClient(this)
        val call = apiInterface!!.getNotifications("android")
        call.enqueue(object : Callback<List<Notification>> {
            override fun onResponse(
                call: Call<List<Notification>>?,
                response: Response<List<Notification>>?
            ) {
                // The Retrofit callback parameters are declared nullable here, so the response is
                // tested for null before success is checked.
                if (response != null && response.isSuccessful) {
                    val notifications = response.body()

                    val layoutManager =
                        LinearLayoutManager(this@MainSchoolRunActivity, LinearLayoutManager.VERTICAL, false)
                    recyNotification.layoutManager = layoutManager

                    val adapterRecyclerView = NotificationsAdapter(notifications!!, this@MainSchoolRunActivity)
                    recyNotification.adapter = adapterRecyclerView

                    // An empty list shows the empty label instead of blank space.
                    if (notifications.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            // If loading fails, the panel keeps no adapter and shows nothing, and only the toast
            // reports the error.
            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@MainSchoolRunActivity)
                    .text(getString(R.string.connect_error))
                    .textColor(Color.WHITE).backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        })

        imgBack.setOnClickListener { closeNotifications() }
    }

    /**
     * The calendar build flag selects which of two bottom-bar menus is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (BuildConfig.isCalendar) inflater.inflate(R.menu.menu_bottom, menu)
        else inflater.inflate(R.menu.menu_bottom_without_calendar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The bell icon opens the notifications overlay, and the calendar icon opens
            // CalendarActivity directly.
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Opens the side menu only when neither overlay is attached, so only one panel shows at a time
     * and the view is never added twice. The root is blurred with radius 25 at sampling 2 and a
     * dark blue tint, fading in over 500 ms, and the panel slides in from the start edge.
     */
    private fun openMenu() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this, R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)

                val slide = Slide(Gravity.START)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, slide)
                constraintLayoutHome.addView(viewMenu)
            }
        }
    }

    /**
     * Undoes openMenu: it removes the blur from the root and slides the menu out toward the start
     * edge.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)

        val slide = Slide(Gravity.START)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, slide)
        constraintLayoutHome.removeView(viewMenu)
    }

    /**
     * Mirrors openMenu with the same blur, but the notifications panel slides in from the end edge
     * and has the same one-panel-at-a-time guard.
     */
    private fun openNotifications() {
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this, R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)

                val slide = Slide(Gravity.END)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, slide)
                constraintLayoutHome.addView(viewNotifications)
            }
        }
    }

    /**
     * Removes the blur and slides the notifications panel out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)

        val slide = Slide(Gravity.END)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, slide)
        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * Back closes an open panel before it leaves the screen. With notifications open, only they
     * close. With neither panel open, the default back runs. With the menu open, the first block
     * does nothing and the second closes the menu.
     */
    override fun onBackPressed() {
        if (viewNotifications.isAttachedToWindow) {
            closeNotifications()
        } else {
            if (!viewMenu.isAttachedToWindow) {
                super.onBackPressed()
            }
        }

        if (viewMenu.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Shows the contact options: FAQ, an e-mail to the school and an e-mail to support. For the
     * single school id tested below, the school e-mail title, button and message are hidden.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        // School 58 hides the school e-mail contact
        if (BuildConfig.idSchool == 58) {
            dialog.findViewById<TextView>(R.id.lblTitleContactEmail).visibility = View.INVISIBLE
            dialog.findViewById<Button>(R.id.btnSendEmailSchool).visibility = View.INVISIBLE
            dialog.findViewById<TextView>(R.id.lblMessageSchool).visibility = View.INVISIBLE
        }

        val imgClose = dialog.findViewById<View>(R.id.imgClose) as ImageView
        imgClose.setOnClickListener { dialog.dismiss() }

        dialog.findViewById<Button>(R.id.btnGoFAQ).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    FAQActivity::class.java
                )
            )
        }

        // emailSchool and emailSupport come from the utils package. The support subject adds the
        // name of the user's first school.
        dialog.findViewById<Button>(R.id.btnSendEmailSchool).setOnClickListener {
            val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data =
                    Uri.parse("mailto:") // only email apps should handle this
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us_subject))
            }
            startActivity(mailIntent)
        }

        dialog.findViewById<Button>(R.id.btnSendEmailSupport).setOnClickListener {
            val mailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data =
                    Uri.parse("mailto:") // only email apps should handle this
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Support ${userLogged!!.schools[0].school}")
            }
            startActivity(mailIntent)
        }

        // Here the size and background are set before show, unlike in the other two dialogs of
        // this screen.
        dialog.window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Row holder for the horizontal passenger list. It keeps the child's name label and picture so
     * the adapter can bind them without looking them up again.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName: TextView
        val imgSon: ImageView

        init {
            lblName = view.findViewById(R.id.lblNameChildSbt)
            imgSon = view.findViewById(R.id.imgSon)
        }
    }

    /**
     * Row holder for the contacts list in the child dialog; it keeps only the name label.
     */
    class ViewHolderImplContact(val view: View) : RecyclerView.ViewHolder(view) {
        val lblName: TextView

        init {
            lblName = view.findViewById(R.id.lblName)
        }
    }
}
