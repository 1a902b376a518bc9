package com.obvaria.sbt_integration.ui

import android.content.Intent
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.ArrivingDropActivity
import com.obvaria.sbt_integration.ui.sbt.ChangeRouteActivity
import com.obvaria.sbt_integration.ui.sbt.NoSchoolBusAttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.showFailToast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The route actions of module 19 (HomeActivity.showActionsHFARM): the user's students are turned
 * into ChildSbt rows and handed to the action's screen under "childs", as AssignmentsActivity does
 * for the same screens. Each year must be numeric text.
 */
open class StudentsCallback(private val activity: HomeActivity, private val screen: Class<*>) :
    Callback<ArrayList<StudentSimple>> {

    open fun house(child: StudentSimple): String = ""

    override fun onResponse(call: Call<ArrayList<StudentSimple>>, response: Response<ArrayList<StudentSimple>>) {
        if (response.isSuccessful) {
            val childs = ArrayList<ChildSbt>()
            for (child in response.body()!!) {
                childs.add(ChildSbt(child.name, "", child.idStudent, "", false, Integer.parseInt(child.year), house(child)))
            }
            val intent = Intent(activity, screen)
            intent.putExtra("childs", childs)
            activity.startActivity(intent)
        }
    }

    override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
        showFailToast(activity, activity.getString(R.string.connect_error))
    }
}

/** "Route Cancellations": the cancellation screen reads each child's house, which must be set. */
class StudentsCallbackOne(activity: HomeActivity) : StudentsCallback(activity, NoSchoolBusAttendanceActivity::class.java) {
    override fun house(child: StudentSimple): String = child.house!!.toString()
}

/** "Change Route / Bus Stop". */
class StudentsCallbackTwo(activity: HomeActivity) : StudentsCallback(activity, ChangeRouteActivity::class.java)

/** "Arriving late & Drop off". */
class StudentsCallbackThree(activity: HomeActivity) : StudentsCallback(activity, ArrivingDropActivity::class.java)
