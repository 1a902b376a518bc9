/*
 * Holds the attendance screen's state and loads children and a schedule through the API client.
 * getTransactions and getSchedule each create a fresh MutableLiveData, start an async Retrofit
 * call and return that LiveData at once; the callback fills it later. Because each call replaces
 * the field, a reply is written into whichever LiveData is current when it arrives. On network
 * failure a connection-error toast is shown, and an unsuccessful response leaves the LiveData
 * without a value.
 */
package com.obvaria.sbt_integration.ui.sat.viewmodel

import android.content.Context
import android.view.Menu

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.fragment.CheckFragment
import com.obvaria.sbt_integration.ui.sat.model.Child
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.model.Schedule
import com.obvaria.sbt_integration.ui.sat.model.Subject
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceViewModel : ViewModel(), Serializable{

    var childs: MutableLiveData<List<Child>>? = null
    var schedule: MutableLiveData<Schedule>? = null
    /**
     * The three lateinit fields are never set here, so reading one before some caller assigns it
     * throws UninitializedPropertyAccessException.
     */
    lateinit var excuses: List<Excuse>
    lateinit var excuseClicked: Excuse
    lateinit var teacherClasses: List<Subject>
    var menu: Menu? = null
    var fragment: Fragment = CheckFragment()
    var selectChild : Child? = null

    /**
     * Observers must use the returned instance, since any later call swaps childs for a new one.
     */
    fun getTransactions(context: Context): LiveData<List<Child>> {
        this.childs = MutableLiveData()
        getChildren(context)
        return this.childs!!
    }
    fun getSchedule(context: Context): LiveData<Schedule> {
        this.schedule = MutableLiveData()
        getScheduleTeacher(context)
        return this.schedule!!
    }

    fun getChildren(context: Context) {
        val api = buildApiClient(context)
        // The !! throws if buildApiClient returns null.
        api!!.getChildren().enqueue(object : Callback<List<Child>>{
            override fun onFailure(call: Call<List<Child>>, t: Throwable) {
                t.localizedMessage
                showFailToast(context, context.getString(R.string.connect_error))
            }

            override fun onResponse(
                call: Call<List<Child>>,
                rp: Response<List<Child>>)
            {
                // Retrofit on Android runs this callback on the main thread, so assigning value is
                // allowed; a successful reply with a null body throws at !!.
                if (rp.isSuccessful)
                    this@AttendanceViewModel.childs?.value = rp.body()!!
            }
        })
    }

    fun getScheduleTeacher(context: Context){
        val api = buildApiClient(context)
        api!!.getSchedule().enqueue(object : Callback<Schedule>{
            override fun onFailure(call: Call<Schedule>, t: Throwable) {
                showFailToast(context, context.getString(R.string.connect_error))
            }

            override fun onResponse(
                call: Call<Schedule>,
                rp: Response<Schedule>
            ) {
                if (rp.isSuccessful)
                    // Uses the schedule field as it is when the reply arrives, not the one this
                    // call created.
                    schedule?.value = rp.body()!!
            }

        })
    }
}
