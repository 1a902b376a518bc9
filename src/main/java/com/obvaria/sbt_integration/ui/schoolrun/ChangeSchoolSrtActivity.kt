/*
 * Screen that lets the user pick a student from a spinner and move them to one of the listed
 * schools. On creation it fetches students and schools in one call, and builds the spinner and
 * recycler only when the student list is non-empty. Choosing a student stores its id, list index
 * and current school, then redraws the list so only that school shows the check image. Tapping a
 * school row sends the change, and only on success updates the selection and the cached student
 * before redrawing.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.schoolrun.model.SchoolsSRT
import com.obvaria.sbt_integration.ui.schoolrun.model.StudentSchoolSRT
import com.obvaria.sbt_integration.ui.schoolrun.model.StudentsSchoolsSRT
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import es.alesagal.recycleradapter.RecyclerAdapter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeSchoolSrtActivity : AppCompatActivity() {

    /**
     * Replaced by the download response; spinner positions index straight into this list.
     */
    private var allStudents = arrayListOf<StudentSchoolSRT>()
    /**
     * -1 until the spinner reports a selection; setNewSchool sends this id as the student.
     */
    private var idStudentSelected = -1
    private var indexStudentSelected = -1
    /**
     * Assigned in setupRecycler, which runs right after setupSpinner; the spinner callback calls
     * notifyDataSetChanged on it.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>
    var allSchools = arrayListOf<SchoolsSRT>()
    /**
     * School id of the selected student; the row with this id shows the check image.
     */
    var idSchoolStudentSelected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_school_srt)
        clicks()
        downloadData()
    }

    private fun clicks(){
        findViewById<ImageView>(R.id.imgClose).setOnClickListener{
            finish()
        }
    }

    private fun downloadData(){
        // When buildApiClient returns null the safe calls skip the request, so no data and no
        // message appear.
        val callRespond = buildApiClient(this@ChangeSchoolSrtActivity)?.getStudentsAndSchoolsSRT()
        callRespond?.enqueue(object: Callback<StudentsSchoolsSRT> {
            override fun onResponse(call: Call<StudentsSchoolsSRT>, response: Response<StudentsSchoolsSRT>) {

                // An unsuccessful HTTP status is ignored without a message; only onFailure shows
                // the connection toast.
                if(response.isSuccessful){
                    allStudents = response!!.body()!!.studentSchoolSRT
                    allSchools = response!!.body()!!.schoolsSRT
                    // With no students neither the spinner nor the recycler is set up, so the
                    // screen stays empty.
                    if(allStudents.isNotEmpty()){
                        setupSpinner()
                        setupRecycler()
                    }
                }
            }
            override fun onFailure(call: Call<StudentsSchoolsSRT>, t: Throwable) {
                this@ChangeSchoolSrtActivity.showFailToast(getString(R.string.connect_error))
            }
        })
    }

    private fun setupSpinner() {
        val studentsName = mutableListOf<String>()

        allStudents.forEach{
            studentsName.add(it.name)
        }

        // The same item layout serves the closed view and the dropdown; names go into
        // lblTextSpinner.
        val dataAdapted = ArrayAdapter<String>(this, R.layout.item_student_bus, R.id.lblTextSpinner, studentsName)
        dataAdapted.setDropDownViewResource(R.layout.item_student_bus)

        // The listener is set before the adapter, so the selection made when the adapter is
        // attached is handled.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // Names were added in list order, so pos maps to allStudents directly: picking the
                // third name reads allStudents[2].
                idStudentSelected = allStudents[pos].idStudent
                indexStudentSelected = pos
                idSchoolStudentSelected = allStudents[pos].idSchool
                // Redraw so the check image moves to the newly selected student's school.
                this@ChangeSchoolSrtActivity.mAdapter.notifyDataSetChanged()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        findViewById<Spinner>(R.id.spnChild).adapter = dataAdapted

    }

    private fun setupRecycler() {
        val linearLayoutManager = LinearLayoutManager(this@ChangeSchoolSrtActivity, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recySchools).layoutManager = linearLayoutManager

        // The adapter gets allSchools as its data, and onBindViewHolder also reads allSchools, so
        // both rely on the same list.
        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(allSchools,
            R.layout.item_route_point, ViewHolderImpl::class.java) {

            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {

                viewHolder.lblRoute.textSize = 13f
                viewHolder.lblRoute.text = allSchools[position].name

                // Visibility is set in both branches because holders are reused; without the GONE
                // branch a recycled row could keep an old check.
                if(allSchools[position].idSchool == idSchoolStudentSelected){
                    viewHolder.imgIsConfig.visibility = View.VISIBLE
                }else{
                    viewHolder.imgIsConfig.visibility = View.GONE
                }

                // The listener captures this bind's position and sends that row's school id.
                viewHolder.view.setOnClickListener {
                    this@ChangeSchoolSrtActivity.setNewSchool(allSchools[position].idSchool)
                }

            }
        }

        findViewById<RecyclerView>(R.id.recySchools).adapter = mAdapter
    }

    /**
     * Local state changes only after a successful response, so a failed request leaves the check
     * where it was.
     */
    fun setNewSchool(idSchool: Int){
        val respondCallback = buildApiClient(this@ChangeSchoolSrtActivity)?.setSchoolSRT(idStudentSelected, idSchool)
        respondCallback?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, responseAttendance: Response<ResponseBody>) {
                if (!responseAttendance.isSuccessful) {
                    this@ChangeSchoolSrtActivity.showFailToast(getString(R.string.connect_error))
                    return
                }
                this@ChangeSchoolSrtActivity.idSchoolStudentSelected = idSchool
                // Also update the cached student, so choosing them again in the spinner shows the
                // new school and not the old one.
                allStudents[indexStudentSelected].idSchool = idSchool
                mAdapter.notifyDataSetChanged()
                this@ChangeSchoolSrtActivity.showSuccessToast(getString(R.string.school_changed))
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                this@ChangeSchoolSrtActivity.showFailToast(getString(R.string.connect_error))
            }
        })
    }

    /**
     * The !! makes a row layout without either view fail when the holder is created.
     */
    class ViewHolderImpl (val view: View ) : RecyclerView.ViewHolder(view) {
        val lblRoute = view.findViewById<TextView>(R.id.lblRoute)!!
        val imgIsConfig = view.findViewById<ImageView>(R.id.imgIsConfig)!!
    }

}
