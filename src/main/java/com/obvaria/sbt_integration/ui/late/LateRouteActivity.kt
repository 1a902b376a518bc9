/*
 * Shows the late bus routes for a student and lets the user assign the chosen child to one of
 * them, with pickup and drop-off stops, a date range and weekdays, or remove that assignment.
 * onCreate inflates the side menu and notifications panel without attaching them, wires them up,
 * then loadData fetches students and routes in the background. fillViews fills the child spinner;
 * picking a child sets selectedChild and rebuilds the route list through drawRoutes, whose
 * RouteAdapter rows open showDialogAssign or showDialogDelete. Both dialogs post to the API with
 * selectedChild. showDialogAssign stores selectedRoute before asking for its map, so onMapReady
 * can place that route's stops. The menu and the notifications panel are overlays added to and
 * removed from constraintLayoutHome under a blur, and whether each is attached to the window
 * serves as its open state.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.DatePickerDialog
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
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.model.Notification
import com.obvaria.sbt_integration.ui.AccessibilityActivity
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.ui.sbt.model.InfoLate
import com.obvaria.sbt_integration.ui.sbt.model.Route
import com.obvaria.sbt_integration.ui.sbt.model.StudentLate
import com.obvaria.sbt_integration.utils.BOOKING_BRIGHTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HD_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_HURST_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_KES_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_REPTON_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_RGS_VERSION
import com.obvaria.sbt_integration.utils.BOOKING_WHITGIGT_VERSION
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.userLogged
import com.obvaria.sbt_integration.utils.UserTypes
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import jp.wasabeef.blurry.Blurry

import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.activity_late_route.*
import kotlinx.android.synthetic.main.nav_menu.view.*
import kotlinx.android.synthetic.main.nav_notifications.view.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnMapReadyCallback so the assign dialog's MapView can hand its map back to this
 * activity through getMapAsync(this).
 */
class LateRouteActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Replaced with a new RouteAdapter on every drawRoutes call, so it always reflects the child
     * chosen last.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Filled from the InfoLate response; the spinner names are built in this same order, so a
     * spinner position indexes straight into this list.
     */
    private var students: ArrayList<StudentLate> = arrayListOf()
    /**
     * Every late route from the response; drawRoutes passes the whole list to each new adapter,
     * whichever child is chosen.
     */
    internal var routes: ArrayList<Route> = arrayListOf()
    /**
     * Set in onMapReady; stays null until the map of an assign dialog has loaded.
     */
    internal var gmap: GoogleMap? = null
    /**
     * Assigned at the start of showDialogAssign, before getMapAsync, because onMapReady reads it;
     * reading it before any assign dialog has opened throws UninitializedPropertyAccessException.
     */
    private lateinit var selectedRoute: Route
    /**
     * The MapView of the assign dialog opened most recently; each new dialog overwrites it.
     */
    private lateinit var mapViewActivity: MapView
    /**
     * Holds the chosen student's idStudent, not the spinner position; it stays 0 until a student
     * is chosen and is sent with both assign and unassign requests.
     */
    private var selectedChild = 0
    /**
     * Inflated in onCreate and attached only while the menu is open; every later use dereferences
     * it with !!, so it must not be read before onCreate.
     */
    var viewMenu: View? = null
    /**
     * Same lifecycle as viewMenu, for the notifications panel; the two are never attached together
     * because each open method checks both.
     */
    var viewNotifications: View? = null
    /**
     * Kept as fields so the dates picked in one assign dialog come back pre-filled when the dialog
     * opens again; both start at the moment the activity is created.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * The "EEEE" pattern gives the full weekday name in the device locale, shown beside each
     * chosen date.
     */
    val simpleWeekDay = SimpleDateFormat("EEEE", Locale.getDefault())
    /**
     * Recreated on each showDialogAssign call so the picked date is written into the text views of
     * the dialog that is currently open.
     */
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener

    /**
     * The order matters: the overlays are inflated before setupProfile, setupNotifications and
     * clicks, which all dereference them with !!, and loadData runs last, once the views it fills
     * are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_late_route)
        // The parent is given so layout params come from constraintLayoutHome, but attachToRoot is
        // false; openMenu attaches it later.
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, constraintLayoutHome, false)
        viewNotifications = LayoutInflater.from(this).inflate(R.layout.nav_notifications, constraintLayoutHome, false)
        setupProfile()
        setupNotifications()
        setSupportActionBar(bottom_appbar)
        clicks()

        // Only accounts of the USER type get the child picker; student accounts are given their
        // own first record in fillViews instead.
        checkPermissionSTA()

        loadData()

    }

    private fun clicks(){
        // The floating button closes this screen and returns to the previous activity.
        fab.setOnClickListener {
            finish()
        }

        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }
        // A tap on the panel's root layout that no child consumes closes the panel.
        viewNotifications!!.clNotifications.setOnClickListener {
            closeNotifications()
        }
        // Same pattern for the menu: tapping outside its items closes it.
        viewMenu!!.clNavMenu.setOnClickListener {
            closeMenu()
        }
        viewMenu!!.rlAbout.setOnClickListener {
            // Opens the link with ACTION_VIEW, so whichever app handles web links shows the page.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.club-about.example")))
        }

        viewMenu!!.rlPrivacy.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ridewatch.example/privacy-policy.html")))
        }
    }

    /**
     * The request runs asynchronously. A non-successful response is ignored, and a failure shows a
     * connection-error toast. When buildApiClient returns null, the safe-call chain sends no
     * request at all.
     */
    internal fun loadData() {
        buildApiClient(this)?.getInfoLate()?.enqueue(object : Callback<InfoLate> {
            override fun onResponse(call: Call<InfoLate>, response: Response<InfoLate>) {
                if (response.isSuccessful) {
                    // On success, a null body, students or lateRoutes value throws a
                    // NullPointerException at the !! before fillViews runs.
                    students = response.body()?.students!!
                    routes = response.body()?.lateRoutes!!
                    fillViews()
                }
            }

            override fun onFailure(call: Call<InfoLate>, t: Throwable) {
                showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
            }
        })
    }
    /**
     * For student accounts the first record is selected and drawn right away; an empty students
     * list then throws IndexOutOfBoundsException at students[0].
     */
    private fun fillViews() {
        if (userLogged?.permission == UserTypes.STUDENT.type) {
            selectedChild = students[0].idStudent
            drawRoutes(students[0].idRouteLate)
        }
        // Names are collected in students order, so spinner position n maps to students[n].
        val childrenName = arrayListOf<String>()
        for (student in students) {
            childrenName.add(student.name)
        }
        val childList = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, childrenName)
        childList.setDropDownViewResource(R.layout.item_spinner)
        // The listener is set before the adapter, so the selection the spinner reports once its
        // adapter is set also sets selectedChild and draws the routes.
        spnChildChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // For example, choosing the second name stores students[1].idStudent and redraws
                // the list with that student's idRouteLate.
                selectedChild = students[position].idStudent
                drawRoutes(students[position].idRouteLate)

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }
   // The dropdown rows use the same item_spinner layout as the closed spinner.
   spnChildChoose.adapter = childList
    }

    /**
     * Builds a fresh layout manager and RouteAdapter, passing the child's idRouteLate together
     * with every route. The empty label depends only on the routes list, not on the route id
     * passed in.
     */
    private fun drawRoutes(idRoute: Int) {
        val mLayoutManager = LinearLayoutManager(this@LateRouteActivity, LinearLayoutManager.VERTICAL, false)
        recyRoutes.layoutManager = mLayoutManager
        mAdapter = RouteAdapter(this, idRoute, routes, ViewHolderImpl::class.java)
        recyRoutes.adapter = mAdapter
        if (routes.isEmpty()) {
            lblEmptyRoutes.visibility = View.VISIBLE
        } else {
            lblEmptyRoutes.visibility = View.GONE
        }
    }

    /**
     * Stores the route for onMapReady, builds the dialog, fills in the date and day pickers,
     * forwards lifecycle calls to the embedded MapView, and fills both stop spinners from
     * route.stops. Assign is enabled only when at least one weekday is ticked.
     */
    internal fun showDialogAssign(route: Route) {
        selectedRoute = route
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_assign_lateroute)
        // findViewById on a Dialog works once setContentView has been called, so showing it first
        // does not stop the lookups that follow.
        dialog.show()
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        val spnPickUpChoose = dialog.findViewById<Spinner>(R.id.spnPickUpChoose)

        val btnAssign = dialog.findViewById<Button>(R.id.btnAssign)
        mapViewActivity = dialog.findViewById<MapView>(R.id.mapView)


        val spnDropOffChoose = dialog.findViewById<Spinner>(R.id.spnDropOffChoose)
        val spnStartDateChange = dialog.findViewById<TextView>(R.id.spnStartDateChangeRouteSbt)
        val spnEndDateChange = dialog.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt)
        val mondayCheckbox = dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        val tuesdayCheckbox = dialog.findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt)
        val wednesdayCheckbox = dialog.findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt)
        val thursdayCheckbox = dialog.findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt)
        val fridayCheckbox = dialog.findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt)
        val dayOfWeekStart = dialog.findViewById<TextView>(R.id.dayOfWeekStart)
        val dayOfWeekEnd = dialog.findViewById<TextView>(R.id.dayOfWeekEnd)

        // Dates are shown as day/month/year in the default locale and converted to year-month-day
        // with Locale.US when sent, so the request format does not depend on the device locale.
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val simpleDateFormatDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The picker's month is zero-based like Calendar.MONTH, so it is stored as given, without
        // adding 1.
        startDate = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            spnStartDateChange.text = simpleDateFormat.format(startDayCalendar.time)

            // Keeps the weekday label in step with the newly picked start date.
            dayOfWeekStart.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(startDayCalendar.time))
        }

        endDate = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            // Same update for the end date and its weekday label.
            spnEndDateChange.text = simpleDateFormat.format(endDayCalendar.time)
            dayOfWeekEnd.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))
        }

        // The initial text comes from the field calendars, so reopening the dialog shows the dates
        // picked last time.
        spnStartDateChange.text = simpleDateFormat.format(startDayCalendar.time)

        spnEndDateChange.text = simpleDateFormat.format(endDayCalendar.time)

        spnStartDateChange.setOnClickListener {
            // The picker opens on the date currently held in startDayCalendar.
            val pickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR), startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The earliest selectable start is today, so a start moved forward can be moved back.
            pickerDialog.datePicker.minDate = System.currentTimeMillis()
            pickerDialog.show()
        }
        spnEndDateChange.setOnClickListener {
            val pickerDialog = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR), endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The end picker cannot go before the currently chosen start, which it reads at the
            // moment it opens.
            pickerDialog.datePicker.minDate = startDayCalendar.timeInMillis
            pickerDialog.show()
        }

        // Fills both weekday labels for the dates already shown, before the user touches any
        // picker.
        dayOfWeekStart.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(startDayCalendar.time))
        dayOfWeekEnd.text = String.format(getString(R.string.day_of_week), simpleWeekDay.format(endDayCalendar.time))



        // Maps are initialized before the MapView is used. A MapView inside a dialog gets no
        // lifecycle calls by itself, so onCreate and onResume are forwarded here, and onPause and
        // onDestroy are forwarded on dismiss.
        MapsInitializer.initialize(this)
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this)
        // Captured in a local so the dismiss listener destroys this dialog's MapView, even if
        // mapViewActivity is later reassigned by another dialog.
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
        }
        // Mutable int holders let the spinner listener classes write the chosen stop back into
        // this method's scope; the assign click reads them, and both start at 0.
        val selectedPickUpStop = Ref.IntRef()
        val selectedDropOffStop = Ref.IntRef()
        // Builds a comma-separated list of lowercase weekday names in Monday-to-Friday order; for
        // example, Monday and Thursday ticked gives "monday,thursday".
        var daysSelected = ""
        if(mondayCheckbox.isChecked){
            daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "monday" else ",monday"}"
        }
        if(tuesdayCheckbox.isChecked){
            daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
        }
        if(wednesdayCheckbox.isChecked){
            daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
        }
        if(thursdayCheckbox.isChecked){
            daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "thursday" else ",thursday"}"
        }
        if(fridayCheckbox.isChecked){
            daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "friday" else ",friday"}"
        }
        // Every checkbox listener clears the string and rebuilds it from all five boxes, so the
        // order and commas never depend on the order of the clicks.
        mondayCheckbox.setOnClickListener{
            daysSelected = ""
            if(mondayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "monday" else ",monday"}"
            }
            if(tuesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
            }
            if(wednesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
            }
            if(thursdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "thursday" else ",thursday"}"
            }
            if(fridayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "friday" else ",friday"}"
            }
        }
        tuesdayCheckbox.setOnClickListener{
            daysSelected = ""
            if(mondayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "monday" else ",monday"}"
            }
            if(tuesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
            }
            if(wednesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
            }
            if(thursdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "thursday" else ",thursday"}"
            }
            if(fridayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "friday" else ",friday"}"
            }
        }
        wednesdayCheckbox.setOnClickListener{
            daysSelected = ""
            if(mondayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "monday" else ",monday"}"
            }
            if(tuesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
            }
            if(wednesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
            }
            if(thursdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "thursday" else ",thursday"}"
            }
            if(fridayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "friday" else ",friday"}"
            }
        }
        thursdayCheckbox.setOnClickListener{
            daysSelected = ""
            if(mondayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "monday" else ",monday"}"
            }
            if(tuesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
            }
            if(wednesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
            }
            if(thursdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "thursday" else ",thursday"}"
            }
            if(fridayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "friday" else ",friday"}"
            }
        }
        fridayCheckbox.setOnClickListener{
            daysSelected = ""
            if(mondayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "monday" else ",monday"}"
            }
            if(tuesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "tuesday" else ",tuesday"}"
            }
            if(wednesdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "wednesday" else ",wednesday"}"
            }
            if(thursdayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "thursday" else ",thursday"}"
            }
            if(fridayCheckbox.isChecked){
                daysSelected = "$daysSelected${if(daysSelected.isEmpty()) "friday" else ",friday"}"
            }
        }

        // Dismissing also runs the dismiss listener, which pauses and destroys the map.
        imgClose.setOnClickListener{
            dialog.dismiss()
        }

        // A request is sent only when at least one day is ticked. The shown dates are parsed with
        // the display pattern and reformatted to year-month-day. The texts are written only by
        // simpleDateFormat in this method, so they parse back. AssignCallback receives the dialog
        // along with the activity.
        btnAssign.setOnClickListener {
            if(daysSelected.length > 0) {
                 buildApiClient(this)?.postAssignStudentLate(
                        selectedChild,
                        route.idRoute,
                        selectedPickUpStop.element,
                        selectedDropOffStop.element,
                        simpleDateFormatDB.format(simpleDateFormat.parse(spnStartDateChange.text.toString())),
                        simpleDateFormatDB.format(simpleDateFormat.parse(spnEndDateChange.text.toString())),
                         daysSelected
                 )?.enqueue(AssignCallback(this, dialog))
            }else{
                showFailToast(this, getString(R.string.select_day_least))
            }
        }

        // Stop names follow route.stops order, so a spinner position is also an index into
        // route.stops; the listeners get the route for that lookup.
        val stops = arrayListOf<String>()
        for (stop in route.stops) {
            stops.add(stop.name)
        }
        val childList = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, stops)
        childList.setDropDownViewResource(R.layout.item_spinner)
        // The listener is set before the adapter, as with the child spinner, so the first stop's
        // value is stored once the adapter is set.
        spnPickUpChoose.onItemSelectedListener = PickUpSpinnerListener(selectedPickUpStop, route, this)
        spnPickUpChoose.adapter = childList

        val stopsDropOff = arrayListOf<String>()
        for (stop in route.stops) {
            stopsDropOff.add(stop.name)
        }
        val childListDropOff = ArrayAdapter(this, R.layout.item_spinner, R.id.lblTextSpinner, stops)
        childListDropOff.setDropDownViewResource(R.layout.item_spinner)
        // The drop-off spinner reports into its own holder, which is sent as the drop-off stop.
        spnDropOffChoose.onItemSelectedListener = DropOffSpinnerListener(selectedDropOffStop, route, this)
        spnDropOffChoose.adapter = childListDropOff


        // The window is made full-width and its background transparent, so only the layout's own
        // background is drawn.
        val window = dialog.window
        val wlp = window!!.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Adds one marker per stop of selectedRoute, titled with the stop name and using the same stop
     * icon; it reads selectedRoute at callback time, so it draws the route of the dialog opened
     * last. The camera is not moved here.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.gmap = googleMap
        val icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop_1)
        for (stop in selectedRoute.stops) {
            gmap?.addMarker(
                MarkerOptions()
                    .position(LatLng(stop.latitude, stop.longitude))
                    .title(String.format("%s", stop.name)).icon(icon)
            )
        }
    }

    /**
     * Asks for confirmation. Accept posts the route id with the current selectedChild, and
     * UnassignCallback receives the dialog. Cancel only dismisses the dialog.
     */
    internal fun showDialogDelete(idRoute: Int) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_unassign_lateroute)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnAccept = dialog.findViewById<Button>(R.id.btnAccept)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnAccept.setOnClickListener {
            buildApiClient(this)?.postUnassignStudentLate(
                idRoute,
                selectedChild
            )?.enqueue(UnassignCallback(this, dialog))
        }
        dialog.show()
        val window = dialog.window
        val wlp = window!!.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Writing the attributes back applies the width and height set above.
        window.attributes = wlp
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Shows the child picker block only when the logged-in permission equals the USER type.
     */
    private fun checkPermissionSTA() {
        if (userLogged?.permission == UserTypes.USER.type) {
            clChild.visibility = View.VISIBLE
        }
    }

    /**
     * Looks up the route row's views once per holder; drawRoutes passes the class itself to
     * RouteAdapter.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblTitle: TextView = view.findViewById(R.id.lblRoute)
        val imgRight: ImageView = view.findViewById(R.id.imgRight)
        val clRoute: ConstraintLayout = view.findViewById(R.id.clRoute)
        val btnCancel: Button = view.findViewById(R.id.btnCancel)
    }

    /**
     * Fills the menu header from userLogged and shows or hides rows from BuildConfig flags and the
     * user's permission. It also wires every menu entry. Each userLogged!! throws if no user is
     * logged in.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.imgProfile
        val imgBackWhite = viewMenu!!.imgBackWhite
        val lblName = viewMenu!!.lblName
        val lblUsername = viewMenu!!.lblUsername
        val rlHome = viewMenu!!.rlHome
        val rlCalendar = viewMenu!!.rlCalendar
        val rlEditProfile = viewMenu!!.rlEditProfile
        val rlContact = viewMenu!!.rlContact
        val facebook = viewMenu!!.facebook
        val twitter = viewMenu!!.twitter
        val instagram = viewMenu!!.instagram
        val linkedin = viewMenu!!.linkedin
        val rlLogout = viewMenu!!.rlLogout
        val rlNotificationSettings = viewMenu!!.rlNotificationSettings
        val rlBooking = viewMenu!!.rlBooking
        val linearSocial = viewMenu!!.linearSocial
        val rlMyBookings = viewMenu!!.rlMyBookings
        val rlAccessibility = viewMenu!!.rlAccessibility
        val bookingServiceText  = viewMenu!!.lblBookingServiceText
        // For idSchool 11 the booking row gets a different label; further down, the same id also
        // hides the row for students and sends clicks to ChangeNextTravelTypeActivity.
        if(BuildConfig.idSchool == 11){
            bookingServiceText.text = "Travel type (Season ticket or BAYG)"
        }
        rlAccessibility.setOnClickListener {
            startActivity(Intent(this, AccessibilityActivity::class.java))
        }
        // These flags are fixed at build time, so the row set differs per build and not per user,
        // apart from the permission checks below.
        rlMyBookings.visibility = if(BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if(BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if(BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if(BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE

        // Picasso loads the profile image asynchronously into the header view.
        Picasso.get()
            .load(userLogged!!.img)
            .into(imgProfile)

        imgBackWhite.setOnClickListener {
            closeMenu()
        }

        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }

        lblName.text = userLogged!!.name
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"

        rlHome.setOnClickListener {
            closeMenu()
        }

        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }
        // Corporate passengers and students never see the booking row, whatever isBookingService
        // says.
        if(userLogged?.permission == UserTypes.CORPORATE_PASSENGER.type){
            rlBooking.visibility = View.GONE
        }
        else if(userLogged?.permission == UserTypes.STUDENT.type){
            rlBooking.visibility = View.GONE
        }
        if(BuildConfig.idSchool == 11){
            // The elvis operator binds tighter than ==, so a null permission becomes "" and
            // compares unequal to "student".
            if(userLogged?.permission ?: "" == "student"){
                rlBooking.visibility = View.GONE
            }
        }
        // A "corporate" permission always opens BookingActivity. Otherwise the idSchool chooses
        // the screen: the listed ids first pass checkVersionBooking with their own version
        // constant, 11 opens ChangeNextTravelTypeActivity directly, and any other id opens
        // BookingServiceActivity.
        rlBooking.setOnClickListener {
            if(userLogged?.permission == "corporate"){
                startActivity(Intent(this, BookingActivity::class.java))
            }
            else{
                if(BuildConfig.idSchool == 53){
                    val intent = Intent(this, BookingHDActivity::class.java)
                    checkVersionBooking(BOOKING_HD_VERSION, intent)
                }
                else if(BuildConfig.idSchool == 54){
                    val intent = Intent(this, BookingWhitActivity::class.java)
                    checkVersionBooking(BOOKING_WHITGIGT_VERSION, intent)
                }
                else if(BuildConfig.idSchool == 48){
                    val intent = Intent(this, BookingRGSActivity::class.java)
                    checkVersionBooking(BOOKING_RGS_VERSION, intent)
                }else if(BuildConfig.idSchool == 56){
                    val intent = Intent(this, BookingBrightonActivity::class.java)
                    checkVersionBooking(BOOKING_BRIGHTON_VERSION, intent)
                }else if(BuildConfig.idSchool == 57){
                    val intent = Intent(this, BookingReptonActivity::class.java)
                    checkVersionBooking(BOOKING_REPTON_VERSION, intent)
                }
                else if(BuildConfig.idSchool == 61){
                    val intent = Intent(this, BookingKESActivity::class.java)
                    checkVersionBooking(BOOKING_KES_VERSION, intent)
                }
                else if(BuildConfig.idSchool == 28){
                    val intent = Intent(this, BookingHurstActivity::class.java)
                    checkVersionBooking(BOOKING_HURST_VERSION, intent)
                }else if(BuildConfig.idSchool == 11){
                    startActivity(Intent(this, ChangeNextTravelTypeActivity::class.java))
                }
                else{
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                }
            }
        }

        rlEditProfile.setOnClickListener {
            val intent = Intent(this, EditProfileActivity::class.java)
            // Started for a result with request code 2.
            startActivityForResult(intent, 2)
        }

        rlContact.setOnClickListener {
            showDialogContactUs()
        }

        facebook.setOnClickListener {
            // Each social link is read from the first school; an empty string means no link, so
            // the tap does nothing, and an empty schools list throws IndexOutOfBoundsException.
            if (userLogged!!.schools[0].facebook != "") {
                val uri = Uri.parse(userLogged!!.schools[0].facebook)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        twitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val uri = Uri.parse(userLogged!!.schools[0].twitter)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        instagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val uri = Uri.parse(userLogged!!.schools[0].instagram)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        linkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val uri = Uri.parse(userLogged!!.schools[0].linkedin)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }

        }
        rlLogout.setOnClickListener {
            // The flags clear the current task, including this activity, so LoginActivity becomes
            // the new root and back cannot return here.
            logOut(this)
            val logoutIntent = Intent(this, LoginActivity::class.java)
            logoutIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(logoutIntent)
        }

        rlNotificationSettings.setOnClickListener {
            startActivity(Intent(this, NotificationsSettingsActivity::class.java))
        }

    }

    /**
     * Wires the notifications panel: clear-all posts "all" and lets RemoveNotificationsCallback
     * update the list and empty label, and the list itself is fetched once, for "android", when
     * the activity is created.
     */
    private fun setupNotifications() {
        val recyNotifications = viewNotifications!!.recyNotifications
        val imgBackWhiteNotif = viewNotifications!!.imgBackWhiteNotif
        val lblEmptyNotif = viewNotifications!!.lblEmptyNotif

        viewNotifications!!.imgClear.setOnClickListener {
            buildApiClient(this)?.postRemoveNotifications("all")?.enqueue(
                RemoveNotificationsCallback(this, recyNotifications, lblEmptyNotif)
            )
        }

        // A successful response with a null body throws at result!!.
        val call = buildApiClient(this)!!.getNotifications("android")
        // Layout manager, adapter and empty label are all set inside the callback, so the list
        // stays blank until the response arrives.
        call.enqueue(object : Callback<List<Notification>> {
            override fun onResponse(call: Call<List<Notification>>?, response: Response<List<Notification>>?) {
                if (response != null && response.isSuccessful) {
                    val result = response.body()
                    val mLayoutManager = LinearLayoutManager(this@LateRouteActivity, LinearLayoutManager.VERTICAL, false)
                    recyNotifications.layoutManager = mLayoutManager
                    val adapter = NotificationsAdapter(result!!, this@LateRouteActivity)
                    recyNotifications.adapter = adapter
                    if (result.isEmpty()) {
                        lblEmptyNotif.visibility = View.VISIBLE
                    } else {
                        lblEmptyNotif.visibility = View.GONE
                    }
                }
            }

            // A network failure shows the shared connection-error toast; the list keeps whatever
            // it last showed.
            override fun onFailure(call: Call<List<Notification>>?, t: Throwable?) {
                showFailToast(this@LateRouteActivity, getString(R.string.connect_error))
            }
        })

        imgBackWhiteNotif.setOnClickListener {
            closeNotifications()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_bottom, menu)
        // The calendar item appears only in builds where isCalendar is true.
        menu.findItem(R.id.app_bar_calendar)?.isVisible = BuildConfig.isCalendar
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_bar_calendar -> {
                item.isVisible = BuildConfig.isCalendar
                startActivity(Intent(this, CalendarActivity::class.java))
                return true
            }
            // Returning true marks the tap as handled, so the default handling is skipped.
            R.id.app_bar_notification -> {
                openNotifications()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Opens only when neither overlay is attached. It blurs the home layout with a tinted
     * 25-radius blur sampled at 2 and animated over 500 ms, then slides the menu in from the start
     * edge.
     */
    private fun openMenu() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this, R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
                constraintLayoutHome.addView(viewMenu)
            }
        }
    }
    /**
     * Asks the server whether this booking version is accepted. Success opens the prepared intent,
     * code 410 shows the update message, code 411 shows the buses-full message, and any other
     * error code does nothing. A network failure also shows the update message.
     */
    private fun checkVersionBooking(version: Int, intent: Intent) {
        buildApiClient(this)!!.checkVersionBooking(
            version
        ).enqueue(object :
            Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    startActivity(intent)
                } else if (response.code() == 410) {
                    showFailToast(
                        this@LateRouteActivity,
                        getString(R.string.need_update_booking_app_version)
                    )
                } else if (response.code() == 411) {
                    showFailToast(
                        this@LateRouteActivity,
                        getString(R.string.all_buses_are_full)
                    )
                }
            }

            override fun onFailure(
                call: Call<ResponseBody?>,
                t: Throwable
            ) {
                showFailToast(
                    this@LateRouteActivity,
                    getString(R.string.need_update_booking_app_version)
                )
            }
        })
    }

    /**
     * Removes the blur first, then slides the menu out toward the start edge, the same edge it
     * came in from.
     */
    private fun closeMenu() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.START))
        constraintLayoutHome.removeView(viewMenu)
    }


    /**
     * Mirrors openMenu, with the same guard and blur, but slides the panel in from the end edge.
     */
    private fun openNotifications() {
        if (!viewNotifications!!.isAttachedToWindow) {
            if (!viewMenu!!.isAttachedToWindow) {
                Blurry.with(this)
                    .radius(25)
                    .sampling(2)
                    .color(ContextCompat.getColor(this, R.color.BlueDark))
                    .animate(500)
                    .onto(constraintLayoutHome)
                TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
                constraintLayoutHome.addView(viewNotifications)
            }
        }
    }

    /**
     * Removes the blur and slides the panel back out toward the end edge.
     */
    private fun closeNotifications() {
        Blurry.delete(constraintLayoutHome)
        TransitionManager.beginDelayedTransition(constraintLayoutHome, Slide(Gravity.END))
        constraintLayoutHome.removeView(viewNotifications)
    }


    /**
     * Traced case by case: with the panel open, only closeNotifications runs; with the menu open,
     * only closeMenu runs; with neither open, super.onBackPressed runs and the menu check after it
     * is false.
     */
    override fun onBackPressed() {
        if (viewNotifications!!.isAttachedToWindow) {
            closeNotifications()
        } else if (!viewMenu!!.isAttachedToWindow) {
            super.onBackPressed()
        }
        if (viewMenu!!.isAttachedToWindow) {
            closeMenu()
        }
    }

    /**
     * Builds a full-screen contact dialog. ACTION_SENDTO with a bare mailto: URI limits the choice
     * to email apps, and the recipient comes from emailSchool or emailSupport. The support subject
     * adds the first school's name.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)
        val imgClose = dialog.findViewById<ImageView>(R.id.imgClose)
        imgClose.setOnClickListener { dialog.dismiss() }

        val btnGoFAQ = dialog.findViewById<Button>(R.id.btnGoFAQ)
        btnGoFAQ.setOnClickListener {
            val intent = Intent(this, FAQActivity::class.java)
            startActivity(intent)
        }
        val btnSendEmailSchool = dialog.findViewById<Button>(R.id.btnSendEmailSchool)
        btnSendEmailSchool.setOnClickListener {
            val intentSchool = Intent(Intent.ACTION_SENDTO)
            intentSchool.data = Uri.parse("mailto:")
            intentSchool.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
            intentSchool.putExtra(Intent.EXTRA_SUBJECT, "RideWatch - Contact from Parent App")
            startActivity(intentSchool)
        }

        val btnSendEmailSupport = dialog.findViewById<Button>(R.id.btnSendEmailSupport)
        btnSendEmailSupport.setOnClickListener {
            val intentSchool = Intent(Intent.ACTION_SENDTO)
            intentSchool.data = Uri.parse("mailto:")
            intentSchool.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            intentSchool.putExtra(Intent.EXTRA_SUBJECT, "RideWatch - Support ${userLogged!!.schools[0].school}")
            startActivity(intentSchool)
        }

        // Width and height both match the parent, unlike the other dialogs, which wrap their
        // height.
        val window = dialog.window
        val wlp = window!!.attributes
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
