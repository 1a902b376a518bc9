/*
 * Drives the booking screens end to end under Robolectric, as a logged-in user would, against the
 * server object that AppTest exposes. Each test logs in, reaches a screen through a home tile, the
 * side menu, a notification or a direct start, and taps its views. It then checks toasts, dialogs,
 * started intents and the rows the server holds. next() takes the intent the previous screen
 * started and builds the target from a parcelled copy, and settle() runs the main looper's due
 * frames. dialog() reads whichever dialog was shown last, so helpers keep a reference before any
 * step that opens another; waitFor polls until asynchronous replies land.
 */
package com.obvaria.sbt_integration

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.os.Looper
import android.os.Parcel
import android.provider.CalendarContract
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.adapter.NotificationsAdapter
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.MyBookingsActivity
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.sbt.BookVehicleVtcActivity
import com.obvaria.sbt_integration.ui.sbt.BookingActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBSGActivity
import com.obvaria.sbt_integration.ui.sbt.BookingDetailsActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingListHDActivity
import com.obvaria.sbt_integration.ui.sbt.BookingServiceActivity
import com.obvaria.sbt_integration.ui.sbt.GoCheckoutActivity
import com.obvaria.sbt_integration.utils.userLogged
import kotlinx.android.synthetic.main.activity_book_vehicle_vtc.*
import kotlinx.android.synthetic.main.activity_booking_details.*
import kotlinx.android.synthetic.main.activity_booking_service.*
import kotlinx.android.synthetic.main.activity_go_checkout.*
import kotlinx.android.synthetic.main.activity_my_bookings.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration
import java.time.LocalDate
import stubserver.Reply

/**
 * Relies on AppTest for server, loginAs and waitFor: loginAs returns the home screen of the given
 * account, and waitFor takes a label plus a condition that it checks repeatedly.
 */
class BookingTest : AppTest() {

    // ---- how a user reaches and works the screens

    /** Opens a module of the logged-in home as a tap on its tile does, and builds the screen that it starts. */
    private fun <T : Activity> module(home: HomeActivity, moduleId: Int, cls: Class<T>): T {
        // Looks the module up in the logged user's own module list, so first() throws if that
        // account has no module with this id; the view and position arguments are only what the
        // click callback's signature asks for.
        home.onModuleClick(View(home), 0, userLogged!!.modules.first { it.moduleId == moduleId })
        return next(home, cls)
    }

    /** A school's own screen: its build opens it from the home screen; this build has no tile for it. */
    private fun <T : Activity> schoolScreen(home: HomeActivity, cls: Class<T>): T {
        // Starts the screen straight from the home activity so that next() finds its intent in the
        // same queue as the other entry paths.
        home.startActivity(Intent(home, cls))
        return next(home, cls)
    }

    /** A row of the home's side menu. */
    private fun <T : Activity> sideMenu(home: HomeActivity, row: Int, cls: Class<T>): T {
        // The drawer opens from the toolbar's first ImageButton child, found by type rather than
        // id, and the menu row is clicked only after that.
        val bar = home.findViewById<Toolbar>(R.id.bottom_appbar)
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        home.findViewById<View>(row).performClick()
        return next(home, cls)
    }

    /** Builds the activity that [from] started last, its extras passed through a parcel as the system does. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // can be taken once; the class check fails fast when a tap starts a different screen.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // Writing the intent to a parcel and reading it back makes any extra that cannot be
        // parcelled fail here, as it would between real processes, and hands the new activity a
        // copy rather than the sender's object.
        val parcel = Parcel.obtain()
        intent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // setup() takes the activity through create, start and resume before settle() lets its
        // first layout run.
        return Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup().get().also { settle() }
    }

    /** Lets the frames due run: the layout passes that show the spinners' selections. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Picks a spinner row as a tap does: the selection shows at the next layout pass. */
    private fun Spinner.pick(position: Int) {
        // Passing false skips the animated selection; the spinner's shown text updates at the next
        // layout, hence the settle.
        setSelection(position, false)
        settle()
    }

    private fun RecyclerView.row(position: Int): View {
        // A list inside a dialog or an unlaid screen has no holders until measured; laying it out
        // at an exact 1080 by 1920 binds the positions that fit, and the !! throws for any
        // position outside them.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the most recently shown dialog, even once it has been dismissed.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun <T : View> Dialog.view(id: Int): T = findViewById(id)

    /** Chooses an item of the list dialog on screen. */
    private fun chooseItem(position: Int) {
        // Only works while the latest dialog is an AlertDialog list, such as the route-choice or
        // action menu; performItemClick fires the list's item listener without a row view.
        val list = (dialog() as AlertDialog).listView
        list.performItemClick(null, position, position.toLong())
        settle()
    }

    /** Opens the date picker of a date field and sets the day. */
    private fun pickDate(field: View, day: LocalDate) {
        field.performClick()
        val picker = dialog() as DatePickerDialog
        // DatePickerDialog months count from zero while LocalDate's count from one, hence the
        // minus one.
        picker.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Null when no toast has been shown yet; otherwise the text of the latest one, even an old
     * one.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Turns each stored row into a JsonObject; a row that is not an object throws.
     */
    private fun rows(table: String): List<JsonObject> = server.table(table).map { it.asJsonObject }

    /**
     * Throws if no school booking has this id.
     */
    private fun schoolBooking(id: Int) = rows("schoolBookings").first { it["idBooking"].asInt == id }

    // ---- generic booking

    private fun genericBooking(): BookingServiceActivity {
        // Module 14 of the parent account opens the generic booking screen; its children arrive by
        // network, so the spinner is only usable after the wait and a layout pass.
        val booking = module(loginAs("parent@oakfield.example"), 14, BookingServiceActivity::class.java)
        waitFor("the children") { booking.childs.isNotEmpty() }
        settle()
        return booking
    }

    /** Searches the stops near a postcode and confirms one (a first tap selects it, a second confirms). */
    private fun BookingServiceActivity.pickStop(position: Int) {
        txtRouteChangeRouteSbt.performClick()
        // Every call searches the same postcode, so the stop positions that tests use refer to the
        // same three results.
        dialog().view<EditText>(R.id.txtPostCode).setText("AB1 1AA")
        dialog().view<Button>(R.id.btnSearch).performClick()
        val routes = dialog().view<RecyclerView>(R.id.recyRoutes)
        // The dialog fetches the results asynchronously, and the row taps below would throw if
        // they ran before the adapter held all three.
        waitFor("the stops near AB1") { routes.adapter?.itemCount == 3 }
        routes.row(position).performClick()
        routes.row(position).performClick()
    }

    private fun BookingServiceActivity.addToList() {
        // Waits for growth past the count taken before the tap, so this also works when the list
        // already holds orders.
        val orders = ordersBooking.size
        btnAddToList.performClick()
        waitFor("the priced order") { ordersBooking.size > orders }
    }

    @Test
    fun parentBooksARouteByPostcodeAndGoesToPayment() {
        val booking = genericBooking()
        // Position 1 of the child spinner is the child this order is for.
        booking.spnSelectChildChangeRouteSbt.pick(1)
        booking.pickStop(1)
        assertEquals("Route 1 AM: Church Lane", booking.txtRouteChangeRouteSbt.text.toString())
        // Leaves four weekdays ticked, the day count used in the price below.
        booking.chkFridayChangeRouteSbt.isChecked = false
        booking.addToList()
        // stop price 2.00 x 4 days x 13 weeks of a term
        assertEquals(104.0, booking.ordersBooking[0].price, 0.001)
        assertEquals("Added to the list", toast())
        booking.btnCheckout.performClick()
        val checkout = next(booking, GoCheckoutActivity::class.java)
        // Lays the order list out once before the total label is read.
        checkout.recyOrder.row(0)
        assertEquals("Total: £104.00", checkout.lblPriceTotal.text.toString())
        checkout.btnConfirm.performClick()
        var pay: Intent? = null
        // Because nextStartedActivity consumes the intent, it is kept on the poll where it first
        // appears; a second read would return null.
        waitFor("the payment") { shadowOf(checkout).nextStartedActivity?.also { pay = it } != null }
        assertEquals(PaymentActivity::class.java.name, pay!!.component!!.className)
        assertEquals(104.0, pay!!.getDoubleExtra("price", 0.0), 0.001)
        assertEquals("free", pay!!.getStringExtra("code"))
        assertEquals(1, (pay!!.getSerializableExtra("orderBookings") as ArrayList<*>).size)
    }

    @Test
    fun anOrderNeedsARouteAndADay() {
        val booking = genericBooking()
        // With nothing chosen, the route check fires before the day check.
        booking.btnAddToList.performClick()
        assertEquals("You must select a route", toast())
        booking.pickStop(0)
        listOf(booking.chkMondayChangeRouteSbt, booking.chkTuesdayChangeRouteSbt, booking.chkWednesdayChangeRouteSbt,
            booking.chkThursdayChangeRouteSbt, booking.chkFridayChangeRouteSbt).forEach { it.isChecked = false }
        booking.btnAddToList.performClick()
        assertEquals("You must select some day", toast())
        // Neither refused tap may leave an order behind.
        assertTrue(booking.ordersBooking.isEmpty())
    }

    // ---- BSG booking (school 11)

    private fun bsg(): BookingBSGActivity {
        // This screen has no home tile, so it is started directly; its student list also loads
        // asynchronously.
        val bsg = schoolScreen(loginAs("parent@oakfield.example"), BookingBSGActivity::class.java)
        waitFor("the students") { bsg.allChildren.isNotEmpty() }
        settle()
        return bsg
    }

    /** Picks a route and stop from the full lists. */
    private fun BookingBSGActivity.pickManually(route: Int, stop: Int) {
        findViewById<TextView>(R.id.txtSelectRoute).performClick()
        // Item 1 of the route-choice list opens the dialog that offers the full route and stop
        // spinners.
        chooseItem(1)
        // Kept because dialog() would later return whatever dialog opens next, while this one
        // still holds the spinners and save button.
        val manual = dialog()
        waitFor("the routes") { manual.view<Spinner>(R.id.spnRoute).adapter.count == 2 }
        // The routes have arrived, but the spinners show them only after a layout pass.
        settle()
        manual.view<Spinner>(R.id.spnRoute).pick(route)
        // The route is picked first because its choice determines which stops the stop spinner
        // lists.
        manual.view<Spinner>(R.id.spnStop).pick(stop)
        manual.view<Button>(R.id.btnSavePickRouteManually).performClick()
    }

    /** Books the chosen route from today for two weeks, and returns the message shown. */
    private fun BookingBSGActivity.bookTwoWeeks(): String {
        findViewById<CheckBox>(R.id.chSelectDates).performClick()
        // Kept before the date picker opens, since dialog() would then return the picker instead
        // of the dates dialog.
        val dates = dialog()
        pickDate(dates.view(R.id.spnEndDateChangeRouteSbt), LocalDate.now().plusDays(14))
        dates.view<Button>(R.id.btnAssign).performClick()
        // Remembers the dialog on screen before booking, so the wait below can tell the outcome
        // dialog apart from it.
        val shown = dialog()
        findViewById<Button>(R.id.btnBook).performClick()
        // The outcome comes from the server, so it is awaited as a newly shown dialog whose
        // lblText holds the message.
        waitFor("the booking's outcome") { dialog() !== shown && dialog().isShowing }
        return dialog().view<TextView>(R.id.lblText).text.toString()
    }

    @Test
    fun parentBooksABsgRouteForChosenDates() {
        val bsg = bsg()
        // The first student's travel type shows before any choice is made.
        assertEquals("Season Ticket", bsg.findViewById<TextView>(R.id.lblValueCurrentType).text.toString())
        bsg.pickManually(0, 1)
        assertEquals("Route 1 AM: Church Lane", bsg.findViewById<TextView>(R.id.txtSelectRoute).text.toString())
        assertTrue(bsg.bookTwoWeeks().startsWith("Booking completed successfully"))
        val made = rows("schoolBookings").last()
        // Route 0 with stop 1 is expected to store student 300, route 300 and stop 301 on the new
        // row.
        assertEquals(listOf(300, 300, 301), listOf(made["idStudent"].asInt, made["idRoute"].asInt, made["idStop"].asInt))
        assertEquals("Kings Campus", made["campus"].asString)
        // The end date stored is the day picked in bookTwoWeeks, fourteen days from today.
        assertEquals(LocalDate.now().plusDays(14).toString(), made["dateEnd"].asString)
    }

    @Test
    fun anotherRouteShowsTheStopThatItBooks() {
        // Adds a stop to the third route row on the server before the screen opens, so the lists
        // it fetches include it.
        server.table("bookingRoutes")[2].asJsonObject.getAsJsonArray("stops").add(JsonObject().apply {
            addProperty("idStop", 307); addProperty("stop", "Oak Road"); addProperty("postcode", "ZZ9 9ZZ"); addProperty("expectedTime", "07:35")
            addProperty("price", 3.0); addProperty("radlett", 0); addProperty("latitude", 51.53); addProperty("longitude", -0.1)
        })
        val bsg = bsg()
        bsg.findViewById<TextView>(R.id.txtSelectRoute).performClick()
        chooseItem(1)
        val manual = dialog()
        waitFor("the routes") { manual.view<Spinner>(R.id.spnRoute).adapter.count == 2 }
        settle()
        // The stop is chosen before the route here, so the route change that follows must rebuild
        // the stop list.
        manual.view<Spinner>(R.id.spnStop).pick(1)
        manual.view<Spinner>(R.id.spnRoute).pick(1)
        // After the route change the stop spinner is expected to show Park Gate, the stop that
        // pickManually(1, 0) also gives, and the label below must agree with it.
        assertEquals("Park Gate", manual.view<Spinner>(R.id.spnStop).selectedItem)
        manual.view<Button>(R.id.btnSavePickRouteManually).performClick()
        assertEquals("Route 2 AM: Park Gate", bsg.findViewById<TextView>(R.id.txtSelectRoute).text.toString())
    }

    @Test
    fun theBsgFormGathersEveryMissingChoiceAndKeepsTheTravelTypeRules() {
        val bsg = bsg()
        // Unticks the weekdays so that the day rule joins the duration and route rules in the
        // message.
        listOf(R.id.chkMonday, R.id.chkTuesday, R.id.chkWednesday, R.id.chkThursday, R.id.chkFriday)
            .forEach { bsg.findViewById<CheckBox>(it).isChecked = false }
        bsg.findViewById<Button>(R.id.btnBook).performClick()
        // All missing choices come back in one toast, one per line, in this order.
        assertEquals("- No day selected\n- No duration option selected\n- No route selected", toast())
        bsg.findViewById<Spinner>(R.id.spnChild).pick(1)
        bsg.findViewById<CheckBox>(R.id.chCurrentYear).performClick()
        // Student 1 has the BAYG travel type, which refuses a current-term booking.
        assertEquals("Your 'BAYG' travel type does not allow 'Current Term' bookings", toast())
        // The refused box is unticked again instead of staying checked.
        assertFalse(bsg.findViewById<CheckBox>(R.id.chCurrentYear).isChecked)
    }

    @Test
    fun aFullBusIsRefusedAtBookingAndMarkedAtCheckout() {
        val bsg = bsg()
        val before = rows("schoolBookings").size
        // Route 1 with stop 0 is the route whose bus the server reports as full.
        bsg.pickManually(1, 0)
        assertEquals("Route 2 AM: Park Gate", bsg.findViewById<TextView>(R.id.txtSelectRoute).text.toString())
        assertTrue(bsg.bookTwoWeeks().startsWith("Bus capacity is full"))
        // A refused booking adds no row.
        assertEquals(before, rows("schoolBookings").size)

        // Logs in again and opens the generic screen, to show that the checkout checks seats for
        // the same full route.
        val booking = genericBooking()
        booking.pickStop(2)
        booking.addToList()
        booking.btnCheckout.performClick()
        val checkout = next(booking, GoCheckoutActivity::class.java)
        checkout.btnConfirm.performClick()
        // The seat check runs on the server after Confirm, so the list of full routes is awaited.
        waitFor("the seat check") { checkout.idRoutesNoCapacity.isNotEmpty() }
        assertEquals(listOf(302), checkout.idRoutesNoCapacity)
        assertEquals("There are no seats available for any chosen route", toast())
        // No payment screen is started while any chosen route is full.
        assertTrue(shadowOf(checkout).nextStartedActivity == null)
    }

    // ---- HD booking (school 53)

    @Test
    fun hdBookingStopsOnceTheSeasonHasEnded() {
        val hd = schoolScreen(loginAs("parent@oakfield.example"), BookingHDActivity::class.java)
        waitFor("the students") { hd.allChildren.isNotEmpty() }
        // Booking on this screen is refused at once, with a toast that starts as the assertion
        // below expects.
        hd.findViewById<Button>(R.id.btnBook).performClick()
        assertTrue(toast()!!.startsWith("Your app needs updating"))
        // The refused booking leaves the total at -1.0.
        assertEquals(-1.0, hd.totalPrice, 0.0)
    }

    // ---- HD bookings: increase, reduce, cancel (school 53, module 15)

    private fun hdList(): BookingListHDActivity {
        val list = schoolScreen(loginAs("parent@oakfield.example"), BookingListHDActivity::class.java)
        // Both booking rows must be in the adapter before any row is laid out or tapped.
        waitFor("the bookings") { list.findViewById<RecyclerView>(R.id.recyBookingListHD).adapter?.itemCount == 2 }
        return list
    }

    /** Chooses an action of a booking row: 0 increase, 1 reduce, 2 cancel. */
    private fun BookingListHDActivity.action(row: Int, action: Int) {
        // Each row has its own action button; the menu it opens is the list dialog that chooseItem
        // reads.
        findViewById<RecyclerView>(R.id.recyBookingListHD).row(row).findViewById<Button>(R.id.btnAction).performClick()
        chooseItem(action)
    }

    /** Sets the weekday boxes of the increase/reduce popup and saves. */
    private fun setDays(vararg days: Int) {
        val popup = dialog()
        listOf(R.id.chkMonday, R.id.chkTuesday, R.id.chkWednesday, R.id.chkThursday, R.id.chkFriday)
            .forEachIndexed { i, id -> popup.view<CheckBox>(id).isChecked = i in days }
        popup.view<Button>(R.id.btnSave).performClick()
    }

    private fun confirm(what: String, done: () -> Boolean) {
        // btnLeft is the confirm button of the latest dialog, which must be the confirmation shown
        // after Save.
        dialog().view<Button>(R.id.btnLeft).performClick()
        waitFor(what, condition = done)
    }

    @Test
    fun parentIncreasesReducesAndCancelsHdBookings() {
        val list = hdList()
        list.action(0, 0)
        setDays(0, 1, 2, 4)
        // Days 0, 1, 2 and 4 are stored as the comma list monday,tuesday,wednesday,friday.
        confirm("the increase") { schoolBooking(300)["days"].asString == "monday,tuesday,wednesday,friday" }
        waitFor("the message") { toast() == "Booking increased successfully" }

        list.action(0, 1)
        setDays(0)
        // Reducing to index 0 alone leaves only monday.
        confirm("the reduction") { schoolBooking(300)["days"].asString == "monday" }
        waitFor("the message") { toast() == "Booking reduced successfully" }

        // A "Both" row changes its AM and PM days together.
        list.action(1, 0)
        // The Friday PM box is ticked before setDays, which only touches the AM boxes, so the PM
        // change goes out in the same save.
        dialog().view<CheckBox>(R.id.chkFridayPM).isChecked = true
        setDays(0, 1)
        confirm("the increase of both") { schoolBooking(302)["days"].asString == "monday,tuesday,thursday,friday" }

        list.action(1, 2)
        confirm("the cancellation") { schoolBooking(302)["status"].asString == "cancelled" }
        // Cancelling only row 1 (booking 302) is expected to mark booking 301 cancelled as well.
        assertEquals("cancelled", schoolBooking(301)["status"].asString)
        // The list reloads after the cancellation, and the row's status label must then read
        // Cancelled.
        waitFor("the list again") { list.findViewById<RecyclerView>(R.id.recyBookingListHD).row(1).findViewById<TextView>(R.id.lblStatus).text == "Cancelled" }
    }

    @Test
    fun hdChangesMustAddOrRemoveDaysAndFitTheBookingsEnd() {
        val list = hdList()
        list.action(0, 0)
        // These days do not add to the booking's current days, so the increase is refused with a
        // toast.
        setDays(0, 2, 4)
        assertEquals("To increase the booking you must select additional days to those you currently have.", toast())
        // A refusal leaves the popup open, as the second setDays below relies on; it is dismissed
        // before the next row action.
        dialog().dismiss()
        list.action(0, 1)
        setDays(0, 1, 2, 4)
        assertEquals("To reduce the booking you must select less days than those you currently have.", toast())
        // Unticking every day is refused before any comparison with the current days.
        setDays()
        assertEquals("You must select at least one day", toast())
        dialog().dismiss()

        // A booking that ends within the half-term of notice cannot be cancelled.
        schoolBooking(300).addProperty("dateEnd", LocalDate.now().plusDays(7).toString())
        list.action(0, 2)
        // The refusal is a toast shown after confirming, so it is awaited rather than read at
        // once.
        confirm("the refusal") { toast() == RuntimeEnvironment.getApplication().getString(R.string.booking_finish_before_date_hd) }
        // The refused cancellation leaves the status empty.
        assertEquals("", schoolBooking(300)["status"].asString)
    }

    // ---- corporate booking details

    private fun corporateBooking(home: HomeActivity, title: String): BookingDetailsActivity {
        // Opening the notification menu item fills the home's notification list from the server.
        home.onOptionsItemSelected(RoboMenuItem(R.id.app_bar_notification))
        val list = home.findViewById<RecyclerView>(R.id.recyNotifications)
        waitFor("the notifications") { (list.adapter?.itemCount ?: 0) > 0 }
        // Each position is laid out before its holder is read, because the holder exists only
        // after a layout; the row whose title matches is used.
        val row = (0 until list.adapter!!.itemCount).map { list.row(it); list.findViewHolderForAdapterPosition(it) as NotificationsAdapter.ViewHolder }
            .first { it.lblTitle.text == title }
        row.clModule.performClick()
        return next(home, BookingDetailsActivity::class.java)
    }

    @Test
    fun corporateUserPaysABookingAndDownloadsThePassengerList() {
        val home = loginAs("corporate@oakfield.example")
        val unpaid = corporateBooking(home, "Booking accepted")
        unpaid.findViewById<Button>(R.id.btnRequest).performClick()
        // Pay is expected to start the payment screen straight away, with no server round trip.
        val pay = shadowOf(unpaid).nextStartedActivity
        assertEquals(PaymentActivity::class.java.name, pay.component!!.className)
        assertEquals("bookingCorporate", pay.getStringExtra("code"))
        assertEquals(1, pay.getIntExtra("idBuy", 0))
        // The code, buy id and price go to the payment screen as extras.
        assertEquals(363.0, pay.getDoubleExtra("price", 0.0), 0.0)

        // Reopens the notifications on the same home to reach the booking that is already paid.
        val paid = corporateBooking(home, "Booking paid")
        assertEquals("Paid", paid.lblPay.text.toString())
        // A paid booking cannot be requested again.
        assertFalse(paid.findViewById<Button>(R.id.btnRequest).isEnabled)
        paid.imgExcel.performClick()
        // The spreadsheet icon starts an intent whose data is a URL; fetching it must return text
        // that lists the passenger's account.
        val sheet = URL(shadowOf(paid).nextStartedActivity.dataString).readText()
        assertTrue(sheet.contains("passenger@oakfield.example"))
    }

    // ---- corporate trip request

    private fun tripRequest(): BookingActivity {
        val trip = sideMenu(loginAs("corporate@oakfield.example"), R.id.rlBooking, BookingActivity::class.java)
        // The trip screen is reached from the side menu, and its facility list loads
        // asynchronously, with three rows.
        waitFor("the facilities") { trip.findViewById<RecyclerView>(R.id.recyFacilities).adapter?.itemCount == 3 }
        return trip
    }

    private fun Activity.fillDateAndHour() {
        pickDate(findViewById(R.id.txtDateFrom), LocalDate.of(2030, 9, 14))
        findViewById<TextView>(R.id.txtHourFrom).performClick()
        (dialog() as TimePickerDialog).apply { updateTime(9, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        settle()
    }

    @Test
    fun corporateUserRequestsAGroupTrip() {
        val trip = tripRequest()
        trip.findViewById<EditText>(R.id.txtNumber).setText("12")
        trip.fillDateAndHour()
        trip.findViewById<EditText>(R.id.txtReasonChangeRouteSbt).setText("Visit to the science museum")
        trip.findViewById<Button>(R.id.btnRequest).performClick()
        // The screen finishes once the request succeeds, which marks the server call as done.
        waitFor("the request") { trip.isFinishing }
        val made = rows("corporateBookings").last()
        assertEquals(12, made["numPassenger"].asInt)
        // The picked day and time are stored together in dateInbound as one date-time string.
        assertEquals("2030-09-14 09:30:00", made["dateInbound"].asString)
        assertEquals("0000-00-00 00:00:00", made["dateOutbound"].asString)
        assertEquals("Visit to the science museum", made["observation"].asString)
    }

    @Test
    fun aTickedFacilityStaysWithItsRowWhenTheListScrolls() {
        // Adds 100 facilities, ids 400 to 499, so the list holds 103 rows, more than fit in one
        // layout.
        repeat(100) { server.table("facilities").add(JsonObject().apply { addProperty("idFacility", 400 + it); addProperty("name", "Extra $it") }) }
        val trip = sideMenu(loginAs("corporate@oakfield.example"), R.id.rlBooking, BookingActivity::class.java)
        val list = trip.findViewById<RecyclerView>(R.id.recyFacilities)
        waitFor("the facilities") { list.adapter?.itemCount == 103 }
        list.row(0).findViewById<CheckBox>(R.id.chkOptionNote).performClick()
        // Scrolling to the end and laying out there reuses the holders of the first rows for other
        // positions.
        list.scrollToPosition(102)
        list.row(102)
        // No row shown at the end may show a tick, which a reused holder would carry if the tick
        // stayed in the view instead of the data.
        assertTrue((0 until list.childCount).none { list.getChildAt(it).findViewById<CheckBox>(R.id.chkOptionNote).isChecked })
        list.scrollToPosition(0)
        // Back at the top, the ticked facility must show its tick again.
        assertTrue(list.row(0).findViewById<CheckBox>(R.id.chkOptionNote).isChecked)
    }

    @Test
    fun aTripRequestNeedsPassengersBothLegsAndAnObservation() {
        val trip = tripRequest()
        val before = rows("corporateBookings").size
        trip.findViewById<Button>(R.id.btnRequest).performClick()
        assertEquals("You must enter the number of passengers", toast())
        trip.findViewById<EditText>(R.id.txtNumber).setText("12")
        // Travel type 1 also asks for a second leg, which fillDateAndHour leaves empty.
        trip.findViewById<Spinner>(R.id.spnSelectType).pick(1)
        trip.fillDateAndHour()
        trip.findViewById<Button>(R.id.btnRequest).performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.select_date_hour), toast())
        // Back on type 0 the legs pass, and the empty observation is refused next.
        trip.findViewById<Spinner>(R.id.spnSelectType).pick(0)
        trip.findViewById<Button>(R.id.btnRequest).performClick()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_write_observation), toast())
        // No refused request adds a row.
        assertEquals(before, rows("corporateBookings").size)
    }

    // ---- VTC rides

    private fun myRides(): MyBookingsActivity {
        val rides = sideMenu(loginAs("parent@oakfield.example"), R.id.rlMyBookings, MyBookingsActivity::class.java)
        // The ride list comes from the side menu and holds three rides once loaded.
        waitFor("the rides") { rides.recyBookings.adapter?.itemCount == 3 }
        return rides
    }

    @Test
    fun aRideRequestNeedsBothPointsOfTheMap() {
        val rides = myRides()
        rides.btnNewBooking.performClick()
        val ride = next(rides, BookVehicleVtcActivity::class.java)
        ride.txtNumber.setText("2")
        ride.findViewById<Button>(R.id.btnRequest).performClick()
        // With neither point chosen, the request is refused before any server call.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pick_frop_required), toast())
        // The points are the map's centre when Save is tapped; Robolectric shows no map.
        ride.imgPickUp.performClick()
        // Tapping the pick-up icon opens a point dialog titled with the pick-up text.
        assertEquals(ride.getString(R.string.pick_up_point_low), dialog().view<TextView>(R.id.textView33).text.toString())
        // The ride table still holds its three rows: nothing has been requested.
        assertEquals(3, rows("vtcBookings").size)
    }

    @Test
    fun parentCancelsARideAndAddsOneToTheCalendar() {
        val rides = myRides()
        val pending = rides.recyBookings.row(1)
        assertEquals("pending", pending.findViewById<TextView>(R.id.lblStatus).text.toString())
        // The cancel label is hidden on row 2 and shown on the pending row 1.
        assertEquals(View.GONE, rides.recyBookings.row(2).findViewById<View>(R.id.lblCancelBooking).visibility)
        pending.findViewById<View>(R.id.lblCancelBooking).performClick()
        // The server row of ride 301 must turn cancelled; the list is then expected to reload to
        // three rows, row 1 reading Cancelled.
        waitFor("the cancellation") { rows("vtcBookings").first { it["idVtcBooking"].asInt == 301 }["status"].asString == "cancelled" }
        waitFor("the list again") { rides.recyBookings.adapter?.itemCount == 3 && rides.recyBookings.row(1).findViewById<TextView>(R.id.lblStatus).text == "Cancelled" }

        // Calendar access needs both permissions; without them the insert path is not reached.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
        // One calendar with id 7 is listed, so the event is expected to go into it.
        calendars(rides, 7L)
        rides.recyBookings.row(0).findViewById<View>(R.id.imgAddCalendar).performClick()
        // The shadow records each insert, and the last one is this event.
        val event = shadowOf(rides.contentResolver).insertStatements.last()
        assertEquals(CalendarContract.Events.CONTENT_URI, event.uri)
        // The event's start is the ride time read with the screen's own date format, in
        // milliseconds.
        assertEquals(rides.simpleDB.parse("2030-03-01 08:00:00")!!.time, event.contentValues.getAsLong(CalendarContract.Events.DTSTART))
        assertEquals(7L, event.contentValues.getAsLong(CalendarContract.Events.CALENDAR_ID))
        assertEquals("Booking added to calendar phone", toast())

        // a device without a calendar that takes events
        calendars(rides)
        rides.recyBookings.row(0).findViewById<View>(R.id.imgAddCalendar).performClick()
        assertEquals(1, shadowOf(rides.contentResolver).insertStatements.size)
        assertEquals("Error adding booking", toast())
    }

    /** The calendars that the device's calendar provider lists to the app. */
    private fun calendars(activity: Activity, vararg ids: Long) =
        shadowOf(activity.contentResolver).setCursor(CalendarContract.Calendars.CONTENT_URI, object : BaseCursor() {
            // Only moveToFirst, getLong and close are forwarded to a one-column table of ids; with
            // no ids, moveToFirst returns false.
            val rows = MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { ids.forEach { addRow(arrayOf(it)) } }
            override fun moveToFirst() = rows.moveToFirst()
            override fun getLong(columnIndex: Int) = rows.getLong(columnIndex)
            override fun close() = rows.close()
        })

    @Test
    fun savingAPointBeforeTheMapHasLoadedKeepsTheRideScreen() {
        val rides = myRides()
        rides.btnNewBooking.performClick()
        val ride = next(rides, BookVehicleVtcActivity::class.java)
        ride.imgPickUp.performClick()
        val pick = dialog()
        // Robolectric shows no map, so the map never finishes loading
        pick.view<Button>(com.obvaria.sbt_integration.brighton.R.id.btnSave).performClick()
        // Saving before the map loads keeps the point dialog open and leaves the pick-up label
        // empty.
        assertTrue(pick.isShowing)
        assertEquals("", ride.lblPickUpLatLong.text.toString())
    }

    @Test
    fun aFailedBsgStudentListIsReportedAndCurrentYearAsksForAStudent() {
        // Every student list request is answered with status 500.
        server.get("getStudentsTravelPassBSG") { throw Reply(500) }
        val bsg = schoolScreen(loginAs("parent@oakfield.example"), BookingBSGActivity::class.java)
        // no student, whether the list has failed yet or not
        bsg.findViewById<CheckBox>(R.id.chCurrentYear).performClick()
        assertEquals("- No student selected", toast())
        assertFalse(bsg.findViewById<CheckBox>(R.id.chCurrentYear).isChecked)
        // showedToast matches any toast shown so far, so a later toast cannot hide the connection
        // error.
        waitFor("the error") { ShadowToast.showedToast(bsg.getString(R.string.connect_error)) }
    }
}
