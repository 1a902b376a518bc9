package com.obvaria.sbt_integration.ui.sbt

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Handles the seat check before an order is added (BookingRGSActivity) or paid for
 * (GoCheckoutActivity). An empty list means every chosen route still has seats; any entries are
 * the ids of the routes that have none.
 */
class CheckCapacityCallback(private val activity: AppCompatActivity) : Callback<ArrayList<Int>> {

    override fun onResponse(call: Call<ArrayList<Int>>, response: Response<ArrayList<Int>>) {
        if (activity is GoCheckoutActivity) {
            if (response.isSuccessful) checkout(activity, response.body()!!)
            else showFailToast(activity, activity.getString(R.string.connect_error))
            return
        }
        activity as BookingRGSActivity
        if (response.isSuccessful) {
            if (response.body()!!.isEmpty()) {
                activity.addOrder(activity.orderBookings)
            } else
                showFailToast(activity,"There are no seats available for any chosen route")
        } else showFailToast(activity, activity.getString(R.string.connect_error))
        // Runs after success and error responses alike, so the Go button is usable again after any
        // reply.
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnGo).isEnabled = true
    }

    /**
     * Every route has seats: the orders go to payment with the basket total. Otherwise the orders
     * on full routes are highlighted.
     */
    private fun checkout(activity: GoCheckoutActivity, idRoutesNoCapacity: ArrayList<Int>) {
        if (idRoutesNoCapacity.isEmpty()) {
            val intent = Intent(activity, PaymentActivity::class.java)
            intent.putExtra("price", activity.totalPrice)
            intent.putExtra("currency", activity.currency)
            intent.putExtra("currencySymbol", activity.currencySymbol)
            intent.putExtra("code", "free")
            intent.putExtra("idBuy", 1)
            intent.putExtra("orderBookings", activity.ordersBooking)
            intent.putExtra("newCredit", -1.0)
            activity.startActivity(intent)
        } else {
            activity.idRoutesNoCapacity = idRoutesNoCapacity
            activity.drawOrders()
            showFailToast(activity, "There are no seats available for any chosen route")
        }
    }

    override fun onFailure(call: Call<ArrayList<Int>>, t: Throwable) {
        val message= activity.getString(R.string.connect_error)
        showFailToast(activity,message)
        if (activity is GoCheckoutActivity) return
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnGo).isEnabled = true
    }
}
