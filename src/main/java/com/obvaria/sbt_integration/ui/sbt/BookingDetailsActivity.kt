/*
 * Shows one Booking from the launching intent: passenger count, trip type, reformatted dates,
 * observation and price. It also sets which actions the screen offers from the booking's active
 * and paid flags. onCreate stores the booking before setupBooking fills the views and wires the
 * buttons, so every later step reads that field. Active unpaid bookings hand off to
 * PaymentActivity, and paid ones expose an export link opened in an external viewer. A pay dialog
 * is also defined; it posts the payment through the API client and closes the screen on success.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.buildApiClient
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.android.synthetic.main.activity_booking_details.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BookingDetailsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, but members still read it through safe calls or non-null assertions.
     */
    var booking: Booking? = null
    /**
     * Parses the server's timestamp form; simpleNormal then renders the same instant for display
     * without seconds.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    var simpleNormal = SimpleDateFormat("dd/MM/yyyy HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_details)

        // The intent must carry a Booking under "booking"; without one the non-null cast throws
        // before anything is shown.
        booking = intent.getSerializableExtra("booking") as Booking
        setupBooking()
        clicks()
    }

    private fun clicks() {
        imgClose.setOnClickListener { finish() }
    }

    private fun setupBooking() {
        lblNumPass.text = booking?.numPassenger.toString()
        // Type 1 shows the inbound-only label, and any other value or a missing booking shows the
        // inbound-and-outbound label.
        lblType.text = if (booking != null && booking!!.type == 1) {
            getString(R.string.inbound_low)
        } else getString(R.string.in_out)
        lblDateHourFrom.text = simpleNormal.format(simpleDB.parse(booking?.dateInbound))
        // A zero date means the booking has no return trip
        if (booking?.dateOutbound != "0000-00-00 00:00:00") {
            lblDateHourTo.text = simpleNormal.format(simpleDB.parse(booking?.dateOutbound))
        } else {
            lblDateHourTo.visibility = View.GONE
            lblDateTo.visibility = View.GONE
        }

        txtReasonChangeRouteSbt.text = booking?.observation

        // Inactive wins over paid: an inactive booking loses its request button whatever its paid
        // flag. An active unpaid booking keeps the button enabled.
        if (booking != null) {
            if (booking!!.active == 0) {
                btnRequest.visibility = View.GONE
            } else if (booking!!.paid == 1){
                btnRequest.isEnabled = false
                btnRequest.backgroundTintList = getColorStateList(R.color.Grey)
                lblPay.text = getString(R.string.paid)
                imgExcel.visibility = View.VISIBLE
            }
        }

        imgExcel.setOnClickListener {
            // The booking id and token go as query parameters on the API base URL. The icon only
            // becomes visible in the paid branch above.
            val url = "${BuildConfig.API_URL}getUsersExcel?idBooking=${booking?.idBooking}&token=${booking?.token}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        }

        // A total of 120 with currency symbol € reads "120 €".
        lblTotalPrice.text = StringBuilder().append(booking?.total).append(" ").append(booking?.currencySymbol).toString()

        // Inactive bookings hide the price and the label beside it, and show the observation in
        // red as the main text.
        if(booking != null && booking!!.active == 0){
            lblTotalPrice.visibility = View.GONE
            textView20.visibility = View.GONE
            txtReasonChangeRouteSbt.setTextColor(getColor(R.color.Red))
        }

        btnRequest.setOnClickListener{
            val intent = Intent(this, PaymentActivity::class.java).apply {
                putExtra("price", booking?.total)
                putExtra("currency", booking?.currency)
                putExtra("currencySymbol", booking?.currencySymbol)
                // The fixed code and idBuy tell PaymentActivity what is being paid for. The price
                // and currency fields come straight from the booking.
                putExtra("code", "bookingCorporate")
                putExtra("idBuy", booking?.idBooking)
            }
            startActivity(intent)

        }
    }

    private fun showPayDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_pay_booking)

        val imgClose = dialog.findViewById<ImageView>(com.obvaria.sbt_integration.brighton.R.id.imgClose)
        val button = dialog.findViewById<Button>(com.obvaria.sbt_integration.brighton.R.id.btnSend)

        button.setOnClickListener {
            // The non-null assertion throws if the booking or its id is null. An unsuccessful
            // response or a failed call leaves the dialog open.
            val service = buildApiClient(this@BookingDetailsActivity)?.postPayBooking(idBooking = booking?.idBooking!!)
            service?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.isSuccessful) {
                        finish()
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                }
            })
        }

        imgClose.setOnClickListener { dialog.dismiss() }

        dialog.show()

        // The window is sized after show(): full width, height wrapping the content. The changed
        // attributes are written back so the shown window takes them.
        dialog.window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = dialog.window!!.attributes
        // A transparent window background lets the dialog layout's own background show instead of
        // the default frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


}
