/*
 * Runs the attendance screen. Based on the logged-in user's permission, it loads either a list of
 * children (USER) or a class schedule (TEACHER) from AttendanceViewModel, then swaps a check or
 * excuse fragment into the flAttendance container. The view model holds the shared state: the
 * selected child, the current fragment and the options menu. loadViewModelFragment reads all three
 * to replace the fragment and rebuild the bottom-bar menu. Three overlays (side menu,
 * notifications panel, child picker) are inflated once and attached or detached on demand, each
 * paired with a blur over the background. Notifications are fetched once at creation, and the
 * profile section is rebuilt when profile editing returns RESULT_OK.
 */
package com.obvaria.sbt_integration.ui.sat

import android.annotation.SuppressLint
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
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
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
import com.obvaria.sbt_integration.ui.sat.adapter.ChildAdapter
import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.fragment.ExcuseFragment
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Symbol
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.muddzdev.styleabletoastlibrary.StyleableToast
import com.squareup.picasso.Picasso

import java.io.Serializable

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_attendance.*
import kotlinx.android.synthetic.main.dialog_child_list.view.*
import kotlinx.android.synthetic.main.dialog_contact_us.*
import kotlinx.android.synthetic.main.nav_menu.view.*
import kotlinx.android.synthetic.main.nav_notifications.view.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also receives item clicks from NotificationsAdapter through onBookingClick, which opens booking
 * or payment details.
 */
class AttendanceActivity : AppCompatActivity(), NotificationsAdapter.ClickListener {

    /**
     * Assigned in onCreate after the LiveData observers are registered. Observers are only
     * delivered once the activity is started, so it is set before loadViewModelFragment
     * dereferences it with !!.
     */
    private var mFragManager: FragmentManager? = null

    private lateinit var adapter: ChildAdapter
    /**
     * The overlay views are inflated with bottom_appbar only for layout params and are not
     * attached. Whether each one is attached to the window is used as its open/closed flag
     * throughout the class.
     */
    private lateinit var viewMenu: View
    private lateinit var dialogChild: View
    private lateinit var viewNotifications: View
    private lateinit var vm: AttendanceViewModel
    /**
     * Set only by the USER observer. For teachers, and before data arrives, it stays
     * uninitialized, which is why the click handlers check isInitialized first.
     */
    private lateinit var childs : List<Child>
    /**
     * Set by the TEACHER observer. The Other Class button only gets its listener after this is
     * assigned, so it cannot be read uninitialized.
     */
    private lateinit var schedule : Schedule
    /**
     * Extra key put as true when SendExcuseActivity is opened from the add-excuse menu item.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"

    /**
     * The order matters. The overlays must be inflated before click(), setupProfile() and
     * setupNotifications() wire listeners onto their children, and the view model must exist
     * before the permission branch observes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)

        viewMenu =
            LayoutInflater.from(this).inflate(R.layout.nav_menu, bottom_appbar, false)
        viewNotifications =
            LayoutInflater.from(this).inflate(R.layout.nav_notifications, bottom_appbar, false)
        dialogChild = LayoutInflater.from(this)
            .inflate(R.layout.dialog_child_list, bottom_appbar, false)

        vm = ViewModelProviders.of(this).get(AttendanceViewModel::class.java)

        // Any permission other than USER or TEACHER loads no data and no fragment. Only the menu,
        // notifications and profile are set up.
        if (userLogged?.permission == UserTypes.USER.type){
            imgAnalytics.visibility = View.VISIBLE
            vm.getTransactions(this).observe(this, Observer {
                childs = it
                // The first child becomes the default selection. For example, children [Ana Lopez,
                // Ben Ruiz] select Ana and show "AL". An empty list selects nothing, but the check
                // tab still loads.
                if (!childs.isNullOrEmpty()){
                    loadChild(childs[0])
                    vm.selectChild = childs[0]
                }
                loadViewModelFragment("CHECK")
                vm.fragment = CheckFragment()
            })
        }else if(userLogged?.permission == UserTypes.TEACHER.type) {
            rlSon.visibility = View.GONE
            imgOtherClass.visibility = View.VISIBLE
            vm.getSchedule(this).observe(this, Observer {
                schedule = it
                // The listener is registered inside the observer, so tapping before the schedule
                // arrives does nothing. Each new emission replaces the listener with one that
                // reads the latest schedule.
                imgOtherClass.setOnClickListener {
                    startActivity(Intent(this, OtherClassActivity::class.java).apply {
                        putExtra("classes", schedule.classes as Serializable)
                        putExtra("symbols", schedule.symbols as ArrayList<Symbol>)
                    })
                }
                loadViewModelFragment("CHECK")
                vm.fragment = CheckFragment()
            })
        }

        mFragManager = supportFragmentManager

        // The bottom app bar becomes the action bar, which triggers onCreateOptionsMenu and hands
        // the menu to the view model.
        setSupportActionBar(bottom_appbar)

        setupView()
        setupProfile()
        setupNotifications()
        click()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_bottom, menu)
        // Kept in the view model so loadViewModelFragment can clear and re-inflate it when the tab
        // changes.
        vm.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.app_bar_calendar -> {
            // Visibility is applied only when the item is tapped, and the calendar is opened
            // regardless of the flag.
            item.isVisible = BuildConfig.isCalendar
            startActivity(Intent(this, CalendarActivity::class.java))
            true
        }
        R.id.app_bar_notification -> {
            openNotifications()
            true
        }
        R.id.app_add_excuse -> {
            openSendExcuseInAdvance()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Opens the excuse-in-advance screen for the selected child. idStudent is null when no child
     * is selected, as for teachers or an empty list.
     */
    private fun openSendExcuseInAdvance() {
        val intent = Intent(this, SendExcuseActivity::class.java)
        intent.putExtra(EXCUSETYPE, true)
        intent.putExtra("idStudent", vm.selectChild?.idStudent as Serializable?)
        startActivity(intent)
    }

    /**
     * Wires the tabs, overlays and fixed links. The profile-related listeners set here are set
     * again by setupProfile.
     */
    private fun click() {

        fab.setOnClickListener {
            finish()
        }

        imgAnalytics.setOnClickListener {
            // Does nothing for teachers or while the children are still loading.
            if (!::childs.isInitialized) return@setOnClickListener
            startActivity(Intent(this, AnalyticsActivity::class.java).apply {
                putExtra("childs", childs as Serializable)
            })
        }

        bottom_appbar.setNavigationOnClickListener { openMenu() }

        // Each tab switch creates a fresh fragment, stores it in the view model, and commits it
        // under a tag that later code reads back.
        rl1.setOnClickListener {
            vm.fragment = CheckFragment()
            loadViewModelFragment("CHECK")
        }

        rl2.setOnClickListener {
            vm.fragment = ExcuseFragment()
            loadViewModelFragment("EXCUSE")
        }

        // The adapter is rebuilt from childs on every open, so it always matches the list that the
        // item-click listener indexes into.
        rlSon.setOnClickListener {
            if (!::childs.isInitialized) return@setOnClickListener
            openChildDialog()
            adapter = ChildAdapter(childs)
            dialogChild.lvchildsDialogAttendance.layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            dialogChild.lvchildsDialogAttendance.adapter = adapter
        }

        viewNotifications.clNotifications.setOnClickListener{
            closeNotifications()
        }

        viewMenu.clNavMenu.setOnClickListener {
            closeMenu()
        }

        viewMenu.rlEditProfile.setOnClickListener {
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        viewNotifications.imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }

        viewMenu.imgBackWhite.setOnClickListener {
            closeMenu()
        }

        viewMenu.rlAbout.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.club.example")))
        }

        viewMenu.rlPrivacy.setOnClickListener{
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy-policy.html")))
        }

        dialogChild.imgCloseChildDialogAttendance.setOnClickListener {
            closeChildDialog()
        }

        // position indexes the same childs list the adapter was built from. closeChildDialog
        // already re-commits the current fragment; the branch below then replaces it with a new
        // instance of the same kind, so the tab is rebuilt for the newly selected child.
        dialogChild.lvchildsDialogAttendance.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                loadChild(childs[position])
                vm.selectChild = childs[position]
                closeChildDialog()

                // The tag is the one given at commit time. Any tag other than CHECK, including
                // none, is treated as the excuse tab.
                if (vm.fragment.tag == "CHECK"){
                    vm.fragment = CheckFragment()
                    loadViewModelFragment("CHECK")
                }else{
                    vm.fragment = ExcuseFragment()
                    loadViewModelFragment("EXCUSE")
                }

            }
        })

        dialogChild.clCloseChildList.setOnClickListener {
            closeChildDialog()
        }

    }

    /**
     * Shows the child's initials: the first character of name and of surname1, for example "Ben"
     * and "Ruiz" give "BR". Both strings must be non-empty, or indexing throws.
     */
    private fun loadChild(child: Child) {
        lblSon.text = String.format(
            "%s%s",
            child.name[0], child.surname1[0])
    }

    /**
     * Lets the window draw its own status bar background, so the attendance color set below shows
     * instead of a translucent bar.
     */
    private fun setupView(){
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        this.window.statusBarColor = resources.getColor(R.color.attendance)
    }

    /**
     * Replaces the container with vm.fragment under myTag. The commit is asynchronous, so
     * findFragmentById sees the new fragment only after it runs. Callers must set vm.fragment
     * before calling this.
     */
    private fun loadViewModelFragment(myTag: String) {

        val inf = menuInflater
        val fragmentTransaction = mFragManager!!.beginTransaction()
        fragmentTransaction.replace(R.id.flAttendance, vm.fragment, myTag).commit()

        // The menu is stored in the view model by onCreateOptionsMenu. Until then menu is
        // null, so only the fragment and the underline change.
        vm.menu?.clear()
        // Shows the underline under the active tab. The check tab always gets the plain menu. The
        // excuse tab gets the add-excuse menu for USER and the plain menu for TEACHER, and any
        // other permission is left with an empty menu.
        if (myTag == "CHECK"){
            below1.visibility = View.VISIBLE
            below2.visibility = View.INVISIBLE
            vm.menu?.let { inf.inflate(R.menu.menu_bottom, it) }
        }else{
            below1.visibility = View.INVISIBLE
            below2.visibility = View.VISIBLE
            if (vm.menu != null) {
                val permission = userLogged!!.permission
                if (permission == UserTypes.USER.type) {
                    inf.inflate(R.menu.menu_bottom_addexcuse, vm.menu!!)
                } else if (permission == UserTypes.TEACHER.type) {
                    inf.inflate(R.menu.menu_bottom, vm.menu!!)
                }
            }
        }

    }

    /**
     * Three cases. If the notifications panel is open, it is closed. If neither overlay is open,
     * default back handling runs. If the menu is open, only the menu is closed. openMenu and
     * openNotifications never attach both at once.
     */
    override fun onBackPressed() {
        if (viewNotifications.isAttachedToWindow){
            closeNotifications()
        }else if (!viewMenu.isAttachedToWindow){
            super.onBackPressed()
        }

        if (viewMenu.isAttachedToWindow){
            closeMenu()
        }

    }

    /**
     * Called from onCreate and again after a successful profile edit. Each call re-reads
     * userLogged and replaces the existing listeners rather than adding to them.
     */
    @SuppressLint("SetTextI18n")
    private fun setupProfile() {

        viewMenu.rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }

        // Reloads the avatar, so a picture changed in EditProfileActivity shows after the result
        // comes back.
        Picasso.get().load(userLogged?.img).into(viewMenu.imgProfile)

        viewMenu.imgBackWhite.setOnClickListener {
            closeMenu()
        }

        // Each menu row is shown or hidden by a build-time flag. The checks further down can still
        // hide rows the flags enabled.
        if (BuildConfig.isVTC){
            viewMenu.rlMyBookings.visibility = View.VISIBLE
        }else{
            viewMenu.rlMyBookings.visibility = View.GONE
        }

        if (BuildConfig.isCalendar){
            viewMenu.rlCalendar.visibility = View.VISIBLE
        }else{
            viewMenu.rlCalendar.visibility = View.GONE
        }

        if (BuildConfig.isBookingService){
            viewMenu.rlBooking.visibility = View.VISIBLE
        }else{
            viewMenu.rlBooking.visibility = View.GONE
        }

        if (BuildConfig.isSocialNetworks){
            viewMenu.linearSocial.visibility = View.VISIBLE
        }else{
            viewMenu.linearSocial.visibility = View.GONE
        }

        viewMenu.rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        viewMenu.lblName.text = userLogged?.name
        viewMenu.lblUsername.text = "${userLogged?.surname1} ${userLogged?.surname2}"

        viewMenu.rlHome.setOnClickListener {
            finish()
        }

        viewMenu.rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }

        // Runs after the isBookingService check, so this permission hides booking even when the
        // flag enables it.
        if (userLogged?.permission == "CORPORATE_PASSENGER"){
            viewMenu.rlBooking.visibility = View.GONE
        }

        // The permission "corporate" opens BookingActivity. For everyone else, one specific
        // BuildConfig.idSchool value opens BookingRGSActivity and every other value opens
        // BookingServiceActivity.
        viewMenu.rlBooking.setOnClickListener {
            if (userLogged?.permission == "corporate") {
                startActivity(Intent(this, BookingActivity::class.java))
            }else{
                if (BuildConfig.idSchool != 48) {
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }else{
                    startActivity(Intent(this, BookingRGSActivity::class.java))
                }
            }
        }

        viewMenu.rlEditProfile.setOnClickListener {
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }

        viewMenu.rlContact.setOnClickListener {
            showDialogContactUs()
        }

        // The social buttons read the first school of the logged-in user, so userLogged must be
        // set and schools non-empty. An empty link string makes the tap do nothing.
        viewMenu.facebook.setOnClickListener {
            if (userLogged!!.schools[0].facebook != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].facebook)
                    )
                )
            }
        }
        viewMenu.twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].twitter)
                    )
                )
            }
        }
        viewMenu.instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].instagram)
                    )
                )
            }
        }

        viewMenu.linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(userLogged!!.schools[0].linkedin)
                    )
                )
            }
        }

        // Clearing the task after logOut removes this screen from the back stack, so back from
        // login cannot return here.
        viewMenu.rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }

        viewMenu.rlNotificationSettings.setOnClickListener{
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }

    }

    /**
     * Fetches the notifications once, when the activity is created. The clear button asks the
     * server to remove the SchoolAttendanceTracker notifications and empties the list only after a
     * successful response.
     */
    private fun setupNotifications(){

        val recyNotification = viewNotifications.recyNotifications
        val imgBack = viewNotifications.imgBackWhiteNotif
        val lblEmpty = viewNotifications.lblEmptyNotif

        viewNotifications.imgClear.setOnClickListener {
            buildApiClient(this)
                ?.postRemoveNotifications("SchoolAttendanceTracker")
                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            // Removing the adapter empties the list without a refetch. The empty
                            // label is shown to match.
                            recyNotification.adapter = null
                            lblEmpty.visibility = View.VISIBLE
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        StyleableToast.Builder(this@AttendanceActivity)
                            .text(getString(R.string.connect_error)).textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink)).show()
                    }
                })
        }

        // Unlike the clear call above, a null API client here throws rather than skipping the
        // request.
        buildApiClient(this)!!.getNotifications("android")
            .enqueue(object : Callback<List<Notification>> {
                override fun onResponse(
                    call: Call<List<Notification>>,
                    response: Response<List<Notification>>
                ) {
                    if (response.isSuccessful) {

                        // A successful response is expected to carry a body; items!! below throws
                        // otherwise.
                        val items = response.body()

                        recyNotification.layoutManager = LinearLayoutManager(
                            this@AttendanceActivity,
                            RecyclerView.VERTICAL,
                            false
                        )

                        val adapter = NotificationsAdapter(items!!, this@AttendanceActivity)
                        adapter.setClickListener(this@AttendanceActivity)
                        recyNotification.adapter = adapter

                        // The empty label mirrors the list: shown for zero notifications, hidden
                        // otherwise.
                        if (items.isEmpty()) {
                            lblEmpty.visibility = View.VISIBLE
                        } else {
                            lblEmpty.visibility = View.GONE
                        }


                    }
                }

                // Network failures only show a toast. The list keeps whatever it held before.
                override fun onFailure(call: Call<List<Notification>>, t: Throwable) {
                    StyleableToast.Builder(this@AttendanceActivity)
                        .text(getString(R.string.connect_error)).textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink)).show()
                }

            })

        imgBack.setOnClickListener {
            closeNotifications()
        }
    }

    /**
     * Booking takes precedence over payment when both are present. Booking details use request
     * code 3, which onActivityResult does not act on. Only the booking path closes the
     * notifications panel.
     */
    override fun onBookingClick(v: View, position: Int, booking: Booking?, payment: Payment?) {

        if (booking != null){

            startActivityForResult(Intent(this, BookingDetailsActivity::class.java).apply {
                putExtra("booking", booking as Serializable)
            }, 3)
            closeNotifications()

        } else if (payment != null){
            startActivity(Intent(this, PaymentDetailsActivity::class.java).apply {
                putExtra("payment", payment as Serializable)
            })
        }

    }

    /**
     * Removes the blur and slides the picker out. It then re-commits vm.fragment under the tag of
     * the fragment currently in the container; no fragment yet, or any tag other than EXCUSE,
     * reloads as CHECK.
     */
    private fun closeChildDialog(){
        Blurry.delete(clBlurryAttendance)
        TransitionManager.beginDelayedTransition(clAttendanceMain, Slide(Gravity.END))
        clAttendanceMain.removeView(dialogChild)

        val switch = mFragManager?.findFragmentById(R.id.flAttendance)?.tag
        if (switch == "EXCUSE"){
            loadViewModelFragment("EXCUSE")
        }else {
            loadViewModelFragment("CHECK")
        }
    }

    /**
     * The blur goes onto clBlurryAttendance, but the picker is added to clAttendanceMain so it
     * sits above the blurred content. The delayed transition makes the addView slide in from the
     * end edge.
     */
    private fun openChildDialog(){
        Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(resources.getColor(R.color.Red))
            .animate(500)
            .onto(clBlurryAttendance)

        TransitionManager.beginDelayedTransition(clAttendanceMain, Slide(Gravity.END))
        clAttendanceMain.addView(dialogChild)
    }

    /**
     * Opens only when neither overlay is attached. This keeps the two panels exclusive and avoids
     * adding a view that already has a parent, which Android rejects.
     */
    private fun openMenu(){
        if (!viewNotifications.isAttachedToWindow){
            if (!viewMenu.isAttachedToWindow){
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.Red))
                    .animate(500)
                    .onto(clBlurryAttendance)

                TransitionManager.beginDelayedTransition(clBlurryAttendance, Slide(Gravity.START))
                clBlurryAttendance.addView(viewMenu)
            }
        }
    }

    /**
     * Removing a view that is not a child is a no-op, so calling this when the menu is closed only
     * clears the blur.
     */
    private fun closeMenu(){
        Blurry.delete(clBlurryAttendance)
        TransitionManager.beginDelayedTransition(clBlurryAttendance, Slide(Gravity.START))
        clBlurryAttendance.removeView(viewMenu)
    }

    /**
     * Same guard as openMenu: does nothing if either panel is already attached.
     */
    private fun openNotifications(){
        if (!viewNotifications.isAttachedToWindow) {
            if (!viewMenu.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(resources.getColor(R.color.Red))
                    .animate(500)
                    .onto(clBlurryAttendance)

                TransitionManager.beginDelayedTransition(clBlurryAttendance, Slide(Gravity.END))
                clBlurryAttendance.addView(viewNotifications)
            }
        }
    }

    /**
     * Slides out toward the end edge, matching the direction openNotifications used.
     */
    private fun closeNotifications(){
        Blurry.delete(clBlurryAttendance)
        TransitionManager.beginDelayedTransition(clBlurryAttendance, Slide(Gravity.END))
        clBlurryAttendance.removeView(viewNotifications)
    }

    /**
     * Request code 2 is the profile editor. On RESULT_OK the menu header and avatar are rebuilt
     * from the updated userLogged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == Activity.RESULT_OK){
            setupProfile()
        }
    }

    /**
     * Builds a new full-screen dialog on every call, with buttons for the FAQ screen and for
     * emailing the school or support.
     */
    private fun showDialogContactUs() {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)

        dialog.imgClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.btnGoFAQ.setOnClickListener {
            startActivity(Intent(this, FAQActivity::class.java))
        }

        dialog.btnSendEmailSchool.setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps. The
            // recipient comes from the extra, not the URI.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "RouteApp - Contact from Parent App"
            )
            startActivity(emailIntent)
        }

        dialog.btnSendEmailSupport.setOnClickListener {
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            // The support subject includes the first school's name, so schools must be non-null
            // and non-empty or this tap throws.
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "RouteApp - Support ${userLogged?.schools!![0].school}"
            )
            startActivity(emailIntent)
        }

        // Setting width and height on the window attributes makes the dialog fill the screen. The
        // transparent background leaves all visuals to the layout.
        val window: Window = dialog.window!!
        val wlp: WindowManager.LayoutParams = window.attributes

        wlp.width = RelativeLayout.LayoutParams.MATCH_PARENT
        wlp.height = RelativeLayout.LayoutParams.MATCH_PARENT

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

    }

}
