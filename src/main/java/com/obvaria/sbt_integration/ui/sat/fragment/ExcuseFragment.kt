/*
 * Shows a user's excuses in two RecyclerViews, pending and archived, using data from the
 * AttendanceViewModel scoped to the activity. onCreateView checks the logged user's permission and
 * fills both lists: a USER sees the selected child's excuses and a TEACHER sees the schedule's
 * excuses. It then builds the adapters and wires the click handlers. Tapping an item stores it in
 * vm.excuseClicked and opens SendExcuseActivity or ValidateExcuseActivity. A RESULT_OK for request
 * code 5 reloads through the view model, filters again and rebuilds both adapters.
 */
package com.obvaria.sbt_integration.ui.sat.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.SendExcuseActivity
import com.obvaria.sbt_integration.ui.sat.ValidateExcuseActivity
import com.obvaria.sbt_integration.ui.sat.adapter.ExcuseAdapter
import com.obvaria.sbt_integration.ui.sat.model.Excuse
import com.obvaria.sbt_integration.ui.sat.viewmodel.AttendanceViewModel
import com.obvaria.sbt_integration.utils.OnItemClickListener
import com.obvaria.sbt_integration.utils.UserTypes
import com.obvaria.sbt_integration.utils.addOnItemClickListener
import com.obvaria.sbt_integration.utils.changeParamsView
import com.obvaria.sbt_integration.utils.userLogged
import java.io.Serializable

class ExcuseFragment : Fragment(), Serializable {

    var rcSchedule: RecyclerView? = null
    var rcSchedulePending: RecyclerView? = null
    private var adapter: ExcuseAdapter? = null

    /**
     * Scoped to the activity, so excuseClicked, selectChild and schedule are shared with anything
     * else that uses the same activity's AttendanceViewModel.
     */
    private lateinit var vm: AttendanceViewModel
    /**
     * True means the archived list counts as hidden, so the first label tap shows it; every tap
     * flips it.
     */
    private var isHide = true
    /**
     * Key of a boolean extra sent to ValidateExcuseActivity, set to false only when a teacher
     * opens an archived excuse.
     */
    private val EXCUSETYPE = "IS_EXUCSE_IN_ADANCE"

    /**
     * The same list objects are handed to the adapters; the filter functions clear and refill them
     * in place rather than replacing them.
     */
    private var excusesArchived: ArrayList<Excuse>? = arrayListOf()
    private var excusesPending: ArrayList<Excuse>? = arrayListOf()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_excuse, container, false)
        // activity!! throws if the fragment is not attached.
        vm = ViewModelProviders.of(activity!!).get(AttendanceViewModel::class.java)

        rcSchedule = v.findViewById(R.id.rcArchievedExcuseFragment)
        rcSchedulePending = v.findViewById(R.id.rcPendingExcuseFragment)

        val permissionCode = userLogged?.permission

        // A USER with no selected child, or a permission matching neither type, leaves both lists
        // empty.
        if(permissionCode == UserTypes.USER.type){
            vm.selectChild?.let {
                filterByArchived()
            }
        } else if(permissionCode == UserTypes.TEACHER.type){
            filterByArchivedTeacher()
        }

        // Runs after filtering so the pending height is computed from the filled list.
        setupExcusesPending()
        setupExcusasArchieved()
        clicks(v)
        return v
    }

    private fun clicks(v: View) {
        val lblShowAndHideExcuse = v.findViewById<TextView>(R.id.lblShowAndHideExcuse)
        val rcArchieved = v.findViewById<RecyclerView>(R.id.rcArchievedExcuseFragment)

        lblShowAndHideExcuse?.setOnClickListener {
            if(isHide){
                // Height is row count times the item dimension, truncated first: 4 rows at 60.5px
                // give 4 × 60 = 240px.
                val heightItem = excusesArchived!!.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
                changeParamsView(null,heightItem, rcArchieved)
                rcArchieved.visibility = View.VISIBLE

                lblShowAndHideExcuse.text = getString(R.string.hide)
            } else {
                rcArchieved.visibility = View.GONE
                lblShowAndHideExcuse.text = getString(R.string.show)
            }

            isHide = !isHide
        }

        val rcExcusePending = v.findViewById<RecyclerView>(R.id.rcPendingExcuseFragment)
        rcExcusePending.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                // The position indexes excusesPending directly, so it relies on the adapter
                // showing that list in the same order.
                vm.excuseClicked = excusesPending!![position]
                val permissionCode = userLogged!!.permission

                if(permissionCode == UserTypes.USER.type){
                    val intent = Intent(v.context, SendExcuseActivity::class.java)
                    intent.putExtra("EXCUSE", vm.excuseClicked)
                    startActivityForResult(intent, 5)
                } else if(permissionCode == UserTypes.TEACHER.type){
                    val intent = Intent(v.context, ValidateExcuseActivity::class.java)
                    intent.putExtra("EXCUSE", vm.excuseClicked)
                    startActivityForResult(intent, 5)
                }
            }
        })

        val rcExcuseArchieved = v.findViewById<RecyclerView>(R.id.rcArchievedExcuseFragment)
        rcExcuseArchieved.addOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(position: Int, view: View) {
                vm.excuseClicked = excusesArchived!![position]
                val permissionCode = userLogged!!.permission

                if(permissionCode == UserTypes.USER.type){
                    val intent = Intent(v.context, SendExcuseActivity::class.java)
                    intent.putExtra("EXCUSE", vm.excuseClicked)
                    // Plain startActivity, so a USER returning from an archived excuse gets no
                    // onActivityResult reload.
                    startActivity(intent)
                } else if(permissionCode == UserTypes.TEACHER.type){
                    val intent = Intent(v.context, ValidateExcuseActivity::class.java)
                    intent.putExtra("EXCUSE", vm.excuseClicked)
                    intent.putExtra(EXCUSETYPE, false)
                    startActivityForResult(intent, 5)
                }
            }
        })
    }

    private fun setupExcusasArchieved() {
        val linearLayout = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rcSchedule?.layoutManager = linearLayout
        // The shared adapter field is overwritten by setupExcusesPending, so it ends up holding
        // whichever adapter was built last.
        adapter = ExcuseAdapter(excusesArchived!!)
        rcSchedule?.adapter = adapter
    }

    private fun setupExcusesPending() {
        val linearLayout = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        rcSchedulePending?.layoutManager = linearLayout
        adapter = ExcuseAdapter(excusesPending!!)
        rcSchedulePending?.adapter = adapter

        // The pending list is sized to fit every row; the archived list is sized only when the
        // label shows it.
        val heightItem = excusesPending!!.size * resources.getDimension(R.dimen.height_file_schedule).toInt()
        changeParamsView(null,heightItem, rcSchedulePending!!)
    }

    private fun filterByArchived() {
        excusesPending?.clear()
        excusesArchived?.clear()
        vm.selectChild!!.excuses.forEach {
            // Any type other than "pending", including null, goes to the archived list.
            if(it.type == "pending"){
                excusesPending?.add(it)
            } else {
                excusesArchived?.add(it)
            }
        }
    }

    private fun filterByArchivedTeacher() {
        excusesPending?.clear()
        excusesArchived?.clear()
        // For a teacher, "sent" excuses count as pending; this throws if the schedule has no value
        // yet.
        vm.schedule?.value!!.excuses.forEach {
            if(it.type == "sent"){
                excusesPending?.add(it)
            } else {
                excusesArchived?.add(it)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 5 with RESULT_OK triggers a reload; other results leave the lists as
        // they are.
        if(requestCode!=5)
            return

        if(resultCode!= Activity.RESULT_OK)
            return

        // A teacher's excuses come with the schedule, a parent's with the children.
        val reload: LiveData<*> = if (userLogged?.permission == UserTypes.TEACHER.type) vm.getSchedule(context!!) else vm.getTransactions(context!!)
        // Each emission of the reload LiveData runs the whole refresh again while the fragment's
        // lifecycle is active.
        reload.observe(this, Observer<Any?> {
            val permissionCode = userLogged?.permission

            if(permissionCode == UserTypes.USER.type){
                // The old selectChild still holds the previous excuses, so it is swapped for the
                // reloaded child with the same idStudent; if none matches, the old one stays.
                for (child in vm.childs!!.value!!) {
                    if(child.idStudent == vm.selectChild!!.idStudent){
                        vm.selectChild = child
                        break
                    }
                }
                filterByArchived()
            } else if(permissionCode == UserTypes.TEACHER.type){
               filterByArchivedTeacher()
            }

            // New adapters are built over the refilled lists and the pending height is recomputed,
            // but the archived height changes only on its next toggle.
            setupExcusasArchieved()
            setupExcusesPending()
        })
    }

}
