/*
 * Shows one Payment received in the intent, with its description and its price formatted by
 * currency symbol. When the user requests payment, the same amount and currency go to
 * PaymentActivity with the code "manualPay".
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.Payment
import kotlinx.android.synthetic.main.activity_payment_details.*

class PaymentDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_details)

        // The cast throws if the "payment" extra is missing or is not a Payment, so callers must
        // always supply one.
        val p = intent.getSerializableExtra("payment") as Payment

        txtReasonChangeRouteSbt.text = p.description

        imgClose.setOnClickListener {
            finish()
        }

        // "€" and "$" follow the amount and "£" precedes it. Any other symbol follows through %s,
        // so a price of 9.5 with "CHF" shows as 9.50 CHF.
        when (p.currencySymbol) {
            "€" -> lblTotalPrice.text = String.format("%.2f €", p.price)
            "£" -> lblTotalPrice.text = String.format("£%.2f", p.price)
            "$" -> lblTotalPrice.text = String.format("%.2f $", p.price)
            else -> lblTotalPrice.text = String.format("%.2f %s", p.price, p.currencySymbol)
        }

        btnRequest.setOnClickListener {
            val i = Intent(this, PaymentActivity::class.java)
            i.putExtra("price", p.price)
            i.putExtra("currency", p.currency)
            i.putExtra("currencySymbol", p.currencySymbol)
            i.putExtra("code", "manualPay")
            // idBuy carries this payment's id, whereas a balance top-up sends 0.
            i.putExtra("idBuy", p.idPayment)
            startActivity(i)
        }
    }
}
