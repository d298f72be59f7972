/*
 * Shows notifications as rows with a message, a formatted creation date and a round supporter
 * photo loaded by Picasso. setData replaces the list and redraws. Because holders are reused for
 * other notifications, each bind first clears the image, then either starts a load or cancels any
 * pending one.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.Notification
import nz.org.calmetix.myworldvision.util.CircleTransform

class NotificationAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<Notification>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        layoutInflater.inflate(R.layout.view_notification_item, null).apply {
            return ItemViewHolder(this)
        }
    }

    /**
     * Indexes mData directly, so callers must pass a position from 0 to getItemCount() minus one,
     * or ArrayList throws.
     */
    override fun getItem(position: Int): Any? {
        return mData[position]
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun setData(data: List<Notification>?) {
        mData.clear()
        data?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val imgPhoto = itemView.findViewById<ImageView>(R.id.imgPhoto)
        private val txtLabel = itemView.findViewById<TextView>(R.id.txtLabel)
        private val txtDate = itemView.findViewById<TextView>(R.id.txtDate)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val notification = data as? Notification ?: return
            txtLabel?.text = notification.getMessage()
            // A null date makes let return null, which leaves the label empty. A new formatter is
            // built on each bind from the app's date pattern and locale.
            txtDate?.text = notification.getCreatedDate()?.let { SimpleDateFormat(Const.DateFormat.DATE_FORMAT_FULLDATE, Const.DEFAULT_LOCALE).format(it) }
            // The photo is the supporter's the notification is about, when it has one.
            val photoUrl = notification.getSupporter()?.getProfilePhotoUrl()
            // Clearing first keeps the previous notification's photo from showing while the new
            // one loads, or when there is none.
            imgPhoto?.setImageDrawable(null)
            if (!TextUtils.isEmpty(photoUrl)) {
                Picasso.with(itemView.context).load(photoUrl).transform(CircleTransform()).into(imgPhoto)
            } else {
                // Cancelling stops a load started for an earlier notification from landing in this
                // reused view.
                Picasso.with(itemView.context).cancelRequest(imgPhoto)
            }
            // adapterPosition is read at tap time, so the reported position stays current after
            // moves.
            itemView.setOnClickListener { listener?.onItemClicked(adapterPosition, data) }
        }
    }
}
