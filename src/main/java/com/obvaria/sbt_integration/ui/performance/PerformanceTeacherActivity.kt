/*
 * Teacher performance screen: it loads the teacher's classes into a spinner, then fetches a
 * PerformanceTeacher record for the selected class and shows it in one RecyclerView. Three tabs
 * (rl1, rl2, rl3) each make exactly one of below1, below2 or below3 visible, and that visibility
 * decides whether the list shows exams, homework or per-student achievements, and which add action
 * the bottom bar menu offers. Editor screens start with request code 1, and a RESULT_OK return
 * reloads the selected class. Achievement assignment uses two stacked dialogs that share
 * idStudent, achievementsThisChild and assignMode. A slide-in side menu and a blur over
 * clPerformance handle navigation.
 */
package com.obvaria.sbt_integration.ui.performance

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.BuildConfig
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.EditProfileActivity
import com.obvaria.sbt_integration.ui.FAQActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.NotificationsSettingsActivity
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementListAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.AchievementStudentAdapter
import com.obvaria.sbt_integration.ui.performance.adapter.ExamHomeTeacherAdapter
import com.obvaria.sbt_integration.ui.performance.model.Achievement
import com.obvaria.sbt_integration.ui.performance.model.AchievementChild
import com.obvaria.sbt_integration.ui.performance.model.Exam
import com.obvaria.sbt_integration.ui.performance.model.Homework
import com.obvaria.sbt_integration.ui.performance.model.PerformanceTeacher
import com.obvaria.sbt_integration.ui.performance.model.StudentExam
import com.obvaria.sbt_integration.ui.performance.model.StudentHomework
import com.obvaria.sbt_integration.ui.sat.model.SubjectTeacher
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.emailSchool
import com.obvaria.sbt_integration.utils.emailSupport
import com.obvaria.sbt_integration.utils.logOut
import com.obvaria.sbt_integration.utils.userLogged
import com.joooonho.SelectableRoundedImageView
import com.squareup.picasso.Picasso

import jp.wasabeef.blurry.Blurry

import kotlinx.android.synthetic.main.activity_performance_teacher.*
import kotlinx.android.synthetic.main.dialog_contact_us.*

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is the click listener for every list it builds. onAchievementClick is overloaded:
 * the AchievementChild version comes from the student list, and the Achievement version comes from
 * the achievement lists inside the dialogs.
 */
class PerformanceTeacherActivity : AppCompatActivity(),
    ExamHomeTeacherAdapter.ClickListener,
    AchievementStudentAdapter.ClickListener,
    AchievementListAdapter.ClickListener {

    /**
     * Inflated in onCreate with clPerformance as parent only for layout params, not attached.
     * openMenu adds it to the layout and closeMenu removes it. setupProfile dereferences it with
     * !!, so it must be inflated first.
     */
    var viewMenu: View? = null
    /**
     * Assigned only when fillExams renders the exam or homework tab.
     */
    lateinit var adapter: ExamHomeTeacherAdapter

    var exams = ArrayList<Exam>()
    var homeworks = ArrayList<Homework>()
    var achievements = ArrayList<AchievementChild>()
    /**
     * True only while the confirm dialog is open. The Achievement click handler ignores taps
     * unless it is set. It is cleared by the cancel button, by any dismissal of the confirm
     * dialog, and by a successful assignment.
     */
    var assignMode = false
    /**
     * Placeholder made of empty lists, so that menu actions and fillExams calls before the first
     * response see empty data. fillPerformance replaces it whole on each successful response.
     */
    private var performanceTeacher =
        PerformanceTeacher(0, "", "", ArrayList(), ArrayList(), ArrayList(), ArrayList(), ArrayList())
    /**
     * Source of class ids. Spinner positions index straight into this list, so it must stay in the
     * same order as classes.
     */
    private var subjectClasses = ArrayList<SubjectTeacher>()
    /**
     * Display names for the spinner. setupSpinners appends them in subjectClasses order, so a
     * position means the same class in both lists; for example, names ["1A", "2B"] at position 1
     * map to subjectClasses[1].idClass.
     */
    var classes = ArrayList<String>()
    /**
     * Student whose achievement dialog was opened last. Both the assign and unassign requests send
     * this id.
     */
    var idStudent = 0
    /**
     * Set by a cast, not a copy, so it is the same list object as the clicked AchievementChild's
     * achievements. The assign and remove callbacks mutate it in place.
     */
    var achievementsThisChild = ArrayList<Achievement>()
    /**
     * Created on each student tap. The assign and remove callbacks later look up its recyAch to
     * swap adapters, so those callbacks rely on it already existing.
     */
    lateinit var dialogAssign: Dialog
    /**
     * Created only from the assign button inside dialogAssign. The assign callback dismisses it,
     * which is reachable only while it is open.
     */
    lateinit var dialogConfirm: Dialog

    /**
     * Order matters here. The layout must be set before synthetic views are touched, viewMenu must
     * exist before setupProfile reads from it, and getClasses starts the asynchronous chain that
     * fills the spinner and then the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_performance_teacher)
        viewMenu = LayoutInflater.from(this).inflate(R.layout.nav_menu, clPerformance, false)
        setSupportActionBar(bottom_appbar)
        setupProfile()
        getClasses()
        clicks()
    }

    /**
     * Asynchronous fetch of the teacher's classes. Only a successful response fills subjectClasses
     * and builds the spinner. On failure or an error status the spinner stays empty and
     * subjectClasses stays empty, so the isNotEmpty guards in the menu and in onActivityResult
     * skip their actions.
     */
    private fun getClasses() {
        buildApiClient(this)!!
            .getClasses()
            .enqueue(object :
                Callback<List<SubjectTeacher>> {
                override fun onResponse(
                    call: Call<List<SubjectTeacher>>,
                    response: Response<List<SubjectTeacher>>
                ) {
                    if (response.isSuccessful) {
                        subjectClasses = ArrayList(response.body()!!)
                        setupSpinners()
                    }
                }

                override fun onFailure(call: Call<List<SubjectTeacher>>, t: Throwable) {

                }
            })
    }

    /**
     * The listener is set before the adapter. Once the adapter is attached, the spinner reports
     * its initial selection at position 0, and that report triggers the first fillPerformance
     * without any explicit call.
     */
    private fun setupSpinners() {
        classes.let {
            subjectClasses.forEach { classSub ->
                it.add(classSub.className)
            }
        }
        val aaClass = ArrayAdapter(this, R.layout.item_student_bus, R.id.lblTextSpinner, classes)
        aaClass.setDropDownViewResource(R.layout.item_student_bus)
        spnClassChoose.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                // pos lines up with subjectClasses because classes was built from it in the same
                // order.
                fillPerformance(subjectClasses[pos].idClass)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        spnClassChoose.adapter = aaClass
    }

    /**
     * Posts the class id and, on success, replaces performanceTeacher whole, then redraws the
     * current tab. It is called on spinner changes, after assign and unassign, and on editor
     * results. A failed call leaves the previous class's data on screen.
     */
    private fun fillPerformance(idClass: Int) {
        buildApiClient(this)!!
            .postPerformanceTeacher(idClass)
            .enqueue(object :
                Callback<PerformanceTeacher> {
                override fun onResponse(
                    call: Call<PerformanceTeacher>,
                    response: Response<PerformanceTeacher>
                ) {
                    if (response.isSuccessful) {
                        performanceTeacher = response.body()!!
                        fillExams()
                    }
                }

                override fun onFailure(call: Call<PerformanceTeacher>, t: Throwable) {

                }
            })
    }

    /**
     * Renders whichever tab is visible, not only exams. The layout manager is recreated on each
     * call. The divider is added only when none exists, because each tab switch calls this again
     * and the dividers would otherwise stack. The achievement tab lists students, and the other
     * two share one adapter.
     */
    private fun fillExams() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyExamHome.layoutManager = layoutManager
        val dividerItemDecoration =
            DividerItemDecoration(this, layoutManager.orientation)
        if (recyExamHome.itemDecorationCount == 0)
            recyExamHome.addItemDecoration(dividerItemDecoration)
        if (below3.visibility == View.VISIBLE) {
            val achievementAdapter =
                AchievementStudentAdapter(
                    performanceTeacher.students,
                    this
                )
            achievementAdapter.setClickListener(this)
            recyExamHome.adapter = achievementAdapter
        } else {
            adapter =
                ExamHomeTeacherAdapter(
                    performanceTeacher.exams,
                    performanceTeacher.homework,
                    below1.visibility == View.VISIBLE,
                    this
                )
            adapter.setClickListener(this)
            recyExamHome.adapter = adapter
        }
    }

    private fun clicks() {
        this.fab.setOnClickListener {
            finish()
        }
        bottom_appbar.setNavigationOnClickListener {
            openMenu()
        }
        // Visibility must change before fillExams, which reads it to pick the adapter.
        // invalidateOptionsMenu then reruns onCreateOptionsMenu so the add action matches the tab.
        rl1.setOnClickListener {
            below1.visibility = View.VISIBLE
            below2.visibility = View.GONE
            below3.visibility = View.GONE
            fillExams()
            invalidateOptionsMenu()
        }
        rl2.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.VISIBLE
            below3.visibility = View.GONE
            fillExams()
            invalidateOptionsMenu()
        }
        rl3.setOnClickListener {
            below1.visibility = View.GONE
            below2.visibility = View.GONE
            below3.visibility = View.VISIBLE
            fillExams()
            invalidateOptionsMenu()
        }
    }

    /**
     * Opens the editor in homework mode with the tapped item, its students and the class id of the
     * current spinner position. Request code 1 makes a RESULT_OK return reload the class.
     */
    override fun onHomeworkClick(v: View, position: Int, homework: StudentHomework) {
        startActivityForResult(Intent(this, CreateExamActivity::class.java).apply {
            putExtra("exam", false)
            putExtra("object", homework)
            putExtra("students", homework.students)
            putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        }, 1)
    }

    /**
     * Same as the homework handler, but with the exam flag set to true.
     */
    override fun OnExamClick(v: View, position: Int, exam: StudentExam) {
        startActivityForResult(Intent(this, CreateExamActivity::class.java).apply {
            putExtra("exam", true)
            putExtra("object", exam)
            putExtra("students", exam.students)
            putExtra("idClass", subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        }, 1)
    }

    /**
     * Builds the student's achievement dialog. It records idStudent and achievementsThisChild for
     * the later assign and unassign callbacks, then blurs the screen behind the dialog through
     * openDialog.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: AchievementChild) {
        dialogAssign = Dialog(this)
        dialogAssign.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAssign.setContentView(R.layout.dialog_achievement_student)
        val lblTitle = dialogAssign.findViewById(R.id.lblTitle) as TextView
        val recyAch = dialogAssign.findViewById(R.id.recyAch) as RecyclerView
        val imgClose = dialogAssign.findViewById(R.id.imgClose) as ImageView
        val lblAssign = dialogAssign.findViewById(R.id.lblAssign) as TextView
        achievementsThisChild = achievement.achievements as ArrayList<Achievement>
        idStudent = achievement.idStudent
        // The assign button opens a second dialog with the same layout. It turns the button into
        // cancel, lists all of the teacher's achievements, and sets assignMode so that tapping one
        // assigns it to idStudent.
        lblAssign.setOnClickListener {
            assignMode = true
            dialogConfirm = Dialog(this)
            dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogConfirm.setContentView(R.layout.dialog_achievement_student)
            val lblTitleConfirm = dialogConfirm.findViewById(R.id.lblTitle) as TextView
            val recyAchConfirm = dialogConfirm.findViewById(R.id.recyAch) as RecyclerView
            val imgCloseConfirm = dialogConfirm.findViewById(R.id.imgClose) as ImageView
            val lblAssignConfirm = dialogConfirm.findViewById(R.id.lblAssign) as TextView
            lblAssignConfirm.text = getString(R.string.cancel)
            lblAssignConfirm.setOnClickListener {
                assignMode = false
                dialogConfirm.dismiss()
            }
            lblTitleConfirm.text = String.format(getString(R.string.person_achieve), achievement.name)
            val layoutManagerConfirm = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            recyAchConfirm.layoutManager = layoutManagerConfirm
            val dividerItemDecorationConfirm =
                DividerItemDecoration(this, layoutManagerConfirm.orientation)
            recyAchConfirm.addItemDecoration(dividerItemDecorationConfirm)
            // Passes false here, while the student's own list passes true. The confirm dialog
            // lists performanceTeacher.achievements rather than the student's.
            val achievementListAdapter =
                AchievementListAdapter(performanceTeacher.achievements, false, this)
            achievementListAdapter.setClickListener(this)
            recyAchConfirm.adapter = achievementListAdapter
            imgCloseConfirm.setOnClickListener { dialogConfirm.dismiss() }
            // Covers every way the confirm dialog closes, including the close icon and the back
            // key, so assignMode cannot stay set after it is gone.
            dialogConfirm.setOnDismissListener { assignMode = false }
            dialogConfirm.show()
            // Window attributes are changed after show(). Width becomes full screen and height
            // wraps the content, and reassigning the attributes object applies the edits. The
            // transparent background leaves only the layout's own drawing visible.
            val windowConfirm = dialogConfirm.window
            windowConfirm!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            windowConfirm.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            windowConfirm.attributes = windowConfirm.attributes
            dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        lblTitle.text = String.format(getString(R.string.person_achieve), achievement.name)

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyAch.layoutManager = layoutManager
        val dividerItemDecoration = DividerItemDecoration(this, layoutManager.orientation)
        recyAch.addItemDecoration(dividerItemDecoration)
        // The student's achievements are listed only if the student is in the loaded class
        var achievementsList = ArrayList<Achievement>()
        // When the student matches, the adapter gets the clicked child's own list, which is the
        // same object as achievementsThisChild.
        performanceTeacher.students?.forEach { child ->
            if (child.idStudent == achievement.idStudent)
                achievementsList = achievement.achievements
        }
        val achievementListAdapter =
            AchievementListAdapter(achievementsList, true, this)
        achievementListAdapter.setClickListener(this)
        recyAch.adapter = achievementListAdapter
        // Dismissing alone leaves the blur in place, so the close icon also deletes it.
        imgClose.setOnClickListener {
            dialogAssign.dismiss()
            Blurry.delete(clPerformance)
        }
        dialogAssign.show()
        val windowDialog = dialogAssign.window
        windowDialog!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        windowDialog.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        windowDialog.attributes = windowDialog.attributes
        dialogAssign.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Handles closing by back key or an outside touch, which skip the close icon's handler.
        dialogAssign.setOnCancelListener {
            Blurry.delete(clPerformance)
        }
        openDialog()
    }

    /**
     * Acts only in assignMode, so taps in the student's own list do nothing here. On success it
     * clears assignMode, reloads the class in the background, appends the achievement locally and
     * gives the first dialog a fresh adapter, because the reload does not rebuild the dialog's
     * list.
     */
    override fun onAchievementClick(v: View, position: Int, achievement: Achievement) {
        if (assignMode) {
            buildApiClient(this)!!
                .postAssignAchievement(achievement.idAchievement, idStudent)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        if (response.isSuccessful) {
                            assignMode = false
                            fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                            achievementsThisChild.add(achievement)
                            val achievementListAdapter =
                                AchievementListAdapter(achievementsThisChild, true, this@PerformanceTeacherActivity)
                            achievementListAdapter.setClickListener(this@PerformanceTeacherActivity)
                            dialogAssign.findViewById<RecyclerView>(R.id.recyAch).adapter =
                                achievementListAdapter
                            // Dismissing also fires the confirm dialog's dismiss listener, which
                            // clears assignMode again; that has no further effect.
                            dialogConfirm.dismiss()
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                    }
                })
        }
    }

    /**
     * Posts the unassign for idStudent. On success it reloads the class and removes the item
     * locally by position, so position must be the item's index in achievementsThisChild, the list
     * the dialog adapter was built from.
     */
    override fun onRemoveAchievement(position: Int, achievement: Achievement) {
        buildApiClient(this)!!
            .postUnassignAchievement(achievement.idAchievement, idStudent)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.isSuccessful) {
                        fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
                        achievementsThisChild.removeAt(position)
                        val achievementListAdapter =
                            AchievementListAdapter(achievementsThisChild, true, this@PerformanceTeacherActivity)
                        achievementListAdapter.setClickListener(this@PerformanceTeacherActivity)
                        dialogAssign.findViewById<RecyclerView>(R.id.recyAch).adapter =
                            achievementListAdapter
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

                }
            })
    }

    /**
     * Blurs clPerformance with a black tint behind an open dialog. Blurry.delete in the dialog's
     * close and cancel handlers removes it.
     */
    private fun openDialog() {
        val blurry = Blurry.with(this)
            .radius(25)
            .sampling(2)
            .color(ContextCompat.getColor(this, R.color.black))
            .animate(100)
        blurry.onto(clPerformance)
    }

    /**
     * Wires up the side menu. It reads each row from viewMenu, hides rows according to BuildConfig
     * flags, fills in the logged-in user's photo and name, and gives each row its action. It
     * dereferences userLogged with !!, and the social and contact actions read schools[0], so a
     * logged-in user with at least one school is expected.
     */
    private fun setupProfile() {
        val imgProfile = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgProfile)
        val imgBackWhite = viewMenu!!.findViewById<SelectableRoundedImageView>(R.id.imgBackWhite)
        val lblName = viewMenu!!.findViewById<TextView>(R.id.lblName)
        val lblUsername = viewMenu!!.findViewById<TextView>(R.id.lblUsername)
        val rlHome = viewMenu!!.findViewById<RelativeLayout>(R.id.rlHome)
        val rlCalendar = viewMenu!!.findViewById<RelativeLayout>(R.id.rlCalendar)
        val rlEditProfile = viewMenu!!.findViewById<RelativeLayout>(R.id.rlEditProfile)
        val rlContact = viewMenu!!.findViewById<RelativeLayout>(R.id.rlContact)
        val rlAbout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlAbout)
        val imgFacebook = viewMenu!!.findViewById<ImageView>(R.id.facebook)
        val imgTwitter = viewMenu!!.findViewById<ImageView>(R.id.twitter)
        val imgInstagram = viewMenu!!.findViewById<ImageView>(R.id.instagram)
        val imgLinkedin = viewMenu!!.findViewById<ImageView>(R.id.linkedin)
        val rlLogout = viewMenu!!.findViewById<RelativeLayout>(R.id.rlLogout)
        val rlNotificationSettings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlNotificationSettings)
        val rlBooking = viewMenu!!.findViewById<RelativeLayout>(R.id.rlBooking)
        val linearSocial = viewMenu!!.findViewById<ConstraintLayout>(R.id.linearSocial)
        val rlMyBookings = viewMenu!!.findViewById<RelativeLayout>(R.id.rlMyBookings)
        // Build-time flags decide which menu rows exist in a given app build.
        rlMyBookings.visibility = if (BuildConfig.isVTC) View.VISIBLE else View.GONE
        rlCalendar.visibility = if (BuildConfig.isCalendar) View.VISIBLE else View.GONE
        rlBooking.visibility = if (BuildConfig.isBookingService) View.VISIBLE else View.GONE
        linearSocial.visibility = if (BuildConfig.isSocialNetworks) View.VISIBLE else View.GONE
        Picasso.get()
            .load(userLogged!!.img)
            .into(imgProfile)
        imgBackWhite.setOnClickListener {
            closeMenu()
        }
        rlMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }
        lblName.text = userLogged!!.name
        // Shows the two surnames joined by a space.
        lblUsername.text = "${userLogged!!.surname1} ${userLogged!!.surname2}"
        rlHome.setOnClickListener {
            finish()
        }
        rlCalendar.setOnClickListener {
            startActivity(Intent(this, CalendarActivity::class.java))
        }
        // Runs after the build flag, so this permission hides booking even in builds that enable
        // it.
        if(userLogged?.permission == "CORPORATE_PASSENGER") rlBooking.visibility = View.GONE
        rlBooking.setOnClickListener {
            // Users with the "corporate" permission get BookingActivity. For everyone else the
            // choice depends on BuildConfig.idSchool: null or any value other than 48 opens
            // BookingServiceActivity, and 48 opens BookingRGSActivity.
            if (userLogged?.permission == "corporate")
                startActivity(Intent(this, BookingActivity::class.java))
            else {
                val idSchool = BuildConfig.idSchool
                if (idSchool == null || idSchool != 48)
                    startActivity(Intent(this, BookingServiceActivity::class.java))
                else
                    startActivity(Intent(this, BookingRGSActivity::class.java))
            }
        }
        rlEditProfile.setOnClickListener {
            // Uses request code 2, and onActivityResult reloads only for code 1, so returning from
            // profile editing triggers no reload.
            startActivityForResult(Intent(this, EditProfileActivity::class.java), 2)
        }
        rlContact.setOnClickListener {
            showDialogContactUs()
        }
        rlAbout.setOnClickListener {
            val urlIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sports-club.example"))
            startActivity(urlIntent)
        }
        imgFacebook.setOnClickListener {
            // Only the first school's links are used, and an empty link makes the icon do nothing.
            if (userLogged!!.schools[0].facebook != "") {
                val urlIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].facebook))
                startActivity(urlIntent)
            }
        }
        imgTwitter.setOnClickListener {
            if (userLogged!!.schools[0].twitter != "") {
                val urlIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].twitter))
                startActivity(urlIntent)
            }
        }
        imgInstagram.setOnClickListener {
            if (userLogged!!.schools[0].instagram != "") {
                val urlIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].instagram))
                startActivity(urlIntent)
            }
        }
        imgLinkedin.setOnClickListener {
            if (userLogged!!.schools[0].linkedin != "") {
                val urlIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(userLogged!!.schools[0].linkedin))
                startActivity(urlIntent)
            }
        }

        rlLogout.setOnClickListener {
            logOut(this)
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK starts LoginActivity as the root of a fresh task and
            // removes this activity stack, so back cannot return to it after logout.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        rlNotificationSettings.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    NotificationsSettingsActivity::class.java
                )
            )
        }
    }

    /**
     * Inflates the add menu of whichever tab is visible. If none is visible, the bar shows no
     * items, but the method still returns true.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        if (below1.visibility == View.VISIBLE)
            inflater.inflate(R.menu.menu_bottom_addexam, menu)
        else if (below2.visibility == View.VISIBLE)
            inflater.inflate(R.menu.menu_bottom_addhomework, menu)
        else if (below3.visibility == View.VISIBLE)
            inflater.inflate(R.menu.menu_bottom_addachievement, menu)
        return true

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_add_exam -> {
                // The guard avoids indexing an empty subjectClasses before the classes load. The
                // students passed are those of the currently loaded class.
                if (subjectClasses.isNotEmpty())
                    startActivityForResult(Intent(this, CreateExamActivity::class.java).apply {
                        putExtra("exam", true)
                        putExtra("students", performanceTeacher.students)
                        putExtra(
                            "idClass",
                            subjectClasses[spnClassChoose.selectedItemPosition].idClass
                        )
                    }, 1
                    )
                return true
            }
            R.id.app_add_homework -> {
                if (subjectClasses.isNotEmpty())
                    startActivityForResult(Intent(this, CreateExamActivity::class.java).apply {
                        putExtra("exam", false)
                        putExtra("students", performanceTeacher.students)
                        putExtra(
                            "idClass",
                            subjectClasses[spnClassChoose.selectedItemPosition].idClass
                        )
                    }, 1
                    )
                return true
            }
            // Passes only the teacher's images. It needs no class id, so it has no subjectClasses
            // guard.
            R.id.app_add_achievement -> {
                startActivityForResult(Intent(this, CreateAchievementActivity::class.java).apply {
                    putExtra("images", performanceTeacher.images)
                }, 1)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun openMenu() {
        // Adding a view that already has a parent throws, so the attachment check makes repeated
        // taps harmless. The blur uses a blue tint and a slower animation than the dialog blur,
        // and the menu slides in from the start edge.
        if (!viewMenu!!.isAttachedToWindow) {
            val blurry = Blurry.with(this)
                .radius(25)
                .sampling(2)
                .color(ContextCompat.getColor(this, R.color.BlueDark))
                .animate(500)
            blurry.onto(clPerformance)
            TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
            clPerformance.addView(viewMenu)
        }
    }

    /**
     * Reverses openMenu by removing the blur first, then sliding the menu out with the same
     * transition.
     */
    private fun closeMenu() {
        Blurry.delete(clPerformance)
        TransitionManager.beginDelayedTransition(clPerformance, Slide(Gravity.START))
        clPerformance.removeView(viewMenu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reloads only for editor results (code 1) with RESULT_OK, and only once classes exist to
        // index into.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && subjectClasses.isNotEmpty()) {
            fillPerformance(subjectClasses[spnClassChoose.selectedItemPosition].idClass)
        }
    }

    /**
     * Full-screen contact dialog. Unlike the achievement dialogs, its window size is set before
     * show() and is not reassigned. Each button starts its own activity: the FAQ screen, or a mail
     * intent.
     */
    private fun showDialogContactUs() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_contact_us)
        dialog.imgClose.setOnClickListener { dialog.dismiss() }
        dialog.btnGoFAQ.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    FAQActivity::class.java
                )
            )
        }
        dialog.btnSendEmailSchool.setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO)
            // A mailto: URI with ACTION_SENDTO limits the chooser to email apps. The address and
            // subject travel as extras.
            i.data = Uri.parse("mailto:")
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSchool))
            i.putExtra(Intent.EXTRA_SUBJECT, "SchoolBusTracker - Contact from Parent App")
            startActivity(i)
        }
        dialog.btnSendEmailSupport.setOnClickListener {
            val i = Intent(Intent.ACTION_SENDTO)
            i.data = Uri.parse("mailto:")
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailSupport))
            i.putExtra(
                Intent.EXTRA_SUBJECT,
                "SchoolBusTracker - Support ${userLogged!!.schools[0].school}"
            )
            startActivity(i)
        }
        val window = dialog.window
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }
}
