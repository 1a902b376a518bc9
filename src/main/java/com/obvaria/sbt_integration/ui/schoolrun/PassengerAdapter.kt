/*
 * Binds each passenger of the route screen to a row with an up or down icon and its name, reading
 * the activity's passengers list by position. A tap flips the status and redraws the list. It then
 * queues or unqueues the passenger in passengersToChange. Finally it schedules the activity's
 * runnable after one second, unless handlerIsRunning is set.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.annotation.SuppressLint
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import es.alesagal.recycleradapter.RecyclerAdapter
import java.util.ArrayList
import java.util.Date

class PassengerAdapter(
    private val activity: RouteInProgressActivity,
    list: ArrayList<Passenger>,
    c:Class<RouteInProgressActivity.ViewHolderImpl>
) :
    RecyclerAdapter<RouteInProgressActivity.ViewHolderImpl>(list, R.layout.item_child_sbt, c) {

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onBindViewHolder(viewHolder: RouteInProgressActivity.ViewHolderImpl, position: Int) {
        // Only the exact string "down" picks the down icon, and any other status, null included,
        // shows the up icon.
        if (activity.passengers[position].status == "down")
            viewHolder.imgSon.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_srt_down))
        else
            viewHolder.imgSon.setImageDrawable(activity.resources.getDrawable(R.drawable.ic_srt_up))

        // The %s format turns a null name into the text "null" rather than throwing.
        viewHolder.lblName.text = String.format("%s", activity.passengers[position].name)
        viewHolder.view.setOnClickListener {
            if(activity.passengers[position].status == "down") activity.passengers[position].status = "up" else activity.passengers[position].status = "down"
            notifyDataSetChanged()
            // A second tap on a passenger still pending upload cancels the pending change
            if(activity.passengersToChange.find { it.idPassenger == activity.passengers[position].idPassenger} != null){
                activity.passengersToChange.remove(activity.passengers[position])
            }
            else {
                // A newly queued change is stamped with the current time and has isUploading reset
                // to false.
                activity.passengers[position].created = Date()
                activity.passengers[position].isUploading = false
                activity.passengersToChange.add(activity.passengers[position])
            }
            if(!activity.handlerIsRunning )activity.handler.postDelayed(activity.runnable, 1000L)
        }
    }
}
