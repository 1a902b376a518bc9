/*
 * Binds booking options for BookingEliteActivity as a single-choice list, reading titles and
 * selection state from the activity rather than from the list given to the superclass. Tapping a
 * row stores its index and type in the activity. For type 4 the activity's date chooser takes
 * over. Otherwise the option's own dates are copied, the list is redrawn and the price is
 * recalculated.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.view.View

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.RouteElite

import es.alesagal.recycleradapter.RecyclerAdapter

class BookingEliteConfigTableAdapter(
    private val activity: BookingEliteActivity,
    list: ArrayList<RouteElite>,
    c: Class<BookingEliteActivity.ViewHolderImpl>,
) : RecyclerAdapter<BookingEliteActivity.ViewHolderImpl>(list, R.layout.item_option_booking, c) {

    override fun onBindViewHolder(viewHolder: BookingEliteActivity.ViewHolderImpl, position: Int) {
        viewHolder.chOption.text = activity.allOptionsFiltered[position].title
        // Only the row whose position equals indexOptionSelected is checked, and rebinding
        // unchecks all others.
        viewHolder.chOption.isChecked = activity.indexOptionSelected == position

        // The range label appears only on the selected type 4 row, and only once a start date has
        // been stored.
        if(activity.typeOptionSelected == 4 && activity.dateStartOptionSelected != "" && activity.indexOptionSelected == position){
            viewHolder.lblDurationInfo.visibility = View.VISIBLE
        }else{
            viewHolder.lblDurationInfo.visibility = View.GONE
        }

        if(activity.typeOptionSelected == 4 && activity.dateStartOptionSelected != "" && activity.indexOptionSelected == position){
            // Stored dates are parsed with dateFormatterBD and reformatted with
            // dateFormatterPretty, and parse throws if a string doesn't match that format.
            val fechas = arrayOf(
                activity.dateFormatterPretty.format(activity.dateFormatterBD.parse(activity.dateStartOptionSelected)),
                activity.dateFormatterPretty.format(activity.dateFormatterBD.parse(activity.dateEndOptionSelected))
            )
            viewHolder.lblDurationInfo.text = String.format("From %s to %s", *fechas)
        }

        viewHolder.view.setOnClickListener {
            activity.indexOptionSelected = position
            activity.typeOptionSelected = activity.allOptionsFiltered[position].type

            if (activity.typeOptionSelected != 4) {
                activity.dateStartOptionSelected = activity.allOptionsFiltered[position].startDate
                activity.dateEndOptionSelected = activity.allOptionsFiltered[position].endDate
                // A full refresh clears the check on the previously selected row before the height
                // and price updates.
                activity.mAdapter.notifyDataSetChanged()
                activity.showHiddenHeightElements()
                activity.calculatePrice()
            } else {
                activity.showChooseDates()
            }
        }
    }
}
