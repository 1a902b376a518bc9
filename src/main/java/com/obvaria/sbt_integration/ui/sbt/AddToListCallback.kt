/*
 * Copies the price, currency and currency symbol from the server's reply onto the order. With
 * payment methods, the order is added to the activity's basket and the form is reset for the next
 * one. Without them, the basket is replaced by this single order and booked. A non-successful
 * reply goes to onFailure, which hides the progress bar, enables the button again and shows the
 * connection error.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.sbt.model.Booking
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives the server's price for one order. With payment methods the priced order joins the
 * basket that GoCheckoutActivity pays for; without them it is booked at once.
 */
class AddToListCallback(
    private val booking: OrderBooking,
    private val activity: BookingServiceActivity
) : Callback<Booking> {

    override fun onResponse(call: Call<Booking>, response: Response<Booking>) {
        if (response.isSuccessful) {
            // The body is read three times, so a successful reply must carry one.
            booking.price = response.body()!!.price
            booking.currency = response.body()!!.currency
            booking.currencySymbol = response.body()!!.currencySymbol
            if (BuildConfig.isPaymentMethods) {
                activity.ordersBooking.add(booking)
                activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                activity.findViewById<Button>(R.id.btnAddToList).isEnabled = true
                showSuccessToast(activity, activity.getString(R.string.booking_added_to_list))
                activity.resetFields()
            } else {
                // Clearing first makes insertBookings see only this order.
                activity.ordersBooking.clear()
                activity.ordersBooking.add(booking)
                activity.insertBookings()
            }
        } else onFailure(call, Throwable())
    }

    override fun onFailure(call: Call<Booking>, t: Throwable) {
        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        activity.findViewById<Button>(R.id.btnAddToList).isEnabled = true
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}
