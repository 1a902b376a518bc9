/*
 * Lists the stops of a route as a vertical line of rows and marks the stop where the given child
 * gets on or off. The adapter's type string selects which of the child's stop ids counts: Inbound
 * uses idstopup and Outbound uses idstopdown. Shared preferences are opened when a row is created
 * and read on each bind to apply a high-contrast text colour. This relies on RecyclerView creating
 * a holder before binding it.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildBus
import com.obvaria.sbt_integration.ui.sbt.model.Stop

class StopsAdapter(private val stops: List<Stop>, val child: ChildBus, val type:String,
                   val context: Context
) :
    RecyclerView.Adapter<StopsAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder and dereferenced with !! in onBindViewHolder, so binding depends
     * on a holder having been created first.
     */
    var prefs : SharedPreferences? = null
    val PREFS_FILENAME = "SHARED_PREFERENCES"

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_stop, parent, false)

        // Mode 0 is Context.MODE_PRIVATE, and the same file is opened again for every new holder.
        prefs = parent.context.getSharedPreferences(PREFS_FILENAME, 0)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return stops.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblStop.text = stops[position].name
        // For the connector lines, the first row hides the line above and the last row hides the
        // line below, so a one-stop list shows neither.
        if(position == 0){
            holder.viewUp.visibility = View.GONE
        } else {
            holder.viewUp.visibility = View.VISIBLE
        }
        if(stops.size-1 == position){
            holder.viewDown.visibility = View.GONE
        } else {
            holder.viewDown.visibility = View.VISIBLE
        }
        // Any type other than Inbound or Outbound falls through to the plain stop icon on every
        // row.
        if(type == "Inbound" && stops[position].idStop == child.idstopup){
            holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_tick_stop))
        }
        else if(type == "Outbound" && stops[position].idStop == child.idstopdown){
            holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_tick_stop))
        } else {
            holder.imgStop.setImageDrawable(context.getDrawable(R.drawable.ic_stop_1))
        }

        // The contrast colour is applied only when the accessibility flag is true, and a missing
        // key counts as false.
        if (prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            holder.lblStop.setTextColor(context.getColor(R.color.sbtContrast))
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val lblStop: TextView = itemView.findViewById(R.id.stopNameRouteItemTv)
        val viewUp: View = itemView.findViewById(R.id.upLineRouteItemView)
        val viewDown: View = itemView.findViewById(R.id.downLineRouteItemView)
        val imgStop: ImageView = itemView.findViewById(R.id.stopSelectorOnRouteItemIv)
    }
}
