/*
 * Binds each cart row of the booking-confirmation dialog and lets the user remove an order from
 * it. Rows read from activity.finalOrdersBooking by position rather than from the list given to
 * the constructor, so the two must stay in step for positions to match. A trash tap changes that
 * activity list, recomputes activity.totalDialog and the credit fields that PaymentCallback later
 * reads, refreshes the dialog's recycler and labels, and updates the cart badge in the activity.
 * It closes the dialog once no order is left.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.OrderBookingExtend
import com.obvaria.sbt_integration.utils.userLogged
import es.alesagal.recycleradapter.RecyclerAdapter

class CartAdapter(
    private val activity: BookingRGSActivity,
    private val dialogConfirm: Dialog,
    list: ArrayList<OrderBookingExtend>,
    c: Class<BookingRGSActivity.ViewHolderCart>
) : RecyclerAdapter<BookingRGSActivity.ViewHolderCart>(list, R.layout.item_cart_rgs, c) {

    override fun onBindViewHolder(viewHolderCart: BookingRGSActivity.ViewHolderCart, pos: Int) {
        // Precondition: each entry holds at least one inner order, and the row shows only the
        // first one's child.
        viewHolderCart.lblStudentSingleOrder.text = activity.finalOrdersBooking[pos].orders[0].child
        // Produces for example "Total: £12.50" for a price of 12.5, with %.2f rounding to two
        // decimals.
        viewHolderCart.lblTotalSingleOrder.text =
            String.format(
                "%s%.2f",
                "Total: " + String.format("%s", "\u00A3"),
                activity.finalOrdersBooking[pos].price
            )
        viewHolderCart.lblRouteSingleOrder.text = activity.finalOrdersBooking[pos].route

        viewHolderCart.lblOptionSingleOrder.text = activity.finalOrdersBooking[pos].option
        // An empty string means a part is absent, and the four branches join only the parts
        // present. With shuttlePM "PM", typeRoute "Return" and days "Mon" the text is "PM | Return
        // | Mon", while an empty shuttlePM gives "Return Mon".
        when {
            activity.finalOrdersBooking[pos].shuttlePM == "" && activity.finalOrdersBooking[pos].typeRoute == "" -> {
                viewHolderCart.lblExtraInfo.text = activity.finalOrdersBooking[pos].days

            }
            activity.finalOrdersBooking[pos].shuttlePM == "" && activity.finalOrdersBooking[pos].typeRoute != "" -> {
                viewHolderCart.lblExtraInfo.text =
                    activity.finalOrdersBooking[pos].typeRoute + " " + activity.finalOrdersBooking[pos].days
            }
            activity.finalOrdersBooking[pos].shuttlePM != "" && activity.finalOrdersBooking[pos].typeRoute == "" -> {
                viewHolderCart.lblExtraInfo.text =
                    activity.finalOrdersBooking[pos].shuttlePM + " " + activity.finalOrdersBooking[pos].days

            }
            else -> {
                viewHolderCart.lblExtraInfo.text =
                    activity.finalOrdersBooking[pos].shuttlePM + " | " + activity.finalOrdersBooking[pos].typeRoute + " | " + activity.finalOrdersBooking[pos].days
            }
        }

        viewHolderCart.imgTrash.setOnClickListener {
            // Removes the entry from the activity's list, which is the same list every row binding
            // reads.
            activity.finalOrdersBooking.removeAt(pos)
            if (activity.finalOrdersBooking.isNotEmpty()) {
                // All rows rebind against the shortened list, so the positions they capture shift
                // down past the removed entry.
                dialogConfirm.findViewById<RecyclerView>(R.id.recyOrdersRGS).adapter?.notifyDataSetChanged()
                // The total is rebuilt by summing the remaining prices from zero rather than by
                // subtracting the removed one.
                activity.totalDialog = 0.0
                for (order in activity.finalOrdersBooking) {
                    activity.totalDialog += order.price
                }
                dialogConfirm.findViewById<TextView>(R.id.lblTotal).text =
                    String.format("%s%.2f", "Total: " + String.format("%s", "\u00A3"), activity.totalDialog)
                // Credit applies only for a logged-in user with positive credit. A total of 20.00
                // with credit 5.00 gives totalWithCredit 15.00 and newCredit 0, while a total of
                // 3.00 gives totalWithCredit 0 and newCredit 2.00.
                if (userLogged != null && userLogged!!.credit > 0) {
                    val credit = userLogged!!.credit
                    activity.totalWithCredit =
                        if (activity.totalDialog - credit < 0) 0.toDouble() else activity.totalDialog - credit
                    activity.newCredit = if (activity.totalDialog >= credit) 0.toDouble() else credit - activity.totalDialog
                    // Renders for example "-£5.00 credit = £15.00". PaymentCallback checks whether
                    // this label is visible to choose between the plain and the credited price.
                    dialogConfirm.findViewById<TextView>(R.id.lblCredit).text =
                        String.format(
                            "%s-%s%.2f%s%.2f",
                            "",
                            "\u00A3",
                            credit,
                            " credit = \u00A3",
                            activity.totalWithCredit
                        )
                    dialogConfirm.findViewById<TextView>(R.id.lblCredit).visibility =
                        View.VISIBLE
                }
            }
            // The cart icon and count badge are hidden when the cart empties and shown otherwise,
            // and the count text is updated in both cases.
            if (activity.finalOrdersBooking.isEmpty()) {
                activity.findViewById<ImageView>(R.id.imgCart).visibility = View.GONE
                activity.findViewById<TextView>(R.id.lblNumberOrders).visibility =
                    View.GONE
            } else {
                activity.findViewById<ImageView>(R.id.imgCart).visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.lblNumberOrders).visibility =
                    View.VISIBLE
            }
            activity.findViewById<TextView>(R.id.lblNumberOrders).text =
                activity.finalOrdersBooking.size.toString() + ""
            // The dialog closes last, after the activity views already reflect the empty cart.
            if (activity.finalOrdersBooking.isEmpty())
                dialogConfirm.dismiss()
        }
    }
}
