/*
 * Shows fundraising donations in a RecyclerView, one row per donation with the donor name, amount,
 * message, an optional round profile photo and a posted time. The adapter keeps its own copy of
 * the list. setData fills that copy and addData extends it, and getItem hands each element to
 * ItemViewHolder.onBindViewHolder. That method builds the row text from string resources and loads
 * the photo through Picasso. A row click reports the holder's current adapter position and the
 * bound donation to the listener given at bind time, and onViewRecycled removes that click handler
 * again.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.FundraisingDonation
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.Utils
import org.ocpsoft.prettytime.PrettyTime

class DonationInfoAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<FundraisingDonation>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view is inflated with no parent, so the layout params from its XML root are dropped;
        // the next line sets full width and content height instead.
        val view = layoutInflater.inflate(R.layout.view_donation_info_item, null)
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return ItemViewHolder(view)
    }

    /**
     * On an empty list the range 0..-1 is empty, so every position, including negative ones and
     * ones past the end, yields null.
     */
    override fun getItem(position: Int): Any? = if (position in 0..(mData.size - 1)) mData[position] else null

    override fun getItemCount(): Int = mData.size

    /**
     * Replaces the contents, and null data leaves the list empty; notifyDataSetChanged then
     * rebinds every visible row.
     */
    fun setData(data: List<FundraisingDonation>?) {
        mData.clear()
        if (data != null) mData += data
        notifyDataSetChanged()
    }

    /**
     * Appends to the current rows instead of replacing them; null data only triggers a refresh.
     */
    fun addData(data: List<FundraisingDonation>?) {
        if (data != null) mData += data
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val mImg: ImageView? = itemView.findViewById(R.id.img_profile)
        private val mTxtBody: TextView? = itemView.findViewById(R.id.text_body)
        private val mTxtTime: TextView? = itemView.findViewById(R.id.text_time)

        override fun onBindViewHolder(data: Any?, itemListener: BaseListAdapter.OnItemClickedListener?) {
            // Anything other than a FundraisingDonation, null included, leaves the row unbound and
            // without a click handler.
            val donation = (data as? FundraisingDonation) ?: return
            val name = if (donation.supporter == null) {
                itemView.resources.getString(R.string.text_donation_anonymous)
            } else {
                donation.supporter?.firstName + ' ' + donation.supporter?.lastName
            }
            // A null message picks the template without a message slot; both templates get the
            // name and the currency-formatted amount.
            val htmlStr = if (donation.message == null) {
                itemView.resources.getString(R.string.text_donation_message_blank, name, Utils.getCurrencyFormat(donation.amount))
            } else {
                itemView.resources.getString(R.string.text_donation_message, name, Utils.getCurrencyFormat(donation.amount), donation.message ?: "")
            }
            // The flags overload of Html.fromHtml exists from API 24 on; compact mode separates
            // block elements with single line breaks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mTxtBody?.text = Html.fromHtml(htmlStr)
            } else {
                mTxtBody?.text = Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT)
            }
            if (TextUtils.isEmpty(donation.supporter?.profilePhotoUrl)) {
                mImg?.visibility = View.GONE
            } else {
                mImg?.visibility = View.VISIBLE
                // Clears the picture left by the donation this recycled holder showed before, so
                // it does not stay visible until Picasso delivers the new one.
                mImg?.setImageDrawable(null)
                // A URL with no "http" anywhere in it gets an https scheme prepended; one that
                // already contains it is used unchanged.
                val imageUrl = if (donation.supporter?.profilePhotoUrl?.contains("http") == false) {
                    "https://" + donation.supporter?.profilePhotoUrl
                } else {
                    donation.supporter?.profilePhotoUrl
                }

                Picasso
                        .with(itemView.context)
                        .load(imageUrl)
                        .transform(CircleTransform())
                        .into(mImg)
            }

            val sdf = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_ZONE)
            // Fields of the stamp that carry no zone are read as GMT, and the resulting epoch time
            // is compared with the device's current time.
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val date = sdf.parse(donation.dateTimeStamp)
            val time = date.time
            val calendar = Calendar.getInstance()
            // A day or older: show date and time, otherwise a relative time
            if (TimeUnit.MILLISECONDS.toHours(calendar.timeInMillis - time) >= 24) {
                // Example: a donation 30 hours old gives toHours 30 and takes this date-and-time
                // form, where every ", " in the formatted text becomes " at "; one 5 hours old
                // goes to PrettyTime instead.
                mTxtTime?.text = DateUtils.getRelativeDateTimeString(itemView.context, time,
                        DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
                        .toString().replace(", ", " at ")
            } else {
                val prettyTime = PrettyTime()
                mTxtTime?.text = prettyTime.formatUnrounded(date)
            }

            // adapterPosition is read when the click happens, not at bind time, so it follows
            // later moves of the row.
            itemView.setOnClickListener { itemListener?.onItemClicked(adapterPosition, data) }
        }

        /**
         * Drops the click lambda so a recycled holder no longer references the old donation and
         * listener.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }
}
