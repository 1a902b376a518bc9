/*
 * Runs the feedback screen: it lists surveys fetched from the API and, when a survey is picked,
 * fetches its questions and opens FeedbackChannelActivity with them. Two overlay panels, a side
 * menu and a notifications list, are inflated once in onCreate and wired by setupProfile and
 * setupNotifications. openMenu, closeMenu, openNotifications and closeNotifications then add or
 * remove them on the root layout under a blur. Whether each overlay is attached to the window is
 * the only state that tells which one is showing. The back button and the open methods use that
 * state to keep at most one overlay on screen.
 */
package com.obvaria.sbt_integration.ui.feedback

import android.app.Dialog
import android.content.Intent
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
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.model.Survey
import com.obvaria.sbt_integration.model.SurveyFC
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.getEmailSchool
import com.obvaria.sbt_integration.utils.getEmailSupport
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.logOut
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import es.alesagal.recycleradapter.RecyclerAdapter

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_feedback_module.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for the notifications adapter, so taps on notification rows arrive in
 * onBookingClick.
 */
class FeedbackModuleActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * The pattern gives a four-digit year and 24-hour time, and Locale.US fixes the digits and
     * symbols whatever the device language is.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * No locale is given, so the month abbreviation follows the device's default language.
     */
    val simplePretty = SimpleDateFormat("dd MMM")
    /**
     * Assigned only when the survey request succeeds, so reading it before then throws.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    private lateinit var viewMenu: View
    private lateinit var viewNotifications: View

    /**
     * The overlays must be inflated before setupProfile and setupNotifications look up their child
     * views, and before any back press or menu tap reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_module)

        // bottom_appbar is passed only so the inflater can build layout params; attachToRoot is
        // false, and the view is added to clFeedback later by openMenu.
        viewMenu =
            LayoutInflater.from(this).inflate(R.layout.nav_menu, bottom_appbar, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, bottom_appbar, false)

        setupProfile()
        setupNotifications()

        setSupportActionBar(bottom_appbar)

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // The floating button ends this screen and returns to whatever started it.
        fab.setOnClickListener {
            finish()
        }

        // The layout manager is set before the survey request is sent, so the list can lay out as
        // soon as the adapter arrives.
        setupRecycler()
        loadSurveys()
    }

    /**
     * Fetches the survey list asynchronously and, on a successful response, builds a new
     * SurveysAdapter and puts it on rcSurveys. If buildApiClient returns null, no request is sent.
     * A failed call is ignored silently, which leaves the list empty.
     */
    private fun loadSurveys() {
        buildApiClient(this@FeedbackModuleActivity)?.getSurveys()?.enqueue(object :
                Callback<List<SurveyFC>?> {
                override fun onResponse(
                    call: Call<List<SurveyFC>?>,
                    response: Response<List<SurveyFC>?>
                ) {
                    if (response.isSuccessful) {
                        // A successful response with an empty body throws here, because of the
                        // non-null assertion.
                        val surveys = response.body()!!
                        mAdapter = SurveysAdapter(
                            surveys,
                            this@FeedbackModuleActivity,
                            ViewHolderImpl::class.java
                        )
                        rcSurveys.adapter = mAdapter
                    }
                }

                override fun onFailure(call: Call<List<SurveyFC>?>, t: Throwable) {
                }
            })
    }

    /**
     * Public, so code outside this class can open a survey by its id; this class does not call it
     * itself. The questions come back as a list of Survey, which is passed whole to the next
     * screen.
     */
    fun loadQuestions(idSurvey: Int) {
        buildApiClient(this@FeedbackModuleActivity)?.postInfoSurvey(idSurvey)
            ?.enqueue(object : Callback<List<Survey>?> {
                override fun onResponse(
                    call: Call<List<Survey>?>,
                    response: Response<List<Survey>?>
                ) {
                    // FeedbackChannelActivity only starts on a successful response. Non-success
                    // responses are ignored with no message.
                    if (response.isSuccessful) {
                        val intent = Intent(
                            this@FeedbackModuleActivity,
                            FeedbackChannelActivity::class.java
                        )
                        // The list is cast to Serializable so it can go into the Intent extra
                        // under the key "survey". The cast throws if the list type is not
                        // serializable.
                        intent.putExtra("survey", response.body()!! as Serializable)
                        startActivity(intent)
                    }
                }

                // Only a transport failure, such as no connection, shows the pink connection-error
                // toast.
                override fun onFailure(call: Call<List<Survey>?>, t: Throwable) {
                    StyleableToast.Builder(this@FeedbackModuleActivity)
                        .text(getString(R.string.connect_error)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }
            })
    }

    private fun setupRecycler() {
        val llm =
            LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
            )
        rcSurveys.layoutManager = llm
    }


    /**
     * The calendar item is shown only when the build enables the calendar feature.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom, menu)
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The build flag is checked again on tap, so a calendar item that somehow shows in a
            // build without the feature hides itself and opens nothing.
            R.id.app_bar_calendar -> {
                val isCalendar = if (BuildConfig.isCalendar) true else false
                item.isVisible = isCalendar
                if (isCalendar) startActivity(Intent(this, CalendarActivity::class.java))
                return true
            }
            // Notifications open as the overlay panel on this screen rather than as a separate
            // activity.
            R.id.app_bar_notification -> {

                openNotifications()

                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * With the notifications panel open, back closes only that panel. With the menu open, back
     * skips the system behaviour and closes the menu through the second check instead. The
     * activity finishes only when neither overlay is attached.
     */
    override fun onBackPressed() {

        if (viewNotifications.isAttachedToWindow)
            closeNotifications()
        else if (!viewMenu.isAttachedToWindow)
            super.onBackPressed()

        if (viewMenu.isAttachedToWindow)
            closeMenu()
    }

    /**
     * Looks up every view in the side menu, hides rows whose feature the build turns off, fills in
     * the logged-in user's photo and name, and sets a click action on each row.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackBlue = viewMenu.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblName)
        val lblUsername = viewMenu.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlAbout = viewMenu.findViewById<RelativeLayout>(R.id.rlAbout)
        val rlContact = viewMenu.findViewById<RelativeLayout>(R.id.rlContact)
        val imgFacebook = viewMenu.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu.findViewById<ConstraintLayout>(R.id.linearSocial)

        val rlMyBookings = viewMenu.findViewById<RelativeLayout>(R.id.rlMyBookings)

        val rlAccessibilityTanz = viewMenu.findViewById<RelativeLayout>(R.id.rlAccessibility)
        rlAccessibilityTanz.setOnClickListener {
            startActivity(Intent(this@FeedbackModuleActivity, AccessibilityActivity::class.java))
        }

        // Each flag is read from BuildConfig, so which rows appear is fixed per build; the user's
        // role can still hide the booking row later.
        var isVTC = if (BuildConfig.isVTC) true else false
        rlMyBookings.visibility = if (isVTC) View.VISIBLE else View.GONE

        var isCalendar = if (BuildConfig.isCalendar) true else false
        rlCalendar.visibility = if (isCalendar) View.VISIBLE else View.GONE

        var isBookingService = if (BuildConfig.isBookingService) true else false
        rlBooking.visibility = if (isBookingService) View.VISIBLE else View.GONE

        var isSocialNetworks = if (BuildConfig.isSocialNetworks) true else false
        linearSocial.visibility = if (isSocialNetworks) View.VISIBLE else View.GONE

        // If there is no logged-in user or no image, Picasso gets a null path.
        Picasso.get()
            .load(getUserLogged()?.img ?: null)
            .into(imgProfile)

        imgBackBlue.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.setText(getUserLogged()?.name)
        // The surname row joins the two surnames with a space; with no logged-in user, this shows
        // the text "null null".
        lblUsername.setText("${getUserLogged()?.surname1} ${getUserLogged()?.surname2}")

        rlHome.setOnClickListener {
            finish()
        }

        rlCalendar.setOnClickListener {
            val intent = Intent(this@FeedbackModuleActivity, CalendarActivity::class.java)
            startActivity(intent)
        }

        // This runs after the build flag has set the row's visibility, so a CORPORATE_PASSENGER
        // user never sees the booking row, even in builds with the booking service.
        if (getUserLogged()?.permission ?: null == "CORPORATE_PASSENGER"){
            rlBooking.visibility = View.GONE
        }

        rlBooking.setOnClickListener {

            // Users with the "corporate" permission get the corporate booking screen. All other
            // users are sent on by the school id set in BuildConfig.
            if (getUserLogged()?.permission == "corporate") {
                startActivity(Intent(this@FeedbackModuleActivity, BookingActivity::class.java))
            } else {
                // School 48 uses its own booking screen
                val idSchool: Int? = BuildConfig.idSchool
                if (idSchool != 48) {
                    startActivity(
                        Intent(
                            this@FeedbackModuleActivity,
                            BookingServiceActivity::class.java
                        )
                    )
                } else {
                    startActivity(Intent(this@FeedbackModuleActivity, BookingRGSActivity::class.java))

                }
            }
        }

        // Opened for a result with request code 2, so a result from the profile editor can be told
        // apart from the booking details result, which uses 3.
        rlEditProfile.setOnClickListener {
            val intent = Intent(this@FeedbackModuleActivity, EditProfileActivity::class.java)
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            showDialogContactUs()
        }

        rlAbout.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.sportsclub.example")
                )
            )
        }

        // Each social link is read from the first school of the logged-in user, and an empty
        // string means no link, so the tap does nothing. This assumes a logged-in user with at
        // least one school; otherwise the lookup throws.
        imgFacebook.setOnClickListener {
            if (getUserLogged()!!.schools[0].facebook != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getUserLogged()!!.schools[0].facebook)
                    )
                )
            }
        }

        imgTwitter.setOnClickListener {
            if (getUserLogged()!!.schools[0].twitter != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getUserLogged()!!.schools[0].twitter)
                    )
                )
            }
        }

        imgInstagram.setOnClickListener {
            if (getUserLogged()!!.schools[0].instagram != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getUserLogged()!!.schools[0].instagram)
                    )
                )
            }
        }

        imgLinkedin.setOnClickListener {
            if (getUserLogged()!!.schools[0].linkedin != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(getUserLogged()!!.schools[0].linkedin)
                    )
                )
            }
        }

        // The local session is cleared first. The two flags then start a new task for the login
        // screen and remove this activity and everything below it, so back cannot return to a
        // logged-in screen.
        rlLogout.setOnClickListener {
            logOut(this@FeedbackModuleActivity)
            val intent = Intent(this@FeedbackModuleActivity, LoginActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        rlNotificationSettings.setOnClickListener {
            val intent = Intent(this@FeedbackModuleActivity, NotificationsSettingsActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Wires the notifications panel: the clear button, the list fetched from the API, and the back
     * arrow. The list is requested once when the screen is created, not each time the panel opens.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif = viewNotifications.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotification = viewNotifications.findViewById<TextView>(R.id.lblEmptyNotif)
        val imgClear = viewNotifications.findViewById<ImageView>(R.id.imgClear)

        // The clear request is sent with the tag "FeedbackChannel". The callback gets the list and
        // the empty label so it can update them once the server answers.
        imgClear.setOnClickListener {
            buildApiClient(this@FeedbackModuleActivity)?.postRemoveNotifications("FeedbackChannel")
                ?.enqueue(
                    NotificationClearCallback(this, recyNotifications, lblEmptyNotification)
                )
        }

        // Unlike the survey and clear requests, this call asserts a non-null API client, so a null
        // client throws during onCreate.
        buildApiClient(this@FeedbackModuleActivity)!!.getNotifications("android").enqueue(
            object : Callback<List<Notification>?> {
                override fun onResponse(
                    call: Call<List<Notification>?>,
                    response: Response<List<Notification>?>
                ) {
                    if (response.isSuccessful) {
                        val notifications = response.body()!!
                        val llm =
                            LinearLayoutManager(
                                this@FeedbackModuleActivity,
                                RecyclerView.VERTICAL,
                                false
                            )
                        recyNotifications.layoutManager = llm


                        // The activity registers itself as the click listener, so row taps come
                        // back to onBookingClick.
                        var adapter =
                            NotificationsAdapter(notifications, this@FeedbackModuleActivity)
                        adapter.setClickListener(this@FeedbackModuleActivity)

                        recyNotifications.adapter = adapter

                        // The empty label is shown only after a successful response with zero
                        // items. A failed or unsuccessful request leaves it as the layout defines
                        // it.
                        if (notifications.isEmpty()) {
                            lblEmptyNotification.visibility = View.VISIBLE
                        } else {
                            lblEmptyNotification.visibility = View.GONE
                        }
                    }
                }

                override fun onFailure(call: Call<List<Notification>?>, t: Throwable) {
                    StyleableToast.Builder(this@FeedbackModuleActivity)
                        .text(getString(R.string.connect_error)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()

                }
            }
        )

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A booking wins over a payment when both are given; if both are null, nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this@FeedbackModuleActivity, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking!! as Serializable)
            // Request code 3 marks a return from booking details. The panel is closed only on this
            // path; opening a payment leaves it in place.
            startActivityForResult(intent, 3)
            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this@FeedbackModuleActivity, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment!! as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Does nothing if either overlay is already attached, so the two panels never stack. The blur
     * (radius 25, sampling 2, red tint, 500 ms fade) is drawn onto clFeedback first, then the menu
     * slides in from the start edge.
     */
    private fun openMenu() {

        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this@FeedbackModuleActivity).radius(25).sampling(2).color(resources.getColor(R.color.Red))
                .animate(500).onto(clFeedback)
            TransitionManager.beginDelayedTransition(clFeedback, Slide(Gravity.START))
            clFeedback.addView(viewMenu)
        }
    }

    /**
     * Removes the blur and slides the menu out toward the start edge. It is called only when the
     * menu is known to be attached.
     */
    private fun closeMenu() {
        Blurry.delete(clFeedback)
        TransitionManager.beginDelayedTransition(clFeedback, Slide(Gravity.START))
        clFeedback.removeView(viewMenu)
    }

    /**
     * Same guard and blur as openMenu, but the panel slides in from the end edge, the side
     * opposite the menu.
     */
    private fun openNotifications() {

        if (!viewNotifications.isAttachedToWindow && !viewMenu.isAttachedToWindow) {
            Blurry.with(this@FeedbackModuleActivity).radius(25).sampling(2).color(resources.getColor(R.color.Red))
                .animate(500).onto(clFeedback)
            TransitionManager.beginDelayedTransition(clFeedback, Slide(Gravity.END))
            clFeedback.addView(viewNotifications)
        }
    }

    /**
     * Slides out toward the end edge, matching how openNotifications brought the panel in.
     */
    private fun closeNotifications() {
        Blurry.delete(clFeedback)
        TransitionManager.beginDelayedTransition(clFeedback, Slide(Gravity.END))
        clFeedback.removeView(viewNotifications)
    }




    /**
     * Builds and shows a full-screen contact dialog with a FAQ link and two e-mail buttons: one to
     * the school and one to support.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this@FeedbackModuleActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        // School 58 has no school contact e-mail
        val idSchool: Int? = BuildConfig.idSchool
        if (idSchool == 58){
            // The views are made INVISIBLE rather than GONE, so they still take up space and the
            // dialog layout does not shift.
            dialog.findViewById<TextView>(R.id.lblTitleContactEmail).visibility = View.INVISIBLE
            dialog.findViewById<Button>(R.id.btnSendEmailSchool).visibility = View.INVISIBLE
            dialog.findViewById<TextView>(R.id.lblMessageSchool).visibility = View.INVISIBLE
        }
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btnGoFAQ).setOnClickListener {
            val intent = Intent(this@FeedbackModuleActivity, FAQActivity::class.java)
            startActivity(intent)
        }

        dialog.findViewById<Button>(R.id.btnSendEmailSchool).setOnClickListener {
            // ACTION_SENDTO with a bare "mailto:" URI lets only e-mail apps handle the intent. The
            // recipient comes from the EXTRA_EMAIL array instead of the URI.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:");
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getEmailSchool()))
            intent.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Contact from Parent App")
            startActivity(intent)
        }


        dialog.findViewById<Button>(R.id.btnSendEmailSupport).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("mailto:")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getEmailSupport()))
            // The support subject names the user's first school, which again assumes a logged-in
            // user with at least one school.
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support ${getUserLogged()!!.schools[0].school}"
            )
            startActivity(intent)
        }

        // The window size and transparent background are set after the content view and before
        // show, so the layout's own background fills the screen instead of the default dialog
        // frame.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }


    /**
     * Holds the title and date views for one survey row. The non-null assertions make binding fail
     * at once if the row layout lacks either id.
     */
    class ViewHolderImpl(view: View) : RecyclerView.ViewHolder(view) {

        val view = view

        val lblTitle = view.findViewById<TextView>(R.id.lblNoteTittle)!!
        val lblDate = view.findViewById<TextView>(R.id.lblNoteDate)!!

    }
}
