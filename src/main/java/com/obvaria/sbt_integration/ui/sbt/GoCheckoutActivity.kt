/*
 * Shows a checkout list of route bookings received through the "orderRoutes" extra, lets the user
 * delete entries, and submits the remaining bookings for a capacity check. onCreate reads the
 * list, prepares the RecyclerView, then drawOrders attaches an adapter that binds each order and
 * refreshes the total label. The one ordersBooking list is shared by the adapter, the confirm
 * button and both exit paths, so deletions made here are handed back to the caller as the activity
 * result. Confirm flattens the list into indexed form keys and passes the response to
 * CheckCapacityCallback.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import es.alesagal.recycleradapter.RecyclerAdapter

class GoCheckoutActivity : AppCompatActivity() {

    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Reset at the start of drawOrders and recomputed from the whole list on every row bind.
     */
    var totalPrice = 0.00
    var ordersBooking: ArrayList<OrderBooking> = arrayListOf()
    /**
     * These two fields are overwritten by each bound row, so they hold the values of the last row
     * bound.
     */
    var currency = ""
    var currencySymbol = ""
    /**
     * Route ids whose rows are drawn with a tinted background; read on each bind.
     */
    var idRoutesNoCapacity: ArrayList<Int> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_checkout)

        // The caller must supply this extra, since a missing value makes the cast to a non-null
        // list throw.
        ordersBooking = intent.getSerializableExtra("orderRoutes") as ArrayList<OrderBooking>

        // Layout manager and divider are set once here; drawOrders only installs the adapter.
        setupRecycler()

        drawOrders()

        // Closing returns the possibly shortened list with RESULT_OK so the caller can sync its
        // selection.
        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            val intent = Intent()
            intent.putExtra("orderRoutes", ordersBooking)
            setResult(RESULT_OK, intent)
            finish()
        }

        // With no orders no row is bound, so the total label would otherwise keep its layout text.
        if(ordersBooking.isEmpty()) findViewById<TextView>(R.id.lblPriceTotal).text = "Total: 0.0"

        findViewById<Button>(R.id.btnConfirm).setOnClickListener{
            if(ordersBooking.isNotEmpty()) {
                val map: HashMap<String, String> = hashMapOf()
                // For two orders this yields 14 keys, from bookings[0][idStudent] to
                // bookings[1][days].
                for ((index, order) in ordersBooking.withIndex()) {
                    map["bookings[$index][idStudent]"] = order.idStudent.toString()
                    map["bookings[$index][period]"] = order.typeDate
                    map["bookings[$index][date]"] = order.date
                    map["bookings[$index][postcode]"] = order.postcode
                    map["bookings[$index][idRoute]"] = order.idRoute.toString()
                    map["bookings[$index][idStop]"] = order.idStop.toString()
                    map["bookings[$index][days]"] = order.weekDays
                }

                // If buildApiClient returns null, no request is sent and no message is shown.
                val call = buildApiClient(this)?.postCheckCapacityPayment(map)
                call?.enqueue(CheckCapacityCallback(this@GoCheckoutActivity))
            } else showFailToast(this@GoCheckoutActivity, getString(R.string.you_must_select_route))
        }
    }

    @SuppressLint("SetTextI18n")
    fun drawOrders(){
        totalPrice = 0.00

        // The adapter is built over the same ordersBooking list, so removals in the delete handler
        // are seen on the next rebind.
        mAdapter = object: RecyclerAdapter<ViewHolderImpl>(ordersBooking, R.layout.item_order_checkout, ViewHolderImpl::class.java){

            override fun onBindViewHolder(vh: ViewHolderImpl, position: Int) {
                vh.lblChild.text = ordersBooking[position].child
                vh.lblData.text =
                    if(ordersBooking[position].typeDate == "date") {
                        ordersBooking[position].date
                        String.format(getString(R.string.route_in_stop_per), ordersBooking[position].route, ordersBooking[position].stop)
                    }
                    else String.format(getString(R.string.route_in_stop_per), ordersBooking[position].route, ordersBooking[position].stop)

                currency = ordersBooking[position].currency
                currencySymbol = ordersBooking[position].currencySymbol

                // The pound sign goes before the amount, any other symbol after it: 12.5 gives
                // "£12.50" or "12.50 €".
                vh.lblPrice.text =
                    if(ordersBooking[position].currencySymbol == "£") String.format("%s%.2f", "£", ordersBooking[position].price)
                    else String.format("%.2f %s", ordersBooking[position].price, ordersBooking[position].currencySymbol)

                // The total is the sum of every order's price in the list, whichever row is bound.
                totalPrice = ordersBooking.sumOf { it.price.toDouble() }

                // The total label uses the currency symbol of the row being bound, with the same
                // placement rule as the row price.
                findViewById<TextView>(R.id.lblPriceTotal).text =
                    if(ordersBooking[position].currencySymbol == "£") String.format("%s %s%.2f", getString(R.string.total), "£", totalPrice)
                    else String.format("%s %.2f %s", getString(R.string.total), totalPrice, ordersBooking[position].currencySymbol)

                // notifyDataSetChanged rebinds every remaining row, which recomputes and redraws
                // the total; an empty list binds nothing, hence the fixed text.
                vh.imgDelete.setOnClickListener{
                    ordersBooking.removeAt(position)
                    totalPrice = 0.00
                    if(ordersBooking.isEmpty()) findViewById<TextView>(R.id.lblPriceTotal).text = "Total: 0.0"

                    notifyDataSetChanged()
                }

                // Highlight orders whose route has no remaining capacity
                if(idRoutesNoCapacity.contains(ordersBooking[position].idRoute))  vh.itemNote.setBackgroundColor(Color.parseColor("#F4C7AF"))
                else vh.itemNote.setBackgroundColor(getColor(R.color.white))
            }
        }

        findViewById<RecyclerView>(R.id.recyOrder).adapter = mAdapter
    }

    private fun setupRecycler(){
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyOrder).layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(
            this,
            linearLayoutManager.orientation
        )
        findViewById<RecyclerView>(R.id.recyOrder).addItemDecoration(dividerItemDecoration)
    }

    /**
     * Looks up the row views once per holder; the !! calls fail at creation if item_order_checkout
     * lacks any of these ids.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view){
        val lblChild   = view.findViewById<TextView>(R.id.lblNoteTittle)!!
        val lblData    = view.findViewById<TextView>(R.id.lblNoteTeacher)!!
        val imgDelete  = view.findViewById<ImageView>(R.id.imgDelete)!!
        val lblPrice   = view.findViewById<TextView>(R.id.lblNoteDate)!!
        val itemNote   = view.findViewById<ConstraintLayout>(R.id.itemNote)!!
    }

    /**
     * Back mirrors the close icon, so both exits return the current list.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("orderRoutes", ordersBooking)
        setResult(RESULT_OK, intent)
        finish()
    }
}
