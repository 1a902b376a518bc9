/*
 * Feeds a RecyclerView with event rows, binding each EventModel's title, subtitle, date range and
 * hour into the views of event_list_row. A click on a row is forwarded to the listener registered
 * through setClickListener, together with the row's current adapter position and the matching
 * model. Until a listener is set, clicks do nothing. swapData replaces the whole backing list and
 * redraws every row.
 */
package com.obvaria.sbt_integration.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.EventModel

import java.util.ArrayList

class EventAdapter (var arrayList : ArrayList<EventModel>, val context: Context): RecyclerView.Adapter<EventAdapter.ElementHolder>() {

    private var clickListener: ClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElementHolder {
        val v : View = LayoutInflater.from(context).inflate(R.layout.event_list_row, parent, false)
        val holder = ElementHolder(v)

        // holder.adapterPosition is read when the click happens, not when the row was bound. The
        // reported position and model therefore follow the row after the list is swapped.
        v.setOnClickListener(View.OnClickListener {
            if (clickListener != null){
                clickListener?.onEventClick(v, holder.adapterPosition, arrayList[holder.adapterPosition])
            }
        })

        return holder
    }

    override fun getItemCount(): Int {
        return arrayList.count()
    }

    override fun onBindViewHolder(holder: ElementHolder, position: Int) {
        holder.title.text = arrayList[position].title
        holder.location.text = arrayList[position].subtitle

        // The dates are compared as text, not as parsed dates. Equal strings show one date;
        // otherwise both are joined, so a start of "3/5" and an end of "7/5" give "3/5 - 7/5".
        if (arrayList[position].dateStart == arrayList[position].dateEnd){
            holder.date.text = arrayList[position].dateStart
        }else{
            val date = arrayList[position].dateStart + " - " + arrayList[position].dateEnd
            holder.date.text = date
        }

        holder.hour.text = arrayList[position].hour
    }

    /**
     * The adapter keeps a reference to the passed list rather than copying its items.
     * notifyDataSetChanged then rebinds every visible row from it.
     */
    fun swapData(arrayList: ArrayList<EventModel>) {
        this.arrayList = arrayList
        this.notifyDataSetChanged()
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }


    class ElementHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val title : TextView = itemView.findViewById(R.id.row_title)
        val location : TextView = itemView.findViewById(R.id.row_location)
        val date : TextView = itemView.findViewById(R.id.row_date)
        val hour : TextView = itemView.findViewById(R.id.row_hour)

    }

    interface ClickListener {
        fun onEventClick(v: View, position: Int, event: EventModel)
    }

}
