/*
 * Exercises the home screen and the screens it starts, including modules, notifications, the
 * boarding pass, the side menu, the calendar, push messages, payments, saved cards and the
 * first-login password, all against AppTest's stub server. Each test logs in through loginAs, acts
 * on real views, then checks either the Intent the activity started, as read from Robolectric's
 * shadow, or the rows the server now holds. Screens a started Intent would open are built by hand
 * with Robolectric.buildActivity from that Intent, so a flow such as notification, details,
 * payment crosses activities in order. Tests replace the stub's pay and insertBookingParent
 * handlers to record, count or fail those requests.
 */
package com.obvaria.sbt_integration

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvaria.crypto.gcm.MyGcmListenerService
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.Payment
import com.obvaria.sbt_integration.ui.CalendarActivity
import com.obvaria.sbt_integration.ui.HomeActivity
import com.obvaria.sbt_integration.ui.LoginActivity
import com.obvaria.sbt_integration.ui.ManageBalanceActivity
import com.obvaria.sbt_integration.ui.PaymentActivity
import com.obvaria.sbt_integration.ui.PaymentDetailsActivity
import com.obvaria.sbt_integration.ui.news.Activities.NewsActivity
import com.obvaria.sbt_integration.ui.notes.NotesActivity
import com.obvaria.sbt_integration.ui.sbt.ChangeRouteActivity
import com.obvaria.sbt_integration.ui.sbt.model.ChildSbt
import com.obvaria.sbt_integration.utils.receiveNotification
import com.obvaria.sbt_integration.utils.userLogged
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.Reply

class HomeTest : AppTest() {

    /** Lays a list out tall enough for every row to be bound, as scrolling would. */
    private fun rowsOf(list: RecyclerView): List<View> {
        // The exact 1000 by 20000 size leaves room for every row at once, so a holder is bound for
        // each position; a list too long for that height would make the !! below throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /**
     * Finds a module by its title rather than its position, so module order does not matter; first
     * throws if no row has that title.
     */
    private fun tapModule(home: HomeActivity, name: String) =
        rowsOf(home.findViewById(R.id.recyModules)).first { it.findViewById<TextView>(R.id.lblTitle).text == name }.performClick()

    /**
     * Each call takes the next started Intent off the shadow's queue; the declared non-null return
     * makes a call fail when nothing was started.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    private fun openMenu(home: HomeActivity): View {
        val found = ArrayList<View>()
        // The menu button is found by its content description menu_open within the bottom app bar;
        // clicking it fills home.viewMenu, which the !! then requires.
        home.findViewById<BottomAppBar>(R.id.bottom_appbar)
            .findViewsWithText(found, home.getString(R.string.menu_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.first().performClick()
        return home.viewMenu!!
    }

    private fun openNotifications(home: HomeActivity): RecyclerView {
        // The panel's adapter is set only once the notifications arrive, so a non-null adapter
        // marks the data as loaded.
        shadowOf(home).clickMenuItem(R.id.app_bar_notification)
        val list = home.viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications)
        waitFor("the notifications") { list.adapter != null }
        return list
    }

    private fun notificationRow(list: RecyclerView, title: String) =
        rowsOf(list).first { it.findViewById<TextView>(R.id.lblTitle).text == title }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    // The module list is the server's list for the user, and a module opens its screen.
    @Test
    fun moduleListFollowsTheUserAndAModuleOpensItsScreen() {
        val parent = loginAs("parent@oakfield.example")
        // The parent gets 15 modules from the server; the teacher's list below is checked by exact
        // titles in order.
        assertEquals(15, rowsOf(parent.findViewById(R.id.recyModules)).size)
        tapModule(parent, "News")
        val news = next(parent)
        assertEquals(NewsActivity::class.java.name, news.component!!.className)
        // The module's title reaches NewsActivity as the name extra.
        assertEquals("News", news.getStringExtra("name"))

        val teacher = loginAs("teacher@oakfield.example")
        val names = rowsOf(teacher.findViewById(R.id.recyModules)).map { it.findViewById<TextView>(R.id.lblTitle).text.toString() }
        assertEquals(listOf("News", "Attendance", "Notes", "Performance", "Health", "FAQ", "Contact us"), names)
    }

    // Module 19: a route action fetches the user's students and hands them to its screen.
    @Test
    fun routeActionOpensItsScreenWithTheStudents() {
        val home = loginAs("parent@oakfield.example")
        tapModule(home, "Route actions")
        val actions = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks position 2, the third entry of the route-actions dialog.
        actions.listView.performItemClick(null, 2, 2)
        var started: Intent? = null
        // The screen starts only after the students are fetched, and nextStartedActivity is
        // consumed on reading, so also keeps the Intent in started before the null test.
        waitFor("the change-route screen") { shadowOf(home).nextStartedActivity?.also { started = it } != null }
        assertEquals(ChangeRouteActivity::class.java.name, started!!.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val childs = started!!.getSerializableExtra("childs") as ArrayList<ChildSbt>
        assertTrue(childs.isNotEmpty())
    }

    // The pay wall is switched off by HomeActivity itself, whatever the school says.
    @Test
    fun payWallNeverShowsBeforeAModule() {
        // The school is marked payNecessary on the server, yet after login the stored flag is
        // false and Notes opens straight away.
        server.user(1).getAsJsonArray("schools")[0].asJsonObject.addProperty("payNecessary", true)
        val home = loginAs("parent@oakfield.example")
        assertFalse(userLogged!!.schools[0].payNecessary)
        tapModule(home, "Notes")
        assertEquals(NotesActivity::class.java.name, next(home).component!!.className)
    }

    // The panel lists the user's notifications; a module one opens the module, a payment one its details.
    @Test
    fun notificationsAreListedAndOpenWhatTheyAreAbout() {
        val home = loginAs("parent@oakfield.example")
        val list = openNotifications(home)
        // The parent has three notifications, so the empty label must be hidden.
        assertEquals(3, rowsOf(list).size)
        assertEquals(View.GONE, home.viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif).visibility)

        notificationRow(list, "New note").performClick()
        assertEquals(NotesActivity::class.java.name, next(home).component!!.className)

        // The panel is opened again before the second row is clicked; the list from the first call
        // is reused.
        openNotifications(home)
        notificationRow(list, "Payment due").performClick()
        val details = next(home)
        assertEquals(PaymentDetailsActivity::class.java.name, details.component!!.className)
        // The Payment handed to the details screen must be the one with idPayment 1.
        assertEquals(1, (details.getSerializableExtra("payment") as Payment).idPayment)
    }

    @Test
    fun emptyNotificationListShowsTheEmptyLabel() {
        val home = loginAs("teacher@oakfield.example")
        openNotifications(home)
        assertEquals(View.VISIBLE, home.viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif).visibility)
    }

    @Test
    fun clearingNotificationsEmptiesThePanelAndTheServer() {
        val home = loginAs("parent@oakfield.example")
        val list = openNotifications(home)
        home.viewNotifications!!.findViewById<ImageView>(R.id.imgClear).performClick()
        // Clearing leaves the adapter null rather than empty, which the wait checks, and the
        // server must keep no notification for user 1.
        waitFor("the list to empty") { list.adapter == null }
        assertEquals(View.VISIBLE, home.viewNotifications!!.findViewById<TextView>(R.id.lblEmptyNotif).visibility)
        assertTrue(server.table("notifications").none { it.asJsonObject["idUserapp"].asInt == 1 })
    }

    // The student's boarding pass shows the QR code; Manage tops up the balance through the payment screen.
    @Test
    fun boardingPassShowsTheQrAndTopsUpTheBalance() {
        val home = loginAs("student@oakfield.example")
        home.findViewById<FloatingActionButton>(R.id.fab).performClick()
        // The floating button shows the boarding card attached to the window, with a QR image
        // already drawn.
        val card = home.viewVirtualBoarding!!
        assertTrue(card.isAttachedToWindow)
        assertNotNull(card.findViewById<ImageView>(R.id.imgQR).drawable)

        card.findViewById<Button>(R.id.btnManage).performClick()
        // Built from the Intent the Manage button started; an empty value toasts and starts
        // nothing, while 15 starts PaymentActivity for 15.0 with code balance in eur.
        val balance = Robolectric.buildActivity(ManageBalanceActivity::class.java, next(home)).setup().get()
        balance.findViewById<Button>(R.id.btnAddBalance).performClick()
        assertEquals("The value must not be empty", toast())
        assertNull(shadowOf(balance).nextStartedActivity)

        balance.findViewById<EditText>(R.id.txtValue).setText("15")
        balance.findViewById<Button>(R.id.btnAddBalance).performClick()
        val pay = next(balance)
        assertEquals(PaymentActivity::class.java.name, pay.component!!.className)
        assertEquals(15.0, pay.getDoubleExtra("price", 0.0), 0.0)
        assertEquals("balance", pay.getStringExtra("code"))
        assertEquals("eur", pay.getStringExtra("currency"))
    }

    // The side menu's contact dialog writes to the school; social and web rows open their pages.
    @Test
    fun sideMenuContactsTheSchoolAndOpensItsPages() {
        val home = loginAs("parent@oakfield.example")
        val menu = openMenu(home)
        // Social and privacy rows each start a view Intent for their page.
        menu.findViewById<ImageView>(R.id.facebook).performClick()
        assertEquals("https://www.facebook.example/oakfield", next(home).data.toString())
        menu.findViewById<RelativeLayout>(R.id.rlPrivacy).performClick()
        assertEquals(Intent.ACTION_VIEW, next(home).action)

        menu.findViewById<RelativeLayout>(R.id.rlContact).performClick()
        // The contact dialog's send button starts an ACTION_SENDTO whose first recipient is
        // BuildConfig.EMAIL_SCHOOL.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnSendEmailSchool).performClick()
        val mail = next(home)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(BuildConfig.EMAIL_SCHOOL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun calendarListsTheSchoolsEvents() {
        val home = loginAs("parent@oakfield.example")
        shadowOf(home).clickMenuItem(R.id.app_bar_calendar)
        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, next(home)).setup().get()
        val list = calendar.findViewById<RecyclerView>(R.id.recyEvents)
        // Waits for the events to load, then checks the first row's title and the second row's
        // range, shown as dd/MM/yyyy - dd/MM/yyyy.
        waitFor("the events") { list.adapter!!.itemCount > 0 }
        val rows = rowsOf(list)
        assertEquals("Sports day", rows[0].findViewById<TextView>(R.id.row_title).text)
        assertEquals("27/05/2030 - 31/05/2030", rows[1].findViewById<TextView>(R.id.row_date).text)
    }

    // A push is posted as a notification that opens LoginActivity, unless receiving is switched off.
    @Test
    fun pushIsPostedAndOpensLogin() {
        // The listener service is set up directly and fed a Bundle, so no real push is needed;
        // exactly one notification must be posted, and its content intent targets LoginActivity.
        val service = Robolectric.setupService(MyGcmListenerService::class.java)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val push = Bundle().apply { putString("title", "Bus arriving"); putString("message", "2 stops away") }
        service.onMessageReceived("sender", push)
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Bus arriving", shadowOf(posted).contentTitle)
        assertEquals(LoginActivity::class.java.name,
            shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // receiveNotification is a shared global, so finally restores it; a failing assertion
        // would otherwise leave it false for later tests.
        receiveNotification = false
        try {
            service.onMessageReceived("sender", push)
            // The count stays at 1: with receiving off, the second message posts nothing.
            assertEquals(1, shadowOf(manager).allNotifications.size)
        } finally {
            receiveNotification = true
        }
    }

    /** The payment notification's details, then the payment screen that they open. */
    private fun paymentScreenFromNotification(): PaymentActivity {
        val home = loginAs("parent@oakfield.example")
        val list = openNotifications(home)
        notificationRow(list, "Payment due").performClick()
        // The details show 25.50 with its pound sign; its request button must start the payment
        // with code manualPay and idBuy 1, and the payment screen is built from that Intent.
        val details = Robolectric.buildActivity(PaymentDetailsActivity::class.java, next(home)).setup().get()
        assertEquals("£25.50", details.findViewById<TextView>(R.id.lblTotalPrice).text)
        details.findViewById<Button>(R.id.btnRequest).performClick()
        val pay = next(details)
        assertEquals("manualPay", pay.getStringExtra("code"))
        assertEquals(1, pay.getIntExtra("idBuy", 0))
        return Robolectric.buildActivity(PaymentActivity::class.java, pay).setup().get()
    }

    private fun cards(pay: PaymentActivity): RadioGroup = pay.findViewById(R.id.rgCards)

    private fun chooseFirstCard(pay: PaymentActivity) {
        // Saved cards load into the RadioGroup after the screen opens, so the first is checked
        // only once it exists.
        waitFor("the saved cards") { cards(pay).childCount > 0 }
        (cards(pay).getChildAt(0) as RadioButton).isChecked = true
    }

    // Billing is not rebuilt, so the stub declines the payment and the screen stays open.
    @Test
    fun paymentWithASavedCardIsDeclined() {
        val pay = paymentScreenFromNotification()
        pay.findViewById<Button>(R.id.btnPay).performClick()
        // Pay with no checked card toasts select_card before any charge is sent.
        assertEquals(pay.getString(R.string.select_card), toast())

        chooseFirstCard(pay)
        pay.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the decline") { toast() == pay.getString(R.string.payment_declined) }
        // After the decline the screen stays open with Pay enabled again, so the user can retry.
        assertFalse(pay.isFinishing)
        assertTrue(pay.findViewById<Button>(R.id.btnPay).isEnabled)
    }

    // A payment that passes (only a test may make one) closes the screen with RESULT_OK.
    @Test
    fun paymentThatPassesClosesTheScreen() {
        var charged: String? = null
        // Replaces the stub's pay handler to record token, amount and code as one string;
        // returning Unit answers the request without raising a Reply.
        server.post("pay") { req -> charged = req.str("cardToken") + " " + req.str("amount") + " " + req.str("code"); Unit }
        val pay = paymentScreenFromNotification()
        chooseFirstCard(pay)
        pay.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the payment") { pay.isFinishing }
        // The 25.50 from the details arrives as 25.5, sent with the first saved card's token and
        // the manualPay code.
        assertEquals("card_100 25.5 manualPay", charged)
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
    }

    // For a booking cart (RGS, idSchool 48, started as its cart does): once paid, the bookings are made.
    @Test
    fun paidBookingsAreMadeAfterThePayment() {
        var credit: String? = null
        // One handler records the newCredit sent with the charge, the other the bookings sent
        // afterwards, read through req.indexed as one map per booking.
        server.post("pay") { req -> credit = req.str("newCredit"); Unit }
        var booked: List<Map<String, String>>? = null
        server.post("insertBookingParent") { req -> booked = req.indexed("bookings"); Unit }
        loginAs("parent@oakfield.example")
        // A single order for student 200 on Mon,Tue; the Intent carries it with newCredit 15.0,
        // which must be forwarded in the pay request.
        val order = OrderBooking(201, 200, 200, "day", "Mon,Tue", "Route", "Stop", "Child", 10.0, "2030-01-07", "", "gbp", "£")
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
            .putExtra("price", 5.0).putExtra("currency", "gbp").putExtra("currencySymbol", "£")
            .putExtra("code", "free").putExtra("idBuy", 1).putExtra("newCredit", 15.0)
            .putExtra("orderBookings", arrayListOf(order))
        val pay = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        chooseFirstCard(pay)
        pay.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the payment and the booking") { pay.isFinishing }
        // newCredit 15.0 reaches the server as the string 15.0, and exactly one booking follows
        // the charge, with the order's student and days.
        assertEquals("15.0", credit)
        assertEquals("200", booked!!.single()["idStudent"])
        assertEquals("Mon,Tue", booked!!.single()["days"])
    }

    // A card is registered on the server and checked; a wrong one is refused before any request; one can be deleted.
    @Test
    fun cardsAreRegisteredAndDeleted() {
        val pay = paymentScreenFromNotification()
        waitFor("the saved cards") { cards(pay).childCount == 1 }
        pay.findViewById<EditText>(R.id.txtCardNumber).setText("5555555555554444")
        // Month 13 is out of range, so the card is refused with card_not_valid before any request;
        // month 7 then passes.
        pay.findViewById<EditText>(R.id.txtExpMonth).setText("13")
        pay.findViewById<EditText>(R.id.txtExpYear).setText("2031")
        pay.findViewById<Button>(R.id.btnAddCard).performClick()
        assertEquals(pay.getString(R.string.card_not_valid), toast())

        pay.findViewById<EditText>(R.id.txtExpMonth).setText("7")
        pay.findViewById<Button>(R.id.btnAddCard).performClick()
        waitFor("the new card") { cards(pay).childCount == 2 }
        val added = pay.findViewById<RadioButton>(cards(pay).checkedRadioButtonId)
        // The new card is added and checked, labelled with brand, last four digits and a
        // zero-padded date: month 7 and year 2031 become 07/2031.
        assertEquals("MasterCard **** 4444  07/2031", added.text)

        // Deleting the checked card removes it from the group and from the server, leaving the
        // user's one original card.
        pay.findViewById<Button>(R.id.btnDeleteCard).performClick()
        waitFor("the card to go") { cards(pay).childCount == 1 }
        assertEquals(1, server.table("cards").count { it.asJsonObject["idUserapp"].asInt == 1 })
    }

    // HomeActivity's first-login dialog: the new password is saved, then the session ends.
    @Test
    fun firstLoginPasswordIsChangedThenTheUserLogsInAgain() {
        val home = loginAs("newparent@oakfield.example")
        val dialog = ShadowDialog.getLatestDialog()
        // abcd and abce differ, so saving toasts not_equal_password and the same dialog is filled
        // again with matching values.
        dialog.findViewById<EditText>(R.id.txtPasswordFirstLogin).setText("abcd")
        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("abce")
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        assertEquals(home.getString(R.string.not_equal_password), toast())

        dialog.findViewById<EditText>(R.id.txtRepeatPasswordFirstLogin).setText("abcd")
        dialog.findViewById<Button>(R.id.btnSaveFirstLogin).performClick()
        var login: Intent? = null
        // The save runs before LoginActivity starts, so the Intent is polled and kept as in the
        // route test.
        waitFor("LoginActivity") { shadowOf(home).nextStartedActivity?.also { login = it } != null }
        assertEquals(LoginActivity::class.java.name, login!!.component!!.className)
        assertFalse(dialog.isShowing)
        // The server must hold the expected stored password for user 7, not the typed text, and
        // firstLogin must drop to 0; userLogged is cleared as the session ends.
        assertEquals("815caa63f8ae91cd3965c3a24ca44a0b6de845ae", server.user(7)["password"].asString)
        assertEquals(0, server.user(7)["firstLogin"].asInt)
        assertNull(userLogged)
    }

    // F4: a charge that passed is not made again when the booking after it fails and Pay is tapped again.
    @Test
    fun aBookingRetriedAfterThePaymentIsNotChargedAgain() {
        var charges = 0
        // pay counts its calls while insertBookingParent answers 500 on its first try only, so the
        // first Pay charges once and then toasts booking_not_made.
        server.post("pay") { charges++; Unit }
        var tries = 0
        server.post("insertBookingParent") { if (++tries == 1) throw Reply(500); Unit }
        loginAs("parent@oakfield.example")
        val order = OrderBooking(201, 200, 200, "day", "Mon,Tue", "Route", "Stop", "Child", 10.0, "2030-01-07", "", "gbp", "£")
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
            .putExtra("price", 10.0).putExtra("currency", "gbp").putExtra("currencySymbol", "£")
            .putExtra("code", "free").putExtra("idBuy", 1).putExtra("orderBookings", arrayListOf(order))
        val pay = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
        chooseFirstCard(pay)
        pay.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the failed booking") { toast() == pay.getString(R.string.booking_not_made) }
        // The second tap must retry only the booking: the screen finishes with the charge count
        // still at 1.
        pay.findViewById<Button>(R.id.btnPay).performClick()
        waitFor("the booking") { pay.isFinishing }
        assertEquals(1, charges)
    }
}
