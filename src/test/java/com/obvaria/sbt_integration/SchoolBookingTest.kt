/*
 * Robolectric tests of the per-school booking activities against the stub server, from filling a
 * screen to the rows it writes into schoolBookings or the PaymentActivity it starts. Helpers open
 * a screen, run the main looper so spinner listeners fire, choose ranges through the real
 * DatePickerDialog, press book and read the answering popup, and drain the queue of started
 * activities. Dates count from the next Monday, so ad hoc ranges never start today. The first
 * group of tests each carries out one booking. The second checks the rules these rest on: term
 * ends, holidays, capacity, missing stops or children, locale, employee fares and credit.
 */
package com.obvaria.sbt_integration

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.sbt.BookingBrightonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingEliteActivity
import com.obvaria.sbt_integration.ui.sbt.BookingHurstActivity
import com.obvaria.sbt_integration.ui.sbt.BookingKESActivity
import com.obvaria.sbt_integration.ui.sbt.BookingMaidwellActivity
import com.obvaria.sbt_integration.ui.sbt.BookingPrepActivity
import com.obvaria.sbt_integration.ui.sbt.BookingRGSActivity
import com.obvaria.sbt_integration.ui.sbt.BookingReptonActivity
import com.obvaria.sbt_integration.ui.sbt.BookingWhitActivity
import com.obvaria.sbt_integration.utils.userLogged
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The schools' own booking screens. A school's screen opens from Home only in that
 * school's build, so the tests start it with an Intent from the logged-in HomeActivity, as that build does.
 */
class SchoolBookingTest : AppTest() {


    /**
     * TemporalAdjusters.next always moves forward, so monday is never today: on a Monday it gives
     * the Monday a week later.
     */
    private val monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
    /**
     * Four days after monday, the Friday of the same week.
     */
    private val friday = monday.plusDays(4)

    private fun <T : Activity> open(cls: Class<T>): T {
        val home = loginAs("parent@oakfield.example")
        // setup runs the activity through create, start, resume and visible, so its first loads
        // begin at once; the home screen only supplies the logged-in context for the Intent.
        return Robolectric.buildActivity(cls, Intent(home, cls)).setup().get()
    }

    /** Runs the main looper, clock included, so that spinners report their selections. */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Typed shorthand for findViewById; the view type comes from the call site.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    private fun Activity.select(id: Int, position: Int) {
        v<Spinner>(id).setSelection(position)
        // Without this settle, the next step would see the screen as it was before the new
        // selection took effect.
        settle()
    }

    private fun waitForRoutes(screen: Activity) {
        // The elvis binds before the comparison, so a spinner with no adapter yet counts as zero
        // routes.
        waitFor("the routes") { settle(); screen.v<Spinner>(R.id.spnRouteAM).adapter?.count ?: 0 > 0 }
    }

    /** Picks a day in a date dialog's picker, as the user does. */
    private fun pick(label: TextView, date: LocalDate) {
        label.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months run from 0, hence monthValue minus one.
        picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        // The positive button is what fires the dialog's date listener and updates the label.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /** Ticks "Select dates" and assigns the range in its dialog; start null keeps the dialog's today. */
    private fun chooseDates(screen: Activity, start: LocalDate?, end: LocalDate) {
        screen.v<CheckBox>(R.id.chSelectDates).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Only the end is required; btnAssign then hands the range back to the screen.
        start?.let { pick(dialog.findViewById(R.id.spnStartDateChooseDatesSbt), it) }
        pick(dialog.findViewById(R.id.spnEndDateChangeRouteSbt), end)
        dialog.findViewById<Button>(R.id.btnAssign).performClick()
    }

    /** Books and returns the text of the popup that answers. */
    private fun book(screen: Activity): String {
        // Remembered so the wait below ends only on a new dialog that carries lblText, not on one
        // already shown.
        val before = ShadowDialog.getLatestDialog()
        screen.v<Button>(R.id.btnBook).performClick()
        waitFor("the answer") { ShadowDialog.getLatestDialog().let { it != before && it.findViewById<TextView>(R.id.lblText) != null } }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lblText).text.toString()
    }

    /**
     * Reads schoolBookings on each call and keeps one student's rows in table order, so last and
     * takeLast give the newest bookings.
     */
    private fun bookingsOf(idStudent: Int): List<JsonObject> =
        server.table("schoolBookings").map { it.asJsonObject }.filter { it["idStudent"].asInt == idStudent }

    /** The next start of this screen: the app's started screens queue up across activities. */
    private fun nextStarted(from: Activity, cls: Class<*>): Intent {
        var started: Intent? = null
        waitFor("${cls.simpleName} to start") {
            // Intents ahead of the match are consumed and lost; when none matches, the queue is
            // left empty and the wait tries again.
            started = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            started != null
        }
        // Non-null here, since the wait only ends once started is set.
        return started!!
    }

    // ---- one test a job

    @Test
    fun whitgiftTermAfterTheSeasonBooksTodayAndGoesToPayment() {
        val whit = open(BookingWhitActivity::class.java)
        // The term boxes become visible only once the school's terms have loaded.
        waitFor("the terms that the school offers") { whit.v<CheckBox>(R.id.chTerm1).visibility == View.VISIBLE }
        settle()
        whit.v<CheckBox>(R.id.chTerm1).performClick()
        whit.v<Button>(R.id.btnBook).performClick()
        // Term 1 ended on 2023-12-14, so the booking runs from today to that day: today alone is priced.
        if (LocalDate.now().dayOfWeek.value <= 5) {
            // 4.00 for the day less 10% gives 3.60; PaymentActivity receives the price and the
            // booking parameters as extras.
            val pay = nextStarted(whit, PaymentActivity::class.java)
            // Route 1 AM at Market Square 2.50 and Route 1 PM at Mill Road 1.50, less the term's 10%
            assertEquals(3.6, pay.getDoubleExtra("price", 0.0), 0.001)
            assertEquals("free", pay.getStringExtra("code"))
            val params = pay.getSerializableExtra("paramsBooking") as HashMap<*, *>
            // Booking parameters travel as a map with bracketed keys, one set per booking index.
            assertEquals(LocalDate.now().toString(), params["bookings[0][dateStart]"])
            assertEquals("2023-12-14", params["bookings[0][dateEnd]"])
        } else {
            assertEquals("- Invalid Total", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun brightonBooksTheOutboundRouteForChosenDates() {
        val brighton = open(BookingBrightonActivity::class.java)
        waitForRoutes(brighton)
        // Position 1 of the route type picks the outbound route, 301, the one expected in the new
        // row.
        brighton.select(R.id.spnRouteType, 1)
        chooseDates(brighton, monday, friday)
        assertEquals("Booking request confirmed", book(brighton))
        val booked = bookingsOf(300).last()
        assertEquals(301, booked["idRoute"].asInt)
        assertEquals(monday.toString(), booked["dateStart"].asString)
        assertEquals(friday.toString(), booked["dateEnd"].asString)
    }

    @Test
    fun hurstBooksBothDirectionsForChosenDates() {
        val hurst = open(BookingHurstActivity::class.java)
        waitForRoutes(hurst)
        chooseDates(hurst, monday, friday)
        assertEquals("Booking request confirmed", book(hurst))
        // Both directions write two rows, inbound route 300 before outbound 301.
        assertEquals(listOf(300, 301), bookingsOf(300).takeLast(2).map { it["idRoute"].asInt })
    }

    @Test
    fun kesBooksTheInboundRouteForChosenDates() {
        val kes = open(BookingKESActivity::class.java)
        waitForRoutes(kes)
        kes.select(R.id.spnRouteType, 0)
        // Inbound only, at the second AM stop, which the row records as stop 301.
        kes.select(R.id.spnStopAM, 1)
        chooseDates(kes, monday, friday)
        assertEquals("Booking request confirmed", book(kes))
        assertEquals(301, bookingsOf(300).last()["idStop"].asInt)
    }

    @Test
    fun reptonPricesMondayToSaturdayAndBooks() {
        val repton = open(BookingReptonActivity::class.java)
        waitForRoutes(repton)
        chooseDates(repton, monday, monday.plusDays(5))
        // six days at 2.50 AM and 1.50 PM
        assertEquals("Total: £24.00", repton.v<TextView>(R.id.lblTotal).text.toString())
        // 6 × 4.00 = 24.00; the stored row must carry the same price as the label.
        assertEquals("Booking request confirmed", book(repton))
        assertEquals(24.0, bookingsOf(300).last()["price"].asDouble, 0.001)
    }

    @Test
    fun maidwellBooksTheTickedDaysOnly() {
        val maidwell = open(BookingMaidwellActivity::class.java)
        waitForRoutes(maidwell)
        // Wednesday AM starts ticked, so this click drops it from the booked days.
        maidwell.v<CheckBox>(R.id.chkWednesdayAM).performClick()
        chooseDates(maidwell, monday, friday)
        assertEquals("Booking request confirmed", book(maidwell))
        // The booking writes two rows; the first of them carries the days without Wednesday.
        assertEquals("monday,tuesday,thursday,friday", bookingsOf(300).takeLast(2).first()["days"].asString)
    }

    @Test
    fun prepBooksTheFirstStopOfTheMorningRouteFromHome() {
        val home = loginAs("parent@oakfield.example")
        // Goes through the home screen's own module click for module 16 rather than open, checking
        // that home starts BookingPrepActivity.
        home.onModuleClick(View(home), 0, userLogged!!.modules.first { it.moduleId == 16 })
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(BookingPrepActivity::class.java.name, intent.component!!.className)
        val prep = Robolectric.buildActivity(BookingPrepActivity::class.java, intent).setup().get()
        waitForRoutes(prep)
        chooseDates(prep, monday, friday)
        assertEquals("Booking request confirmed", book(prep))
        val booked = bookingsOf(401).single()
        // The prep booking takes the morning route's first stop.
        assertEquals(430, booked["idRoute"].asInt)
        assertEquals(431, booked["idStop"].asInt)
        // The route's one seat is free in another week.
        chooseDates(prep, monday.plusWeeks(1), friday.plusWeeks(1))
        assertEquals("Booking request confirmed", book(prep))
        // Each week books on its own, so the student ends with two rows.
        assertEquals(2, bookingsOf(401).size)
    }

    private fun rgsOrder(rgs: BookingRGSActivity, option: Int) {
        // Route position 1, then the option, then Go; each selection settles the looper so its
        // listener runs first.
        rgs.select(R.id.spnRoute, 1)
        rgs.select(R.id.spnOption, option)
        rgs.v<Button>(R.id.btnGo).performClick()
    }

    private fun openRgs(): BookingRGSActivity {
        val rgs = open(BookingRGSActivity::class.java)
        // routesInbound is private, so reflection reads it; the wait needs both the children
        // spinner and the inbound routes loaded.
        val routes = BookingRGSActivity::class.java.getDeclaredField("routesInbound").apply { isAccessible = true }
        waitFor("the children and routes") {
            settle(); rgs.v<Spinner>(R.id.spnChilds).adapter?.count ?: 0 > 0 && (routes.get(rgs) as List<*>).isNotEmpty()
        }
        return rgs
    }

    private fun cart(rgs: BookingRGSActivity): Dialog {
        // The cart icon opens the orders dialog, taken as the latest dialog.
        rgs.v<ImageView>(R.id.imgCart).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun rgsOrderGoesThroughTheCartToPaymentLessTheCredit() {
        val rgs = openRgs()
        rgsOrder(rgs, 2)
        waitFor("the order in the cart") { rgs.finalOrdersBooking.size == 1 }
        assertEquals("1", rgs.v<TextView>(R.id.lblNumberOrders).text.toString())
        val cart = cart(rgs)
        // Option 2 is one term order at 155.00; the 20.00 credit takes it to 135.00, which uses
        // the credit up.
        assertEquals("Total: £155.00", cart.findViewById<TextView>(R.id.lblTotal).text.toString())
        assertEquals("-£20.00 credit = £135.00", cart.findViewById<TextView>(R.id.lblCredit).text.toString())
        cart.findViewById<Button>(R.id.btnGoPayment).performClick()
        val pay = nextStarted(rgs, PaymentActivity::class.java)
        assertEquals(135.0, pay.getDoubleExtra("price", 0.0), 0.001)
        // newCredit is 0 because the whole credit went into this order.
        assertEquals(0.0, pay.getDoubleExtra("newCredit", -1.0), 0.001)
        val orders = pay.getSerializableExtra("orderBookings") as ArrayList<*>
        // The cart's orders travel to payment as a serializable list; its single order is for
        // route 460.
        assertEquals(460, (orders.single() as OrderBooking).idRoute)
    }

    @Test
    fun eliteBooksATermOfTheStudentsSchool() {
        val elite = open(BookingEliteActivity::class.java)
        val options = elite.v<RecyclerView>(R.id.recyOptions)
        // Three options belong to the first student's school; the first is the term option priced
        // below.
        waitFor("the options of Emma's school") { settle(); options.adapter?.itemCount == 3 }
        options.row(0).performClick()
        settle()
        // Spring term: 58 weekdays at 3.00 (North Gate) and 2.00 (Park Avenue)
        assertEquals("Total: £290.00", elite.v<TextView>(R.id.lblTotal).text.toString())
        assertEquals("Booking request confirmed", book(elite))
        // Both written rows start on the same day, the term's start.
        assertEquals(listOf("2027-01-06", "2027-01-06"), bookingsOf(402).map { it["dateStart"].asString })
    }

    // ---- the rules that the jobs rest on

    @Test
    fun theSeasonsEndCutsOffTermsAndAdHocDates() {
        // Hurst's term ends on 2024-06-26, before today: the range holds no day and the server says so.
        val hurst = open(BookingHurstActivity::class.java)
        waitForRoutes(hurst)
        hurst.v<CheckBox>(R.id.chTerm1).performClick()
        assertEquals("The days of the week you have selected are not valid for the dates you have selected", book(hurst))
        // No row ends on that term's end, so the refused range wrote nothing.
        assertEquals(0, bookingsOf(300).count { it["dateEnd"].asString == "2024-06-26" })
        // Whitgift takes ad hoc dates only within a term that it offers; its terms are over.
        val whit = Robolectric.buildActivity(BookingWhitActivity::class.java, Intent(hurst, BookingWhitActivity::class.java)).setup().get()
        waitFor("the terms") { whit.v<CheckBox>(R.id.chSelectDates).visibility == View.VISIBLE }
        settle()
        chooseDates(whit, monday, friday)
        whit.v<Button>(R.id.btnBook).performClick()
        assertEquals("- Ad-hoc bookings outside term n/a", ShadowToast.getTextOfLatestToast())
        // Drains every started intent and checks that none is for PaymentActivity.
        assertTrue(generateSequence { shadowOf(whit).nextStartedActivity }.none { it.component?.className == PaymentActivity::class.java.name })
    }

    @Test
    fun reptonLeavesItsHolidaysOutOfThePrice() {
        val repton = open(BookingReptonActivity::class.java)
        // 2022-10-14 to 2022-10-31 spans the two weeks of half term: Friday 14, Saturdays 15, 22 and 29,
        // Monday 31 are left, at 2.50 AM and 1.50 PM each.
        repton.startDateBooking = "2022-10-14"
        repton.endDateBooking = "2022-10-31"
        repton.indexRouteTypeSelected = 2
        repton.calculatePrice(2.5, 1.5)
        // Five days at 2.50 + 1.50 give 20.00.
        assertEquals("Total: £20.00", repton.v<TextView>(R.id.lblTotal).text.toString())
    }

    @Test
    fun prepRefusesARangeThatStartsTodayAndListsWhatIsMissing() {
        val prep = open(BookingPrepActivity::class.java)
        waitForRoutes(prep)
        // Weekdays start ticked, so the first refusal lacks only a duration; the next clicks
        // untick all five.
        prep.v<Button>(R.id.btnBook).performClick()
        assertEquals("- No duration option selected", ShadowToast.getTextOfLatestToast())
        listOf(R.id.chkMondayAM, R.id.chkTuesdayAM, R.id.chkWednesdayAM, R.id.chkThursdayAM, R.id.chkFridayAM)
            .forEach { prep.v<CheckBox>(it).performClick() }
        prep.v<Button>(R.id.btnBook).performClick()
        // Missing items are listed one per line, each after a dash.
        assertEquals("- No day selected\n- No duration option selected", ShadowToast.getTextOfLatestToast())
        prep.v<CheckBox>(R.id.chkMondayAM).performClick()
        // Monday is ticked again, and a range with no start picked keeps today, which the screen
        // refuses.
        chooseDates(prep, null, friday)
        prep.v<Button>(R.id.btnBook).performClick()
        assertEquals("All bookings must be made on the previous school day",
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.lblText).text.toString())
        // The refusal came before any booking was written.
        assertTrue(bookingsOf(401).isEmpty())
        // The term option starts today as well, and runs to the end of the term.
        listOf(R.id.chkTuesdayAM, R.id.chkWednesdayAM, R.id.chkThursdayAM, R.id.chkFridayAM).forEach { prep.v<CheckBox>(it).performClick() }
        // With Tuesday to Friday ticked again, term 1 becomes the duration.
        prep.v<CheckBox>(R.id.chTerm1).performClick()
        assertEquals("Booking request confirmed", book(prep))
        // The expected end is the first term end in the stub's booking settings that is not before
        // today.
        val termEnd = server.db.getAsJsonObject("bookingSettings").getAsJsonArray("terms")
            .map { it.asJsonObject["end"].asString }.first { !LocalDate.parse(it).isBefore(LocalDate.now()) }
        assertEquals(termEnd, bookingsOf(401).single()["dateEnd"].asString)
    }

    @Test
    fun aFullBusBooksNothing() {
        // Route 2 AM has one seat, taken on every weekday.
        val kes = open(BookingKESActivity::class.java)
        waitForRoutes(kes)
        kes.select(R.id.spnRouteType, 0)
        kes.select(R.id.spnRouteAM, 1)
        chooseDates(kes, monday, friday)
        // The whole range is refused when any day is full, and no row for route 302 is written.
        assertEquals("Bus capacity is full for some of the days requested and no booking has been made. " +
            "Please contact the transport department for assistance", book(kes))
        assertTrue(bookingsOf(300).none { it["idRoute"].asInt == 302 })
        // RGS: a return trip needs Alvechurch's way home, which is full.
        val rgs = openRgs()
        // Option 1 is the return trip, refused by the seat check before it reaches the cart.
        rgsOrder(rgs, 1)
        waitFor("the seat check") { ShadowToast.getTextOfLatestToast() == "There are no seats available for any chosen route" }
        assertTrue(rgs.finalOrdersBooking.isEmpty())
    }

    private fun RecyclerView.row(position: Int): View {
        // Exact 1080 by 1920 measure and layout give the list room for its rows, so their view
        // holders exist.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        // Throws when the position has no bound holder, such as a row below the laid-out height.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun rgsCartTotalFollowsItsOrdersAndTheCredit() {
        val rgs = openRgs()
        rgsOrder(rgs, 2)
        waitFor("the term order") { rgs.finalOrdersBooking.size == 1 }
        // Option 6 adds a day order at 2.80: 155.00 + 2.80 = 157.80, and 157.80 − 20.00 = 137.80.
        rgsOrder(rgs, 6)
        waitFor("the day order") { rgs.finalOrdersBooking.size == 2 }
        val cart = cart(rgs)
        assertEquals("Total: £157.80", cart.findViewById<TextView>(R.id.lblTotal).text.toString())
        assertEquals("-£20.00 credit = £137.80", cart.findViewById<TextView>(R.id.lblCredit).text.toString())
        // Removing the term order leaves 2.80, less than the credit: nothing to pay, 17.20 of credit left.
        cart.findViewById<RecyclerView>(R.id.recyOrdersRGS).row(0).findViewById<ImageView>(R.id.imgTrash).performClick()
        assertEquals("Total: £2.80", cart.findViewById<TextView>(R.id.lblTotal).text.toString())
        assertEquals("-£20.00 credit = £0.00", cart.findViewById<TextView>(R.id.lblCredit).text.toString())
        // The order count on the screen drops with the removal.
        assertEquals("1", rgs.v<TextView>(R.id.lblNumberOrders).text.toString())
        cart.findViewById<Button>(R.id.btnGoPayment).performClick()
        val pay = nextStarted(rgs, PaymentActivity::class.java)
        assertEquals(0.0, pay.getDoubleExtra("price", -1.0), 0.001)
        // Payment gets a zero price and the unused credit as newCredit.
        assertEquals(17.2, pay.getDoubleExtra("newCredit", -1.0), 0.001)
    }

    @Test
    fun eliteOptionsFollowTheStudentsSchoolAndChosenDatesShowOnTheirRow() {
        val elite = open(BookingEliteActivity::class.java)
        val options = elite.v<RecyclerView>(R.id.recyOptions)
        waitFor("the options of Emma's school") { settle(); options.adapter?.itemCount == 3 }
        // The second child's school offers two options, read from allOptionsFiltered.
        elite.select(R.id.spnChild, 1)
        assertEquals(listOf("Whole year", "Choose your dates"), elite.allOptionsFiltered.map { it.title })
        options.row(1).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        pick(dialog.findViewById(R.id.spnStartDateChooseDatesSbt), monday)
        pick(dialog.findViewById(R.id.spnEndDateChangeRouteSbt), friday)
        // The choose-dates option takes its range from the same date dialog that chooseDates uses.
        dialog.findViewById<Button>(R.id.btnAssign).performClick()
        settle()
        val pretty = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")
        // The row shows its range in day/month/year form.
        assertEquals("From ${monday.format(pretty)} to ${friday.format(pretty)}",
            options.row(1).findViewById<TextView>(R.id.lblDurationInfo).text.toString())
        // five weekdays at 3.00 and 2.00
        assertEquals("Total: £25.00", elite.v<TextView>(R.id.lblTotal).text.toString())
        // Closing the date dialog without dates drops the option.
        options.row(1).performClick()
        ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.imgClosePopup).performClick()
        // Closing without dates resets the selection to -1 and hides the booking fields.
        assertEquals(-1, elite.indexOptionSelected)
        assertEquals(View.GONE, elite.v<View>(R.id.llHiddenElements).visibility)
    }

    @Test
    fun reptonSendsItsPriceWithADecimalPointInAnyLocale() {
        val locale = Locale.getDefault()
        // German formatting uses a decimal comma; the stored price must still read as 24.0.
        Locale.setDefault(Locale.GERMANY)
        try {
            val repton = open(BookingReptonActivity::class.java)
            waitForRoutes(repton)
            chooseDates(repton, monday, monday.plusDays(5))
            assertEquals("Booking request confirmed", book(repton))
            assertEquals(24.0, bookingsOf(300).last()["price"].asDouble, 0.001)
        } finally {
            // Restored even when an assertion fails, so later tests keep their own locale.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun hurstBooksTheInboundRouteWhenTheSchoolHasNoOutboundRoutes() {
        val routes = server.table("bookingRoutes")
        // Removing the route of type 2 before the screen opens leaves the school with inbound
        // routes only.
        routes.remove(routes.first { it.asJsonObject["type"].asInt == 2 })
        val hurst = open(BookingHurstActivity::class.java)
        waitForRoutes(hurst)
        hurst.select(R.id.spnRouteType, 0)
        chooseDates(hurst, monday, friday)
        assertEquals("Booking request confirmed", book(hurst))
        // Route type 0 then books inbound route 300.
        assertEquals(300, bookingsOf(300).last()["idRoute"].asInt)
    }

    @Test
    fun kesAsksForAStopWhenTheChosenRouteHasNone() {
        // Route 302 loses its stops before the screen loads them.
        server.table("bookingRoutes").map { it.asJsonObject }.first { it["idRoute"].asInt == 302 }.add("stops", JsonArray())
        val kes = open(BookingKESActivity::class.java)
        waitForRoutes(kes)
        kes.select(R.id.spnRouteType, 0)
        kes.select(R.id.spnRouteAM, 1)
        chooseDates(kes, monday, friday)
        kes.v<Button>(R.id.btnBook).performClick()
        // Refused with a toast, and no row for route 302 appears.
        assertEquals("- No stop selected", ShadowToast.getTextOfLatestToast())
        assertTrue(bookingsOf(300).none { it["idRoute"].asInt == 302 })
    }

    @Test
    fun rgsRefusesToBookForAParentWithoutChildren() {
        val home = loginAs("hannah@oakfield.example")
        // This account has no children and its spinner may stay empty, so the wait checks only
        // that an adapter exists.
        val rgs = Robolectric.buildActivity(BookingRGSActivity::class.java, Intent(home, BookingRGSActivity::class.java)).setup().get()
        val routes = BookingRGSActivity::class.java.getDeclaredField("routesInbound").apply { isAccessible = true }
        waitFor("the children and routes") { settle(); rgs.v<Spinner>(R.id.spnChilds).adapter != null && (routes.get(rgs) as List<*>).isNotEmpty() }
        rgsOrder(rgs, 2)
        // The order is refused with this toast and the cart stays empty.
        assertEquals("No children could be loaded. Please, check your connection and reopen this view", ShadowToast.getTextOfLatestToast())
        assertTrue(rgs.finalOrdersBooking.isEmpty())
    }

    @Test
    fun rgsChargesEmployeesHalfTheFare() {
        // An Employee surname, set before the screen loads, halves the term fare: 155.00 / 2 =
        // 77.50.
        server.users().first { it["username"].asString == "parent@oakfield.example" }.addProperty("surname1", "Martin Employee")
        val rgs = openRgs()
        rgsOrder(rgs, 2)
        assertEquals("Total: £77.50", rgs.v<TextView>(R.id.lblTotal).text.toString())
        waitFor("the order in the cart") { rgs.finalOrdersBooking.size == 1 }
        // The halved price holds in the cart as it does on the screen.
        assertEquals("Total: £77.50", cart(rgs).findViewById<TextView>(R.id.lblTotal).text.toString())
    }

    @Test
    fun prepMovesTheEndUpToALaterStart() {
        val prep = open(BookingPrepActivity::class.java)
        waitForRoutes(prep)
        prep.v<CheckBox>(R.id.chSelectDates).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The end is picked first; a later start then moves the end up to it, so both dates equal
        // that start.
        pick(dialog.findViewById(R.id.spnEndDateChangeRouteSbt), friday)
        pick(dialog.findViewById(R.id.spnStartDateChooseDatesSbt), monday.plusWeeks(1))
        dialog.findViewById<Button>(R.id.btnAssign).performClick()
        assertEquals("Booking request confirmed", book(prep))
        val booked = bookingsOf(401).single()
        assertEquals(monday.plusWeeks(1).toString(), booked["dateStart"].asString)
        assertEquals(monday.plusWeeks(1).toString(), booked["dateEnd"].asString)
    }

    @Test
    fun reptonAsksForAStopWhenTheChosenRouteHasNone() {
        // As in the stopless case for BookingKESActivity, here on BookingReptonActivity.
        server.table("bookingRoutes").map { it.asJsonObject }.first { it["idRoute"].asInt == 302 }.add("stops", JsonArray())
        val repton = open(BookingReptonActivity::class.java)
        waitForRoutes(repton)
        repton.select(R.id.spnRouteType, 0)
        repton.select(R.id.spnRouteAM, 1)
        chooseDates(repton, monday, friday)
        repton.v<Button>(R.id.btnBook).performClick()
        assertEquals("- No stop selected", ShadowToast.getTextOfLatestToast())
        assertTrue(bookingsOf(300).none { it["idRoute"].asInt == 302 })
    }
}
