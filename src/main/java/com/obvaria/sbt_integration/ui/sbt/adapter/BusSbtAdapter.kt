/*
 * Shows each Bus as a row with "name - route name" and a colored image taken from
 * CARD_COLOR_BUS_RES_ID. A tap on a row goes to the optional ClickListener set through
 * setClickListener, which receives the row view, the holder's current adapter position and that
 * bus; with no listener set, taps do nothing.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.Bus
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID

import java.util.Random

class BusSbtAdapter(private val buses: List<Bus>, val context: Context) : RecyclerView.Adapter<BusSbtAdapter.ViewHolder>() {

        private var clickListener: ClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_child_sbt, parent, false)
            val holder = ViewHolder(view)
            // Set once per created holder; adapterPosition is read at click time, so a recycled
            // holder reports the row it currently shows.
            view.setOnClickListener {
                if (clickListener != null) clickListener!!.onBusClick(view, holder.adapterPosition,
                    buses[holder.adapterPosition]
                )

            }
            return holder
        }

        override fun getItemCount(): Int = buses.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.lblName.text = buses.get(position).name+" - "+buses.get(position).route.name
            // Rows 0 to 4 take colors 0 to 4 in order; later rows get a random one of those five,
            // picked again on every bind, so a row's color can change when it is rebound.
            if(position>4){
                holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[random(0..4)]))
            }else{
                holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
            }


        }
    fun random(range: ClosedRange<Int>): Int {
        // nextInt(end + 1 - start) + start covers both ends, e.g. 0..4 gives nextInt(5), so 0 to
        // 4.
        return Random().nextInt(range.endInclusive+1 - range.start) + range.start
    }
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var lblName: TextView = itemView.findViewById(R.id.lblNameChildSbt)
            var imgSon : ImageView = itemView.findViewById(R.id.imgSon)

        }

        fun setClickListener(clickListener: ClickListener) {
            this.clickListener = clickListener
        }

        interface ClickListener {
            fun onBusClick(v: View, position: Int, bus: Bus)
        }
    }
