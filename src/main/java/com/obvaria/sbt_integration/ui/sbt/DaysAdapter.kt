package com.obvaria.sbt_integration.ui.sbt

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentDays
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * Lists the requested days on which a student's route has no trip, one "dd/MM/yyyy" row each.
 */
class DaysAdapter(
    private val activity: BookingServiceActivity,
    datesBlock: StudentDays,
    private val days: ArrayList<String>,
    c: Class<BookingServiceActivity.ViewHolderImplDays>
) : RecyclerAdapter<BookingServiceActivity.ViewHolderImplDays>(days, R.layout.item_spinner, c) {

    override fun onBindViewHolder(holder: BookingServiceActivity.ViewHolderImplDays, position: Int) {
        holder.lblDate.text = activity.simplePretty.format(activity.simpleDB.parse(days[position])!!)
    }
}
