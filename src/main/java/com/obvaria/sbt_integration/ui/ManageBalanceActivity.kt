/*
 * Lets the user type an amount and opens PaymentActivity to pay it as a balance top-up in euros,
 * or closes the screen without paying.
 */
package com.obvaria.sbt_integration.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.showFailToast
import kotlinx.android.synthetic.main.activity_manage_balance.*

class ManageBalanceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_balance)
        clicks()
    }

    private fun clicks() {
        imgClose.setOnClickListener{
            finish()
        }

        btnAddBalance.setOnClickListener {
            // Only an empty field is rejected here. Any other text goes straight to the Double
            // conversion below.
            if (txtValue.text.isNotEmpty()) {
                val i = Intent(this, PaymentActivity::class.java)
                i.putExtra("price", txtValue.text.toString().toDouble())
                i.putExtra("currency", "eur")
                i.putExtra("currencySymbol", "€")
                // The code "balance" and an idBuy of 0 tell PaymentActivity this is a top-up.
                // PaymentDetailsActivity instead sends "manualPay" with a real payment id.
                i.putExtra("code", "balance")
                i.putExtra("idBuy", 0)
                startActivity(i)
            } else {
                showFailToast(this, "The value must not be empty")
            }
        }
    }
}
