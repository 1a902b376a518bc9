/*
 * Shows a list of ChildSbt entries as RecyclerView rows, each with the child's name and an icon
 * chosen from the child's status string and row position. onCreateViewHolder inflates a row and
 * attaches one click handler, which passes the clicked child to the ClickListener set through
 * setClickListener. onBindViewHolder then fills the row. For coloured card icons, the first five
 * rows use their own position as the colour index, and later rows draw an index from 0 to 4 at
 * random, so their colour can change on every rebind. University users, or builds with
 * collegeUniTracker set, get a random bus colour whatever the status, plus a favourite star.
 */
package com.obvaria.sbt_integration.ui.sbt.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.CARD_COLOR_BUS_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_HOME_RES_ID
import com.obvaria.sbt_integration.utils.CARD_COLOR_SCHOOL_RES_ID
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.userLogged
import java.util.Random

class ChildSbtAdapter(private val childs: List<ChildSbt>, val context: Context) :
    RecyclerView.Adapter<ChildSbtAdapter.ViewHolder>() {

    /**
     * Stays null until setClickListener is called, and clicks before that do nothing.
     */
    private var clickListener: ClickListener? = null
    /**
     * Read once from the build configuration; when true, school and home rows show the plain white
     * user icon instead of a coloured card.
     */
    private var is_treviso = BuildConfig.iconChild

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_child_sbt, parent, false)
        val holder = ViewHolder(view)
        // The handler reads holder.adapterPosition when the click happens instead of capturing a
        // position at creation, because a recycled holder is later rebound to other rows.
        view.setOnClickListener {
            if (clickListener != null) clickListener!!.onChildClick(
                view,
                holder.adapterPosition,
                childs[holder.adapterPosition]
            )
        }
        return holder
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.lblName.text = childs[position].name

        // Transit and in_transit share the bus colour set, and status strings not listed here
        // match no branch and set no icon in this block.
        when (childs[position].status) {
            "transit" -> {
                // Only indexes 0 to 4 are read from the colour arrays: position 3 uses
                // CARD_COLOR_BUS_RES_ID[3], while position 7 uses a random one of those five.
                if (position > 4) {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
                } else {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                }
            }
            "in_transit" -> {
                if (position > 4) {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
                } else {
                    holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[position]))
                }
            }
            "school" -> {
                // With the flag false, position 2 with status school shows
                // CARD_COLOR_SCHOOL_RES_ID[2], and position 6 shows a random school colour.
                if (is_treviso) holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_user_white))
                else {
                    if (position > 4) {
                        holder.imgSon.setImageDrawable(
                            context.getDrawable(CARD_COLOR_SCHOOL_RES_ID[(0..4).random()]))
                    } else holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_SCHOOL_RES_ID[position]))
                }
            }
            "home" -> {
                if (is_treviso) holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_user_white))
                else {
                    if (position > 4) {
                        holder.imgSon.setImageDrawable(
                            context.getDrawable(CARD_COLOR_HOME_RES_ID[(0..4).random()]))
                    } else holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_HOME_RES_ID[position]))
                }
            }
            "event" -> {
                // Event, trip and fixture rows use fixed icons that do not depend on position or
                // the build flag.
                holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_status_event))
            }
            "trip" -> {
                holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_status_trip))
            }
            "fixture" -> {
                holder.imgSon.setImageDrawable(context.getDrawable(R.drawable.icon_status_fixture))
            }
        }
        // University users always get a bus colour and the favourite marker
        if (userLogged?.permission == UserTypes.UNIVERSITY.type || BuildConfig.collegeUniTracker) {
            // Replaces whatever icon the status branch set, so these users see only bus colours,
            // picked at random for every row on each bind.
            holder.imgSon.setImageDrawable(context.getDrawable(CARD_COLOR_BUS_RES_ID[(0..4).random()]))
            // Star visibility follows the child's favourite flag and is set explicitly both ways,
            // because holders are reused across rows.
            if (childs[position].favourite){
                holder.favouriteStar.visibility = View.VISIBLE
            } else{
                holder.favouriteStar.visibility = View.GONE
            }
        }
    }

    fun setClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    interface ClickListener {
        fun onChildClick(v: View, position: Int, child: ChildSbt)
    }

    /**
     * Looks up the three row views once per holder, so binding does not repeat findViewById.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView
        var imgSon: ImageView
        var favouriteStar : ImageView

        init {
            lblName = itemView.findViewById(R.id.lblNameChildSbt)
            imgSon = itemView.findViewById(R.id.imgSon)
            favouriteStar = itemView.findViewById(R.id.favouriteStar)
        }
    }

    // Random value within the range, both ends included
    fun ClosedRange<Int>.random() =
        Random().nextInt((endInclusive + 1) - start) +  start
}
