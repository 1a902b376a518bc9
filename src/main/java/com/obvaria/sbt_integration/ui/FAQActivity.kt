/*
 * Shows a list of FAQ entries fetched from the API as an accordion in which at most one answer is
 * expanded. onCreate wires the close button and starts getFaq. When getFaq's callback succeeds, it
 * stores the list in allFaq and calls configList, which builds the adapter over that list.
 * indexSelected is the state the rows share: the binder expands only the row equal to it, and
 * tapping a row toggles it and rebinds the whole list.
 */
package com.obvaria.sbt_integration.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.model.FAQ
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import es.alesagal.recycleradapter.RecyclerAdapter
import kotlinx.android.synthetic.main.activity_faqactivity.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FAQActivity : AppCompatActivity() {

    /**
     * Replaced wholesale by the response body in getFaq; the adapter built in configList is given
     * the list held at that moment.
     */
    var allFaq = arrayListOf<FAQ>()
    /**
     * -1 means no row is expanded, since no adapter position is ever -1.
     */
    var indexSelected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faqactivity)

        imgClose.setOnClickListener {
            finish()
        }

        getFaq()

    }

    private fun getFaq(){
        progressBar.visibility = View.VISIBLE
        // The progress bar is shown before the request and hidden in both onResponse and
        // onFailure.
        buildApiClient(this)?.getFaq()?.enqueue(object : Callback<ArrayList<FAQ>> {
            override fun onResponse(call: Call<ArrayList<FAQ>>, response: Response<ArrayList<FAQ>>) {
                progressBar.visibility = View.GONE

                // On a non-success status only the progress bar is hidden; no list or message is
                // shown.
                if (response.isSuccessful) {
                    allFaq = response.body()!!

                    // An empty list shows the empty label, but configList still runs and builds a
                    // list with zero rows.
                    if (allFaq.isEmpty()) {
                        lblEmptyFaq.visibility = View.VISIBLE
                    }

                    configList()
                }
            }

            override fun onFailure(call: Call<ArrayList<FAQ>>, t: Throwable) {
                showFailToast(this@FAQActivity, getString(R.string.connect_error))
                progressBar.visibility = View.GONE
            }
        })

    }

    class ViewHolderImpl(val view: View) : RecyclerView.ViewHolder(view) {

        val lblQuestion: TextView = view.findViewById(com.obvaria.sbt_integration.brighton.R.id.lblQuestion)
        val lblAnswer: TextView = view.findViewById(R.id.lblAnswer)
        val imgIcon: ImageView = view.findViewById(R.id.imgIcon)

    }

    fun configList(){
        //Config Recycler

        recFAQ.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recFAQ.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        recFAQ.adapter = object: RecyclerAdapter<ViewHolderImpl>(allFaq, R.layout.item_faq, ViewHolderImpl::class.java) {
            override fun onBindViewHolder(holder: ViewHolderImpl, position: Int) {
                // Example: with indexSelected 2, row 2 shows its answer and the up icon, while
                // every other row clears the answer text, hides it and shows the down icon.
                // Resetting the text matters because holders are reused for other positions.
                if (indexSelected == position) {
                    holder.lblQuestion.text = allFaq[position].question
                    holder.lblAnswer.text = allFaq[position].answer
                    holder.lblAnswer.visibility = View.VISIBLE
                    holder.imgIcon.setImageDrawable(getDrawable(R.drawable.ic_up))
                } else {
                    holder.lblQuestion.text = allFaq[position].question
                    holder.lblAnswer.text = ""
                    holder.lblAnswer.visibility = View.GONE
                    holder.imgIcon.setImageDrawable(getDrawable(R.drawable.ic_down))
                }

                // Tapping the open row sets -1 and collapses it; tapping another row moves the
                // selection. notifyDataSetChanged rebinds every row, so the previously open row
                // collapses too.
                holder.itemView.setOnClickListener {
                    if (indexSelected == position) {
                        indexSelected = -1
                    } else {
                        indexSelected = position
                    }
                    recFAQ.adapter?.notifyDataSetChanged()
                }
            }
        }
    }

}
