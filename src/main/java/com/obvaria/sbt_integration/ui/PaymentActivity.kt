/*
 * Charges a saved card through the server and then makes the bookings that were paid for. Cards
 * are listed from getCards as radio buttons tagged with their ids, and adding or deleting a card
 * calls the server and reloads the list. pay charges the selected card with postPayCredit when a
 * newCredit was passed and with postPay otherwise. book then posts the booking form, and paid
 * closes with RESULT_OK. If the charge went through but booking failed, charged keeps a later tap
 * from charging again.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Card
import com.obvaria.sbt_integration.model.CardAux
import com.obvaria.sbt_integration.model.OrderBooking
import com.obvaria.sbt_integration.model.ResponseBooking
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import com.obvaria.sbt_integration.utils.showSuccessToast
import kotlinx.android.synthetic.main.activity_payment.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every payment ends here. The callers pass "price", "currency", "currencySymbol", "code" and
 * "idBuy"; the booking screens add "newCredit" (-1.0 when no credit is used) and the bookings to
 * make once paid ("orderBookings", or the form of "paramsBooking"). There is no card SDK: the user
 * picks a card saved on the server, or registers one, and the server charges it ("pay"). A declined
 * payment leaves the screen open.
 */
class PaymentActivity : AppCompatActivity() {
    /**
     * Read from the intent extras in onCreate; the defaults when an extra is missing are 0, "", 0
     * and -1.0.
     */
    private var price = 0.0
    private var currency = ""
    private var code = ""
    private var idBuy = 0
    /**
     * -1.0 means no credit, which selects postPay.
     */
    private var newCredit = -1.0
    /**
     * Set once the server has charged; from then on pay only retries book.
     */
    private var charged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        price = intent.getDoubleExtra("price", 0.0)
        currency = intent.getStringExtra("currency") ?: ""
        code = intent.getStringExtra("code") ?: ""
        idBuy = intent.getIntExtra("idBuy", 0)
        newCredit = intent.getDoubleExtra("newCredit", -1.0)
        // Two decimals, then the symbol: price 12.5 with "$" shows "12.50 $".
        lblPrice.text = String.format("%.2f %s", price, intent.getStringExtra("currencySymbol") ?: "")

        imgClose.setOnClickListener { finish() }
        btnAddCard.setOnClickListener { addCard() }
        btnDeleteCard.setOnClickListener { deleteCard() }
        btnPay.setOnClickListener { pay() }
        // The first load selects no card.
        loadCards(null)
    }

    /** The saved cards as radio buttons; the card with id [select] is checked. */
    private fun loadCards(select: String?) {
        buildApiClient(this)?.getCards()?.enqueue(object : Callback<List<Card>> {
            override fun onResponse(call: Call<List<Card>>, response: Response<List<Card>>) {
                if (response.isSuccessful) {
                    val cards = response.body()!!
                    // The group is rebuilt from scratch on each load, so a card deleted on the
                    // server disappears.
                    rgCards.removeAllViews()
                    for (card in cards) {
                        val rb = RadioButton(this@PaymentActivity)
                        // Generated ids let the group check a button by its id.
                        rb.id = View.generateViewId()
                        // The card id travels in the tag and is read back by selectedCard.
                        rb.tag = card.id
                        // Brand "Visa", last4 "4242", month 3 and year 2027 show as "Visa ****
                        // 4242  03/2027".
                        rb.text = String.format("%s **** %s  %02d/%d", card.brand, card.last4, card.exp_month, card.exp_year)
                        rgCards.addView(rb)
                        // Only the card whose id equals select is checked, and null checks none.
                        if (card.id == select) rgCards.check(rb.id)
                    }
                    lblNoCards.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
                }
            }

            override fun onFailure(call: Call<List<Card>>, t: Throwable) {
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    /**
     * Returns null when nothing is checked, because checkedRadioButtonId is then -1 and
     * findViewById answers -1 with null.
     */
    private fun selectedCard(): String? =
        rgCards.findViewById<RadioButton>(rgCards.checkedRadioButtonId)?.tag as String?

    /** The card goes to the server as "number|month|year"; the server keeps it and answers its id. */
    private fun addCard() {
        val number = txtCardNumber.text.toString()
        val month = txtExpMonth.text.toString().toIntOrNull() ?: 0
        val year = txtExpYear.text.toString()
        // Only lengths and the month range are checked: a number of 12 to 19 characters, a month
        // from 1 to 12 and a year of exactly 4 characters. Month text that is not a number becomes
        // 0 and fails.
        if (number.length !in 12..19 || month !in 1..12 || year.length != 4) {
            showFailToast(this, getString(R.string.card_not_valid))
            return
        }
        // The month goes as the parsed Int, so "03" is sent as 3.
        buildApiClient(this)?.postRegisterCard("$number|$month|$year")?.enqueue(object : Callback<CardAux> {
            override fun onResponse(call: Call<CardAux>, response: Response<CardAux>) {
                if (response.isSuccessful) {
                    txtCardNumber.text.clear()
                    txtExpMonth.text.clear()
                    txtExpYear.text.clear()
                    // The new card is selected in the reloaded list.
                    loadCards(response.body()!!.idCard)
                } else {
                    showFailToast(this@PaymentActivity, getString(R.string.card_not_valid))
                }
            }

            override fun onFailure(call: Call<CardAux>, t: Throwable) {
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun deleteCard() {
        val card = selectedCard()
        if (card == null) {
            showFailToast(this, getString(R.string.select_card))
            return
        }
        buildApiClient(this)?.postDeleteCard(card)?.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Reloads whatever the answer, so the list shows what the server keeps.
                loadCards(null)
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun pay() {
        if (charged) {
            setBusy(true)
            book()
            return
        }
        val card = selectedCard()
        if (card == null) {
            showFailToast(this, getString(R.string.select_card))
            return
        }
        // Without a client, nothing is sent and the button stays enabled.
        val api = buildApiClient(this) ?: return
        val call = if (newCredit != -1.0) api.postPayCredit(card, price, currency, code, idBuy, newCredit)
        else api.postPay(card, price, currency, code, idBuy)
        // The button stays disabled until an answer comes, so a second tap cannot send the charge
        // again.
        setBusy(true)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // Set before booking, so a failed booking leaves charged true and the next tap
                    // books without charging.
                    charged = true
                    book()
                } else {
                    setBusy(false)
                    showFailToast(this@PaymentActivity, getString(R.string.payment_declined))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                setBusy(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    /** Makes the bookings that were paid for, in the form of the booking screens, then closes. */
    private fun book() {
        val fields = HashMap<String, String>()
        // paramsBooking is copied as it is. Each OrderBooking in orderBookings adds indexed keys;
        // for example, the first order's student goes under "bookings[0][idStudent]". Items of
        // other types are dropped.
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("paramsBooking") as HashMap<String, String>?)?.let { fields.putAll(it) }
        (intent.getSerializableExtra("orderBookings") as ArrayList<*>?)?.filterIsInstance<OrderBooking>()
            ?.forEachIndexed { i, order ->
                fields["bookings[$i][idStudent]"] = order.idStudent.toString()
                fields["bookings[$i][period]"] = order.typeDate
                fields["bookings[$i][date]"] = order.date
                fields["bookings[$i][postcode]"] = order.postcode
                fields["bookings[$i][idRoute]"] = order.idRoute.toString()
                fields["bookings[$i][idStop]"] = order.idStop.toString()
                fields["bookings[$i][days]"] = order.weekDays
            }
        // With neither extra there is nothing to book, and the payment counts as done.
        if (fields.isEmpty()) {
            paid()
            return
        }
        buildApiClient(this)?.postInsertBookingParent(fields)?.enqueue(object : Callback<ResponseBooking> {
            override fun onResponse(call: Call<ResponseBooking>, response: Response<ResponseBooking>) {
                if (response.isSuccessful) paid()
                else {
                    // The screen stays open with charged set, so paying again only resends the
                    // booking.
                    setBusy(false)
                    showFailToast(this@PaymentActivity, getString(R.string.booking_not_made))
                }
            }

            override fun onFailure(call: Call<ResponseBooking>, t: Throwable) {
                setBusy(false)
                showFailToast(this@PaymentActivity, getString(R.string.connect_error))
            }
        })
    }

    private fun paid() {
        showSuccessToast(this, getString(R.string.payment_done))
        // RESULT_OK is set only after the charge and any booking have succeeded.
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Shown while a request is out, and btnPay is enabled exactly when the screen is not busy.
     */
    private fun setBusy(busy: Boolean) {
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        btnPay.isEnabled = !busy
    }
}
