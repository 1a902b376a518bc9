/*
 * Handles the server reply to the availability check run before payment from the confirmation
 * dialog. Both callbacks first hide the progress bar and re-enable the payment button so the user
 * can try again. A successful reply with an empty list opens PaymentActivity with the orders and a
 * price taken from the totals that CartAdapter keeps on the activity. Any other result ends in a
 * failure toast.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * finalOrders is read when the reply arrives, so the list sent is the one current at that moment.
 */
class PaymentCallback(
    private val dialogConfirm: Dialog,
    private val activity: BookingRGSActivity,
    private val finalOrders: ArrayList<OrderBooking>
) :
    Callback<ArrayList<Int>> {

    override fun onResponse(call: Call<ArrayList<Int>>, response: Response<ArrayList<Int>>) {
        dialogConfirm.findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.GONE
        dialogConfirm.findViewById<Button>(R.id.btnGoPayment).isEnabled = true
        // Precondition: a successful response carries a non-null body.
        if (response.isSuccessful) {
            // An empty list is the go-ahead, and a non-empty one is reported as no seats on a
            // chosen route.
            if (response.body()!!.isEmpty()) {
                val intent = Intent(activity, PaymentActivity::class.java)
                intent.putExtra("currency", "gbp")
                intent.putExtra("currencySymbol", "\u00A3")
                intent.putExtra("code", "free")
                intent.putExtra("idBuy", 1)
                intent.putExtra("orderBookings", finalOrders)
                // A hidden credit label means no credit was applied, so the full totalDialog is
                // sent with newCredit -1.0. A visible label sends the credited total and the
                // remaining credit that were computed when the label was set.
                if (dialogConfirm.findViewById<TextView>(R.id.lblCredit).visibility == View.GONE) {
                    intent.putExtra("price", activity.totalDialog)
                    intent.putExtra("newCredit", -1.0)
                } else {
                    intent.putExtra("price", activity.totalWithCredit)
                    intent.putExtra("newCredit", activity.newCredit)
                }
                activity.startActivity(intent)
            } else
                showFailToast(activity,"There are no seats available for any chosen route")
        } else {
            showFailToast(activity, activity.getString(R.string.connect_error))
        }
    }

    override fun onFailure(call: Call<ArrayList<Int>>, t: Throwable) {
        dialogConfirm.findViewById<ProgressBar>(R.id.progressBar).visibility =
            View.GONE
        dialogConfirm.findViewById<Button>(R.id.btnGoPayment).isEnabled = true
        val message= activity.getString(R.string.connect_error)
        showFailToast(activity,message)
    }
}
