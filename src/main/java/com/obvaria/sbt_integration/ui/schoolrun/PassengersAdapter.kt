package com.obvaria.sbt_integration.ui.schoolrun

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import es.alesagal.recycleradapter.RecyclerAdapter

/**
 * Today's passengers on the school-run dashboard. A tap opens the passenger's dialog, with the
 * parents to contact and the journey to cancel.
 */
class PassengersAdapter(private val activity: MainSchoolRunActivity, private val passengers: ArrayList<Passenger>) :
    RecyclerAdapter<MainSchoolRunActivity.ViewHolderImpl>(passengers, R.layout.item_child_sbt, MainSchoolRunActivity.ViewHolderImpl::class.java) {

    override fun onBindViewHolder(holder: MainSchoolRunActivity.ViewHolderImpl, position: Int) {
        // The same icons as on the route in progress: "down" for a passenger out of the car.
        holder.imgSon.setImageResource(if (passengers[position].status == "down") R.drawable.ic_srt_down else R.drawable.ic_srt_up)
        holder.lblName.text = passengers[position].name
        holder.view.setOnClickListener { activity.showDialogChild(passengers[position]) }
    }
}
