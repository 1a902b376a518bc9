/*
 * Shows and edits a child's health record: full name, birth date, emergency phone, health notes
 * and consent state, all loaded and saved through asynchronous Retrofit calls on the client from
 * buildApiClient. onCreate inflates two overlay panels, the nav menu and the notifications list,
 * which are later added to and removed from constraintLayoutHome. It then branches on the logged
 * user's permission. Parents load their children and see the child at index childSelected drawn by
 * drawData. Teachers pick a class, then a student of that class, from two spinners. The dialogs
 * and saveData read the same childHealth[childSelected] entry back, and saveData and removeConsent
 * end by calling getChildren so the screen is redrawn from fresh server data.
 */
package com.obvaria.sbt_integration.ui.health

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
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
import com.obvaria.sbt_integration.ui.health.model.ChildHealth
import com.obvaria.sbt_integration.ui.health.model.HealthNote
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.getUserLogged
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.askForDate
import com.github.gcacace.signaturepad.views.SignaturePad
import com.joooonho.SelectableRoundedImageView
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import es.alesagal.recycleradapter.RecyclerAdapter

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_health.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements NotificationsAdapter.ClickListener so that taps on notification rows arrive in
 * onBookingClick.
 */
class HealthActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * Children returned for the parent user. The whole list is replaced on each getChildren
     * response, and it is read through childSelected by drawing, saving and every dialog.
     */
    var childHealth = ArrayList<ChildHealth>()

    /**
     * Adapter of the horizontal child strip; a new one is built on each setupRecycler call.
     */
    private var mAdapter: RecyclerAdapter<ViewHolderImpl>? = null

    /**
     * Adapter of the notes list; rebuilt on every drawData call so it always holds the drawn
     * child's notes.
     */
    private var mAdapterNotes: RecyclerAdapter<ViewHolderImplNotes>? = null

    /**
     * Nav menu panel, inflated once with constraintLayoutHome only for layout params (attachToRoot
     * false). It is attached only while open, which is how openMenu and onBackPressed tell its
     * state through isAttachedToWindow.
     */
    var viewMenu: View? = null

    /**
     * Notifications panel, kept detached and attached in the same way as viewMenu.
     */
    var viewNotifications: View? = null
    var viewVirtualBoarding: View? = null

    /**
     * simpleDB is the server date format and simplePretty the display format, so dates go one way
     * as "2015-03-09" to "09/03/2015" and back the other way when saving.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    var simplePretty = SimpleDateFormat("dd/MM/yyyy")

    /**
     * Index into childHealth of the child shown and edited; starting at 0 means the first returned
     * child is drawn after loading.
     */
    var childSelected = 0

    /**
     * Class list from getClasses, kept in the same order as the class spinner entries so a spinner
     * position indexes it directly.
     */
    private var classes = ArrayList<SubjectTeacher>()
    /**
     * Students of the chosen class on the teacher path, position-aligned with the child spinner.
     */
    var students = ArrayList<ChildHealth>()

    /**
     * The two panels must be inflated before setupProfile, setupNotifications and clicks run,
     * because those methods dereference viewMenu and viewNotifications with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health)

        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutHome, false)

        setupProfile()
        setupNotifications()

        //Toolbar settings
        setSupportActionBar(bottom_appbar)

        clicks()

        // Runs last, after all listeners exist, so data arriving later lands in fully wired views.
        checkUserPermission()

    }

    /**
     * Sets the notes layout manager before any notes adapter is attached, then chooses the teacher
     * or parent data path. A null logged user fails the string comparison and takes the parent
     * path.
     */
    private fun checkUserPermission() {
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyNotes.layoutManager = manager

        if (getUserLogged()?.permission == "teacher") {
            // Teachers cannot give consent and cannot edit the birth date; they pick class and
            // child from the two spinners instead.
            btnGiveConsent.visibility = View.GONE
            spnChildChoose.visibility = View.VISIBLE
            spnClassChoose.visibility = View.VISIBLE
            lblBirthDay.isEnabled = false
            txtEmergency.setOnClickListener {

            }
            getClasses()

        } else
            getChildren()


    }

    /**
     * Loads the teacher's classes. Only a successful response replaces classes and builds the
     * spinner; otherwise the spinner stays empty.
     */
    private fun getClasses() {
        buildApiClient(this)?.getClasses()?.enqueue(object : Callback<List<SubjectTeacher>> {
            override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<List<SubjectTeacher>>,
                response: Response<List<SubjectTeacher>>
            ) {
                if (response.isSuccessful) {
                    classes = response.body() as ArrayList<SubjectTeacher>
                    setupSpinners()
                }
            }

        })
    }

    /**
     * Builds one spinner label per class in list order, so position pos in the spinner is
     * classes[pos].
     */
    private fun setupSpinners() {
        val spinnerArray = ArrayList<String>()

        for (subjectTeacher in classes) {
            spinnerArray.add(subjectTeacher.className)
        }

        val adapter = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, spinnerArray)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        // The listener is set before the adapter. Android's Spinner reports its initial selection
        // through onItemSelected once laid out, so the first class's students load without a tap.
        spnClassChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {

                getChildrenByClass(classes[pos].idClass)
            }

        }
        spnClassChoose.adapter = adapter

    }

    /**
     * Loads the students of one class. Every new class selection replaces students and rebuilds
     * the child spinner with a fresh adapter and a ChildSelectedListener that is given this
     * activity.
     */
    private fun getChildrenByClass(idClass: Int) {

        buildApiClient(this)?.postGetChildrenHealt(idClass)
            ?.enqueue(object : Callback<ArrayList<ChildHealth>> {
                override fun onResponse(
                    call: Call<ArrayList<ChildHealth>>,
                    response: Response<ArrayList<ChildHealth>>
                ) {
                    if (response.isSuccessful) {
                        students = response.body() as ArrayList<ChildHealth>

                        val spinnerArray = ArrayList<String>()

                        for (childHealth in students) {
                            // Label is name, a space, then surname1, matching the order of
                            // students so positions line up.
                            spinnerArray.add(childHealth.name + " " + childHealth.surname1)
                        }

                        val adapter = ArrayAdapter<String>(
                            this@HealthActivity,
                            R.layout.item_spinner,
                            R.id.lblTextSpinner,
                            spinnerArray
                        )
                        adapter.setDropDownViewResource(R.layout.item_spinner)

                        spnChildChoose.onItemSelectedListener =
                            ChildSelectedListener(this@HealthActivity)
                        spnChildChoose.adapter = adapter
                    }
                }

                override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {

                }

            })
    }

    /**
     * Requests the notes for one student by idStudent; the response is handled by
     * HealthNotesCallback, which receives both the child and this activity.
     */
    fun getHealthNotesByChild(child: ChildHealth) {
        buildApiClient(this)?.postGetHealthTeacher(child.idStudent)
            ?.enqueue(HealthNotesCallback(child, this@HealthActivity))
    }

    /**
     * Parent path: loads the user's children, redraws the selected child and rebuilds the strip.
     * Also the refresh step after saveData and removeConsent.
     */
    fun getChildren() {

        buildApiClient(this)?.getChildrenHealthParent()
            ?.enqueue(object : Callback<ArrayList<ChildHealth>> {
                override fun onResponse(
                    call: Call<ArrayList<ChildHealth>>,
                    response: Response<ArrayList<ChildHealth>>
                ) {
                    if (response.isSuccessful) {

                        childHealth = response.body() as ArrayList<ChildHealth>

                        // An empty list skips drawData, leaving the labels as they were, but the
                        // strip is still rebuilt (empty).
                        if (childHealth.isNotEmpty())
                            drawData(childHealth[childSelected], true)

                        setupRecycler()
                    }
                }

                override fun onFailure(call: Call<ArrayList<ChildHealth>>, t: Throwable) {

                }

            })
    }

    /**
     * Horizontal strip of the parent's children; ChildRecyclerAdapter gets the activity, the
     * current childHealth list and the holder class.
     */
    private fun setupRecycler() {
        val manager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyChild.layoutManager = manager

        mAdapter = ChildRecyclerAdapter(this, childHealth, ViewHolderImpl::class.java)
        recyChild.adapter = mAdapter
    }

    /**
     * Fills the screen from one ChildHealth. isParent is passed through to the notes adapter.
     */
    fun drawData(childHealthSelected: ChildHealth, isParent: Boolean) {

        lblName.text = childHealthSelected.name + " " + childHealthSelected.surname1 + " " + childHealthSelected.surname2

        // With an empty date the label is cleared.
        if (childHealthSelected.dateOfBirth.isNotEmpty())
            // For example "2015-03-09" becomes "09/03/2015". Setting this text fires the birth
            // date watcher in clicks, which compares it with the stored date so a plain redraw
            // does not post a save.
            lblBirthDay.text = simplePretty.format(simpleDB.parse(childHealthSelected.dateOfBirth))
        else
            lblBirthDay.text = ""

        // Setting the emergency text does not save anything, because saving happens only when the
        // field loses focus.
        txtEmergency.setText(childHealthSelected.emergencyNumber)

        mAdapterNotes = HealthNotesRecyclerAdapter(
            childHealthSelected,
            this,
            isParent,
            childHealthSelected.healthNotes,
            ViewHolderImplNotes::class.java
        )
        recyNotes.adapter = mAdapterNotes

        // The button's text and listener are both replaced on each draw, so a tap always matches
        // the consent state of the child last drawn.
        if (!childHealthSelected.healthConsent) {
            btnGiveConsent.text = getString(R.string.give_consent)
            btnGiveConsent.setOnClickListener {
                showDialogConsent()
            }
        } else {
            btnGiveConsent.text = getString(R.string.remove_consent)
            btnGiveConsent.setOnClickListener {
                removeConsent()
            }
        }

    }

    /**
     * Edit dialog on the same layout as the create dialog, prefilled from the note. Save posts an
     * edit and Delete posts a removal; both callbacks receive the dialog so they can act on it.
     */
    fun showDialogEditHealth(note: HealthNote) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_health)

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val btnSave = dialog.findViewById<Button>(R.id.btnSave)
        val btnDelete = dialog.findViewById<Button>(R.id.btnDelete)
        val txtTitle = dialog.findViewById<EditText>(R.id.txtTitleCreateNote)
        val txtNote = dialog.findViewById<EditText>(R.id.txtNoteBodyCreateNote)
        val txtPhone = dialog.findViewById<EditText>(R.id.txtPhone)
        val spnType = dialog.findViewById<Spinner>(R.id.spnType)
        val spnSeverity = dialog.findViewById<Spinner>(R.id.spnSeverity)

        // Locals captured by the spinner listeners. They become the selected ids once the spinners
        // report a selection, since the request reads them only when Save is tapped.
        var idSeverity = 0
        var idType = 0

        // List order defines the type ids through pos + 1: allergy 1, operation 2, physical 3,
        // psychological 4, other 5.
        val spinnerArray = ArrayList<String>()
        spinnerArray.add(getString(R.string.allergy))
        spinnerArray.add(getString(R.string.operation))
        spinnerArray.add(getString(R.string.physical_prob))
        spinnerArray.add(getString(R.string.psychological_prob))
        spinnerArray.add(getString(R.string.other_low))

        val adapter = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, spinnerArray)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Type ids start at 1
                idType = pos + 1
            }

        }
        spnType.adapter = adapter

        val spinnerArraySeverity = ArrayList<String>()
        // Severity ids by the same rule: low 1, medium 2, high 3.
        spinnerArraySeverity.add(getString(R.string.low))
        spinnerArraySeverity.add(getString(R.string.medium))
        spinnerArraySeverity.add(getString(R.string.high))

        val adapterSeverity =
            ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, spinnerArraySeverity)
        adapterSeverity.setDropDownViewResource(R.layout.item_spinner)

        spnSeverity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Severity ids start at 1
                idSeverity = pos + 1
            }

        }
        spnSeverity.adapter = adapterSeverity

        txtTitle.setText(note.title)
        txtNote.setText(note.content)
        txtPhone.setText(note.phone)
        // Inverse of pos + 1: for example severity id 3 selects position 2, high, which the
        // listener then turns back into 3.
        spnType.setSelection(note.idHealthNoteType - 1)
        spnSeverity.setSelection(note.idHealthNoteSeverity - 1)

        btnSave.setOnClickListener {
            // Title, body and phone are all required; if any is empty a toast is shown and nothing
            // is sent.
            if (txtTitle.text.isNotEmpty() && txtNote.text.isNotEmpty() && txtPhone.text.isNotEmpty()) {
                // The student is taken from childHealth[childSelected], the same index drawData
                // used.
                buildApiClient(this)?.postEditNoteHealth(
                    childHealth[childSelected].idStudent,
                    note.idHealthNote,
                    idSeverity,
                    idType,
                    txtTitle.text.toString(),
                    txtNote.text.toString(),
                    txtPhone.text.toString()
                )
                    ?.enqueue(HealthEditNoteCallback(this@HealthActivity, dialog))

            } else {
                StyleableToast.Builder(this).text(getString(R.string.all_fields)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        // Only the edit dialog reveals the delete button; the create dialog leaves it as the
        // layout defines it.
        btnDelete.visibility = View.VISIBLE
        btnDelete.setOnClickListener {
            buildApiClient(this)?.postDeleteNoteHealth(
                childHealth[childSelected].idStudent,
                note.idHealthNote
            )
                ?.enqueue(HealthDeleteNoteCallback(this@HealthActivity, dialog))
        }

        // The window attributes are adjusted after show. Width matches the screen, height wraps
        // content, and the transparent background leaves only the layout's own drawing visible.
        dialog.show()

        val window = dialog.window
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun clicks() {
        // The floating button simply closes this screen.
        fab.setOnClickListener {
            finish()
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }

        // Tapping the root of either panel closes it.
        viewNotifications!!.findViewById<ConstraintLayout>(R.id.clNotifications).setOnClickListener {
            closeNotifications()
        }

        viewMenu!!.findViewById<ConstraintLayout>(R.id.clNavMenu).setOnClickListener {
            closeMenu()
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.partner.example")))
        }

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlPrivacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/privacy-policy.html")))
        }

        // askForDate writes the picked date into lblBirthDay, which in turn fires the watcher
        // below.
        lblBirthDay.setOnClickListener {
            askForDate(this, lblBirthDay, R.style.AppThemeDatePickerNote)
        }

        // Saves only for non-teachers and a non-empty label, and only when the label differs from
        // the stored date. For example, stored "2015-03-09" and label "09/03/2015" are equal, so
        // nothing is sent; picking "10/03/2015" posts a save. When nothing is stored, any
        // non-empty label is saved.
        lblBirthDay.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(date: Editable?) {
                if (getUserLogged()?.permission != "teacher" && lblBirthDay.text.isNotEmpty()) {
                    val savedDate = childHealth[childSelected].dateOfBirth
                    if (savedDate.isEmpty() || date.toString() != simplePretty.format(simpleDB.parse(savedDate)))
                        saveData()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // The emergency number is saved when the field loses focus.
        txtEmergency.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                saveData()
            }
        }

    }

    /**
     * Posts the emergency number and birth date for the selected child. The label is converted
     * back to server format, for example "09/03/2015" to "2015-03-09". An empty label resends the
     * stored date unchanged. A successful response reloads via getChildren and a failure shows a
     * toast.
     */
    private fun saveData() {
        buildApiClient(this)?.postEditChildHealth(
            childHealth[childSelected].idStudent,
            txtEmergency.text.toString(),
            if (lblBirthDay.text.isEmpty()) childHealth[childSelected].dateOfBirth
            else simpleDB.format(simplePretty.parse(lblBirthDay.text.toString()))
        )
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful)
                        getChildren()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    StyleableToast.Builder(this@HealthActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }

            })
    }

    /**
     * The bottom bar menu holds the add item handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_bottom_addexcuse, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The app_add_excuse item opens the create-note dialog.
        if (item.itemId == R.id.app_add_excuse) {
            showDialogCreateHealth()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Fills the nav menu from the logged user and wires its rows. It is rerun when
     * EditProfileActivity returns OK (request 2), which reloads the photo and name and replaces
     * the listeners.
     */
    private fun setupProfile() {
        val img = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgExit = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)

        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val imgFacebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val imgLinkedin   = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val lnSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)

        viewMenu!!.findViewById<RelativeLayout>(R.id.rlAccessibility).setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        val imgTwitter = viewMenu!!.findViewById<ImageView>(R.id.linkedin)

        // BuildConfig flags decide which menu rows and the social block are shown in this build.
        if (!BuildConfig.isVTC) {
            rlMyBookings.visibility = View.GONE
        } else
            rlMyBookings.visibility = View.VISIBLE
        if (!BuildConfig.isCalendar) {
            rlCalendar.visibility = View.GONE
        } else
            rlCalendar.visibility = View.VISIBLE

        if (!BuildConfig.isBookingService) {
            rlBooking.visibility = View.GONE
        } else
            rlBooking.visibility = View.VISIBLE

        if (!BuildConfig.isSocialNetworks) {
            lnSocial.visibility = View.GONE
        } else
            lnSocial.visibility = View.VISIBLE

        // Assumes a logged user; getUserLogged() is dereferenced with !! here and below.
        Picasso.get().load(getUserLogged()!!.img).into(img)
        imgExit.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }


        lblName.text = getUserLogged()!!.name
        lblUsername.text = getUserLogged()!!.surname1 + " " + getUserLogged()!!.surname2

        rlHome.setOnClickListener {
            closeMenu()
        }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Runs after the isBookingService check, so this permission hides the booking row even
        // when the flag shows it.
        if (getUserLogged()?.permission == "CORPORATE_PASSENGER")
            rlBooking.visibility = View.GONE

        // The corporate permission opens BookingActivity. Otherwise BuildConfig.idSchool equal to
        // 48 opens BookingRGSActivity and any other value opens BookingServiceActivity.
        rlBooking.setOnClickListener {
            if(getUserLogged()?.permission == "corporate"){
                startActivity(Intent(this, BookingActivity::class.java))
            }else {
                if (BuildConfig.idSchool == 48)
                    startActivity(Intent(this, BookingRGSActivity::class.java))
                else
                    startActivity(Intent(this, BookingServiceActivity::class.java))
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Request code 2 makes onActivityResult rerun setupProfile.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            showDialogContactUs()
        }

        // Each social icon opens the matching link of the user's first school only when the link
        // is not an empty string.
        imgFacebook.setOnClickListener {
            if (getUserLogged()!!.schools[0].facebook != "") {
                val uri =
                    Uri.parse(getUserLogged()!!.schools[0].facebook)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        // The link followed is the twitter link of the view with id twitter, whatever the variable
        // name says; imgTwitter below likewise follows the linkedin link.
        imgLinkedin.setOnClickListener {
            if (getUserLogged()!!.schools[0].twitter != "") {
                val uri =
                    Uri.parse(getUserLogged()!!.schools[0].twitter)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        imgInstagram.setOnClickListener {
            if (getUserLogged()!!.schools[0].instagram != "") {
                val uri =
                    Uri.parse(getUserLogged()!!.schools[0].instagram)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        imgTwitter.setOnClickListener {
            if (getUserLogged()!!.schools[0].linkedin != "") {
                val uri =
                    Uri.parse(getUserLogged()!!.schools[0].linkedin)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        // Clears the task before opening LoginActivity, so Back cannot return to screens of the
        // logged-out session.
        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        rlSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }

    }

    /**
     * Wires the notifications panel. The clear icon posts a removal for "HealthTracker" and hands
     * the list and empty label to HealthClearNotificationsCallback. The list itself is loaded for
     * "android". It is rerun when BookingDetailsActivity returns OK (request 3).
     */
    private fun setupNotifications() {

        val rlNotifications = viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        val imgExit = viewNotifications!!.findViewById<ImageView>(R.id.imgBackWhiteNotif)
        val lblEmpty = viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif)

        viewNotifications!!.findViewById<ImageView>(R.id.imgClear).setOnClickListener {
            buildApiClient(this)?.postRemoveNotifications("HealthTracker")
                ?.enqueue(HealthClearNotificationsCallback(this@HealthActivity, rlNotifications, lblEmpty))
        }

        buildApiClient(this)!!.getNotifications("android")
            .enqueue(object : Callback<List<Notification>> {
                override fun onResponse(call: Call<List<Notification>>, response: Response<List<Notification>>) {
                    if (response.isSuccessful) {
                        val notifications = response.body()!!

                        val manager = LinearLayoutManager(this@HealthActivity, RecyclerView.VERTICAL, false)
                        rlNotifications.layoutManager = manager

                        val adapter =
                            NotificationsAdapter(notifications, this@HealthActivity)
                        adapter.setClickListener(this@HealthActivity)
                        rlNotifications.adapter = adapter

                        // An empty list shows the empty label; otherwise the label is hidden.
                        if (notifications.isEmpty())
                            lblEmpty.visibility = View.VISIBLE
                        else
                            lblEmpty.visibility = View.GONE

                    }
                }

                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {

                    StyleableToast.Builder(this@HealthActivity).text(getString(R.string.connect_error)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }

            })
        imgExit.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * A booking takes priority over a payment. A booking opens its details for result code 3 and
     * closes the panel; a payment opens its details without a result. If both are null, nothing
     * happens.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {
        if (booking != null) {
            val intent = Intent(this, BookingDetailsActivity::class.java)
            intent.putExtra("booking", booking as Serializable)
            startActivityForResult(intent, 3)

            closeNotifications()
        } else if (payment != null) {
            val intent = Intent(this, PaymentDetailsActivity::class.java)
            intent.putExtra("payment", payment as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Row holder for the child strip adapter: a name label and a gender icon.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblName)
        val imgGender = view.findViewById<ImageView>(R.id.imgGender)
    }

    /**
     * Row holder for a health note: title, content, phone and a severity container.
     */
    class ViewHolderImplNotes(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblTitle)
        val lblContent : TextView = view.findViewById(R.id.lblContent)
        val lblPhone : TextView = view.findViewById(R.id.lblPhone)
        val clSeverity : ConstraintLayout = view.findViewById(R.id.clSeverity)
    }

    /**
     * Create dialog with the same spinners and id rules as the edit dialog but no prefill. Each
     * spinner's initial selection at position 0 sets type 1 and severity 1 (low), unless the user
     * changes them.
     */
    private fun showDialogCreateHealth() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_create_health)

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val btnSave = dialog.findViewById<Button>(R.id.btnSave)
        val txtTitle = dialog.findViewById<EditText>(R.id.txtTitleCreateNote)
        val txtNote = dialog.findViewById<EditText>(R.id.txtNoteBodyCreateNote)
        val txtPhone = dialog.findViewById<EditText>(R.id.txtPhone)
        val spnType = dialog.findViewById<Spinner>(R.id.spnType)
        val spnSeverity = dialog.findViewById<Spinner>(R.id.spnSeverity)

        var idSeverity = 0
        var idType = 0

        val spinnerArray = ArrayList<String>()
        spinnerArray.add(getString(R.string.allergy))
        spinnerArray.add(getString(R.string.operation))
        spinnerArray.add(getString(R.string.physical_prob))
        spinnerArray.add(getString(R.string.psychological_prob))
        spinnerArray.add(getString(R.string.other_low))

        val adapter = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, spinnerArray)
        adapter.setDropDownViewResource(R.layout.item_spinner)

        spnType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Type ids start at 1
                idType = pos + 1
            }

        }
        spnType.adapter = adapter

        val spinnerArraySeverity = ArrayList<String>()
        spinnerArraySeverity.add(getString(R.string.low))
        spinnerArraySeverity.add(getString(R.string.medium))
        spinnerArraySeverity.add(getString(R.string.high))

        val adapterSeverity = ArrayAdapter<String>(this, R.layout.item_spinner, R.id.lblTextSpinner, spinnerArraySeverity)
        adapterSeverity.setDropDownViewResource(R.layout.item_spinner)

        spnSeverity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Severity ids start at 1
                idSeverity = pos + 1
            }

        }
        spnSeverity.adapter = adapterSeverity

        btnSave.setOnClickListener {
            if (txtTitle.text.isNotEmpty() && txtNote.text.isNotEmpty() && txtPhone.text.isNotEmpty()) {
                // The new note is attached to childHealth[childSelected]; HealthAddNoteCallback
                // receives the dialog.
                buildApiClient(this)?.postAddNoteHealth(
                    childHealth[childSelected].idStudent,
                    idSeverity,
                    idType,
                    txtTitle.text.toString(),
                    txtNote.text.toString(),
                    txtPhone.text.toString()
                )
                    ?.enqueue(HealthAddNoteCallback(this@HealthActivity, dialog))

            } else {
                StyleableToast.Builder(this).text(getString(R.string.all_fields)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
            }
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        val window = dialog.window
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Consent dialog: sending is blocked while the signature pad is empty. The request itself
     * carries only the selected student's id.
     */
    private fun showDialogConsent() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sign_consent)

        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val btnSend = dialog.findViewById<Button>(R.id.btnSend)
        val lblClear = dialog.findViewById<TextView>(R.id.lblClear)
        val pad = dialog.findViewById<SignaturePad>(R.id.signaturePad)


        btnSend.setOnClickListener {
            if (pad.isEmpty) {
                StyleableToast.Builder(this).text(getString(R.string.must_sign_consent)).textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink)).show()
                return@setOnClickListener
            }
            buildApiClient(this)?.postGiveChildHealthConsent(
                childHealth[childSelected].idStudent
            )
                ?.enqueue(HealthConsentCallback(this, dialog))

        }

        // Clearing the pad makes it empty again, so sending is blocked until the user signs anew.
        lblClear.setOnClickListener {
            pad.clear()
        }

        imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        val window = dialog.window
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Reloads through getChildren on any response, successful or not, so the consent button is
     * redrawn from the server's current state.
     */
    private fun removeConsent() {
        buildApiClient(this)?.postRemoveChildHealthConsent(
            childHealth[childSelected].idStudent
        )
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    getChildren()
                }

            })
    }

    /**
     * Only one overlay at a time: if either panel is attached, nothing opens. The background is
     * blurred and tinted (radius 25, sampling 2, a 500 ms fade), then the menu slides in from the
     * start edge.
     */
    private fun openMenu() {

        if (viewNotifications!!.isAttachedToWindow || viewMenu!!.isAttachedToWindow)
            return

        Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500).onto(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))

        constraintLayoutHome.addView(viewMenu)

    }

    /**
     * Removes the blur and slides the menu out toward the start edge; removing the view is what
     * makes isAttachedToWindow false again.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))

        constraintLayoutHome.removeView(viewMenu)
    }

    /**
     * Same guard and blur as openMenu, but the notifications panel slides in from the end edge.
     */
    private fun openNotifications() {
        if (viewNotifications!!.isAttachedToWindow || viewMenu!!.isAttachedToWindow)
            return

        Blurry.with(this).radius(25).sampling(2).color(resources.getColor(R.color.BlueDark)).animate(500).onto(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))

        constraintLayoutHome.addView(viewNotifications)

    }

    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))

        constraintLayoutHome.removeView(viewNotifications)
    }

    /**
     * Back closes the notifications panel if it is open. If neither panel is open, it sends the
     * user to the home screen and finishes. The last check then closes the menu when it is open.
     * The default back handling is never called.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow)
            closeNotifications()
        else if (!viewMenu!!.isAttachedToWindow) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        if (viewMenu!!.isAttachedToWindow)
            closeMenu()
    }

    /**
     * Request 1 OK finishes this screen, request 2 OK refreshes the menu profile, and request 3 OK
     * reloads the notifications.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            setupProfile()
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            setupNotifications()
        }
    }

    /**
     * Full-screen contact dialog. Unlike the other dialogs, its window is sized before show. Both
     * email buttons open a mail app with the address and subject prefilled, and the support
     * subject includes the first school's name.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.btnGoFAQ).setOnClickListener {
            val intent = Intent(this, FAQActivity::class.java)
            startActivity(intent)
        }

        dialog.findViewById<Button>(R.id.btnSendEmailSchool).setOnClickListener {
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
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support ${getUserLogged()!!.schools[0].school}"
            )
            startActivity(intent)
        }

        val window = dialog.window
        val layoutParams = window?.attributes
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
