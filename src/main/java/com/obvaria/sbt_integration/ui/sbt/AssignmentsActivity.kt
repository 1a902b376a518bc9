/*
 * Lists the current user's bus route assignments fetched from the API and offers ways to amend
 * them. onCreate prepares the list, starts the asynchronous fetch, and applies accessibility
 * options read from shared preferences. A successful fetch replaces the assignments list and
 * rebuilds the adapter through drawAssignments, which binds each row from that list. Deleting a
 * booking or changing next term's travel pass calls the API and then runs getAssignments again to
 * refresh. The route-cancel and route-change actions first fetch the student data and then open
 * another screen with it.
 */
package com.obvaria.sbt_integration.ui.sbt

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.ui.sbt.model.StudentRoute
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.textToVoice
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.userLogged

import es.alesagal.recycleradapter.RecyclerAdapter

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.ArrayList
import java.util.Date

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen state lives in instance fields; API callbacks capture the activity and update its views
 * once the response arrives.
 */
class AssignmentsActivity : AppCompatActivity() {
    var prefs: SharedPreferences? = null
    /**
     * Replaced as a whole on every successful fetch; row binding reads it by position.
     */
    private var assignments = ArrayList<StudentRoute>()
    /**
     * Parses the year-month-day strings that the server sends for start and end dates.
     */
    val simpleDB = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Display format (day/month/year) used when rendering the parsed dates in each row.
     */
    val simplePretty = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Name of the preferences file that holds the accessibility flags read in onCreate.
     */
    val PREFS_FILENAME = "SHARED_PREFERENCES"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assignments)
        setupRecycler()
        // The fetch is enqueued and returns at once, so the preference handling below runs before
        // any result is drawn.
        getAssignments()
        prefs = getSharedPreferences(PREFS_FILENAME, 0)
        // High-contrast mode tints the header layout and the status bar with the same contrast
        // colour.
        if(prefs!!.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST", false)){
            findViewById<ConstraintLayout>(R.id.constraintLayout9).background
                .setTint(getColor(R.color.sbtContrast))
            window.statusBarColor = getColor(R.color.sbtContrast)
        }
        // When enabled, the screen title is read aloud on entry.
        if (prefs!!.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE", false)) {
            textToVoice(this, getString(R.string.route_assignments))
        }

        // The amendments panel is only offered for school 11
        if(BuildConfig.idSchool == 11){
            findViewById<ConstraintLayout>(R.id.viewAmendments).visibility = View.VISIBLE
            // String?.equals returns false when no user is logged in, so the controls stay visible
            // in that case; INVISIBLE keeps their layout space.
            if(userLogged?.permission.equals("student")){
                findViewById<TextView>(R.id.lblChangePass).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imgChangePass).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.lblChangeRoute).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imgChangeRoute).visibility = View.INVISIBLE
            }
        } else {
            findViewById<ConstraintLayout>(R.id.viewAmendments).visibility = View.GONE
        }

        // Inside the anonymous callbacks `this` is the callback, so the activity is captured here
        // for intents and API clients.
        val that = this
        findViewById<ImageView>(R.id.imgClose).setOnClickListener{finish()}
        findViewById<TextView>(R.id.lblCancelRoute).setOnClickListener {
            // Fetches the student list, maps each entry to a ChildSbt, and passes the list to the
            // attendance screen under the "childs" extra; year must parse as an integer and house
            // must be non-null, or mapping throws.
            buildApiClient(that)?.getStudentsSimpleData()?.enqueue(object : Callback<ArrayList<StudentSimple>> {
                override fun onResponse(
                    call: Call<ArrayList<StudentSimple>>,
                    response: Response<ArrayList<StudentSimple>>
                ) {
                    // A non-successful response does nothing: no message and no navigation.
                    if (response.isSuccessful){
                        val studentsSimple = ArrayList<ChildSbt>()
                        for (child in response.body()!!){
                            studentsSimple.add(ChildSbt(child.name, "", child.idStudent, "",
                                false, Integer.parseInt(child.year), child.house!!.toString()))
                        }
                        val intent = Intent(that, NoSchoolBusAttendanceActivity::class.java)
                        intent.putExtra("childs", studentsSimple)
                        startActivity(intent)
                    }
                }

                override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                    showFailToast(this@AssignmentsActivity, getString(R.string.connect_error))
                }
            })
        }
        // Same flow as the cancel action, except that house is passed as an empty string and
        // ChangeRouteActivity is opened.
        findViewById<TextView>(R.id.lblChangeRoute).setOnClickListener {
            buildApiClient(that)?.getStudentsSimpleData()?.enqueue(object : Callback<ArrayList<StudentSimple>> {
                override fun onResponse(
                    call: Call<ArrayList<StudentSimple>>,
                    response: Response<ArrayList<StudentSimple>>
                ) {
                    if (response.isSuccessful){
                        val studentsSimple = ArrayList<ChildSbt>()
                        for (child in response.body()!!){
                            studentsSimple.add(ChildSbt(child.name, "", child.idStudent, "",
                                false, Integer.parseInt(child.year), ""))
                        }
                        val intent = Intent(that, ChangeRouteActivity::class.java)
                        intent.putExtra("childs", studentsSimple)
                        startActivity(intent)
                    }
                }

                override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                    showFailToast(this@AssignmentsActivity, getString(R.string.connect_error))
                }
            })
        }
        // Opens the next-travel-type screen directly, with no fetch beforehand.
        findViewById<TextView>(R.id.lblChangePass).setOnClickListener {
            startActivity(Intent(that, ChangeNextTravelTypeActivity::class.java))
        }
    }

    /**
     * Sets a vertical layout with divider lines; the adapter is attached later by drawAssignments
     * once data arrives.
     */
    private fun setupRecycler(){
        val that = this
        findViewById<RecyclerView>(R.id.recyAssignments).layoutManager = LinearLayoutManager(that, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyAssignments)
            .addItemDecoration(DividerItemDecoration(that, DividerItemDecoration.VERTICAL))
    }

    /**
     * Called from onCreate and again after a successful delete or pass change. The progress bar is
     * hidden on success, on an error status and on network failure alike.
     */
    fun getAssignments(){
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        buildApiClient(this)?.getRoutesAssignments()?.enqueue(object : Callback<ArrayList<StudentRoute>> {
            override fun onResponse(
                call: Call<ArrayList<StudentRoute>>,
                response: Response<ArrayList<StudentRoute>>
            ) {
                if (response.isSuccessful){
                    // A non-null body is required here; drawAssignments then builds a fresh
                    // adapter instead of notifying an existing one.
                    assignments = response.body()!!
                    drawAssignments()
                }
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

            override fun onFailure(call: Call<ArrayList<StudentRoute>>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        })
    }

    /**
     * Shows the empty-state label only when the last successful fetch returned no assignments.
     */
    private fun drawAssignments(){
        if(assignments.isEmpty()){
            findViewById<TextView>(R.id.lblEmptyAssignments).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.lblEmptyAssignments).visibility = View.GONE
        }
        val that = this
        // A new adapter is created on each draw, so the list it holds and the assignments field
        // read during binding are the same instance.
        findViewById<RecyclerView>(R.id.recyAssignments).adapter = object : RecyclerAdapter<ViewHolderImpl>(assignments, R.layout.item_assignment, ViewHolderImpl::class.java){
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                holder.lblName.text = assignments[position].name
                holder.lblRoute.text = assignments[position].route
                // Holders are recycled, so the row first gets a fresh copy of the layout's own
                // background, undoing any grey set for an earlier expired row.
                holder.view.background = holder.defaultBackground?.newDrawable()
                // An empty end date marks an open-ended assignment, shown as the start date
                // followed by " - Undefined".
                if(assignments[position].dateEnd.isNotEmpty()){
                    holder.lblDate.text = simplePretty.format(simpleDB.parse(assignments[position].dateStart))
                        .plus(" - ").plus(simplePretty.format(simpleDB.parse(assignments[position].dateEnd)))
                    // The end date parses to midnight at the start of that day, so an assignment
                    // ending today already counts as past and is greyed.
                    if(simpleDB.parse(assignments[position].dateEnd).before(Date())){
                        holder.view.setBackgroundColor(Color.parseColor("#EFEFEF"))
                    }
                } else {
                    holder.lblDate.text = simplePretty.format(simpleDB.parse(assignments[position].dateStart))
                        .plus(" - ").plus("Undefined")
                }
                // Builds a comma-separated list of localized day names in the server's order; for
                // example ["monday", "friday"] gives the Monday string, ", ", then the Friday
                // string. Values other than these five lowercase names are skipped.
                var weekdays = ""
                for (weekday in assignments[position].weekdays){
                    when(weekday){
                        "monday" -> { weekdays += if(weekdays.isNullOrEmpty()) getString(R.string.monday) else ", ".plus(resources.getString(R.string.monday)) }
                        "tuesday" -> { weekdays += if(weekdays.isNullOrEmpty()) getString(R.string.tuesday) else ", ".plus(resources.getString(R.string.tuesday)) }
                        "wednesday" -> { weekdays += if(weekdays.isNullOrEmpty()) getString(R.string.wednesday) else ", ".plus(resources.getString(R.string.wednesday)) }
                        "thursday" -> { weekdays += if(weekdays.isNullOrEmpty()) getString(R.string.thursday) else ", ".plus(resources.getString(R.string.thursday)) }
                        "friday" -> { weekdays += if(weekdays.isNullOrEmpty()) getString(R.string.friday) else ", ".plus(resources.getString(R.string.friday)) }
                    }
                }
                holder.lblWeekDays.text = weekdays
                // Stop labels are the localized prefix string joined directly to the stop value.
                holder.lblStopUp.text = getString(R.string.stopup).plus(assignments[position].stopUp)
                holder.lblStopDown.text = getString(R.string.stopdown).plus(assignments[position].stopDown)
                // The pass type is written only for school 11 and the "user" permission; in every
                // other case this method leaves the label's text as it was.
                if(BuildConfig.idSchool == 11){
                    if(userLogged?.permission.equals("user")){
                        holder.lblTravelPass.text = assignments[position].typePass
                    }
                }
                // Whether the delete icon appears is fixed per build by this flag.
                if (BuildConfig.haveIconTrash) {
                    holder.imgDelete.visibility = View.VISIBLE
                } else {
                    holder.imgDelete.visibility = View.GONE
                }
                // Cost uses sentinel values: 0.0 shows nothing, -1.0 shows only the confirmation
                // text, and any other value is formatted, for example 12.5 as "Cost: £12.50 -
                // Payment confirmation".
                if(assignments[position].cost == 0.0){
                    holder.lblCostPayment.text = ""
                }
                else if(assignments[position].cost == -1.0){
                    holder.lblCostPayment.text = "Payment confirmation"
                }
                else {
                    holder.lblCostPayment.text = String.format("Cost: \u00A3%.2f - Payment confirmation", assignments[position].cost)
                }
                // The confirm handler uses the position captured at bind time to pick the
                // idException sent to deleteAssignment.
                holder.imgDelete.setOnClickListener {
                    AlertDialog.Builder(that)
                        .setTitle(getString(R.string.alert))
                        .setMessage(getString(R.string.sure_delete_booking))
                        .setPositiveButton(getString(R.string.yes)
                        ) { _, _ ->
                            this@AssignmentsActivity.deleteAssignment(assignments[position].idException)
                        }
                        .setNegativeButton(getString(R.string.no), { _, _ -> }).create().show()
                }
                holder.imgPass.setOnClickListener {
                    this@AssignmentsActivity.showDialogChangePass(assignments[position])
                }
            }

        }
    }

    /**
     * Pre-checks the radio button matching the current pass type; an unrecognized type leaves all
     * four unchecked.
     */
    fun showDialogChangePass(assignment: StudentRoute){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_change_pass)
        val that = this

        when (assignment.typePass) {
            "Full Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb1).isChecked = true
            "AM Only Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb2).isChecked = true
            "PM Only Season Ticket" -> dialog.findViewById<RadioButton>(R.id.rb3).isChecked = true
            "BAYG" -> dialog.findViewById<RadioButton>(R.id.rb4).isChecked = true
        }

        dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener { dialog.dismiss() }

        //Immediate pass change: the user is asked to contact the school
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).setOnClickListener {
            // No API call is made on this path; the dialog closes and the user is told to contact
            // the school.
            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
            dialog.dismiss()
            showFailToast(this, getString(R.string.please_contact_the_school))
        }

        //Save change pass (next term)
        dialog.findViewById<Button>(R.id.btnNextTerm).setOnClickListener {
            // Maps the checked radio back to the same pass strings used for pre-selection, or an
            // empty string when none is checked.
            val typePass = if(dialog.findViewById<RadioButton>(R.id.rb1).isChecked) "Full Season Ticket"
            else if(dialog.findViewById<RadioButton>(R.id.rb2).isChecked) "AM Only Season Ticket"
            else if(dialog.findViewById<RadioButton>(R.id.rb3).isChecked) "PM Only Season Ticket"
            else if(dialog.findViewById<RadioButton>(R.id.rb4).isChecked) "BAYG"
            else ""
            if(typePass.isNotEmpty()){
                // Only a pass that differs from the current one is sent.
                if(typePass != assignment.typePass){
                    dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.VISIBLE
                    // Success refreshes the list, closes the dialog and confirms. Error codes 410,
                    // 411 and 412 each get their own message; any other error code hides the
                    // spinner and keeps the dialog open with no message.
                    buildApiClient(that)?.postSendTypePassNextTerm(typePass, assignment.idStudent)?.enqueue(object:Callback<ResponseBody>{
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                            if(response.isSuccessful){
                                getAssignments()
                                dialog.dismiss()
                                showSuccessToast(that, getString(R.string.travel_pass_changed))
                            } else {
                                if(response.code() == 410){
                                    showFailToast(that, getString(R.string.no_calendar_next_term))
                                }
                                else if(response.code() == 411){
                                    showFailToast(that, getString(R.string.out_of_date))
                                }
                                else if(response.code() == 412){
                                    showFailToast(that, getString(R.string.out_of_time))
                                }
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            dialog.findViewById<ProgressBar>(R.id.progressBarDialog).visibility = View.GONE
                            showFailToast(that, getString(R.string.connect_error))
                        }

                    })
                } else {
                    showFailToast(this, getString(R.string.select_different_option))
                }
            } else {
                showFailToast(this, getString(R.string.select_one_option))
            }

        }

        // After showing, the window is made full-width with content height, and its background is
        // made transparent.
        dialog.show()
        val window = dialog.window
        val layoutParams = window!!.attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = layoutParams
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * On success the list is refreshed from the server; an unsuccessful status shows nothing.
     */
    fun deleteAssignment(idException: Int){
        buildApiClient(this)?.postDeleteBooking(idException)?.enqueue(object : Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if(response.isSuccessful){
                    showSuccessToast(this@AssignmentsActivity, getString(R.string.assignment_removed))
                    getAssignments()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@AssignmentsActivity, getString(R.string.connect_error))
            }

        })
    }

    /**
     * Each view is looked up once per holder; the !! makes a missing id in item_assignment throw
     * when the holder is created.
     */
    class ViewHolderImpl (val view: View): RecyclerView.ViewHolder(view){
        val lblName = view.findViewById<TextView>(R.id.lblName)!!
        val lblRoute = view.findViewById<TextView>(R.id.lblRoute)!!
        val lblDate = view.findViewById<TextView>(R.id.lblDate)!!
        val lblWeekDays = view.findViewById<TextView>(R.id.lblWeekDays)!!
        val lblStopUp = view.findViewById<TextView>(R.id.lblStopUp)!!
        val lblStopDown = view.findViewById<TextView>(R.id.lblStopDown)!!
        val lblTravelPass = view.findViewById<TextView>(R.id.lblTravelPass)!!
        val imgDelete = view.findViewById<ImageView>(R.id.imgDelete)!!
        val imgPass = view.findViewById<ImageView>(R.id.imgPass)!!
        val lblCostPayment = view.findViewById<TextView>(R.id.lblCostPayment)!!
        /**
         * Taken when the holder is created, before any binding changes the background, so each
         * bind can make a fresh copy; if the layout has no background this is null and binding
         * sets the background to null.
         */
        val defaultBackground = view.background?.constantState
    }


}
