/*
 * Lists the absences of a chosen student and lets the user cancel one, whole or in part, through
 * the API. onCreate calls getData, which loads every student's absences. On the first non-empty
 * load it builds the name spinner and the list, and on every load processStudentInfo shows the
 * absences of the student at indexSelectedChild. Tapping a row's delete icon opens a choice dialog
 * that leads to deleteAbsent, either directly or after a date-range dialog. A successful
 * cancellation reloads the data without rebuilding the spinner or the adapter.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentsAbsences
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AbsencesListAndRemoveActivity : AppCompatActivity() {

    /**
     * Created only in setupRec, so processStudentInfo must not run before the first non-empty load
     * has built it.
     */
    private lateinit var mAdapter: RecyclerAdapter<ViewHolderImpl>

    /**
     * Replaced by each successful load. The list, the spinner and the dialogs all read the
     * selected student's entry from it through indexSelectedChild.
     */
    lateinit var allStudentsAbsences : ArrayList<StudentsAbsences>
    /**
     * Spinner position of the shown student. Spinner items are added in list order, so this
     * position indexes allStudentsAbsences directly.
     */
    var indexSelectedChild = 0

    /**
     * Parses and writes dates in the year-month-day form used by the API. The US locale keeps this
     * independent of the device language.
     */
    var simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Display form, day/month/year. The partial-delete Apply button parses this text back, so the
     * two formats must stay paired.
     */
    var simplePretty = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_absences_list_and_remove)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            finish()
        }

        getData(true)

    }

    /**
     * Shows the progress bar, loads all students' absences asynchronously, and hides the bar on
     * either outcome. An unsuccessful response or an empty list leaves the screen as it was.
     * isFirstTime decides whether the spinner and adapter are built; later calls only rebind the
     * data and keep the current selection index.
     */
    private fun getData(isFirstTime: Boolean) {
        findViewById<ProgressBar>(R.id.progressBarAbsent).visibility = View.VISIBLE

        buildApiClient(this)!!.getStudentAbsent().enqueue(object : Callback<ArrayList<StudentsAbsences>> {
            override fun onResponse(call: Call<ArrayList<StudentsAbsences>>?, response: Response<ArrayList<StudentsAbsences>>?) {
                findViewById<ProgressBar>(R.id.progressBarAbsent).visibility = View.GONE

                if(response != null && response.isSuccessful){
                    allStudentsAbsences = response.body()!!

                    if(allStudentsAbsences.isNotEmpty()){
                        // setupRec must run before processStudentInfo, which uses mAdapter.
                        if(isFirstTime){
                            setupSpinner()
                            setupRec()
                        }
                        processStudentInfo()
                    }
                }
            }

            override fun onFailure(call: Call<ArrayList<StudentsAbsences>>?, t: Throwable?) {
                findViewById<ProgressBar>(R.id.progressBarAbsent).visibility = View.GONE
                showFailToast(this@AbsencesListAndRemoveActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Fills the spinner with each student's name in list order and ties the selection to the
     * absences shown.
     */
    private fun setupSpinner() {

        var arrayNames: ArrayList<String?> = ArrayList()

        for(startDay in allStudentsAbsences){
            arrayNames.add(startDay.name)
        }

        val adapter: ArrayAdapter<String?> =  ArrayAdapter<String?>(
            this, R.layout.item_spinner, R.id.lblTextSpinner,
            arrayNames
        )
        adapter.setDropDownViewResource(R.layout.item_spinner)

        // The listener is attached before the adapter, so the spinner's report of its first item
        // as selected also runs processStudentInfo for index 0.
        findViewById<Spinner>(R.id.spnChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                //Do nothing
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                indexSelectedChild = position
                processStudentInfo()
            }
        }

        findViewById<Spinner>(R.id.spnChild).adapter = adapter

    }

    /**
     * Builds the vertical list once. The adapter starts with the selected student's absences and
     * later gets new lists through setData.
     */
    private fun setupRec() {
        val mLayoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL, false
        )
        findViewById<RecyclerView>(R.id.recAbsences).layoutManager = mLayoutManager

        mAdapter = object : RecyclerAdapter<ViewHolderImpl>(
            allStudentsAbsences[indexSelectedChild].absents, R.layout.item_absences,
            ViewHolderImpl::class.java) {

            // Binding reads straight from allStudentsAbsences rather than from the adapter's own
            // list. processStudentInfo must therefore hand the adapter that same list so the sizes
            // match. Each date is parsed in API form and reformatted for display.
            override fun onBindViewHolder(viewHolder: ViewHolderImpl, position: Int) {
                viewHolder.lblFrom.text = String.format("From: %s", simplePretty.format(simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[position].dateStart)!!))
                viewHolder.lblTo.text = String.format("To: %s", simplePretty.format(simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[position].dateEnd)!!))
                viewHolder.imgDelete.apply {
                    // The row position is passed on as the index into the selected student's
                    // absents.
                    setOnClickListener { showPopupDialogDelete(position) }
                }
            }
        }

        findViewById<RecyclerView>(R.id.recAbsences).adapter = mAdapter
    }

    /**
     * Shows the empty label when the selected student has no absences. It then swaps that
     * student's list into the adapter with a full refresh.
     */
    private fun processStudentInfo(){
        findViewById<TextView>(R.id.lblEmptyAbsences).visibility = if(allStudentsAbsences[indexSelectedChild].absents.isEmpty()) View.VISIBLE else View.GONE

        mAdapter.setData(allStudentsAbsences[indexSelectedChild].absents)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Looks up the three views of an item_absences row once per holder.
     */
    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {
        val lblFrom: TextView = view.findViewById(R.id.lblFrom) as TextView
        val lblTo: TextView = view.findViewById(R.id.lblTo) as TextView
        val imgDelete: ImageView = view.findViewById(R.id.imgDelete) as ImageView
    }

    /**
     * Offers three choices for the absence at indexSelected of the selected student. Picking an
     * item closes the list dialog. Cancel (index 2) matches no branch, so it only closes the
     * dialog.
     */
    fun showPopupDialogDelete(indexSelected: Int) {

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)

        val items = arrayOf<CharSequence>("Delete the entire absence",
                                                    "Delete a partial absence",
                                                "Cancel")
        builder.setTitle(R.string.would_like_you).setItems(items) { dialog, which ->
            when(which){
                0 -> {
                    // These empty date strings are never sent, because deleteAbsent uses its own
                    // values for a complete removal.
                    deleteAbsent(allStudentsAbsences[indexSelectedChild].absents[indexSelected].idException, true, "", "")
                }
                1 -> {
                    showPopupPartialDelete(indexSelected)
                }
            }
        }
        val dialog: AlertDialog = builder.create()

        builder.show()
    }

    /**
     * Sends one cancellation request for idException through partiallyCancelAbsent, with flag 1
     * for a complete removal or flag 0 with the given API-format dates. On success it shows a
     * toast and reloads through getData(false). Any failure shows a toast and leaves the list
     * unchanged.
     */
    private fun deleteAbsent(idException: Int, isCompleteRemove: Boolean, dateStartDelete: String, dateEndDelete: String){

        // The complete case sends single spaces in place of both dates and ignores dateStartDelete
        // and dateEndDelete.
        val call = if(isCompleteRemove) buildApiClient(this)!!.partiallyCancelAbsent(idException, 1, " ", " ")
            else buildApiClient(this)!!.partiallyCancelAbsent(idException, 0, dateStartDelete, dateEndDelete)

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if(response.isSuccessful){
                    showSuccessToast(this@AbsencesListAndRemoveActivity, getString(R.string.cancelation_sent_success))
                    getData(false)

                }else{
                    // Only 410 has its own message. Other error codes show the generic error.
                    if (response.code() == 410) {
                        showFailToast(this@AbsencesListAndRemoveActivity, getString(R.string.imposible_cancel_route))
                    } else {
                        showFailToast(this@AbsencesListAndRemoveActivity, getString(R.string.connect_error))
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable?) {
                showFailToast(this@AbsencesListAndRemoveActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Opens a dialog prefilled with the absence's start and end dates and lets the user narrow
     * them with date pickers. The chosen range is then sent as a partial cancellation. The two
     * Calendar objects hold the picked dates, and the two TextViews show them.
     */
    private fun showPopupPartialDelete(indexSelected: Int) {

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_delete_partial_absence)

        var startDate: DatePickerDialog.OnDateSetListener? = null
        var endDate: DatePickerDialog.OnDateSetListener? = null

        val startDateCal = Calendar.getInstance()
        val endDateCal = Calendar.getInstance()

        startDateCal.time = simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[indexSelected].dateStart)!!
        // Captured before any pick changes startDateCal, so the start picker's lower bound stays
        // the original start.
        val absenceStartMillis = startDateCal.timeInMillis
        endDateCal.time = simpleDB.parse(allStudentsAbsences[indexSelectedChild].absents[indexSelected].dateEnd)!!

        startDate = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDateCal.set(Calendar.YEAR, year)
            startDateCal.set(Calendar.MONTH, monthOfYear)
            startDateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.txtStartDateAbsence).text = simplePretty.format(startDateCal.time)
            // Keeps the end on or after the start. For example, if the absence runs from day 3 to
            // day 5 and the start is moved to day 7, the end moves to day 7 as well.
            if (endDateCal.before(startDateCal)) {
                endDateCal.timeInMillis = startDateCal.timeInMillis
                dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text = simplePretty.format(endDateCal.time)
            }
        }

        endDate = DatePickerDialog.OnDateSetListener{ view, year, monthOfYear, dayOfMonth ->
            endDateCal.set(Calendar.YEAR, year)
            endDateCal.set(Calendar.MONTH, monthOfYear)
            endDateCal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text = simplePretty.format(endDateCal.time)
        }

        dialog.findViewById<TextView>(R.id.txtStartDateAbsence).text = simplePretty.format(startDateCal.time)
        dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text = simplePretty.format(endDateCal.time)

        dialog.findViewById<TextView>(R.id.txtStartDateAbsence).setOnClickListener {
            val dialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, startDate, startDateCal
                    .get(Calendar.YEAR), startDateCal.get(Calendar.MONTH),
                startDateCal.get(Calendar.DAY_OF_MONTH)
            )
            // The start picker's minimum is the absence's original start date, so any day within
            // the absence can be picked again.
            dialog.datePicker.minDate = absenceStartMillis
            dialog.show()
        }
        dialog.findViewById<TextView>(R.id.txtEndDateAbsence).setOnClickListener {
            // The end date can't be earlier than the start date
            val dialog = DatePickerDialog(
                this, R.style.AppThemeDatePicker, endDate, endDateCal
                    .get(Calendar.YEAR), endDateCal.get(Calendar.MONTH),
                endDateCal.get(Calendar.DAY_OF_MONTH)
            )
            // Read each time the picker opens, so it follows the latest chosen start.
            dialog.datePicker.minDate = startDateCal.timeInMillis
            dialog.show()
        }

        dialog.findViewById<Button>(R.id.btnApply).setOnClickListener {
            // The range sent comes from the displayed text, converted from day/month/year back to
            // the API form, not from the Calendar objects. The dialog closes as soon as the
            // request is queued, before any reply arrives.
            deleteAbsent(allStudentsAbsences[indexSelectedChild].absents[indexSelected].idException, false, simpleDB.format(simplePretty.parse(dialog.findViewById<TextView>(R.id.txtStartDateAbsence).text.toString())!!), simpleDB.format(simplePretty.parse(dialog.findViewById<TextView>(R.id.txtEndDateAbsence).text.toString())!!))
            dialog.dismiss()
        }
        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            dialog.cancel()
        }

        dialog.show()

        // Once shown, the dialog is set to span the screen width, fit its content's height, and
        // have a transparent window background.
        val attributes = dialog.window!!.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = attributes
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
