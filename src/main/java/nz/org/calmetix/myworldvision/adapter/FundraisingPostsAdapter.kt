/*
 * Shows fundraising profile posts in a RecyclerView, each row with optional body text, an optional
 * rounded hero image and a posted time. setData replaces the adapter's own copy of the list and
 * rebinds everything. getItem feeds each post to ItemViewHolder, which hides the text or image
 * view when its value is empty and labels the time through string resources. Clicks report the
 * current adapter position and the post, and onViewRecycled removes that handler.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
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
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.util.RoundRectTransform
import org.ocpsoft.prettytime.PrettyTime

class FundraisingPostsAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<FundraisingProfilePost>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.view_fundraising_profile_post, null)
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return ItemViewHolder(view)
    }

    /**
     * An empty list makes the range 0..-1 empty, so any position then returns null.
     */
    override fun getItem(position: Int): Any? = if (position in 0..(mData.size - 1)) mData[position] else null

    override fun getItemCount(): Int = mData.size

    fun setData(data: List<FundraisingProfilePost>?) {
        mData.clear()
        if (data != null) mData += data
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val mImg: ImageView? = itemView.findViewById(R.id.img_hero)
        private val mTxtBody: TextView? = itemView.findViewById(R.id.text_body)
        private val mTxtTime: TextView? = itemView.findViewById(R.id.text_time)

        override fun onBindViewHolder(data: Any?, itemListener: BaseListAdapter.OnItemClickedListener?) {
            val post = (data as? FundraisingProfilePost) ?: return
            // TextUtils.isEmpty treats null and "" alike, so both hide the body view rather than
            // leave text from a previously bound post.
            if (TextUtils.isEmpty(post.body)) {
                mTxtBody?.visibility = View.GONE
            } else {
                mTxtBody?.visibility = View.VISIBLE
                mTxtBody?.text = post.body
            }

            if (TextUtils.isEmpty(post.imageUrl)) {
                mImg?.visibility = View.GONE
            } else {
                mImg?.visibility = View.VISIBLE
                // Clears the image left from the earlier post this recycled holder showed, so it
                // does not remain visible while the new one loads.
                mImg?.setImageDrawable(null)
                // Only a URL lacking "http" anywhere gets the https scheme prepended.
                val imageUrl = if (post.imageUrl?.contains("http") == false) {
                    "https://" + post.imageUrl
                } else {
                    post.imageUrl
                }

                // centerInside with onlyScaleDown shrinks large images to fit within 2048 by 2048
                // while keeping their aspect ratio, and leaves smaller images at their size; the
                // rounding transform runs on the resized bitmap.
                Picasso
                        .with(itemView.context)
                        .load(imageUrl)
                        .resize(2048, 2048)
                        .centerInside()
                        .onlyScaleDown()
                        .transform(RoundRectTransform(15f))
                        .into(mImg)
            }

            val sdf = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_ZONE)
            // Fields of createdDate that carry no zone are read as GMT before the comparison with
            // the current time.
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            val date = sdf.parse(post.createdDate)
            val time = date.time
            val calendar = Calendar.getInstance()
            // A day or older: show date and time, otherwise a relative time
            if (TimeUnit.MILLISECONDS.toHours(calendar.timeInMillis - time) >= 24) {
                val dateStr = DateUtils.getRelativeDateTimeString(itemView.context, time,
                        DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL)
                        .toString().replace(", ", " at ")
                // Example: a post 48 hours old lands here, and every ", " in the formatted date
                // becomes " at " before it fills the date template; a post 2 hours old uses the
                // PrettyTime template below.
                mTxtTime?.text = itemView.resources.getString(R.string.text_post_date, dateStr)
            } else {
                val prettyTime = PrettyTime()
                mTxtTime?.text = itemView.resources.getString(R.string.text_post_time, prettyTime.formatUnrounded(date))
            }

            itemView.setOnClickListener { itemListener?.onItemClicked(adapterPosition, data) }
        }

        /**
         * Removes the click lambda so the recycled holder stops referencing the old post and
         * listener.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }
}
