/*
 * Drives the school-bus screens end to end under Robolectric: each test logs in, opens a Home
 * module or a tracker link, acts on the screen it starts, then waits until the shared `server`
 * rows change. The helpers `loginAs`, `openModule`, `chooseItem` and `started` chain so that each
 * new screen is built from the intent its parent recorded. A screen is checked through its views,
 * its latest toast or dialog, and the rows it wrote, which `rows` and `student` read back. Tests
 * edit the server's data before acting to force its refusals, so each test's state depends on the
 * order of its steps.
 */
package com.obvaria.sbt_integration

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.ui.ChangeNextTravelTypeActivity
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.sbt.AbsencesListAndRemoveActivity
import com.obvaria.sbt_integration.ui.sbt.AlertZoneActivity
import com.obvaria.sbt_integration.ui.sbt.ArrivingDropActivity
import com.obvaria.sbt_integration.ui.sbt.AssignmentsActivity
import com.obvaria.sbt_integration.ui.sbt.BookVehicleVtcActivity
import com.obvaria.sbt_integration.ui.sbt.ChangeRouteActivity
import com.obvaria.sbt_integration.ui.sbt.MapActivity
import com.obvaria.sbt_integration.ui.sbt.NoSchoolBusAttendanceActivity
import com.obvaria.sbt_integration.ui.sbt.SetAlertPointActivity
import com.obvaria.sbt_integration.utils.socketPosition
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Area C: the bus tracker, route assignments, absences, route changes, arriving late, drop-offs, alert points. */
class BusTest : AppTest() {
    /**
     * Login of the parent account used by most tests; its first child is student 201 and its
     * second is student 202.
     */
    private val parent = "parent@oakfield.example"

    /** The tracker keeps its position socket while it lives; the screens of a test are never destroyed. */
    @After
    fun closeSocket() {
        // `socketPosition` is a shared top-level value, so it is closed and nulled after each
        // test; otherwise the next test would start with the previous tracker's socket.
        socketPosition?.close()
        socketPosition = null
    }

    /**
     * Each server table holds JSON rows; casting to objects lets tests read fields such as
     * `idStudent` directly.
     */
    private fun rows(table: String): List<JsonObject> = server.table(table).map { it.asJsonObject }
    /**
     * `first` throws if the seed has no student with that id, which fails the test at once.
     */
    private fun student(id: Int) = rows("busStudents").first { it["idStudent"].asInt == id }
    /**
     * Returns null when no toast has been shown yet, so assertions against a string fail rather
     * than throw.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Keeps the intent of the screen most recently found by `started`; a test that needs to hand a
     * result back to the parent copies it before the next call overwrites it.
     */
    private var lastIntent: Intent? = null

    /** The screen of that class that [from] started, built with its intent. */
    private fun <T : Activity> started(from: Activity, cls: Class<T>): T {
        // Drains the parent's started intents in order until one targets `cls`; intents for other
        // screens seen along the way are consumed and lost. For example, if Home started A and
        // then `MapActivity`, asking for `MapActivity` also removes A.
        waitFor("${cls.simpleName} to start") {
            lastIntent = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            lastIntent != null
        }
        // Robolectric only records `startActivity`, so the child screen is built here from the
        // recorded intent and taken through its lifecycle by `setup()`.
        return Robolectric.buildActivity(cls, lastIntent).setup().get()
    }

    private fun row(recycler: RecyclerView, position: Int): View {
        // A holder exists only for bound positions, so the list is scrolled first and the test
        // waits for the layout pass to bind it.
        recycler.scrollToPosition(position)
        waitFor("row $position") { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Finds the module's position by its `moduleId` rather than a fixed index, so a reordered
     * module list still opens the right entry.
     */
    private fun openModule(home: HomeActivity, id: Int) =
        row(home.findViewById(R.id.recyModules), home.modules.indexOfFirst { it.moduleId == id }).performClick()

    /** An item of a list dialog (Home's route actions, the absence's delete choices). */
    private fun chooseItem(item: Int) {
        // The dialog's list has no laid-out rows in the test, so a row view is taken from its
        // adapter to give `performItemClick` a view to pass to the listener.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
    }

    /** Home module 19, "Route Cancellations" (1), "Change Route / Bus Stop" (2), "Arriving late & Drop off" (3). */
    private fun <T : Activity> routeAction(item: Int, cls: Class<T>): T {
        // Each call logs in afresh and opens a new Home, so a test can call this more than once.
        val home = loginAs(parent)
        openModule(home, 19)
        chooseItem(item)
        return started(home, cls)
    }

    /**
     * Module 1 on Home opens the tracker map; a different username gives a different set of
     * children or buses.
     */
    private fun tracker(username: String = parent): MapActivity {
        val home = loginAs(username)
        openModule(home, 1)
        return started(home, MapActivity::class.java)
    }

    private fun assignments(): AssignmentsActivity {
        val home = loginAs(parent)
        openModule(home, 15)
        // The wait below expects exactly four rows, which matches the seeded assignments; a change
        // to the seed changes this count.
        val screen = started(home, AssignmentsActivity::class.java)
        waitFor("the assignments") { screen.findViewById<RecyclerView>(R.id.recyAssignments).adapter?.itemCount == 4 }
        return screen
    }

    /**
     * Returns whichever dialog was shown last, so each call must come after the click that opens
     * the dialog it means.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Formats a date as the screens show it, day and month padded to two digits: 5 March 2099
     * gives "05/03/2099".
     */
    private fun pretty(date: LocalDate) = "%02d/%02d/%d".format(date.dayOfMonth, date.monthValue, date.year)

    // ---- the tracker
    @Test
    fun trackerShowsEachChildsStatusAndItsRoute() {
        val map = tracker()
        val cards = map.findViewById<RecyclerView>(R.id.recyChilds)
        // The cards load asynchronously; clicking before both exist would find no holder.
        waitFor("the children's cards") { cards.adapter?.itemCount == 2 }
        // Clicking a child's card fills the shared detail area, so the title, status and stop list
        // below always show the last card clicked.
        row(cards, 0).performClick()
        assertEquals("Emma Martin", map.findViewById<TextView>(R.id.lblCardTitle).text.toString())
        assertEquals(map.getString(R.string.bus_status_transit), map.findViewById<TextView>(R.id.lblCardStatus).text.toString())
        assertEquals(3, map.findViewById<RecyclerView>(R.id.recyStops).adapter!!.itemCount)
        // The second child's card replaces the status text in the same views, which shows the
        // detail area follows the selection.
        row(cards, 1).performClick()
        assertEquals(map.getString(R.string.bus_status_school), map.findViewById<TextView>(R.id.lblCardStatus).text.toString())
    }

    @Test
    fun trackerShowsTheBusesToAUserWithNoChild() {
        // This account has no child, so the map shows buses instead of children and hides the
        // children's list.
        val map = tracker("passenger@oakfield.example")
        val buses = map.findViewById<RecyclerView>(R.id.recyBuses)
        waitFor("the buses' cards") { buses.adapter?.itemCount == 2 }
        assertEquals(View.GONE, map.findViewById<RecyclerView>(R.id.recyChilds).visibility)
        row(buses, 0).performClick()
        assertEquals("Bus 1 - North line - to school", map.findViewById<TextView>(R.id.lblCardTitle).text.toString())
        // A bus card lists its students, and this bus has none in the seed.
        assertEquals(0, map.findViewById<RecyclerView>(R.id.recyStudents).adapter!!.itemCount)
    }

    @Test
    fun aVtcUserLogsInToTheTrackerAndBooksAVehicle() {
        // from SDK 33 storage is never granted: the map opens without it, as from Home
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Logs in through the login screen itself rather than `loginAs`, so the map is reached
        // straight from the login.
        login.findViewById<EditText>(R.id.txtUsername).setText("driver@oakfield.example")
        login.findViewById<EditText>(R.id.txtPassword).setText("1234")
        login.findViewById<Button>(R.id.btnEnter).performClick()
        val map = started(login, MapActivity::class.java)
        val book = map.findViewById<TextView>(R.id.lblBookVehicle)
        // For this user the book-vehicle link is shown and the arriving-late link hidden.
        assertEquals(View.VISIBLE, book.visibility)
        assertEquals(View.GONE, map.findViewById<TextView>(R.id.lblArrivingDrop).visibility)
        book.performClick()
        // The map's own started intents are read directly here, since only the first one is
        // checked.
        assertEquals(BookVehicleVtcActivity::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
    }

    // ---- assignments
    @Test
    fun listsAssignmentsAndDeletesOne() {
        val screen = assignments()
        val list = screen.findViewById<RecyclerView>(R.id.recyAssignments)
        val first = row(list, 0)
        assertEquals("North line - to school", first.findViewById<TextView>(R.id.lblRoute).text.toString())
        // The stop label is the string resource `stopup` followed by the stop name, with no
        // separator added by the test.
        assertEquals(screen.getString(R.string.stopup) + "Mill Road", first.findViewById<TextView>(R.id.lblStopUp).text.toString())
        assertEquals("02/09/2024 - Undefined", first.findViewById<TextView>(R.id.lblDate).text.toString())
        // The second row's cost text is checked, with the pound sign written as the Unicode escape
        // 00A3.
        assertEquals("Cost: \u00A3120.50 - Payment confirmation", row(list, 1).findViewById<TextView>(R.id.lblCostPayment).text.toString())
        // an assignment that has ended is greyed
        assertEquals(0xFFEFEFEF.toInt(), (row(list, 2).background as android.graphics.drawable.ColorDrawable).color)

        // The row is fetched again because the first holder may have been rebound while the other
        // rows were scrolled into view.
        row(list, 0).findViewById<ImageView>(R.id.imgDelete).performClick()
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the assignment deleted") { list.adapter?.itemCount == 3 }
        // The deleted assignment is matched by its `idException` field, 201.
        assertTrue(rows("busAssignments").none { it["idException"].asInt == 201 })
    }

    // ---- the next term's pass, from an assignment
    @Test
    fun requestsAnotherPassForNextTerm() {
        val screen = assignments()
        row(screen.findViewById(R.id.recyAssignments), 0).findViewById<ImageView>(R.id.imgPass).performClick()
        val passDialog = dialog()
        // The dialog opens with the radio button `rb1` checked for this row.
        assertTrue(passDialog.findViewById<RadioButton>(R.id.rb1).isChecked)
        passDialog.findViewById<RadioButton>(R.id.rb4).performClick()
        passDialog.findViewById<Button>(R.id.btnNextTerm).performClick()
        // The save is checked on the student row; the dialog only closes after the server accepts
        // it.
        waitFor("the pass saved") { student(201)["nextTravelType"].asString == "BAYG" }
        waitFor("the dialog closed") { !passDialog.isShowing }
        assertEquals(screen.getString(R.string.travel_pass_changed), toast())
    }

    @Test
    fun aPassChangeNeedsANewOptionInTime() {
        val screen = assignments()
        val list = screen.findViewById<RecyclerView>(R.id.recyAssignments)
        // Leo has no pass yet: nothing is chosen
        row(list, 2).findViewById<ImageView>(R.id.imgPass).performClick()
        // With no option checked the request is refused locally with a toast and nothing is sent.
        dialog().findViewById<Button>(R.id.btnNextTerm).performClick()
        assertEquals(screen.getString(R.string.select_one_option), toast())
        // Emma's current pass again
        row(list, 0).findViewById<ImageView>(R.id.imgPass).performClick()
        val passDialog = dialog()
        // Requesting the pass that is already checked is refused as well, before any server call.
        passDialog.findViewById<Button>(R.id.btnNextTerm).performClick()
        assertEquals(screen.getString(R.string.select_different_option), toast())
        // the server's refusals
        passDialog.findViewById<RadioButton>(R.id.rb2).performClick()
        // Edits to the server's calendar affect the next request, so each refusal below is set up
        // just before its click.
        val calendar = server.db.getAsJsonObject("busCalendar")
        // Blanking `nextTermStart` makes the request answer with the `no_calendar_next_term`
        // toast.
        calendar.addProperty("nextTermStart", "")
        passDialog.findViewById<Button>(R.id.btnNextTerm).performClick()
        waitFor("410") { toast() == screen.getString(R.string.no_calendar_next_term) }
        // A valid next term with a deadline of yesterday makes the next request answer with
        // `out_of_date` instead.
        calendar.addProperty("nextTermStart", "2099-09-01")
        calendar.addProperty("changeDeadline", LocalDate.now().minusDays(1).toString())
        passDialog.findViewById<Button>(R.id.btnNextTerm).performClick()
        waitFor("411") { toast() == screen.getString(R.string.out_of_date) }
        // After both refusals the dialog is still open and the student's `nextTravelType` is
        // unchanged.
        assertTrue(passDialog.isShowing)
        assertEquals("", student(201)["nextTravelType"].asString)
    }

    // ---- next term's travel type (school 11's booking entry, started as that build starts it)
    private fun travelType(username: String): ChangeNextTravelTypeActivity {
        val home = loginAs(username)
        // Home is asked to start the screen directly, and `started` then picks up that recorded
        // intent and builds it.
        home.startActivity(Intent(home, ChangeNextTravelTypeActivity::class.java))
        return started(home, ChangeNextTravelTypeActivity::class.java)
    }

    @Test
    fun changesTheTravelTypeForNextTerm() {
        val screen = travelType(parent)
        // The current type is loaded after the screen opens, so the test waits for its label
        // before choosing.
        waitFor("the current type") { screen.findViewById<TextView>(R.id.lblValueCurrentType).text.toString() == "Full Season Ticket" }
        screen.findViewById<RadioButton>(R.id.rb3).performClick()
        screen.findViewById<Button>(R.id.btnBookNextTravelType).performClick()
        // Choosing `rb3` saves "PM Only Season Ticket" as the next type, and the screen finishes
        // once the save succeeds.
        waitFor("the type saved") { student(201)["nextTravelType"].asString == "PM Only Season Ticket" }
        waitFor("the screen closed") { screen.isFinishing }
    }

    @Test
    fun travelTypeChecks() {
        // Leo's pending request shows; with no next term the server answers 410
        val screen = travelType(parent)
        val spinner = screen.findViewById<Spinner>(R.id.spnSelectChild)
        waitFor("the children") { spinner.adapter?.count == 2 }
        // The second child's current type and pending request load only after the spinner
        // selection changes.
        spinner.choose(1)
        waitFor("Leo's types") { screen.findViewById<TextView>(R.id.lblValueCurrentType).text.toString() == "BAYG" }
        // The alert text names the second child's pending type, "AM Only Season Ticket".
        assertTrue(screen.findViewById<TextView>(R.id.lblContentAlert).text.contains("AM Only Season Ticket"))
        server.db.getAsJsonObject("busCalendar").addProperty("nextTermStart", "")
        screen.findViewById<Button>(R.id.btnBookNextTravelType).performClick()
        waitFor("410") { toast()?.contains("410") == true }
        // After this refusal the book button is enabled again and the screen stays open, so the
        // user can try again.
        assertTrue(screen.findViewById<Button>(R.id.btnBookNextTravelType).isEnabled)
        assertFalse(screen.isFinishing)
        // a user with no child can't choose a student
        val none = travelType("teacher@oakfield.example")
        // With no child the spinner is empty, and the click is refused locally before any request.
        none.findViewById<Button>(R.id.btnBookNextTravelType).performClick()
        assertEquals("Select a student", toast())
    }

    // ---- cancel bus journeys
    @Test
    fun cancelsBusJourneysForTheDates() {
        val screen = routeAction(1, NoSchoolBusAttendanceActivity::class.java)
        // Ticking only the AM box saves the absence with `inbound` 1 and `outbound` 0.
        screen.findViewById<CheckBox>(R.id.chkAmSbtAttendance).performClick()
        screen.findViewById<EditText>(R.id.txtReasonSbtAttendance).setText("Dentist")
        screen.findViewById<Button>(R.id.btnSendExcuseBus).performClick()
        waitFor("the absence saved") { rows("busAbsences").any { it["message"].asString == "Dentist" } }
        val absence = rows("busAbsences").first { it["message"].asString == "Dentist" }
        assertEquals(201, absence["idStudent"].asInt)
        // No date is picked, so the start date is today by default.
        assertEquals(LocalDate.now().toString(), absence["dateStart"].asString)
        assertEquals(1, absence["inbound"].asInt)
        assertEquals(0, absence["outbound"].asInt)
        // The screen finishes only after the server has saved the absence.
        waitFor("the screen closed") { screen.isFinishing }
    }

    @Test
    fun aCancellationNeedsATimeFrameAndAReason() {
        val screen = routeAction(1, NoSchoolBusAttendanceActivity::class.java)
        val send = screen.findViewById<Button>(R.id.btnSendExcuseBus)
        screen.findViewById<EditText>(R.id.txtReasonSbtAttendance).setText("Dentist")
        // With a reason but no time frame, the time-frame check fails first.
        send.performClick()
        assertEquals(screen.getString(R.string.select_time_frame), toast())
        screen.findViewById<CheckBox>(R.id.chkFmSbtAttendance).performClick()
        // With a time frame but no reason, the reason check fails next; the two checks run in that
        // order.
        screen.findViewById<EditText>(R.id.txtReasonSbtAttendance).setText("")
        send.performClick()
        assertEquals(screen.getString(R.string.message_empty), toast())
        // Neither refused click adds a row, so the absence table keeps its two seeded rows.
        assertEquals(2, rows("busAbsences").size)
    }

    // ---- scheduled absences
    private fun absences(): Pair<AbsencesListAndRemoveActivity, RecyclerView> {
        val map = tracker()
        // Scheduled absences open from the tracker map's link rather than from Home.
        map.findViewById<TextView>(R.id.lblAbsences).performClick()
        val screen = started(map, AbsencesListAndRemoveActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recAbsences)
        // Two absences of the first child are seeded; the tests below rely on their order in the
        // list.
        waitFor("Emma's absences") { list.adapter?.itemCount == 2 }
        return screen to list
    }

    @Test
    fun deletesPartOfAnAbsenceThenTheWhole() {
        val (screen, list) = absences()
        row(list, 1).findViewById<ImageView>(R.id.imgDelete).performClick()
        // Choice 1 of the delete dialog removes only a range of days and opens a dialog for that
        // range.
        chooseItem(1)
        val part = dialog()
        // The dates are set straight into the text views, so whatever the screen reads from them
        // is used without its date picker.
        part.findViewById<TextView>(R.id.txtStartDateAbsence).text = "03/03/2099"
        part.findViewById<TextView>(R.id.txtEndDateAbsence).text = "04/03/2099"
        part.findViewById<Button>(R.id.btnApply).performClick()
        // Removing 3 and 4 March from the middle of an absence leaves 2 March and 5 to 6 March as
        // two rows, so the list grows from two to three.
        waitFor("the absence split") { list.adapter?.itemCount == 3 }
        val left = rows("busAbsences").filter { it["idStudent"].asInt == 201 }.map { it["dateStart"].asString + ".." + it["dateEnd"].asString }.sorted()
        assertEquals(listOf("2024-01-08..2099-01-09", "2099-03-02..2099-03-02", "2099-03-05..2099-03-06"), left)
        assertEquals(screen.getString(R.string.cancelation_sent_success), toast())

        // Row 2 is the later of the two split pieces, and choice 0 deletes it whole.
        row(list, 2).findViewById<ImageView>(R.id.imgDelete).performClick()
        chooseItem(0)
        waitFor("the absence deleted") { list.adapter?.itemCount == 2 }
        // The piece starting 5 March is gone from the server after the whole delete.
        assertTrue(rows("busAbsences").none { it["dateStart"].asString == "2099-03-05" })
    }

    @Test
    fun anAbsenceAlreadyBegunCantBeCancelled() {
        val (screen, list) = absences()
        // The first row is the absence that started in 2024, and deleting all of it is refused.
        row(list, 0).findViewById<ImageView>(R.id.imgDelete).performClick()
        chooseItem(0)
        waitFor("410") { toast() == screen.getString(R.string.imposible_cancel_route) }
        // The refusal leaves both seeded absences on the server.
        assertEquals(2, rows("busAbsences").size)
    }

    // ---- route or stop change
    private fun changeRoute(): ChangeRouteActivity {
        val screen = routeAction(2, ChangeRouteActivity::class.java)
        // Both spinners fill from the server; the first child has one old route and at least two
        // new ones to choose from.
        waitFor("the routes") {
            (screen.findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt).adapter?.count ?: 0) >= 2 &&
                screen.findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt).adapter?.count == 1
        }
        return screen
    }

    private fun checkMonday(screen: Activity) {
        val monday = screen.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt)
        // A click toggles the box, so it is clicked only when unchecked; calling this twice leaves
        // Monday checked.
        if (!monday.isChecked) monday.performClick()
    }

    @Test
    fun requestsAPermanentChangeOfRouteAndStops() {
        val screen = changeRoute()
        val newRoute = screen.findViewById<Spinner>(R.id.spnNewRouteChangeRouteSbt)
        // The route is found by its label rather than by index, since the order of the routes
        // isn't fixed by the test.
        newRoute.choose((0 until newRoute.adapter.count).first { newRoute.adapter.getItem(it) == "East line - to school" })
        val stopUp = screen.findViewById<Spinner>(R.id.spnStopUpChangeRouteSbt)
        // Choosing a new route reloads its stop lists; waiting for "Bridge Street" ensures the
        // stop spinners hold the new route's stops before one is picked.
        waitFor("the East line's stops") { stopUp.adapter?.getItem(0) == "Bridge Street" }
        screen.findViewById<Spinner>(R.id.spnStopDownChangeRouteSbt).choose(2)
        // The exception box is clicked once, and the saved request then has `exception` 0 with
        // `dateEnd` "0000-00-00".
        screen.findViewById<CheckBox>(R.id.chkExceptionChangeRouteSbt).performClick()
        checkMonday(screen)
        screen.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("We moved")
        screen.findViewById<TextView>(R.id.btnRequestChangeRouteSbt).performClick()
        waitFor("the request saved") { rows("busChangeRequests").isNotEmpty() }
        val request = rows("busChangeRequests")[0]
        assertEquals(201, request["idStudent"].asInt)
        assertEquals(203, request["idNewRoute"].asInt)
        assertEquals(201, request["idOldRoute"].asInt)
        assertEquals(207, request["idStopUp"].asInt)
        assertEquals(209, request["idStopDown"].asInt)
        assertEquals(0, request["exception"].asInt)
        assertEquals("0000-00-00", request["dateEnd"].asString)
        assertTrue(request["weekDays"].asString.contains("monday"))
        // Success is shown in a dialog's `lblText` rather than a toast, and the dialog may appear
        // after the row is saved.
        waitFor("the confirmation") { dialog().findViewById<TextView>(R.id.lblText)?.text?.toString() == screen.getString(R.string.resquest_success) }
    }

    @Test
    fun aRouteChangeChecksDatesDaysReasonAndOldRoute() {
        val screen = changeRoute()
        val request = screen.findViewById<TextView>(R.id.btnRequestChangeRouteSbt)
        checkMonday(screen)
        // an end date before the start
        screen.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = pretty(LocalDate.now().minusDays(1))
        request.performClick()
        assertEquals(screen.getString(R.string.end_date_cannot_earlier_start_date), toast())
        // Setting the end date to today lets the next check, the missing reason, be reached.
        screen.findViewById<TextView>(R.id.spnEndDateChangeRouteSbt).text = pretty(LocalDate.now())
        // no reason
        request.performClick()
        assertEquals(screen.getString(R.string.write_reason), toast())
        // no day
        screen.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("We moved")
        listOf(R.id.chkMondayChangeRouteSbt, R.id.chkTuesdayChangeRouteSbt, R.id.chkWednesdayChangeRouteSbt, R.id.chkThursdayChangeRouteSbt,
            R.id.chkFridayChangeRouteSbt, R.id.chkSaturdayChangeRouteSbt, R.id.chkSundayChangeRouteSbt)
            .map { screen.findViewById<CheckBox>(it) }.filter { it.isChecked }.forEach { it.performClick() }
        request.performClick()
        assertEquals(screen.getString(R.string.select_day_least), toast())
        // Leo has no route to school to change
        checkMonday(screen)
        // Monday is checked again first so that only the old-route check can fail for the second
        // child.
        screen.findViewById<Spinner>(R.id.spnSelectChildChangeRouteSbt).choose(1)
        waitFor("Leo's routes") { screen.findViewById<Spinner>(R.id.spnOldRouteChangeRouteSbt).adapter?.count == 0 }
        request.performClick()
        assertEquals(screen.getString(R.string.must_select_old_route), toast())
        // None of the refused requests reached the server.
        assertTrue(rows("busChangeRequests").isEmpty())
    }

    // ---- arriving late, from the tracker (its socket carries the "arriving" signal)
    private fun arriving(): ArrivingDropActivity {
        val map = tracker()
        // The arriving-late link is clicked only after the tracker holds `infoSbt`.
        waitFor("the tracker's data") { map.infoSbt != null }
        map.findViewById<TextView>(R.id.lblArrivingDrop).performClick()
        return started(map, ArrivingDropActivity::class.java)
    }

    @Test
    fun reportsAChildArrivingLate() {
        val screen = arriving()
        // Only the first child's bus is running, so exactly one route is offered.
        waitFor("Emma's running route") { screen.findViewById<Spinner>(R.id.spnRoutes).adapter?.count == 1 }
        screen.findViewById<Button>(R.id.btnSend).performClick()
        waitFor("the report saved") { rows("busArrivingLate").any { it["idStudent"].asInt == 201 && it["idRoute"].asInt == 201 } }
        waitFor("the screen closed") { screen.isFinishing }
        // Besides the report row, the send also leaves a row in `srtArriving` for the student.
        waitFor("the driver told") { rows("srtArriving").any { it["idStudent"].asInt == 201 } }
    }

    @Test
    fun arrivingLateNeedsARunningRouteAndIsReportedOnce() {
        // A report for today already exists before the screen opens, so the first send is refused
        // as a repeat.
        server.table("busArrivingLate").add(JsonObject().apply {
            addProperty("idStudent", 201); addProperty("idRoute", 201); addProperty("date", LocalDate.now().toString())
        })
        // The same screen is reached through Home's third route action as well as through the
        // tracker.
        val screen = routeAction(3, ArrivingDropActivity::class.java)
        val routes = screen.findViewById<Spinner>(R.id.spnRoutes)
        waitFor("Emma's running route") { routes.adapter?.count == 1 }
        screen.findViewById<Button>(R.id.btnSend).performClick()
        waitFor("411") { toast() == screen.getString(R.string.you_have_already_arriving) }
        // the bus stopped since the list was loaded
        server.table("busArrivingLate").remove(0)
        // The route list was loaded while the bus was moving, so it still offers the route and the
        // server refuses the send.
        server.table("buses")[0].asJsonObject.addProperty("movement", false)
        screen.findViewById<Button>(R.id.btnSend).performClick()
        waitFor("410") { toast() == screen.getString(R.string.connect_error) }
        // The second child has no running route, so the list empties and the empty-state label
        // shows.
        screen.findViewById<Spinner>(R.id.spnChilds).choose(1)
        waitFor("no route for Leo") { routes.adapter?.count == 0 }
        assertEquals(View.VISIBLE, screen.findViewById<TextView>(R.id.lblEmptyRoutesActived).visibility)
        screen.findViewById<Button>(R.id.btnSend).performClick()
        // With no route in the list the send is refused locally, before any request.
        assertEquals(screen.getString(R.string.need_pick_route), toast())
        // The table is empty because the seeded report was removed and no send succeeded.
        assertTrue(rows("busArrivingLate").isEmpty())
    }

    // ---- drop-offs
    @Test
    fun setsAndUnsetsDropOffs() {
        val screen = routeAction(3, ArrivingDropActivity::class.java)
        // The view `rl2` switches the screen from arriving late to drop-offs.
        screen.findViewById<View>(R.id.rl2).performClick()
        val list = screen.findViewById<RecyclerView>(R.id.recyRoutes)
        waitFor("Emma's routes") { list.adapter?.itemCount == 2 }
        assertFalse(row(list, 0).findViewById<Switch>(R.id.switchAssign).isChecked)
        // Switching a route on opens a dialog, and only its send button saves the drop-off.
        row(list, 0).findViewById<Switch>(R.id.switchAssign).performClick()
        dialog().findViewById<Button>(R.id.btnSend).performClick()
        waitFor("the drop-off saved") { rows("busDropoffs").any { it["idRoute"].asInt == 201 && it["idStudent"].asInt == 201 } }
        // A new drop-off starts today.
        assertEquals(LocalDate.now().toString(), rows("busDropoffs").first { it["idRoute"].asInt == 201 }["dateStart"].asString)

        // The list reloads after saving; the wait covers both the reload and the first switch then
        // showing as set.
        waitFor("the list reloaded") { list.adapter?.itemCount == 2 && row(list, 0).findViewById<Switch>(R.id.switchAssign).isChecked }
        // Switching off the second row, which is already set, removes its drop-off without a
        // dialog.
        row(list, 1).findViewById<Switch>(R.id.switchAssign).performClick()
        waitFor("the drop-off removed") { rows("busDropoffs").none { it["idDropoff"].asInt == 201 } }
    }

    // ---- alert zones and points
    @Test
    fun setsAnAlertPointThenDeletesAnother() {
        val map = tracker()
        waitFor("the tracker's data") { map.infoSbt != null }
        map.findViewById<TextView>(R.id.lblAlertZones).performClick()
        val zones = started(map, AlertZoneActivity::class.java)
        val list = zones.findViewById<RecyclerView>(R.id.recyRoutesPoint)
        waitFor("Emma's routes") { list.adapter?.itemCount == 2 }
        // The `imgIsConfig` icon shows only for a route that already has an alert point: route 201
        // has none and route 202 has one.
        assertEquals(View.GONE, row(list, 0).findViewById<ImageView>(R.id.imgIsConfig).visibility)
        assertEquals(View.VISIBLE, row(list, 1).findViewById<ImageView>(R.id.imgIsConfig).visibility)

        row(list, 0).performClick()
        val point = started(zones, SetAlertPointActivity::class.java)
        // The intent for this screen is kept now, because the later `started` call overwrites
        // `lastIntent`.
        val request = lastIntent!!
        point.findViewById<Spinner>(R.id.spnRadius).choose(5)
        // The spinner's choice at index 5 shows "Radius: 0.5 miles", and the point is stored with
        // the whole number 804 as its radius.
        waitFor("the radius chosen") { point.findViewById<TextView>(R.id.lblRadius).text.toString() == "Radius: 0.5 miles" }
        point.findViewById<Button>(R.id.btnSave).performClick()
        // The point is saved for route 201 and user 1, and the screen then finishes.
        waitFor("the point saved") { rows("busAlertPoints").any { it["idRoute"].asInt == 201 && it["idUserapp"].asInt == 1 } }
        waitFor("the point screen closed") { point.isFinishing }
        assertEquals(804, rows("busAlertPoints").first { it["idRoute"].asInt == 201 }["radius"].asInt)
        // its result makes the list reload
        shadowOf(zones).receiveResult(request, shadowOf(point).resultCode, null)
        waitFor("the list reloaded") { row(list, 0).findViewById<ImageView>(R.id.imgIsConfig).visibility == View.VISIBLE }

        row(list, 1).performClick()
        // Opening the route that already has a point shows the delete button on the new screen.
        val other = started(zones, SetAlertPointActivity::class.java)
        val delete = other.findViewById<Button>(R.id.btnDelete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        // The delete is checked on the server by route 202 having no point left.
        waitFor("the point deleted") { rows("busAlertPoints").none { it["idRoute"].asInt == 202 } }
    }

    @Test
    fun tappingTheDirectionShownKeepsTheStudent() {
        val screen = changeRoute()
        // Tapping the direction that is already shown must not clear the chosen student, so the
        // request still carries student 201.
        screen.findViewById<View>(R.id.rlInboundSbt).performClick()
        screen.findViewById<CheckBox>(R.id.chkExceptionChangeRouteSbt).performClick()
        checkMonday(screen)
        screen.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("We moved")
        screen.findViewById<TextView>(R.id.btnRequestChangeRouteSbt).performClick()
        waitFor("the request saved") { rows("busChangeRequests").isNotEmpty() }
        assertEquals(201, rows("busChangeRequests")[0]["idStudent"].asInt)
    }

    @Test
    fun aLaterStartDateCarriesTheEndDateAlong() {
        val screen = routeAction(1, NoSchoolBusAttendanceActivity::class.java)
        val later = LocalDate.now().plusDays(3)
        // The start date opens a `DatePickerDialog`, and its positive button applies the chosen
        // date.
        screen.findViewById<TextView>(R.id.spnStartDateSbtAttendance).performClick()
        val picker = dialog() as DatePickerDialog
        // `DatePickerDialog` counts months from 0, so a date in March is passed as month 2.
        picker.updateDate(later.year, later.monthValue - 1, later.dayOfMonth)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the callbacks posted by the dialog's button before the form
        // is sent.
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<CheckBox>(R.id.chkAmSbtAttendance).performClick()
        screen.findViewById<EditText>(R.id.txtReasonSbtAttendance).setText("Dentist")
        screen.findViewById<Button>(R.id.btnSendExcuseBus).performClick()
        waitFor("the absence saved") { rows("busAbsences").any { it["message"].asString == "Dentist" } }
        val absence = rows("busAbsences").first { it["message"].asString == "Dentist" }
        // Moving the start to three days ahead also moves the end date with it, so both are saved
        // as the same day.
        assertEquals(later.toString(), absence["dateStart"].asString)
        assertEquals(later.toString(), absence["dateEnd"].asString)
    }

    @Test
    fun switchingToDropOffsShowsTheChildWhoseRoutesAreSet() {
        // The seeded student is changed before login, so the screen loads the changed data.
        student(202).addProperty("year", 15)
        val screen = routeAction(3, ArrivingDropActivity::class.java)
        val childs = screen.findViewById<Spinner>(R.id.spnChilds)
        waitFor("the children") { childs.adapter?.count == 2 }
        // The second child is chosen on the arriving-late page before switching to drop-offs.
        childs.choose(1)
        screen.findViewById<View>(R.id.rl2).performClick()
        val list = screen.findViewById<RecyclerView>(R.id.recyRoutes)
        waitFor("the routes") { list.adapter?.itemCount == 2 }
        row(list, 0).findViewById<Switch>(R.id.switchAssign).performClick()
        dialog().findViewById<Button>(R.id.btnSend).performClick()
        // The new drop-off is found by today's start date, since the student it belongs to is what
        // the test checks.
        waitFor("the drop-off saved") { rows("busDropoffs").any { it["dateStart"].asString == LocalDate.now().toString() } }
        val saved = rows("busDropoffs").first { it["dateStart"].asString == LocalDate.now().toString() }
        val child = student(saved["idStudent"].asInt)
        // The child named in the spinner after the switch must be the student the drop-off was
        // saved for, named as first name, space, first surname.
        assertEquals(childs.selectedItem.toString(), child["name"].asString + " " + child["surname1"].asString)
    }
}
