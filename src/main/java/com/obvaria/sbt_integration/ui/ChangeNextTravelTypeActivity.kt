/*
 * Lets a user choose one of their children and request a travel type for the next term. onCreate
 * wires the close, book and radio controls, then getChildren fetches the children. On success,
 * setupSpnChilds fills the spinner, and each selection there runs processStudent to show the
 * current type, preselect a radio button and show or hide the pending-request alert. allChildren,
 * indexChildSelected and optionSelected are shared state: the spinner sets the index, the radio
 * group and processAutoSelectedOption set the option string, and bookNextTerm reads both.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sbt.model.StudentSimple
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChangeNextTravelTypeActivity : AppCompatActivity() {

    /**
     * Replaced wholesale by the fetched list; indexChildSelected indexes into it, so the two must
     * stay in step.
     */
    var allChildren = ArrayList<StudentSimple>()
    /**
     * Holds -1 until a child is chosen, and stays -1 if the fetch fails or returns an empty list,
     * in which case bookNextTerm asks for a student.
     */
    var indexChildSelected: Int = -1
    /**
     * Holds the exact travel type string sent to the server; empty means no option is chosen,
     * which blocks booking.
     */
    var optionSelected: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_next_travel_type)

            findViewById<ImageView>(R.id.imgClose).setOnClickListener {
                finish()
            }

            findViewById<Button>(R.id.btnBookNextTravelType).setOnClickListener {
                bookNextTerm()
            }

            // Maps each of the four radio ids to an option number; any other id leaves
            // optionSelected unchanged.
            findViewById<RadioGroup>(R.id.radioGroupTravelType).setOnCheckedChangeListener { radioGroup, idSelected ->
                when(idSelected) {
                   R.id.rb1 -> onClickNewOption(1)
                    R.id.rb2 -> onClickNewOption(2)
                    R.id.rb3 -> onClickNewOption(3)
                    R.id.rb4 -> onClickNewOption(4)
                }
            }

            // The fetch is asynchronous, so until it returns allChildren is empty and
            // indexChildSelected stays -1.
            this.getChildren()
        }

    private fun getChildren() {
        val API = buildApiClient(this)
        // If buildApiClient yields null, the safe calls skip the request entirely, so no toast
        // appears and the spinner stays empty.
        API?.getStudentsSimpleData()?.enqueue(object: Callback<ArrayList<StudentSimple>> {
            override fun onFailure(call: Call<ArrayList<StudentSimple>>, t: Throwable) {
                showFailToast(this@ChangeNextTravelTypeActivity, getString(R.string.connect_error))
            }
            override fun onResponse(
                call: Call<ArrayList<StudentSimple>>,
                response: Response<ArrayList<StudentSimple>>
            ) {
                // Only a successful response replaces the list; other status codes leave the
                // screen as it was.
                if (response.isSuccessful) {
                    allChildren = response.body()!!
                    setupSpnChilds()
                }
            }
        })
    }

    private fun setupSpnChilds() {
        val allChildrenName = arrayListOf<String>()
        for (child in allChildren) {
            allChildrenName.add(child.name)
        }

        // Names are added in list order, so a spinner position equals the matching index in
        // allChildren.
        val adapter = ArrayAdapter(this, R.layout.item_spinner,R.id.lblTextSpinner,allChildrenName)
        adapter.setDropDownViewResource(R.layout.item_spinner)
        // The listener is attached before the adapter so that the spinner's initial selection of
        // the first child also runs processStudent.
        findViewById<Spinner>(R.id.spnSelectChild).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                pos: Int,
                id: Long
            ) {
                indexChildSelected = pos
                processStudent()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        findViewById<Spinner>(R.id.spnSelectChild).adapter = adapter
    }

    /**
     * Checks for a child first, then an option, and shows one toast for the first missing piece;
     * only then is the request built from the chosen child's idStudent and optionSelected.
     */
    private fun bookNextTerm() {
        if (indexChildSelected != -1) {
            if (optionSelected != "") {

                // Both controls are disabled while the request is in flight so it cannot be sent
                // twice or the screen closed mid-request; every failure path re-enables them,
                // while success finishes the activity.
                findViewById<ImageView>(R.id.imgClose).isEnabled = false
                findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = false
                val studentId = allChildren[indexChildSelected].idStudent
                val API = buildApiClient(this)
                API?.changeNextTermTypePassBSG(studentId,optionSelected)?.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        findViewById<ImageView>(R.id.imgClose).isEnabled = true
                        findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = true
                        showFailToast(this@ChangeNextTravelTypeActivity, getString(R.string.connect_error))
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            showSuccessToast(this@ChangeNextTravelTypeActivity, "Request sent successfully!")
                            finish()
                        } else if (response.code() == 410) {
                            findViewById<ImageView>(R.id.imgClose).isEnabled = true
                            findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = true
                            showFailToast(this@ChangeNextTravelTypeActivity,"Something went wrong. Contact the school reporting error code 410")
                        } else {
                            findViewById<ImageView>(R.id.imgClose).isEnabled = true
                            findViewById<Button>(R.id.btnBookNextTravelType).isEnabled = true
                            showFailToast(this@ChangeNextTravelTypeActivity, getString(R.string.connect_error))
                        }
                    }
                })
            } else {
                showFailToast(this, "Select a travel type option")
            }
        } else {
            showFailToast(this, "Select a student")

        }
    }

    private fun processStudent() {
        // An empty current type is displayed as BAYG, the same way processAutoSelectedOption
        // treats it.
        if (allChildren[indexChildSelected].currentTravelType == "") {
            findViewById<TextView>(R.id.lblValueCurrentType).text = "BAYG"

        } else {
            findViewById<TextView>(R.id.lblValueCurrentType).text = allChildren[indexChildSelected].currentTravelType
        }

        // Resets the radio selection to the child's current type on every spinner change, which
        // overwrites any option picked for the previous child.
        processAutoSelectedOption()
        // A non-empty nextTravelType means a request is already pending; for example, 'AM Only
        // Season Ticket' is quoted into the alert text.
        if (allChildren[indexChildSelected].nextTravelType != "") {
            findViewById<TextView>(R.id.lblContentAlert).text = String.format("You have requested to change your travel type to '%s' next term," +
                    " this will be processed automatically, and the current travel type updated on the first day of the new term. " +
                    "If you wish to change this request, please make a new one above.", allChildren[indexChildSelected].nextTravelType)
            findViewById<ConstraintLayout>(R.id.viewAlert).visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the alert but keeps its layout space, so the rest of the screen does
            // not shift.
            findViewById<ConstraintLayout>(R.id.viewAlert).visibility = View.INVISIBLE
        }
    }

    /**
     * Clears all four buttons, then checks the one matching the current type and sets
     * optionSelected to its string. For example, a current type of "" checks rb4 and yields
     * "BAYG". An unrecognised type such as "X" leaves every button unchecked and optionSelected
     * empty, so booking then asks for an option.
     */
    private fun processAutoSelectedOption() {
        findViewById<RadioButton>(R.id.rb1).isChecked = false
        findViewById<RadioButton>(R.id.rb2).isChecked = false
        findViewById<RadioButton>(R.id.rb3).isChecked = false
        findViewById<RadioButton>(R.id.rb4).isChecked = false
        when (allChildren[indexChildSelected].currentTravelType) {
            "AM Only Season Ticket" -> {
                findViewById<RadioButton>(R.id.rb2).isChecked = true
                optionSelected = "AM Only Season Ticket"
            }
            "PM Only Season Ticket" -> {
                findViewById<RadioButton>(R.id.rb3).isChecked = true
                optionSelected = "PM Only Season Ticket"
            }
            "Full Season Ticket" -> {
                findViewById<RadioButton>(R.id.rb1).isChecked = true
                optionSelected = "Full Season Ticket"

            }
            "BAYG","" -> {
                findViewById<RadioButton>(R.id.rb4).isChecked = true
                optionSelected = "BAYG"
            }
            else -> {
                optionSelected = ""
            }
        }
    }

    /**
     * Converts the radio group's 1 to 4 numbering into the strings the server receives: 1 is Full,
     * 2 is AM, 3 is PM and 4 is BAYG, matching the button mapping in processAutoSelectedOption.
     */
    private fun onClickNewOption(option: Int) {
        when(option) {
            1 -> {
                optionSelected = "Full Season Ticket"
            }
            2 -> {
                optionSelected = "AM Only Season Ticket"
            }
            3 -> {
                optionSelected = "PM Only Season Ticket"
            }
            4 -> {
                optionSelected = "BAYG"
            }
        }
    }
}
