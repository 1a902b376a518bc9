/*
 * Shows and saves one user's school-run transport settings: transport modes, postcode or a
 * map-picked point, car-share details, consent to tracking, a date range and weekdays. onCreate
 * sets up build-specific visibility and the fuel lists, then calls clicks() to attach every
 * listener, and only then fillData() to copy a passed-in DriveSetting into the form. The save
 * button validates the form, builds a multipart request from the views plus the latitude,
 * longitude and signature bitmap held in fields, and closes the screen when a response arrives.
 * Two dialogs feed those fields: showDialogSign stores a signature in imageSign, and
 * openDialogChooseCoordinate writes the map's centre into driveSetting.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Car
import com.obvaria.sbt_integration.ui.schoolrun.model.DriveSetting
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.savebitmap
import com.obvaria.sbt_integration.utils.showFailToast
import com.github.gcacace.signaturepad.views.SignaturePad
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.muddzdev.styleabletoastlibrary.StyleableToast

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Calendar
import java.util.Date

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransportSettingsActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Set only by onMapReady and cleared when the coordinate dialog is dismissed, so it is
     * non-null only while a map in that dialog is ready.
     */
    private var gmap: GoogleMap? = null
    lateinit var startDate: DatePickerDialog.OnDateSetListener
    lateinit var endDate: DatePickerDialog.OnDateSetListener
    private var fuelType: String = ""
    /**
     * Both calendars start at the current moment and hold the last date picked; each picker opens
     * on its own calendar's day.
     */
    var startDayCalendar = Calendar.getInstance()
    var endDayCalendar = Calendar.getInstance()
    /**
     * Wire format for dates sent to and read from the API; Locale.US keeps the digits ASCII
     * whatever the device language is.
     */
    private val simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Display format for the date labels; the save handler parses these labels back with the same
     * pattern, so the two must stay in step.
     */
    private val simplePretty = SimpleDateFormat("dd/MM/yyyy")

    /**
     * Default used when no setting is passed in: year "-1" and capacity 0 mean "not set", the same
     * markers the save handler sends for empty fields and fillData skips. Latitude and longitude
     * of 0.0 count as "no point chosen" in coordinate mode.
     */
    private var driveSetting = DriveSetting(arrayListOf(), "", false, "", "", arrayListOf(), Car("", "", "", "-1", "", 0), false, 0.0, 0.0)
    /**
     * Filled only when the consent dialog is sent with a non-empty signature; while null, no
     * signature part is added to the request.
     */
    private var imageSign: Bitmap? = null
    private lateinit var fuelTypesAPI: Array<String>
    private lateinit var fuelTypes: Array<String>

    private lateinit var mapViewActivity: MapView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transport_settings)

        // Values sent to the API, index-aligned with fuelTypes; position 0 is the hint and is
        // never sent.
        fuelTypesAPI = arrayOf(
            getString(R.string.hint_fuel),
            getString(R.string.gasoline),
            getString(R.string.diesel),
            getString(R.string.electric),
            getString(R.string.hybrid),
            getString(R.string.other)
        )

        // In this build the whole transport-mode block is hidden, and getTransportTypes makes up
        // for it by always starting its list with "car".
        if(BuildConfig.idSchool == 58) {
            findViewById<TextView>(R.id.textView38).visibility = View.GONE
            findViewById<CheckBox>(R.id.chkCar).visibility = View.GONE
            findViewById<CheckBox>(R.id.chkBus).visibility = View.GONE
            findViewById<CheckBox>(R.id.chkTrain).visibility = View.GONE
            findViewById<CheckBox>(R.id.chkWalk).visibility = View.GONE
            findViewById<CheckBox>(R.id.chkBike).visibility = View.GONE
            findViewById<CheckBox>(R.id.chkMotor).visibility = View.GONE
        }

        // INVISIBLE, unlike GONE, keeps the motorbike box's space in the layout.
        if(BuildConfig.idSchool == 11) findViewById<CheckBox>(R.id.chkMotor).visibility = View.INVISIBLE

        // Coordinate builds swap the postcode field for a button that opens the map dialog;
        // INVISIBLE keeps both layouts the same size.
        if(BuildConfig.schoolRunWithCoordinates) {
            findViewById<TextView>(R.id.textView39).visibility = View.INVISIBLE
            findViewById<EditText>(R.id.txtPostCode).visibility = View.INVISIBLE
            findViewById<Button>(R.id.btnChooseCoordinate).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.textView39).visibility = View.VISIBLE
            findViewById<EditText>(R.id.txtPostCode).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnChooseCoordinate).visibility = View.INVISIBLE
        }

        // Shown to the user; same order as fuelTypesAPI, with only the last label recased, e.g. a
        // resource reading "OTHER" shows as "Other".
        fuelTypes = arrayOf(
            getString(R.string.hint_fuel),
            getString(R.string.gasoline),
            getString(R.string.diesel),
            getString(R.string.electric),
            getString(R.string.hybrid),
            getString(R.string.other).lowercase().capitalize()
        )

        // clicks() runs before fillData() so that the listeners exist when fillData sets
        // checkboxes and the spinner, letting those changes update the share block and fuelType.
        if (intent.getSerializableExtra("driveSetting") != null) {
            val value = intent.getSerializableExtra("driveSetting")
            driveSetting = value as DriveSetting
            clicks()
            fillData()
        } else clicks()

        // Brings the car-share block in line with the checkbox when it is checked without the
        // change listener having shown it.
        if(findViewById<CheckBox>(R.id.chkShareCar).isChecked)
            findViewById<ConstraintLayout>(R.id.clCarShare).visibility = View.VISIBLE
    }

    private fun clicks(){
        // Writes year, month and day into the calendar, keeping its time of day, then shows the
        // date as dd/MM/yyyy; the save handler later reads that label back.
        startDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            // set start date chosen
            startDayCalendar.set(Calendar.YEAR, year)
            startDayCalendar.set(Calendar.MONTH, month)
            startDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text = simplePretty.format(startDayCalendar.time)

        }

        endDate = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            // set end date chosen
            endDayCalendar.set(Calendar.YEAR, year)
            endDayCalendar.set(Calendar.MONTH, month)
            endDayCalendar.set(Calendar.DAY_OF_MONTH, day)

            findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = simplePretty.format(endDayCalendar.time)

        }

        // The picker opens on the day last chosen or, at first, on today.
        findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setOnClickListener {
            val picker = DatePickerDialog(this, R.style.AppThemeDatePicker, startDate, startDayCalendar.get(Calendar.YEAR),
                startDayCalendar.get(Calendar.MONTH), startDayCalendar.get(Calendar.DAY_OF_MONTH))
            // The earliest selectable day is today, so a chosen start date can be moved back again.
            picker.datePicker.minDate = System.currentTimeMillis()
            picker.show()
        }

        findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setOnClickListener {
            val picker = DatePickerDialog(this, R.style.AppThemeDatePicker, endDate, endDayCalendar.get(Calendar.YEAR),
                endDayCalendar.get(Calendar.MONTH), endDayCalendar.get(Calendar.DAY_OF_MONTH))
            picker.datePicker.minDate = (endDayCalendar).timeInMillis
            picker.show()
        }

        // The caller receives RESULT_OK whether the screen is closed this way or after a save.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }

        findViewById<CheckBox>(R.id.chkShareCar).setOnCheckedChangeListener { buttonView, isChecked ->
           if(isChecked)
               findViewById<ConstraintLayout>(R.id.clCarShare).visibility = View.VISIBLE
            else
               findViewById<ConstraintLayout>(R.id.clCarShare).visibility = View.GONE
        }

        // An OnClickListener fires only on a user tap, so checking the box from fillData does not
        // open the signature dialog; unchecking it by tap does nothing.
        findViewById<CheckBox>(R.id.chkAllowTracking).setOnClickListener {
            if(findViewById<CheckBox>(R.id.chkAllowTracking).isChecked) {
                showDialogSign()
            }
        }

        // Both the shown row and the drop-down rows use item_spinner, with the text placed in
        // lblTextSpinner.
        val adapter = ArrayAdapter(this,
            R.layout.item_spinner,R.id.lblTextSpinner, fuelTypes)

        adapter.setDropDownViewResource(R.layout.item_spinner)

        findViewById<Spinner>(R.id.spnFueltype).onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                // Position 0 is the hint, so choosing it leaves fuelType at its last value, which
                // is "" when no fuel was ever chosen.
                if(position > 0){
                    fuelType = fuelTypesAPI[position]
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }

        }


        findViewById<Spinner>(R.id.spnFueltype).adapter = adapter

        // Checks run in order and the first failure shows a toast and stops: model needed when
        // sharing, then a location, then, inside the else branch, at least one weekday when
        // sharing.
        findViewById<Button>(R.id.btnSave).setOnClickListener {
            if(findViewById<CheckBox>(R.id.chkShareCar).isChecked
                && findViewById<EditText>(R.id.txtModel).text.toString().isEmpty()){
                showFailToast(this, getString(R.string.mode_is_required))
            } else if((BuildConfig.schoolRunWithCoordinates || findViewById<EditText>(R.id.txtPostCode).text.toString().isEmpty())
                && ((BuildConfig.schoolRunWithCoordinates && (driveSetting.latitude == 0.0 || driveSetting.longitude == 0.0))
                || !BuildConfig.schoolRunWithCoordinates)) {

                // The condition above works out as: in coordinate builds, fail if latitude or
                // longitude is still 0.0; otherwise fail if the postcode is empty. For example, a
                // coordinate build with a point at latitude 51.5 and longitude 0.0 is rejected.
                if(BuildConfig.schoolRunWithCoordinates) showFailToast(this, getString(R.string.coordinates_required))
                else showFailToast(this, getString(R.string.postcode_required))
            } else {
                // The button is disabled before the request is built so a second tap cannot send
                // the form twice; each later exit path turns it back on.
                findViewById<Button>(R.id.btnSave).isEnabled = false
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                var body: MultipartBody.Part? = null

                // The bitmap is written to a file by savebitmap and sent as the "signImage"
                // multipart part with that file's name.
                if (imageSign != null) {
                    val file: File? = savebitmap(imageSign!!)
                    val requestFile: RequestBody =
                        RequestBody.create(
                            MediaType.parse("image/*"),
                            file
                        )
                    body = MultipartBody.Part.createFormData("signImage", file!!.name, requestFile)
                }

                // An empty capacity field is sent as 0, the same "not set" value fillData skips.
                val capacity =
                    if(findViewById<EditText>(R.id.txtCapacity).text.isNotEmpty())
                        findViewById<EditText>(R.id.txtCapacity).text.toString().toInt()
                    else 0

                var startDay = ""

                // If the label still shows the "today" text, no date was picked and the current
                // date is sent; otherwise the dd/MM/yyyy label is parsed and reformatted to
                // yyyy-MM-dd.
                if(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString() == getString(R.string.today))
                    startDay = simpleDB.format(Date())
                else
                    startDay = simpleDB.format(simplePretty.parse(findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).text.toString()))

                var endDate = ""

                // A label still showing the "optional" text sends an empty end date.
                if(findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString() != getString(R.string.optional))
                    endDate = simpleDB.format(simplePretty.parse(findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text.toString()))

                // An empty year is sent as "-1", which fillData treats as "no year".
                val year =
                    if(findViewById<EditText>(R.id.txtYear).text.isNotEmpty())
                        findViewById<EditText>(R.id.txtYear).text.toString()
                    else "-1"

                var call: Call<ResponseBody>? = null

                // Days are required only for car sharing; this path undoes the button disable and
                // progress bar set above, since no request is made.
                if(getWeekDaysSelected().isEmpty()
                    && findViewById<CheckBox>(R.id.chkShareCar).isChecked) {
                    StyleableToast.Builder(this)
                        .text(getString(R.string.select_day_least))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
                    findViewById<Button>(R.id.btnSave).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                else {
                    val schoolApi = buildApiClient(this)
                    if (schoolApi != null) {
                        // Text values go as text/plain parts; tracking and sharing are sent as 1
                        // or 0, and latitude and longitude as the raw doubles held in
                        // driveSetting.
                        call = schoolApi.postSetDriveSetting(
                            RequestBody.create(MediaType.parse("text/plain"), getTransportTypes()),
                            RequestBody.create(
                                MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtPostCode).text.toString()
                            ),
                            driveSetting.latitude,
                            driveSetting.longitude,
                            if (findViewById<CheckBox>(R.id.chkAllowTracking).isChecked) 1 else 0,
                            RequestBody.create(
                                MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtMake).text.toString()
                            ),
                            RequestBody.create(
                                MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtModel).text.toString()
                            ),
                            RequestBody.create(
                                MediaType.parse("text/plain"),
                                findViewById<EditText>(R.id.txtPlate).text.toString()
                            ),
                            RequestBody.create(
                                MediaType.parse("text/plain"),
                                year
                            ),
                            RequestBody.create(MediaType.parse("text/plain"), fuelType),
                            RequestBody.create(MediaType.parse("text/plain"), startDay),
                            RequestBody.create(MediaType.parse("text/plain"), endDate),
                            RequestBody.create(MediaType.parse("text/plain"), getWeekDaysSelected()),
                            capacity,
                            if (findViewById<CheckBox>(R.id.chkShareCar).isChecked) 1 else 0,
                            body
                        )
                    }

                    // Any response, whatever its status code, closes the screen with RESULT_OK; a
                    // failure only restores the button and hides the progress bar, leaving the
                    // form open.
                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            findViewById<Button>(R.id.btnSave).isEnabled = true
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            findViewById<Button>(R.id.btnSave).isEnabled = true
                            findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        }
                    })
                }
            }
        }

        findViewById<Button>(R.id.btnChooseCoordinate).setOnClickListener {
            openDialogChooseCoordinate()
        }
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Builds a comma-separated list of checked days in fixed Monday-to-Sunday order, e.g. Monday
     * and Friday give "monday,friday", and none gives "". The comma is added only when the string
     * is already non-empty. These are the same words fillData matches when reading weekdays back.
     */
    private fun getWeekDaysSelected(): String{
        var daysWeek = ""

        if(findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "monday"
            else ",monday"
        }

        if(findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "tuesday"
            else ",tuesday"
        }

        if(findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "wednesday"
            else ",wednesday"
        }

        if(findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "thursday"
            else ",thursday"
        }

        if(findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "friday"
            else ",friday"
        }

        if(findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "saturday"
            else ",saturday"
        }

        if(findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked){
            daysWeek += if(daysWeek.isEmpty()) "sunday"
            else ",sunday"
        }

        return daysWeek
    }

    /**
     * Builds the comma-separated transport list in fixed order, e.g. bus and walk checked give
     * "bus,walk". For idSchool 58 the list starts as "car", so checked boxes are appended after
     * it. The words match those fillData looks for.
     */
    private fun getTransportTypes(): String {
        var transport = if(BuildConfig.idSchool == 58) "car"
                        else ""

        if(findViewById<CheckBox>(R.id.chkCar).isChecked){
            transport += if(transport.isEmpty()) "car"
                            else ",car"
        }

        if(findViewById<CheckBox>(R.id.chkBus).isChecked){
            transport += if(transport.isEmpty()) "bus"
            else ",bus"
        }

        if(findViewById<CheckBox>(R.id.chkTrain).isChecked){
            transport += if(transport.isEmpty()) "train"
            else ",train"
        }

        if(findViewById<CheckBox>(R.id.chkWalk).isChecked){
            transport += if(transport.isEmpty()) "walk"
            else ",walk"
        }

        if(findViewById<CheckBox>(R.id.chkBike).isChecked){
            transport += if(transport.isEmpty()) "bicycle"
            else ",bicycle"
        }

        if(findViewById<CheckBox>(R.id.chkMotor).isChecked){
            transport += if(transport.isEmpty()) "motorbike"
            else ",motorbike"
        }

        return transport
    }


    /**
     * Opens a full-width, title-less consent dialog with a signature pad; sending a non-empty
     * signature stores the bitmap in imageSign and dismisses it. isSaved tells the cancel listener
     * whether a signature was sent.
     */
    private fun showDialogSign() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sign_consent)

        val close = dialog.findViewById<ImageView>(R.id.imgClose)!!
        val lblDescrip = dialog.findViewById<TextView>(R.id.lblDescrip)!!
        val signaturePad = dialog.findViewById<SignaturePad>(R.id.signaturePad)!!
        val clear = dialog.findViewById<TextView>(R.id.lblClear)!!
        val btnSend = dialog.findViewById<Button>(R.id.btnSend)!!
        var isSaved = false

        close.setOnClickListener {
            dialog.cancel()
        }

        lblDescrip.text = getString(R.string.consent_tracking)

        clear.setOnClickListener {
            signaturePad.clear()
        }

        clear.setTextColor(resources.getColor(R.color.greenRun))

        btnSend.setBackgroundColor(resources.getColor(R.color.greenRun))

        btnSend.setOnClickListener {
            // An empty pad keeps the dialog open with an error toast, so imageSign is never set to
            // a blank signature.
            if(!signaturePad.isEmpty) {
                isSaved = true
                imageSign = signaturePad.signatureBitmap
                // dismiss() does not trigger the cancel listener, so a sent signature leaves the
                // tracking box checked.
                dialog.dismiss()
            } else {
                //show error sign is required
                StyleableToast.Builder(this).text(getString(R.string.must_sign_consent))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

        // Cancelling without sending (back, touching outside or the close icon) unchecks tracking.
        dialog.setOnCancelListener {
            //validate sign
            if (!isSaved) {
                findViewById<CheckBox>(R.id.chkAllowTracking).isChecked = false
            }
        }

        // The window size and transparent background are set after show(), so the dialog fills the
        // screen width and takes the height its content needs.
        dialog.show()

        val window: Window? = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Copies the received setting into the views. Unknown transport or weekday strings are
     * ignored, and "-1" years, zero capacities, empty dates and "0000-00-00" end dates leave the
     * fields at their layout defaults. Because the listeners already exist, checking share shows
     * the car-share block, and selecting a spinner position sets fuelType through the spinner
     * listener.
     */
    private fun fillData() {
        for(item in driveSetting.transportType){
            when(item){
                "motorbike" -> findViewById<CheckBox>(R.id.chkMotor).isChecked = true
                "bicycle" -> findViewById<CheckBox>(R.id.chkBike).isChecked = true
                "bus" -> findViewById<CheckBox>(R.id.chkBus).isChecked = true
                "car" -> findViewById<CheckBox>(R.id.chkCar).isChecked = true
                "walk" -> findViewById<CheckBox>(R.id.chkWalk).isChecked = true
                "train" -> findViewById<CheckBox>(R.id.chkTrain).isChecked = true
            }
        }

        findViewById<EditText>(R.id.txtPostCode).setText(driveSetting.postalCode)
        findViewById<CheckBox>(R.id.chkShareCar).isChecked = driveSetting.isShare
        findViewById<CheckBox>(R.id.chkAllowTracking).isChecked = driveSetting.isTracking
        findViewById<EditText>(R.id.txtMake).setText(driveSetting.car.make)
        findViewById<EditText>(R.id.txtModel).setText(driveSetting.car.model)
        findViewById<EditText>(R.id.txtPlate).setText(driveSetting.car.plate)

        if(driveSetting.car.year != "-1")
            findViewById<EditText>(R.id.txtYear).setText(driveSetting.car.year)

        // Matches the stored fuel string against fixed English words and selects the same position
        // in both fuel arrays; any other value leaves the hint selected.
        when(driveSetting.car.fuelType){
            "Petrol" -> findViewById<Spinner>(R.id.spnFueltype).setSelection(1)
            "Diesel" -> findViewById<Spinner>(R.id.spnFueltype).setSelection(2)
            "Electric" -> findViewById<Spinner>(R.id.spnFueltype).setSelection(3)
            "Hybrid" -> findViewById<Spinner>(R.id.spnFueltype).setSelection(4)
            "Other" -> findViewById<Spinner>(R.id.spnFueltype).setSelection(5)
        }

        // A capacity of 0 leaves the field empty, matching the save handler's empty-to-0 rule.
        if(driveSetting.car.capacity != 0)
            findViewById<EditText>(R.id.txtCapacity).setText(driveSetting.car.capacity.toString())

        if(driveSetting.dateStart.isNotEmpty())
            // Converts the stored yyyy-MM-dd date to the dd/MM/yyyy form that the save handler
            // parses back.
            findViewById<TextView>(R.id.spnStartDateChangeRouteSbt).setText(simplePretty.format(simpleDB.parse(driveSetting.dateStart)))
        if(driveSetting.dateEnd != null && driveSetting.dateEnd!!.isNotEmpty() && driveSetting.dateEnd != "0000-00-00")
            findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).setText(simplePretty.format(simpleDB.parse(driveSetting.dateEnd)))

        // The day boxes are cleared only when days were sent, so an empty list keeps the layout's
        // default ticks.
        if(driveSetting.weekdays.isNotEmpty()) {
            findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked = false
            findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked = false
        }

        for(item in driveSetting.weekdays){
            when(item){
                "monday" -> findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).isChecked = true
                "tuesday" -> findViewById<CheckBox>(R.id.chkTuesdayChangeRouteSbt).isChecked = true
                "wednesday" -> findViewById<CheckBox>(R.id.chkWednesdayChangeRouteSbt).isChecked = true
                "thursday" -> findViewById<CheckBox>(R.id.chkThursdayChangeRouteSbt).isChecked = true
                "friday" -> findViewById<CheckBox>(R.id.chkFridayChangeRouteSbt).isChecked = true
                "saturday" -> findViewById<CheckBox>(R.id.chkSaturdayChangeRouteSbt).isChecked = true
                "sunday" -> findViewById<CheckBox>(R.id.chkSundayChangeRouteSbt).isChecked = true
            }
        }

    }

    /**
     * Shows a full-screen map dialog whose MapView lifecycle is driven by hand: created and
     * resumed here, and paused and destroyed when the dialog closes. An address search only moves
     * the camera; saving takes whatever point the map is centred on, so the user can still pan
     * after searching.
     */
    private fun openDialogChooseCoordinate() {
        val openDialog = Dialog(this)
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        var latitude: Double
        var longitude: Double

        openDialog.setContentView(R.layout.dialog_pick_coordinates)

        val imgClose = openDialog.findViewById<ImageView>(R.id.imgClose)
        val txtAddress = openDialog.findViewById<EditText>(R.id.txtAddress)
        val btnSave = openDialog.findViewById<Button>(R.id.btnSave)
        mapViewActivity = openDialog.findViewById(R.id.mapView)
        val imgSearch = openDialog.findViewById<ImageView>(R.id.imgSearch)
        val lblDescrip = openDialog.findViewById<TextView>(R.id.textView33)

        lblDescrip.text = getString(R.string.choose_coordinate_capital)

        btnSave.backgroundTintList = ContextCompat.getColorStateList(this, R.color.greenRun)

        // Initialised before the MapView is created so that map factory calls such as
        // CameraUpdateFactory can be used.
        MapsInitializer.initialize(this)

        //show map
        mapViewActivity.onCreate(openDialog.onSaveInstanceState())
        mapViewActivity.onResume()
        // The map arrives through this activity's onMapReady, which stores it in gmap; until then
        // gmap stays null.
        mapViewActivity.getMapAsync(this)
        val mapView = mapViewActivity
        // Clearing gmap on dismiss stops a later search or save from acting on a destroyed map.
        openDialog.setOnDismissListener { mapView.onPause(); mapView.onDestroy(); gmap = null }

        // These locals only hold the geocoded point used to move the camera; they are never copied
        // into driveSetting.
        latitude = 0.0
        longitude = 0.0


        imgClose.setOnClickListener { openDialog.dismiss() }

        // The lookup asks for one match and runs on the calling thread; an I/O error shows a
        // connection toast, no match leaves the camera where it is, and an empty field asks for
        // all fields.
        imgSearch.setOnClickListener {
            if(txtAddress.text.isNotEmpty()) {
                val addresses: List<Address> = try {
                    Geocoder(this).getFromLocationName(txtAddress.text.toString(), 1).orEmpty()
                } catch (e: IOException) {
                    showFailToast(this, getString(R.string.connect_error))
                    return@setOnClickListener
                }
                if (addresses.isNotEmpty()) {
                    latitude = addresses[0].latitude
                    longitude = addresses[0].longitude

                    // move the camera to the address found
                    gmap?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 14F)
                    )
                }
            } else showFailToast(this, getString(R.string.all_fields))
        }

        // Saves the point the map is currently centred on. Before onMapReady has set gmap, the
        // tap does nothing.
        btnSave.setOnClickListener {
            val posMap = gmap?.cameraPosition?.target ?: return@setOnClickListener
            driveSetting.latitude = posMap.latitude
            driveSetting.longitude = posMap.longitude
            openDialog.dismiss()
        }

        // As in the signature dialog, the size and background are applied after show(), here
        // filling the whole screen with a half-transparent backdrop.
        openDialog.show()

        val window: Window? = openDialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams

        openDialog.window!!.setBackgroundDrawable(getDrawable(R.color.black50alpha))

    }

    /**
     * Stores the map for the dialog's search and save handlers, then animates to one of two fixed
     * starting points at zoom 10 depending on the build's idSchool.
     */
    override fun onMapReady(mgoogleMap: GoogleMap) {
        gmap = mgoogleMap
        if(BuildConfig.idSchool == 58)
            gmap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(35.162930, 33.358759), 10F)
            )
        else
            gmap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(LatLng(51.516096, -0.081652), 10F)
            )
    }
}
