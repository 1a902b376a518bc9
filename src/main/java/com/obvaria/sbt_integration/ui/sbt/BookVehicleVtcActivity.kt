/*
 * Lets the user request a VTC vehicle booking by entering a passenger count, start and end date
 * and hour, pick-up and drop-off points chosen on a map dialog, a reason and any required
 * facilities. On creation it asks for a single network location fix, asking for permission through
 * Dexter if needed, fills default dates, loads the facility list from the API into a checkbox
 * list, and wires the click handlers. The map dialog shares gmap and currentLocation with
 * onMapReady. Its Save button copies the camera centre into latUp/longUp or latDown/longDown and
 * writes the matching label. The request button checks those labels are filled, then sends
 * everything as one multipart call handled by BookingCallback.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Facility
import com.obvaria.sbt_integration.utils.askForDate
import com.obvaria.sbt_integration.utils.askForHour
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_book_vehicle_vtc.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the map callback for each pick dialog, so onMapReady receives whichever MapView that
 * dialog last created.
 */
class BookVehicleVtcActivity : AppCompatActivity(), OnMapReadyCallback {

    // Date formats for the API and for display
    var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Parses the date label and hour label joined by a space, so a date label plus "09:05" is
     * reformatted by simpleDB with seconds as "... 09:05:00".
     */
    var simpleDBPretty = SimpleDateFormat("dd/MM/yyyy HH:mm")
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    var simpleHour = SimpleDateFormat("HH:mm")

    // Location
    private var locManager: LocationManager? = null
    /**
     * Holds the last network fix and stays null until the first update arrives. Only onMapReady
     * reads it, to centre the camera.
     */
    private var currentLocation: Location? = null

    // Location callback
    private val locationListener: LocationListener = object : LocationListener {
        // Unregisters itself after storing the first fix, so each requestLocationUpdates call
        // yields at most one update.
        override fun onLocationChanged(location: Location) {
            currentLocation = location
            locManager?.removeUpdates(this)
        }

        // Left empty because only the fix itself is used.
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    // Map
    private lateinit var mapViewActivity: MapView
    private var gmap: GoogleMap? = null
    /**
     * Pick-up and drop-off coordinates stay 0.0 until a dialog's Save sets them. The request is
     * gated on the label text, not on these values.
     */
    private var longUp = 0.0
    private var latUp = 0.0
    private var longDown = 0.0
    private var latDown = 0.0

    // Facilities
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Backs the adapter and is replaced wholesale by the API response.
     */
    private var facilities: ArrayList<Facility> = ArrayList()
    /**
     * Holds the facilities the user ticked, in the order they were ticked, and is sent as
     * requiredFacilities[i].
     */
    private var facilitiesSelected: ArrayList<Facility> = ArrayList()

    // Trip direction options
    lateinit var array: Array<String>

    /**
     * Permission is checked explicitly before every requestLocationUpdates call in this class.
     */
    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_vehicle_vtc)

        array = arrayOf(getString(R.string.inbound_low), getString(R.string.in_out))

        // Location
        locManager = getSystemService(LOCATION_SERVICE) as LocationManager
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With a zero time and zero distance the first available fix is delivered, and the
            // listener then removes itself.
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
        } else { // If doesn't have permission, ask it to user
            Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(object : PermissionListener {
                    override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                        // Re-checks the grant so the update request only runs when the permission
                        // is actually held.
                        if (ContextCompat.checkSelfPermission(this@BookVehicleVtcActivity, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
                        }
                    }

                    // On denial no updates are requested, so currentLocation stays null and the
                    // map opens without centring.
                    override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    }

                    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                        // Continuing the request lets the system permission prompt appear instead
                        // of stalling at the rationale step.
                        token?.continuePermissionRequest()
                    }
                }).check()
        }

        // Labels are filled before clicks() wires them, so the request reads defaults if the user
        // changes nothing.
        setupDates()
        setupFacilities()
        clicks()
    }

    private fun setupDates() {
        // Set the two Dates
        // Set starting date and hour as now
        txtDateFrom.text = simpleNormal.format(Date())
        txtHourFrom.text = simpleHour.format(Date())

        // Set ending date and ending hour one hour later
        val cal = Calendar.getInstance()
        cal.time = Date()
        // Calendar.HOUR rolls past midnight and txtDateTo follows it, so starting at
        // 23:30 gives an end of 00:30 on the next day.
        cal.add(Calendar.HOUR, 1)
        txtDateTo.text = simpleNormal.format(cal.time)
        txtHourTo.text = simpleHour.format(cal.time)
    }

    private fun clicks() {
        // The request handler reads back the text of these four labels, so the labels are the only
        // store of the chosen dates and hours.
        txtDateFrom.setOnClickListener { askForDate(this, txtDateFrom, R.style.AppThemeDatePickerNote) }
        txtDateTo.setOnClickListener { askForDate(this, txtDateTo, R.style.AppThemeDatePickerNote) }
        txtHourFrom.setOnClickListener { askForHour(this, txtHourFrom, R.style.AppThemeDatePickerNote) }
        txtHourTo.setOnClickListener { askForHour(this, txtHourTo, R.style.AppThemeDatePickerNote) }

        btnCancel.setOnClickListener { finish() }
        imgClose.setOnClickListener { finish() }

        // Validation runs in order: passengers, then all four date and hour labels, then both
        // coordinate labels. The first check that fails shows its toast and nothing is sent.
        btnRequest.setOnClickListener {
            if (txtNumber.text.isNotEmpty()) {
                if (txtDateFrom.text.isNotEmpty() && txtHourFrom.text.isNotEmpty() && txtDateTo.text.isNotEmpty() && txtHourTo.text.isNotEmpty()) {
                    if (lblPickUpLatLong.text.isNotEmpty() && lblPickDownLatLong.text.isNotEmpty()) {
                        val facilitySelected = mutableMapOf<String, RequestBody>()
                        // Each selected facility name becomes a form part keyed
                        // requiredFacilities[0], [1], and so on. An empty selection adds no parts.
                        facilitiesSelected.forEachIndexed { index, facility ->
                            facilitySelected["requiredFacilities[$index]"] = RequestBody.create(MultipartBody.FORM, facility.name)
                        }

                        // Combines date and hour into the "dd/MM/yyyy HH:mm" shape and re-emits it
                        // as "yyyy-MM-dd HH:mm:ss" for the API.
                        val sbtFromDate = simpleDB.format(simpleDBPretty.parse("${txtDateFrom.text} ${txtHourFrom.text}"))
                        val sbtToDate = simpleDB.format(simpleDBPretty.parse("${txtDateTo.text} ${txtHourTo.text}"))

                        val api = buildApiClient(this)!!
                        val passengers = Integer.parseInt(txtNumber.text.toString())
                        val sbtFromDateParameter = RequestBody.create(MediaType.parse("text/plain"), sbtFromDate)
                        val sbtToDateParameter = RequestBody.create(MediaType.parse("text/plain"), sbtToDate)
                        val latitudePu = latUp
                        val longitudePu = longUp
                        val latitudePd = latDown
                        val longitudePd = longDown
                        val reason = RequestBody.create(MediaType.parse("text/plain"), txtReasonChangeRouteSbt.text.toString())

                        // Perform API call
                        val call = api.requestVTCBooking(passengers, sbtFromDateParameter, sbtToDateParameter, latitudePu, longitudePu, latitudePd, longitudePd, reason, facilitySelected)
                        // The booking result is handled asynchronously by BookingCallback, which
                        // receives this activity.
                        call.enqueue(BookingCallback(this))
                    } else {
                        showFailToast(this, getString(R.string.pick_frop_required))
                    }
                } else {
                    showFailToast(this, getString(R.string.select_date_hour))
                }
            } else {
                showFailToast(this, getString(R.string.must_number_passengers))
            }
        }

        // From
        imgPickUp.setOnClickListener {
            // Each press asks for a fresh single fix before the dialog opens, so onMapReady can
            // centre on it if it has arrived by then.
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            }
            // The title string doubles as the mode key that Save compares to decide which point to
            // store.
            showDialogPick(getString(R.string.pick_up_point_low))
        }

        // To
        imgPickDown.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            }
            showDialogPick(getString(R.string.drop_off_point_low))
        }
    }

    /**
     * Invoked through getMapAsync from the pick dialog. Storing the map lets search and Save act
     * on it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
        // Center on the current location only once one is known
        val location = currentLocation
        if (location != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14f))
        }
    }

    override fun onDestroy() {
        // Removes the listener in case no fix ever arrived to trigger its own removal.
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * Builds a fresh dialog with its own MapView each time it is opened. The dialog search moves
     * the camera, and Save stores the camera centre for the given mode.
     */
    private fun showDialogPick(currentPickMode: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_pick_coordinates)

        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val txtAddress = dialog.findViewById<EditText>(R.id.txtAddress)
        val btnSave = dialog.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnSave)
        mapViewActivity = dialog.findViewById<View>(com.obvaria.sbt_integration.brighton.R.id.mapView) as MapView
        val imgSearch = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgSearch)
        val lbl = dialog.findViewById<TextView>(R.id.textView33)
        lbl.text = currentPickMode

        // These locals only feed the search camera move. Save reads the camera target instead.
        var lat = 0.0
        var long: Double = 0.0

        MapsInitializer.initialize(this)
        // A MapView inside a dialog gets no lifecycle calls of its own, so onCreate and onResume
        // are forwarded here and onPause and onDestroy on dismiss.
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        // Captures this dialog's MapView so dismissing destroys it even after mapViewActivity is
        // reassigned by a later dialog.
        val mapView = mapViewActivity
        // Clearing gmap on dismiss stops a later dialog from acting on a destroyed map before its
        // own onMapReady runs.
        dialog.setOnDismissListener { mapView.onPause(); mapView.onDestroy(); gmap = null }
        mapViewActivity.getMapAsync(this)

        // Close dialog button
        imgClose.setOnClickListener { dialog.dismiss() }

        // Search the address in Search Box
        imgSearch.setOnClickListener {
            if (txtAddress.text.isNotEmpty()) {
                val coder = Geocoder(this@BookVehicleVtcActivity)
                // Asks for at most one match. An IOException shows a connection toast and leaves
                // the camera where it is, and an empty result also changes nothing.
                val address: List<Address>? = try {
                    coder.getFromLocationName(txtAddress.text.toString(), 1)
                } catch (e: IOException) {
                    showFailToast(this@BookVehicleVtcActivity, getString(R.string.connect_error))
                    return@setOnClickListener
                }
                if (!address.isNullOrEmpty()) {
                    val location = address[0]
                    lat = location.latitude
                    long = location.longitude
                    gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, long), 14f))
                }
            } else {
                StyleableToast.Builder(this)
                    .text(getString(R.string.all_fields))
                    .textColor(Color.WHITE)
                    .backgroundColor(resources.getColor(R.color.Pink))
                    .show()
            }
        }

        // Save coordinates of map camera and close dialog
        btnSave.setOnClickListener {
            // Save stores wherever the camera is centred, which may differ from the search result.
            // If the map is not ready yet it returns and the dialog stays open.
            val cameraPosition: CameraPosition? = gmap?.cameraPosition
            val cameraTarget = cameraPosition?.target ?: return@setOnClickListener

            // Any mode other than the pick-up title is treated as the drop-off point.
            if (currentPickMode == getString(R.string.pick_up_point_low)) {
                latUp = cameraTarget!!.latitude
                longUp = cameraTarget.longitude
                // %f prints six decimals, so 51.5 and -0.1 show as "51.500000, -0.100000". A
                // non-empty label is what the request requires.
                lblPickUpLatLong.text = String.format("%f, %f", cameraTarget.latitude, cameraTarget.longitude)
            } else {
                latDown = cameraTarget!!.latitude
                longDown = cameraTarget.longitude
                lblPickDownLatLong.text = String.format("%f, %f", cameraTarget.latitude, cameraTarget.longitude)
            }

            dialog.dismiss()
        }
        dialog.show()

        // Set width of dialog
        val window = dialog.window!!
        // Stretches the dialog to the full screen width while keeping its content height.
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        // A transparent window background leaves only the dialog layout's own drawing visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Loads facilities asynchronously. A failure or an unsuccessful response is ignored, so no
     * adapter is attached and the list stays empty.
     */
    private fun setupFacilities() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyFacilities.layoutManager = layoutManager

        val api = buildApiClient(this)
        val call = api?.getFacilities()
        call?.enqueue(object : Callback<java.util.ArrayList<Facility>> {
            override fun onFailure(call: Call<ArrayList<Facility>>, t: Throwable) {}

            override fun onResponse(call: Call<ArrayList<Facility>>, response: Response<ArrayList<Facility>>) {
                if (response.isSuccessful) {
                    // mAdapter is only initialised here, after a successful response, so it cannot
                    // be read before the facilities arrive.
                    facilities = response.body()!!

                    // Create the adapter
                    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(facilities, R.layout.item_option_note, ViewHolderImpl::class.java) {
                        override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                            viewHolder.chkOption.text = facilities[position].name
                            // Detaches the old listener before setting isChecked, so a recycled
                            // row's state change does not toggle the previous item.
                            viewHolder.chkOption.setOnCheckedChangeListener(null)
                            viewHolder.chkOption.isChecked = facilitiesSelected.contains(facilities[position])
                            // Toggles by membership rather than by isChecked, which relies on the
                            // checkbox state and facilitiesSelected staying in step.
                            viewHolder.chkOption.setOnCheckedChangeListener { buttonView, isChecked ->
                                if (facilitiesSelected.contains(facilities[position])) {
                                    facilitiesSelected.remove(facilities[position])
                                } else {
                                    facilitiesSelected.add(facilities[position])
                                }
                            }
                        }
                    }
                    recyFacilities.adapter = mAdapter
                }
            }
        })
    }

    /**
     * Wraps a row of item_option_note and requires that it contains chkOptionNote.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val chkOption: CheckBox = view.findViewById<CheckBox>(R.id.chkOptionNote)!!
    }
}
