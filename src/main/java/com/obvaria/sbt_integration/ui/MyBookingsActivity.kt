/*
 * Shows the user's VTC bookings from the server in a list, where each booking can be cancelled or
 * added to the device calendar, and starts new bookings. onCreate wires the buttons, builds an
 * adapter over the still-empty allBookings through drawBookings, and only then calls
 * downloadBookings, whose notifyDataSetChanged needs the lateinit mAdapter already set. A
 * successful download replaces allBookings with a new list and rebuilds the adapter, because the
 * old adapter still holds the previous list object. A cancel response of any kind, or an OK result
 * from BookVehicleVtcActivity, triggers another full download.
 */
package com.obvaria.sbt_integration.ui

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.provider.CalendarContract
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.BookingVTC
import com.obvaria.sbt_integration.ui.sbt.BookVehicleVtcActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import es.alesagal.recycleradapter.RecyclerAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.android.synthetic.main.activity_my_bookings.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyBookingsActivity : AppCompatActivity() {

    /**
     * Replaced by every drawBookings call and bound to whichever allBookings object existed at
     * that moment.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    /**
     * Parses the server's dateFrom and dateTo strings. simplePretty then shows the parsed Date as
     * day/month/year and hours:minutes, dropping the seconds.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val simplePretty = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    /**
     * Backs the current adapter and is indexed by row position in every binding and click handler.
     */
    private var allBookings: ArrayList<BookingVTC> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookings)

        clicks()

        recyBookings.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        drawBookings()
        downloadBookings()
    }

    fun downloadBookings() {
        progressBar.visibility = View.VISIBLE
        // Clearing the list the adapter still holds removes the old rows while the request runs.
        allBookings.clear()
        mAdapter.notifyDataSetChanged()
        // If buildApiClient returns null, call is null and nothing is enqueued.
        val call = buildApiClient(this)?.getVtcBookings()
        call?.enqueue(object : Callback<ArrayList<BookingVTC>> {
            override fun onResponse(call: Call<ArrayList<BookingVTC>>, response: Response<ArrayList<BookingVTC>>) {
                progressBar.visibility = View.GONE

                // A non-success response only hides the progress bar, so the list stays cleared
                // and the empty label is left as it was.
                if (response.isSuccessful) {
                    // The list from the body becomes a new object that the current adapter does
                    // not see, so drawBookings below builds one that does.
                    allBookings = response.body()!!

                    lblEmptyBookings.visibility = if (allBookings.isEmpty()) View.VISIBLE else View.GONE

                    drawBookings()
                }
            }

            override fun onFailure(call: Call<ArrayList<BookingVTC>>, t: Throwable) {
                showFailToast(this@MyBookingsActivity, this@MyBookingsActivity.getString(R.string.connect_error))
                progressBar.visibility = View.GONE
            }
        })
    }

    private fun drawBookings() {

        // Each binding reads allBookings[position] directly. The row's fields and the click
        // handlers therefore use whatever list the activity holds when they run.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(allBookings, R.layout.item_bookingvtc, ViewHolderImpl::class.java) {

            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {

                // Only "cancelled" hides the cancel button. Any other status, including unknown
                // ones, shows it.
                viewHolder.btnCancel.visibility = if (allBookings[position].status == "cancelled") View.GONE else View.VISIBLE

                viewHolder.lblFrom.text = allBookings[position].addressFrom
                viewHolder.lblTo.text = allBookings[position].addressTo
                // Both ends are parsed from the server format and reformatted, giving text such as
                // "start - end" in dd/MM/yyyy HH:mm form.
                viewHolder.lblDate.text = "${simplePretty.format(simpleDB.parse(allBookings[position].dateFrom))} - ${simplePretty.format(simpleDB.parse(allBookings[position].dateTo))}"
                // A "£" symbol puts the sign first, as in £12.50. Every other symbol is shown in
                // euros after the amount, as in 12.50 €.
                if (allBookings[position].symbol == "£") viewHolder.lblPrice.text = String.format("£%.2f", allBookings[position].price) else viewHolder.lblPrice.text = String.format("%.2f €", allBookings[position].price)

                // Only these three statuses set the label's text and colour. Any other status
                // leaves the label as it was.
                when (allBookings[position].status) {
                    "accepted" -> {
                        viewHolder.lblStatus.setTextColor(Color.parseColor("#34C759"))
                        viewHolder.lblStatus.text = getString(R.string.accepted_vtc)
                    }
                    "pending" -> {
                        viewHolder.lblStatus.setTextColor(Color.parseColor("#FF9500"))
                        viewHolder.lblStatus.text = getString(R.string.pending_low)
                    }
                    "cancelled" -> {
                        viewHolder.lblStatus.setTextColor(Color.parseColor("#CC0000"))
                        viewHolder.lblStatus.text = getString(R.string.cancelled)
                    }
                }

                // Sends a cancel for this row's booking id. Any HTTP response, success or error,
                // reloads the whole list; only a network failure shows the connection error.
                viewHolder.btnCancel.setOnClickListener {
                    progressBar.visibility = View.VISIBLE
                    val call = buildApiClient(this@MyBookingsActivity)?.cancelVtcBooking(allBookings[position].idVtcBooking)

                    call?.enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            progressBar.visibility = View.GONE
                            downloadBookings()
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            showFailToast(this@MyBookingsActivity, getString(R.string.connect_error))
                            progressBar.visibility = View.GONE
                        }
                    })
                }

                viewHolder.imgAddCalendar.setOnClickListener {
                    // Dexter asks for WRITE_CALENDAR, and READ_CALENDAR to find the user's calendar,
                    // at runtime, and the event is inserted once both are granted.
                    Dexter.withActivity(this@MyBookingsActivity)
                        .withPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
                        .withListener(object : MultiplePermissionsListener {
                            // Both permissions must be granted; if either is denied, nothing is
                            // added and no message is shown.
                            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                                if (report.areAllPermissionsGranted()) {
                                    addToCalendar(simpleDB.parse(allBookings[position].dateFrom), simpleDB.parse(allBookings[position].dateTo))
                                }
                            }

                            // Continuing lets the system permission dialog appear again without a
                            // custom explanation first.
                            override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                                token.continuePermissionRequest()
                            }
                        })
                        .check()
                }
            }
        }
        recyBookings.adapter = mAdapter
    }

    /**
     * Creates a calendar event spanning the booking in the user's calendar: the primary one, else
     * the first that takes events. DTSTART and DTEND are epoch milliseconds taken from the parsed
     * dates.
     */
    fun addToCalendar(dateFrom: Date, dateTo: Date) {
        val cr: ContentResolver? = getContentResolver()
        // Only calendars with access of at least contributor level are queried. use closes the
        // cursor, and an empty result gives a null id.
        val calendarId = cr?.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
            "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?", arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
            "${CalendarContract.Calendars.IS_PRIMARY} DESC")?.use { if (it.moveToFirst()) it.getLong(0) else null }
        val values = ContentValues()
        values.put(CalendarContract.Events.DTSTART, dateFrom.time)
        values.put(CalendarContract.Events.DTEND, dateTo.time)
        // The event is titled "Booking from SBT" and gets an empty description, so no booking
        // details beyond the times are stored.
        values.put(CalendarContract.Events.TITLE, "Booking from SBT")
        values.put(CalendarContract.Events.DESCRIPTION, "")
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
        // The device's default time zone matches the zone that simpleDB used to parse the dates.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        // Inserting into CalendarContract requires WRITE_CALENDAR to be granted. It is checked
        // again here before the insert, which needs a calendar and succeeds only with a new row.
        if (ContextCompat.checkSelfPermission(this@MyBookingsActivity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            calendarId != null && cr?.insert(CalendarContract.Events.CONTENT_URI, values) != null) {
            showSuccessToast(this@MyBookingsActivity, "Booking added to calendar phone")

        } else {
            showFailToast(this@MyBookingsActivity, "Error adding booking")
        }
    }

    private fun clicks() {
        imgClose.setOnClickListener {
            finish()
        }
        // A new ride request; the list reloads once the server holds it.
        btnNewBooking.setOnClickListener {
            // Request code 1 is the one onActivityResult checks before reloading.
            startActivityForResult(Intent(this, BookVehicleVtcActivity::class.java), 1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed new booking, or any other request code, leaves the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) downloadBookings()
    }

    /**
     * Holds the views of one item_bookingvtc row. The cancel control is a TextView with the id
     * lblCancelBooking.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblFrom: TextView = view.findViewById(R.id.lblFrom)
        val lblTo: TextView = view.findViewById(R.id.lblTo)
        val lblDate: TextView = view.findViewById(R.id.lblDate)
        val lblStatus: TextView = view.findViewById(R.id.lblStatus)
        val lblPrice: TextView = view.findViewById(R.id.lblPrice)
        val btnCancel: TextView = view.findViewById(R.id.lblCancelBooking)
        val imgAddCalendar: ImageView = view.findViewById(R.id.imgAddCalendar)
    }
}
