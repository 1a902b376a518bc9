/*
 * Shows each parent's name in a row and, on tap, asks the server for a chat with that parent by
 * idParent. A successful reply opens ChatSchoolRunActivity with the returned room, a non-2xx reply
 * does nothing, and a failed call shows the connection-error toast.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.Intent
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Room
import com.obvaria.sbt_integration.ui.schoolrun.model.Parent
import com.obvaria.sbt_integration.ui.schoolrun.model.Passenger
import com.obvaria.sbt_integration.utils.buildApiClient
import com.obvaria.sbt_integration.utils.showFailToast
import es.alesagal.recycleradapter.RecyclerAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The parents of one passenger, in the passenger's dialog. A tap contacts that parent through a
 * private chat, made or reopened by createChat.
 */
class ContactsAdapter(passenger: Passenger, private val activity: MainSchoolRunActivity, private val parents: ArrayList<Parent>) :
    RecyclerAdapter<MainSchoolRunActivity.ViewHolderImplContact>(parents, R.layout.item_contact, MainSchoolRunActivity.ViewHolderImplContact::class.java) {

    override fun onBindViewHolder(holder: MainSchoolRunActivity.ViewHolderImplContact, position: Int) {
        holder.lblName.text = parents[position].parentName
        holder.view.setOnClickListener {
            // If buildApiClient returns null, the ?. chain skips the request and the tap does
            // nothing.
            buildApiClient(activity)?.postCreateChat(parents[position].idParent)?.enqueue(object : Callback<Room> {
                override fun onResponse(call: Call<Room>, response: Response<Room>) {
                    if (response.isSuccessful) {
                        val intent = Intent(activity, ChatSchoolRunActivity::class.java)
                        // The key "room" must match what ChatSchoolRunActivity reads, and body()
                        // can be null for an empty 2xx reply.
                        intent.putExtra("room", response.body())
                        activity.startActivity(intent)
                    }
                }

                // Only a toast is shown, and the user can tap again to retry.
                override fun onFailure(call: Call<Room>, t: Throwable) {
                    showFailToast(activity, activity.getString(R.string.connect_error))
                }
            })
        }
    }
}
