/*
 * Renders one chat history entry per row by reading chatActivity.allHistory at the row's position
 * and choosing, from its type and sender, which of seven layouts to show while hiding the others.
 * Type 1 uses the text bubbles, 2 the document bubbles, 3 the image bubbles and 4 or 5 the event
 * line; an empty from selects the user's own bubble and a non-empty one another member's.
 * Timestamps are parsed with the activity's formatBD and shown with formatPrettyMinutes, and group
 * rooms add the sender's name.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.view.View
import com.bumptech.glide.Glide
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.chat.model.Message
import com.obvaria.sbt_integration.ui.news.Activities.ShowImageActivity
import es.alesagal.recycleradapter.RecyclerAdapter
import java.util.Date

class MessagesAdapter(private val chatActivity: ChatSchoolRunActivity, list:ArrayList<Message>, c: Class<ChatSchoolRunActivity.ViewHolderImpl>)
    :RecyclerAdapter<ChatSchoolRunActivity.ViewHolderImpl>(list,R.layout.item_chat, c) {

    override fun onBindViewHolder(holder: ChatSchoolRunActivity.ViewHolderImpl, position: Int) {
        if(chatActivity.allHistory[position].type == 1){
            // Resources.getSystem() reports the metrics of the whole display, not this activity's
            // window, so width is the device screen width in pixels.
            val displayMetrics = Resources.getSystem().displayMetrics
            val width = displayMetrics.widthPixels
            // Text entries match only when idFile is -1; the empty from picks the user's own
            // bubble here, and the non-empty from picks the other member's bubble in the next
            // branch.
            if(chatActivity.allHistory[position].from == "" && chatActivity.allHistory[position].idFile == -1){
                holder.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.VISIBLE
                // The bubble is capped at 80% of the width and its label 40 pixels narrower; on a
                // 1080-pixel screen that is 1080 - 216 = 864 for the bubble and 824 for the label.
                holder.clMyText.maxWidth = (width - width*0.2).toInt()
                holder.lblMyText.maxWidth = (width - width*0.2).toInt() - 40
                holder.lblMyText.text = chatActivity.allHistory[position].text
                // DateFormat.parse throws ParseException for a created value that formatBD cannot
                // read, and nothing here catches it, so the bind ends with that exception.
                val date: Date = chatActivity.formatBD.parse(chatActivity.allHistory[position].created)
                holder.lblMyCreated.text = chatActivity.formatPrettyMinutes.format(date)
            }else if(chatActivity.allHistory[position].from != "" && chatActivity.allHistory[position].idFile == -1){
                holder.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherText.visibility = View.VISIBLE
                holder.clOtherText.maxWidth = (width - width*0.2).toInt()
                holder.lblOtherText.maxWidth = (width - width*0.2).toInt() - 40
                holder.lblOtherText.text = chatActivity.allHistory[position].text
                val date: Date = chatActivity.formatBD.parse(chatActivity.allHistory[position].created)
                holder.lblOtherCreated.text = chatActivity.formatPrettyMinutes.format(date)

                // When isGroup is 1, the sender's name is shown and tapping the bubble calls
                // showChatOrRequest with that sender's idUserapp; any other value hides the name
                // label.
                if(chatActivity.room.isGroup == 1){
                    holder.lblNamePersonText.text = chatActivity.allHistory[position].from

                    holder.clOtherText.setOnClickListener {
                        chatActivity.showChatOrRequest(chatActivity.allHistory[position].idUserapp);
                    }
                }else{
                    holder.lblNamePersonText.visibility = View.GONE
                }
            }
        }else if(chatActivity.allHistory[position].type == 2){
            // Document entries ignore idFile and pick the side from from alone.
            if(chatActivity.allHistory[position].from == ""){
                holder.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clMyDocument.visibility = View.VISIBLE
                // The label shows nameFile, while the row's tap handler opens text, so a document
                // entry needs both fields filled.
                holder.lblMyDocument.text = chatActivity.allHistory[position].nameFile
                val date: Date = chatActivity.formatBD.parse(chatActivity.allHistory[position].created)
                holder.lblMyCreatedDocument.text = chatActivity.formatPrettyMinutes.format(date)
            }else {
                holder.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherDocument.visibility = View.VISIBLE
                if(chatActivity.room.isGroup == 1){
                    holder.lblNamePersonDocument.text = chatActivity.allHistory[position].from
                }else{
                    holder.lblNamePersonDocument.visibility = View.GONE
                }
                holder.lblOtherDocument.text = chatActivity.allHistory[position].nameFile
                val date: Date = chatActivity.formatBD.parse(chatActivity.allHistory[position].created)
                holder.lblOtherCreatedDocument.text = chatActivity.formatPrettyMinutes.format(date)
            }
        }else if(chatActivity.allHistory[position].type == 3){
            if(chatActivity.allHistory[position].from == ""){
                holder.clEvents.visibility = View.GONE
                holder.clOtherImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyImage.visibility = View.VISIBLE
                // For images the text field holds the source that Glide loads into the bubble.
                Glide.with(chatActivity).load(chatActivity.allHistory[position].text).into(holder.imgMyImage)
                val date: Date = chatActivity.formatBD.parse(chatActivity.allHistory[position].created)
                holder.lblMyCreatedImage.text = chatActivity.formatPrettyMinutes.format(date)
            }else {
                holder.clEvents.visibility = View.GONE
                holder.clMyImage.visibility = View.GONE
                holder.clMyDocument.visibility = View.GONE
                holder.clOtherDocument.visibility = View.GONE
                holder.clOtherText.visibility = View.GONE
                holder.clMyText.visibility = View.GONE
                holder.clOtherImage.visibility = View.VISIBLE
                if(chatActivity.room.isGroup == 1){
                    holder.lblNamePersonImage.text = chatActivity.allHistory[position].from
                }else{
                    holder.lblNamePersonImage.visibility = View.GONE
                }
                // Unlike the group text bubble, no tap handler is put on clOtherImage; tapping the
                // row still opens the image viewer through the handler below.
                Glide.with(chatActivity).load(chatActivity.allHistory[position].text).into(holder.imgOtherImage)
                val date: Date = chatActivity.formatBD.parse(chatActivity.allHistory[position].created)
                holder.lblOtherCreatedImage.text = chatActivity.formatPrettyMinutes.format(date)
            }
        }
        else if(chatActivity.allHistory[position].type == 4 || chatActivity.allHistory[position].type == 5){
            holder.clOtherImage.visibility = View.GONE
            holder.clMyDocument.visibility = View.GONE
            holder.clOtherDocument.visibility = View.GONE
            holder.clMyText.visibility = View.GONE
            holder.clOtherText.visibility = View.GONE
            holder.clMyImage.visibility = View.GONE
            holder.clEvents.visibility = View.VISIBLE
            holder.lblTextEvent.text = chatActivity.allHistory[position].text
        }

        // The tap action reuses the text field. For documents it is opened as a URI with
        // ACTION_VIEW, and the tap does nothing if no app handles it. For images it
        // is handed to ShowImageActivity. Types 1, 4 and 5 do nothing on tap.
        holder.view.setOnClickListener {
            // The listener reads allHistory at the position captured when this row was bound, so
            // that index must still refer to the same entry when the user taps.
            if(chatActivity.allHistory[position].type == 2){
                //abrir activity
                try {
                    // Uri.parse does not validate the text, so any string reaches ACTION_VIEW, and
                    // a value no installed app can open ends in the caught
                    // ActivityNotFoundException.
                    chatActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(chatActivity.allHistory[position].text)))
                } catch (e: ActivityNotFoundException) {
                }
            }else if(chatActivity.allHistory[position].type == 3){
                //mostrar imagen
                val intencion = Intent(chatActivity, ShowImageActivity::class.java)
                // The "image" extra carries the same text value Glide loaded, so the viewer
                // receives the image source unchanged.
                intencion.putExtra("image", chatActivity.allHistory[position].text)
                intencion.putExtra("rotate", 1)
                chatActivity.startActivity(intencion)
            }
        }
    }
}
