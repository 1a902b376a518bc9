/*
 * Shows the logged-in user's notes as two lists fetched from the API: unread ("pending") and read
 * ("viewed"). It also provides a slide-in navigation menu and a notification panel drawn over the
 * clNotes layout. onCreate inflates the menu and panel views once, then loads notes and
 * notifications, adjusts labels by permission and wires the menu. clicks() runs after
 * setupProfile(), so its listeners replace several of the ones set there. The global userLogged is
 * read with !! throughout and must be set before this activity starts. Results with request code 1
 * reload the notes, and code 2 reruns setupProfile().
 */
package com.obvaria.sbt_integration.ui.notes

import android.app.Activity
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
import android.view.Window
import android.view.WindowManager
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
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.notes.adapter.NotesAdapter
import com.obvaria.sbt_integration.ui.notes.model.NoteModel
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.noteToSend
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso
import jp.wasabeef.blurry.Blurry
import kotlinx.android.synthetic.main.activity_notes.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for both the notes lists (NotesAdapter) and the notification panel
 * (NotificationsAdapter).
 */
class NotesActivity : AppCompatActivity(), NotesAdapter.ClickListener,
    NotificationsAdapter.ClickListener {
    /**
     * Opens DetailsNoteActivity for the tapped note with request code 1, so a RESULT_OK back from
     * it reloads both lists in onActivityResult.
     */
    override fun onNoteClick(v: View, position: Int, note: NoteModel) {

        // Branches on the permission string; a permission matching none of these four types, such
        // as UNIVERSITY, makes the tap do nothing.
        when (userLogged!!.permission) {

            // Teachers open the note without marking it read, matching the single unsplit list
            // they get in setupTransactionList().
            UserTypes.TEACHER.type -> {
                startActivityForResult(Intent(this, DetailsNoteActivity::class.java).apply {
                    putExtra(
                        EXTRA_NOTE, note
                    )
                }, 1)
            }
            // Plain users also publish the note through the global noteToSend and may mark it read
            // on the server before the details screen opens.
            UserTypes.USER.type -> {
                val intent = Intent(this, DetailsNoteActivity::class.java)
                intent.putExtra(EXTRA_NOTE, note)
                // Stores the note in shared global state as well as in the intent extra, so other
                // screens can read it.
                noteToSend = note
                val api = buildApiClient(this)
                // Building the Retrofit call sends nothing yet; the request only goes out if
                // enqueue is reached below.
                val call = api!!.postReadNote(note!!.idNote)
                // Only an unread note of type "info" is reported as read, so opening an
                // already-read note or another type sends no request.
                if (note.type == "info" && !note.read!!) {
                    // Both callbacks are empty, so a failed read-mark is silent and the details
                    // screen opens regardless of the outcome.
                    call.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        }
                    })
                }
                // Starts immediately rather than waiting for the read-mark response, so the lists
                // refresh only when the details screen returns RESULT_OK.
                startActivityForResult(intent, 1)
            }
            // Corporate users follow the teacher path: the details screen opens without a
            // read-mark request.
            UserTypes.CORPORATE.type -> {
                startActivityForResult(Intent(this, DetailsNoteActivity::class.java).apply {
                    putExtra(
                        EXTRA_NOTE, note
                    )
                }, 1)
            }
            // Corporate passengers follow the plain user path: they publish noteToSend and may
            // mark an info note as read.
            UserTypes.CORPORATE_PASSENGER.type -> {
                val intent = Intent(this, DetailsNoteActivity::class.java)
                intent.putExtra(EXTRA_NOTE, note)
                noteToSend = note
                val api = buildApiClient(this)
                val call = api!!.postReadNote(note!!.idNote)
                // As for users, only an unread note of type "info" triggers the read request, and
                // its result is ignored.
                if (note.type == "info" && !note.read!!) {
                    call.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        }
                    })
                }
                startActivityForResult(intent, 1)
            }
        }
    }

    /**
     * Navigation menu view, inflated once in onCreate and added to or removed from clNotes by
     * openMenu() and closeMenu().
     */
    private var viewMenu: View? = null
    /**
     * Notification panel view, inflated once and attached to clNotes by openNotifications() and
     * removed by closeNotifications().
     */
    private var viewNotifications: View? = null
    /**
     * True while the read list is collapsed; the show/hide label toggles it on each tap.
     */
    private var isHide = true
    /**
     * Intent extra key under which a NoteModel is passed to DetailsNoteActivity.
     */
    private val EXTRA_NOTE = "EXTRA_NOTE"
    /**
     * Notes backing rcPendingNotes: the unread ones for users and passengers, or the whole
     * response for teachers and corporate.
     */
    private var pendingNotes = ArrayList<NoteModel>()
    /**
     * Read notes backing rcArchievedNotes; it stays empty for teachers and corporate users because
     * their branch never fills it.
     */
    private var viewedNotes = ArrayList<NoteModel>()

    /**
     * The menu and panel views must be inflated before the setup calls, because every one of those
     * calls reads viewMenu or viewNotifications with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notes)

        // Passing bottom_appbar with attachToRoot false gives the view layout params without
        // attaching it, so openMenu() can add it to clNotes later.
        viewMenu =
            LayoutInflater.from(this).inflate(R.layout.nav_menu, bottom_appbar, false)

        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, bottom_appbar, false)

        // Makes the bottom bar the action bar, so onCreateOptionsMenu inflates its items into it
        // and onOptionsItemSelected receives their taps.
        setSupportActionBar(bottom_appbar)

        // The order matters: setupProfile() sets listeners first, then clicks() overrides the
        // shared ones (edit profile, calendar, contact, home, logout).
        setupTransactionList()
        setupNotifications()
        initView()
        setupProfile()
        clicks()
    }

    /**
     * Adapts labels and list visibility to the user's permission after the views exist.
     */
    private fun initView() {
        // Teachers and corporate users see a single list, so the read list, its heading and the
        // show/hide toggle are removed and the pending heading becomes the generic notes title.
        if (userLogged!!.permission == UserTypes.TEACHER.type ||
            userLogged?.permission == UserTypes.CORPORATE.type
        ) {
            lblArchievedNotes.visibility = View.GONE
            rcArchievedNotes.visibility = View.GONE
            lblShowAndHideNotes.visibility = View.GONE
            lblPendingNotes.text = getString(R.string.notes)
        }
        // The tracker heading is renamed for corporate roles and for university users; any other
        // role keeps the layout's text.
        if (userLogged?.permission == UserTypes.CORPORATE.type ||
            userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type
        ) {
            lblSchoolNotesTracker.text = "CorporateNotesTracker"
        } else if (userLogged?.permission == (UserTypes.UNIVERSITY.type)) {
            lblSchoolNotesTracker.text = "UniNotesTracker"
        }
    }

    /**
     * Fetches the notes asynchronously and rebuilds both adapters; it is called from onCreate and
     * again after a RESULT_OK with request code 1.
     */
    private fun setupTransactionList() {

        rcPendingNotes.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        rcArchievedNotes.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The lists are cleared before the request, so a reload never duplicates entries; until
        // the response arrives, the old adapters still reference the emptied lists.
        viewedNotes.clear()
        pendingNotes.clear()
        // The API client is used with !!, so a null client throws here, before any request is
        // made.
        val call = buildApiClient(this)!!.getNotes()
        call.enqueue(object : Callback<List<NoteModel>> {
            override fun onResponse(call: Call<List<NoteModel>>, response: Response<List<NoteModel>>) {
                // A non-successful HTTP status leaves both lists empty and the old adapters in
                // place, with no message shown.
                if (response.isSuccessful) {
                    when {
                        // Splits notes by their read flag. For example, five notes with two marked
                        // read give three pending and two viewed. A null read flag throws at !!.
                        userLogged?.permission == UserTypes.USER.type -> {
                            for (item in response.body()!!) {
                                if (item.read!!) {
                                    viewedNotes.add(item)
                                } else {
                                    pendingNotes.add(item)
                                }
                            }
                        }
                        userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type -> {
                            for (item in response.body()!!) {
                                if (item.read!!) {
                                    viewedNotes.add(item)
                                } else {
                                    pendingNotes.add(item)
                                }
                            }

                        }
                        // Replaces the list reference with the response body instead of copying
                        // into it, so the clear above has no effect on what is shown for these
                        // roles.
                        userLogged?.permission == UserTypes.TEACHER.type -> {
                            pendingNotes = (response.body() as ArrayList<NoteModel>)
                        }
                        userLogged?.permission == UserTypes.CORPORATE.type -> {
                            pendingNotes = (response.body() as ArrayList<NoteModel>)
                        }
                    }
                    // Both lists get fresh adapters on every load, and this activity receives note
                    // taps from both.
                    val pendingAdapter = NotesAdapter(pendingNotes)
                    val viewedAdapter = NotesAdapter(viewedNotes)
                    pendingAdapter.setClickListener(this@NotesActivity)
                    viewedAdapter.setClickListener(this@NotesActivity)
                    rcPendingNotes.adapter = pendingAdapter
                    rcArchievedNotes.adapter = viewedAdapter

                    // Size the list so every pending note is shown
                    val hRecycler =
                        pendingNotes.size * resources.getDimension(R.dimen.item_note_height).toInt()
                    // With four pending notes and an item_note_height of 72px, the height passed
                    // is 288; the dimension is truncated to an Int before multiplying.
                    changeParamsView(null, hRecycler, rcPendingNotes)

                }
            }

            // A network failure shows a white-on-pink toast; the lists stay cleared.
            override fun onFailure(call: Call<List<NoteModel>>, t: Throwable) {
                StyleableToast.Builder(this@NotesActivity)
                    .text(getString(R.string.connect_error)).textColor(
                        Color.WHITE
                    )
                    .backgroundColor(
                        resources.getColor(R.color.Pink)
                    ).show()
            }
        })
    }

    /**
     * Wires the bottom bar, close button and menu rows; because it runs after setupProfile(), its
     * listeners are the active ones until setupProfile() runs again.
     */
    private fun clicks() {
        //MENU
        bottom_appbar.setNavigationOnClickListener { openMenu() }

        // Loads the profile image into the menu header; setupProfile() has already done the same
        // into the same view.
        Picasso.get().load(userLogged!!.img).into(viewMenu!!.findViewById<ImageView>(R.id.imgProfile))

        //CLOSE NOTES
        fab.setOnClickListener { finish() }

        viewMenu!!.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblName).text = userLogged!!.name
        viewMenu!!.findViewById<TextView>(R.id.lblUsername).text =
            userLogged!!.surname1 + " " + userLogged!!.surname2

        //CLOSE NOTIFICATION
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications)
            .setOnClickListener { closeNotifications() }

        //CLOSE NAV MENU
        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu)
            .setOnClickListener { closeMenu() }
        //SETTINGS PROFILE
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile).setOnClickListener {
            // Request code 2 makes onActivityResult call setupProfile() again when the edit screen
            // returns RESULT_OK, which reinstalls setupProfile()'s listeners over these.
            startActivityForResult(
                Intent(
                    this, EditProfileActivity::class.java
                ), 2
            )
        }
        //SETTINGS CALENDAR
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar).setOnClickListener {
            startActivity(
                Intent(
                    this, CalendarActivity::class.java
                )
            )
        }
        //SETTINGS CONTACT
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact).setOnClickListener {
            // The mailto data limits the chooser to email apps; the subject uses the first
            // school's name, so an empty schools list throws on tap.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:") // only email apps should handle this
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "SchoolTrackerApp - Support ${userLogged!!.schools[0].school}"
                )
            }
            startActivity(intent)
        }
        //SETTINGS ABOUT US
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://www.sponsor.example"
                    )
                )
            )
        }
        //SETTINGS PRIVACY POLICY
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy-policy.html")
                )
            )
        }
        //SETTINGS HOME
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome).setOnClickListener { finish() }
        //SETTINGS LOGOUT
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout).setOnClickListener {
            // This logout listener replaces the one in setupProfile(); it clears the session,
            // reports RESULT_OK to the caller and closes this screen instead of opening login
            // itself.
            logOut(
                this
            )
            setResult(Activity.RESULT_OK)
            finish()
        }

        // Expanding sizes the read list to its item count before showing it, so it only grows to
        // cover notes loaded when the label is tapped.
        lblShowAndHideNotes.setOnClickListener {
            if (isHide) {
                // For example, three viewed notes and a 72px item height give 216 as the height
                // passed.
                val hRecycler =
                    viewedNotes.size * resources.getDimension(R.dimen.item_note_height).toInt()
                changeParamsView(null, hRecycler, rcArchievedNotes)
                rcArchievedNotes.visibility =
                    View.VISIBLE
                lblShowAndHideNotes.text =
                    getString(R.string.hide)
            } else {
                rcArchievedNotes.visibility =
                    View.GONE
                lblShowAndHideNotes.text =
                    getString(R.string.show)
            }
            // Flipped after either branch, so taps alternate between show and hide starting from
            // hidden.
            isHide = !isHide
        }
    }

    /**
     * Fills the menu header and sets row visibility from build flags and permission; it is run
     * from onCreate and again after a profile edit returns RESULT_OK.
     */
    private fun setupProfile() {

        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(com.obvaria.sbt_integration.brighton.R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)

        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val rlFACEBOOK = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val rlTWITTER = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val rlINSTAGRAM = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val rlLINKED = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings =
            viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)

        // Accessibility is wired only here; clicks() does not override it.
        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            startActivity(
                Intent(
                    this, AccessibilityActivity::class.java
                )
            )
        }


        // Each optional row (bookings, calendar, booking service, social links) is shown or hidden
        // by a compile-time BuildConfig flag.
        if (BuildConfig.isVTC) {
            rlMyBookings.visibility = View.VISIBLE
        } else {
            rlMyBookings.visibility = View.GONE
        }
       if (BuildConfig.isCalendar) {
            rlCalendar.visibility = View.VISIBLE
        } else {
            rlCalendar.visibility = View.GONE
        }
        if (BuildConfig.isBookingService) {
            rlBooking.visibility = View.VISIBLE
        } else {
            rlBooking.visibility = View.GONE
        }
        if (BuildConfig.isSocialNetworks) {
            linearSocial.visibility = View.VISIBLE
        } else {
            linearSocial.visibility = View.GONE
        }

        // Reloads the profile image after edits; lblName and lblUsername are refreshed below from
        // the updated userLogged.
        Picasso.get().load(userLogged!!.img).into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }
        rlMyBookings.setOnClickListener {
            startActivity(
                Intent(
                    this, MyBookingsActivity::class.java
                )
            )
        }
        // After the build flag has been applied, the booking row is hidden again for a permission
        // equal to "CORPORATE_PASSENGER".
        if (userLogged?.permission == "CORPORATE_PASSENGER") {
            rlBooking.visibility = View.GONE
        }
        lblName.text = userLogged!!.name
        lblUsername.text = userLogged!!.surname1 + " " + userLogged!!.surname2

        rlHome.setOnClickListener {
            finish()
        }
        rlCalendar.setOnClickListener { startActivity(Intent(this, CalendarActivity::class.java)) }
        // Chooses the booking screen: BookingActivity for permission "corporate",
        // BookingRGSActivity when BuildConfig.idSchool is 48, and BookingServiceActivity
        // otherwise.
        rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            } else if (BuildConfig.idSchool == 48) {
                startActivity(Intent(this, BookingRGSActivity::class.java))
            } else {
                startActivity(Intent(this, BookingServiceActivity::class.java))
            }
        }
        rlEditProfile.setOnClickListener {
            startActivityForResult(
                Intent(
                    this,
                    EditProfileActivity::class.java
                ), 2
            )
        }
        // The contact dialog is only used once setupProfile() runs after clicks(), that is, after
        // a successful profile edit; before that, clicks() sends an email directly.
        rlContact.setOnClickListener {
            showDialogContactUs()
        }
        // Each social icon opens the first school's corresponding link in a viewer, and does
        // nothing when that link is an empty string.
        rlFACEBOOK.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "")
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook)
                    )
                )
        }
        rlTWITTER.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "")
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter)
                    )
                )
        }
        rlINSTAGRAM.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "")
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram)
                    )
                )
        }
        rlLINKED.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "")
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin)
                    )
                )
        }
        // This variant clears the task stack and starts LoginActivity as a new task; it is active
        // only after setupProfile() reruns.
        rlLogout.setOnClickListener {
            logOut(this)
            startActivity(
                Intent(
                    this,
                    LoginActivity::class.java
                ).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK })
        }
        rlNotificationSettings.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    NotificationsSettingsActivity::class.java
                )
            )
        }
    }

    /**
     * Handles taps on the bottom bar items; unknown items go to the default handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.app_bar_calendar -> {
                // Setting the visibility on tap does not stop this tap from opening the calendar;
                // onCreateOptionsMenu already hides the item when the flag is off.
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                true
            }
            R.id.app_bar_notification -> {
                openNotifications()
                true
            }
            // Creating a note also uses request code 1, so a RESULT_OK from it reloads the lists.
            R.id.app_add_excuse -> {
                startActivityForResult(Intent(this, CreateNoteTeacherActivity::class.java), 1)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Loads the notification panel's list and wires its clear and back buttons; the panel view
     * exists but is not shown until openNotifications().
     */
    private fun setupNotifications() {
        val recyNotification = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgBackWhiteNotif =
            viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmptyNotif = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)
        // Clearing asks the server to remove notifications and only empties the list locally when
        // the response is successful.
        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            buildApiClient(this)?.postRemoveNotifications("SchoolNotesTracker")
                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        if (response.isSuccessful) {
                            recyNotification.adapter = null
                            lblEmptyNotif.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        StyleableToast.Builder(this@NotesActivity)
                            .text(getString(R.string.connect_error)).textColor(
                                Color.WHITE
                            )
                            .backgroundColor(
                                resources.getColor(R.color.Pink)
                            ).show()
                    }
                })

        }
        // Requests notifications for the "android" platform once, at creation; the list is not
        // reloaded later.
        val call = buildApiClient(this)!!.getNotifications("android")
        call.enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                if (response != null && response.isSuccessful) {
                    // A null body throws at notifications!!, and an empty list shows the empty
                    // label.
                    val notifications = response.body()
                    recyNotification.layoutManager =
                        LinearLayoutManager(this@NotesActivity, RecyclerView.VERTICAL, false)
                    val adapter = NotificationsAdapter(
                        notifications!!,
                        this@NotesActivity
                    )
                    adapter.setClickListener(this@NotesActivity)
                    recyNotification.adapter = adapter
                    // Toggles the empty-state label to match the list, so a later non-empty load
                    // hides a label shown earlier.
                    if (notifications.isEmpty()) lblEmptyNotif.visibility =
                        View.VISIBLE else lblEmptyNotif.visibility = View.GONE
                }
            }

            // A failed load leaves the panel without an adapter and shows a toast.
            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                StyleableToast.Builder(this@NotesActivity)
                    .text(getString(R.string.connect_error)).textColor(
                        Color.WHITE
                    )
                    .backgroundColor(
                        resources.getColor(R.color.Pink)
                    ).show()
            }
        })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * Called from the notification panel: a booking opens its details with request code 3 and
     * closes the panel, otherwise a payment opens its details; with both null nothing happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            startActivityForResult(
                Intent(
                    this,
                    BookingDetailsActivity::class.java
                ).apply { putExtra("booking", booking) }, 3
            )
            closeNotifications()
        }else if (payment != null){
            Intent(
                this, PaymentDetailsActivity::class.java
            ).run {
                putExtra(
                    "payment",
                    payment
                )
                startActivity(this)
            }
        }
    }

    /**
     * Picks the bottom bar menu by permission: teachers and corporate users get the add-excuse
     * menu, and the other three listed roles get the standard one.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        when (userLogged!!.permission) {
            UserTypes.TEACHER.type -> {
                inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
            }
            UserTypes.USER.type -> {
                inflater.inflate(R.menu.menu_bottom, menu)
            }
            UserTypes.CORPORATE.type -> {
                inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
            }
            UserTypes.CORPORATE_PASSENGER.type -> {
                inflater.inflate(R.menu.menu_bottom, menu)
            }
            UserTypes.UNIVERSITY.type -> {
                inflater.inflate(R.menu.menu_bottom, menu)
            }
        }
        // Uses a safe call because the chosen menu might not contain a calendar item, and an
        // unmatched permission inflates no menu at all.
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    /**
     * Code 1 (note screens) reloads notes and code 2 (profile edit) rebuilds the menu header;
     * results are ignored unless RESULT_OK, and other codes, such as 3 from booking details,
     * trigger nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setupTransactionList()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        }
    }

    /**
     * Opening is skipped while either overlay is attached, so the menu and the panel are never
     * shown together and a view is never added twice.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this).radius(25).sampling(2)
                .color(
                    resources.getColor(R.color.Red)
                )
                .animate(500)
                .onto(clNotes)
            // The delayed transition slides the menu in from the start edge as addView takes
            // effect; Blurry overlays a 500 ms animated blur tinted with the Red color.
            TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.START))
            clNotes.addView(viewMenu)
        }
    }

    /**
     * Removes the blur before the slide-out transition; calling it while the menu is detached only
     * clears the blur.
     */
    private fun closeMenu() {
        Blurry.delete(clNotes)
        TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.START))
        clNotes.removeView(viewMenu)
    }

    /**
     * Mirrors openMenu() but slides the panel in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow && !viewMenu!!.isAttachedToWindow) {
            Blurry.with(this).radius(25).sampling(2)
                .color(
                    resources.getColor(R.color.Red)
                )
                .animate(500)
                .onto(clNotes)
            TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.END))
            clNotes.addView(viewNotifications)
        }
    }

    private fun closeNotifications() {
        Blurry.delete(clNotes)
        TransitionManager.beginDelayedTransition(clNotes, Slide(Gravity.END))
        clNotes.removeView(viewNotifications)
    }

    /**
     * Back closes an open notification panel first, closes an open menu, and only leaves the
     * screen when neither is attached.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }
        // Reached after the first check too; it only acts when the menu is showing, because the
        // earlier branch skipped super in that case.
        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Builds a full-screen contact dialog offering an FAQ link and emails to the school or to
     * support; it is only reachable through setupProfile()'s contact listener.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btnGoFAQ).setOnClickListener {
            startActivity(Intent(this, FAQActivity::class.java))
        }
        (dialog.findViewById(R.id.btnSendEmailSchool) as Button).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:") // only email apps should handle this
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
                putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Contact from Parent App")
            }
            startActivity(intent)
        }
        (dialog.findViewById(R.id.btnSendEmailSupport) as Button).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:") // only email apps should handle this
                putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
                putExtra(
                    Intent.EXTRA_SUBJECT,
                    "SchoolBusTracker - Support ${userLogged!!.schools[0].school}"
                )
            }
            startActivity(intent)
        }

        // Stretches the dialog window to fill the screen in both directions before it is shown.
        dialog.window!!.apply {
            val params: WindowManager.LayoutParams? = attributes
            params!!.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
        }
        // A transparent window background leaves only the layout's own drawing visible around its
        // content.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
