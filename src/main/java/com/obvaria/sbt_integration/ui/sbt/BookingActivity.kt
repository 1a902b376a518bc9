/*
 * Shows a booking form where the user enters a passenger count, picks a trip type, dates, hours
 * and a reason, ticks facilities and sets pick-up and drop-off points on a map, then posts the
 * booking. onCreate builds the spinner labels, starts a one-shot network location request (asking
 * for permission through Dexter if it is not yet granted), loads the facilities list from the API,
 * sets up the spinner and wires the click handlers. The listener stores the first location fix in
 * currentLocation, and onMapReady later uses it to centre the map in the point-picking dialog.
 * Saving in that dialog writes the map's camera centre into the pick-up or drop-off label.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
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
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Spinner labels. Their order matters: position 0 needs only start fields, position 1 also
     * shows and requires end fields, and the type sent to the API is the position plus one.
     */
    lateinit var array: Array<String>
    private var locManager: LocationManager? = null
    /**
     * Stays null until the first fix arrives. The map is centred only if a fix came in before the
     * map became ready.
     */
    private var currentLocation: Location? = null
    private lateinit var mapViewActivity: MapView
    private var gmap: GoogleMap? = null
    /**
     * Output pattern for dates sent to the API: year first, then month and day, with dashes.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Pattern used to parse the text in the date fields. parse throws ParseException when the text
     * does not match it.
     */
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Assigned only after the facilities request succeeds.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Holds the single checkbox of an item_option_note row. The !! makes a layout without that id
     * fail as soon as the holder is built.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val chkOption = view.findViewById<CheckBox>(R.id.chkOptionNote)!!
    }

    /**
     * Replaced by the response body and read by position when rows are bound.
     */
    private var facilities = ArrayList<Facility>()
    /**
     * Ids of the checked facilities, toggled by each row's checkbox listener. It stays empty until
     * the user checks a box.
     */
    private val facilitiesSelected = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking)

        array = arrayOf(
                getString(R.string.inbound_low),
                getString(R.string.in_out)
        )
        locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Zero minimum time and distance ask for a fix as soon as one is available. The listener
        // unregisters itself after the first fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
        } else {
            // When permission is denied, currentLocation stays null and the map dialog opens
            // without centring on the user.
            Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    // The check is repeated so that requestLocationUpdates is only called behind
                    // an explicit permission check. The platform throws SecurityException without
                    // the permission.
                    if (ContextCompat.checkSelfPermission(this@BookingActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
                    }
                }
                override fun onPermissionDenied(response: PermissionDeniedResponse?) {}
                override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
                    // Continues straight to the system prompt without showing any rationale.
                    token?.continuePermissionRequest()
                }
            }).check()
        }

        // array must already be filled here, because setupSpinner builds its adapter from it.
        setupFacilities()
        setupSpinner()

        clicks()
    }

    /**
     * Attaches handlers to the form fields, the close and cancel controls, the request button and
     * the two point pickers.
     */
    private fun clicks() {
        // Each picker writes its result back into the field that was tapped. The request handler
        // later reads that text.
        findViewById<TextView>(R.id.txtDateFrom).setOnClickListener {
            askForDate(this, findViewById<TextView>(R.id.txtDateFrom), R.style.AppThemeDatePickerNote)
        }
        findViewById<TextView>(R.id.txtDateTo).setOnClickListener {
            askForDate(this, findViewById<TextView>(R.id.txtDateTo), R.style.AppThemeDatePickerNote)
        }
        findViewById<TextView>(R.id.txtHourFrom).setOnClickListener {
            askForHour(this, findViewById<TextView>(R.id.txtHourFrom), R.style.AppThemeDatePickerNote)
        }
        findViewById<TextView>(R.id.txtHourTo).setOnClickListener {
            askForHour(this, findViewById<TextView>(R.id.txtHourTo), R.style.AppThemeDatePickerNote)
        }
        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { finish() }
        // Checks run in a fixed order: passenger count, then date and hour for the chosen type,
        // then the reason. The first failed check shows a pink toast and sends nothing. For
        // example, with type position 1, a filled start date and hour but an empty end hour, the
        // user gets select_date_hour and no request is made.
        findViewById<Button>(R.id.btnRequest).setOnClickListener {
            if (findViewById<EditText>(R.id.txtNumber).text.isNotEmpty()) {
                if (findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition == 0) {
                    // The empty branch lets a filled form fall through to the next check.
                    if (findViewById<TextView>(R.id.txtDateFrom).text.isNotEmpty() && findViewById<TextView>(R.id.txtHourFrom).text.isNotEmpty()) {} else {
                        StyleableToast.Builder(this)
                                .text(getString(R.string.select_date_hour))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        return@setOnClickListener
                    }
                }
                if (findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition == 1) {
                    if (findViewById<TextView>(R.id.txtDateFrom).text.isNotEmpty() && findViewById<TextView>(R.id.txtHourFrom).text.isNotEmpty() && findViewById<TextView>(R.id.txtDateTo).text.isNotEmpty() && findViewById<TextView>(R.id.txtHourTo).text.isNotEmpty()) {} else {
                        StyleableToast.Builder(this)
                                .text(getString(R.string.select_date_hour))
                                .textColor(Color.WHITE)
                                .backgroundColor(resources.getColor(R.color.Pink))
                                .show()
                        return@setOnClickListener
                    }
                }
                // A reason is required for both trip types.
                if (findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.isNotEmpty()) {
                    if (findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition == 0) {
                        // Position 0 sends empty strings for the end date and hour.
                        buildApiClient(this)!!.postSendBooking(
                            Integer.parseInt(findViewById<EditText>(R.id.txtNumber).text.toString()),
                            findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition + 1, // spinner position 0 maps to type 1
                            simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.txtDateFrom).text.toString())),
                            findViewById<TextView>(R.id.txtHourFrom).text.toString(),
                            "", "", // no return date and hour
                            findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.toString()
                        ).enqueue(bookingCallback())
                    } else {
                        // Every other position converts both dates from the form pattern to the
                        // API pattern.
                        buildApiClient(this)!!.postSendBooking(
                            Integer.parseInt(findViewById<EditText>(R.id.txtNumber).text.toString()),
                            findViewById<Spinner>(R.id.spnSelectType).selectedItemPosition + 1, // spinner position 0 maps to type 1
                            simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.txtDateFrom).text.toString())),
                            findViewById<TextView>(R.id.txtHourFrom).text.toString(),
                            simpleDB.format(simpleNormal.parse(findViewById<TextView>(R.id.txtDateTo).text.toString())),
                            findViewById<TextView>(R.id.txtHourTo).text.toString(),
                            findViewById<EditText>(R.id.txtReasonChangeRouteSbt).text.toString()
                        ).enqueue(bookingCallback())
                    }
                } else {
                    StyleableToast.Builder(this)
                            .text(getString(R.string.you_write_observation))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                }
            } else {
                StyleableToast.Builder(this)
                        .text(getString(R.string.must_number_passengers))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }
        }

        // Renews the location request when permission is granted. The dialog opens at once, so a
        // fix that arrives after the map is ready does not move the camera.
        findViewById<ImageView>(R.id.imgPickUp).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
            }
            // The title is also what btnSave compares against to decide which label to fill.
            showDialogPick(getString(R.string.pick_up_point_low))
        }

        findViewById<ImageView>(R.id.imgPickDown).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, locationListener)
            }
            showDialogPick(getString(R.string.drop_off_point_low))
        }
    }

    /**
     * Closes the screen only on a successful HTTP response. A non-success status or a network
     * failure leaves the form open with no message.
     */
    private fun <T> bookingCallback(): Callback<T> =
        object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    finish()
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {}
        }

    override fun onDestroy() {
        // Unregisters the listener in case no fix ever arrived, so it does not outlive the
        // activity.
        locManager?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * One-shot listener: it keeps the first fix and then stops further updates.
     */
    private val locationListener: LocationListener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                currentLocation = location
                locManager?.removeUpdates(this)
            }

            override fun onProviderDisabled(provider: String) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onStatusChanged(
                provider: String,
                status: Int,
                extras: Bundle
            ) {}
        }

    /**
     * Keeps the map for the search and save handlers. With a known fix, the camera animates there
     * at zoom 14. Otherwise the map keeps its default camera.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmap = googleMap
        val location = currentLocation
        if (location != null) {
            gmap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude, location.longitude),
                    14f
                )
            )
        }
    }

    /**
     * Builds a fresh map dialog on each call and reassigns mapViewActivity to the new MapView.
     */
    private fun showDialogPick(title: String) {
        val dialog = Dialog(this@BookingActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_pick_coordinates)
        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val txtAddress = dialog.findViewById<EditText>(R.id.txtAddress)
        val btnSave = dialog.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnSave)
        mapViewActivity = dialog.findViewById(com.obvaria.sbt_integration.brighton.R.id.mapView) as MapView
        val imgSearch = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgSearch)

        val txtPickDropOff = dialog.findViewById<TextView>(R.id.textView33)
        txtPickDropOff.text = title

        MapsInitializer.initialize(this)
        // The dialog hosts the MapView directly, so its lifecycle is driven by hand: onCreate,
        // then onResume, then getMapAsync. Dismissal later calls onPause and onDestroy.
        mapViewActivity.onCreate(dialog.onSaveInstanceState())
        mapViewActivity.onResume()
        mapViewActivity.getMapAsync(this@BookingActivity)
        // Captures this dialog's MapView, so dismissal tears down this one even after the field
        // has moved on to a newer dialog.
        val dialogMapView = mapViewActivity
        dialog.setOnDismissListener {
            dialogMapView.onPause()
            dialogMapView.onDestroy()
            // Clears gmap, so search and save no longer act on the destroyed map.
            gmap = null
        }

        // These hold only the last geocode result. Saving reads the camera target instead, so
        // panning the map after a search changes what is saved.
        var lat = 0.0
        var long = 0.0
        imgClose.setOnClickListener { dialog.dismiss() }
        imgSearch.setOnClickListener {
            if (txtAddress.text.isNotEmpty()) {
                val geocoder = Geocoder(this@BookingActivity)
                // Only the first match is requested. No match leaves the camera where it is; a
                // failed lookup says so.
                val list = try {
                    geocoder.getFromLocationName(
                        txtAddress.text.toString(), 1
                    )
                } catch (e: IOException) {
                    StyleableToast.Builder(this@BookingActivity)
                            .text(getString(R.string.connect_error))
                            .textColor(Color.WHITE)
                            .backgroundColor(resources.getColor(R.color.Pink))
                            .show()
                    return@setOnClickListener
                }
                if (!list.isNullOrEmpty()) {
                    lat = list[0].latitude
                    long = list[0].longitude
                    gmap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, long), 14f))
                }
            } else {
                StyleableToast.Builder(this@BookingActivity)
                        .text(getString(R.string.all_fields))
                        .textColor(Color.WHITE)
                        .backgroundColor(resources.getColor(R.color.Pink))
                        .show()
            }
        }
        // Formats the camera centre with %f, which gives six decimals. For example, a latitude of
        // 40.5 becomes "40.500000".
        btnSave.setOnClickListener {
            val coord = gmap?.cameraPosition?.target
            // Only an exact match with the pick-up title fills the pick-up label. Any other title
            // fills the drop-off label.
            if (title == getString(R.string.pick_up_point_low)) {
                findViewById<TextView>(R.id.lblPickUpLatLong).text =
                    String.format("%f, %f", coord?.latitude, coord?.longitude)
            } else {
                findViewById<TextView>(R.id.lblPickDownLatLong).text =
                    String.format("%f, %f", coord?.latitude, coord?.longitude)
            }
            dialog.dismiss()
        }
        dialog.show()
        // Window attributes are set after show() so the dialog spans the full width. The
        // transparent background lets the layout's own background show instead.
        val window = dialog.window
        val lp = window!!.attributes
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Uses item_student_bus for both the closed spinner and its drop-down rows.
     */
    private fun setupSpinner() {
        val adapter = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, array)
        adapter.setDropDownViewResource(R.layout.item_student_bus)
        // The listener is set before the adapter. The spinner reports its initial position 0 once
        // it is laid out, which hides the end-date label, date and hour at start.
        findViewById<Spinner>(R.id.spnSelectType).onItemSelectedListener = object : 
        AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                if (pos == 0) {
                    findViewById<TextView>(R.id.lblDateTo).visibility = View.GONE
                    findViewById<TextView>(R.id.txtDateTo).visibility = View.GONE
                    findViewById<TextView>(R.id.txtHourTo).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.lblDateTo).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtDateTo).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtHourTo).visibility = View.VISIBLE
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Spinner>(R.id.spnSelectType).adapter = adapter
    }

    /**
     * Fetches the facilities and builds the checkbox list only when the call succeeds. A failed
     * call or a null client leaves the list empty.
     */
    private fun setupFacilities() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyFacilities).layoutManager = linearLayoutManager
        val call = buildApiClient(this)?.getFacilities()
        call?.enqueue(object : Callback<ArrayList<Facility>> {
            override fun onResponse(call: Call<ArrayList<Facility>>, response: Response<ArrayList<Facility>>) {
                if (response.isSuccessful) {
                    facilities = response.body()!!
                    mAdapter = object : RecyclerAdapter<ViewHolderImpl>(facilities as Collection<ViewHolderImpl>,
                            R.layout.item_option_note, ViewHolderImpl::class.java) {
                        override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                            viewHolder.chkOption.text = facilities[position].name
                            // A recycled box shows its own facility's state, set before the listener
                            // so that the change is not recorded.
                            viewHolder.chkOption.setOnCheckedChangeListener(null)
                            viewHolder.chkOption.isChecked = facilitiesSelected.contains(facilities[position].idFacility)
                            // Toggles by membership rather than by the checked flag. This stays in
                            // step because isChecked was already set from the list above. For
                            // example, checking the box of a facility whose id is 7 adds 7, and
                            // unchecking it removes 7.
                            viewHolder.chkOption.setOnCheckedChangeListener { _, _ ->
                                if (facilitiesSelected.contains(facilities[position].idFacility)) {
                                    facilitiesSelected.remove(facilities[position].idFacility)
                                } else {
                                    facilitiesSelected.add(facilities[position].idFacility)
                                }
                            }
                        }
                    }
                    // Attached only here, so the list shows nothing until the response arrives.
                    findViewById<RecyclerView>(R.id.recyFacilities).adapter = mAdapter
                }
            }
            override fun onFailure(call: Call<ArrayList<Facility>>, t: Throwable) {}
        })
    }
}
