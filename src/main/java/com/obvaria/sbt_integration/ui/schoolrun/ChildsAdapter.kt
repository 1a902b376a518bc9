/*
 * Binds each child row of the journey tracker, reading the child by position from
 * journeyActivity.infoTracking.childs rather than from the list given to the constructor, and
 * picks the icon and tap action from the child's status.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.graphics.Color
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.ChildRun
import com.muddzdev.styleabletoastlibrary.StyleableToast
import es.alesagal.recycleradapter.RecyclerAdapter

class ChildsAdapter(private val journeyActivity: JourneyTrackerActivity, list:ArrayList<ChildRun>,
                            c: Class<JourneyTrackerActivity.ViewHolderImpl>)
    :RecyclerAdapter<JourneyTrackerActivity.ViewHolderImpl>(list,R.layout.item_child_sbt, c) {

    override fun onBindViewHolder(holder: JourneyTrackerActivity.ViewHolderImpl, position: Int) {
        // The status is compared exactly, so any other value, including "Down" or an empty string,
        // takes the car icon and moveToCar branch.
        if(journeyActivity.infoTracking.childs[position].status == "down"){
            holder.imgSon.setImageDrawable(journeyActivity.resources.getDrawable(R.drawable.ic_child_tracking))
            // Both branches set a new listener on every bind, so a recycled row never keeps the
            // tap action of the child it showed before.
            holder.view.setOnClickListener {
                StyleableToast.Builder(journeyActivity).text(journeyActivity.getString(R.string.child_hasnt_boarded)).textColor(Color.WHITE).backgroundColor(journeyActivity.resources.getColor(
                    R.color.Pink)).show()
            }
        }else{
            holder.imgSon.setImageDrawable(journeyActivity.resources.getDrawable(R.drawable.ic_car_up))
            holder.view.setOnClickListener{
                journeyActivity.moveToCar(journeyActivity.infoTracking.childs[position].name)
            }
        }
        holder.lblName.text = String.format("%s", journeyActivity.infoTracking.childs[position].name)
    }
}
