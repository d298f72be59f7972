/*
 * Shows a flat list of fundraising profiles in a RecyclerView. setData copies the given list into
 * the adapter's own list and refreshes, and getItem hands each row's profile to ItemViewHolder.
 * The holder fills in the title, team, amount raised, progress and two remote images. It then
 * passes row clicks to the listener with the row's current position. Click handlers are set on
 * each bind and removed on recycle.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.squareup.picasso.Picasso

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.Utils

class FundraisingProfilesAdapter(activity: Activity) : BaseListAdapter(activity) {

    /**
     * This is the adapter's own list, not the caller's. Adding to or removing from the caller's
     * list has no effect here until setData runs again.
     */
    private val mData = ArrayList<FundraisingProfile>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.view_fundraising_profile_item, null)
        return ItemViewHolder(view)
    }

    /**
     * Returns null for any position outside 0 to size minus 1, which is every position when the
     * list is empty. The holder's safe cast then skips the bind.
     */
    override fun getItem(position: Int): Any? = if (position in 0..(mData.size - 1)) mData[position] else null

    override fun getItemCount(): Int = mData.size

    /**
     * Null is treated like an empty list: the rows are cleared and the view is still refreshed.
     */
    fun setData(data: List<FundraisingProfile>?) {
        mData.clear()
        if (null != data) {
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {

        private val mTxtTitle = itemView.findViewById<TextView>(R.id.text_title)
        private val mTxtTeam = itemView.findViewById<TextView>(R.id.text_team)
        private val mImgCover = itemView.findViewById<ImageView>(R.id.img_hero)
        private val mImgOverlay = itemView.findViewById<View>(R.id.img_overlay)
        private val mImgTeam = itemView.findViewById<ImageView>(R.id.img_team)
        private val mTxtRaised = itemView.findViewById<TextView>(R.id.text_raised)
        private val mProgressBar = itemView.findViewById<ProgressBar>(R.id.progress_bar)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // Anything other than a FundraisingProfile, such as the null from getItem, leaves the
            // row as it was last bound.
            val item = data as? FundraisingProfile ?: return
            mTxtTitle?.text = item.campaign?.name
            mTxtTeam?.text = item.team?.name?:""
            mTxtRaised?.text = itemView.resources.getString(R.string.text_raised, Utils.getCurrencyFormat(item.totalRaised))
            // This is the percentage of the goal reached, truncated: 250 raised of a 1000 goal
            // gives 25.
            mProgressBar?.progress = (100.0 * item.totalRaised / item.goal).toInt()
            // With no cover URL, the cover and its overlay are both hidden. Otherwise both are
            // shown before the image loads.
            if (TextUtils.isEmpty(item.coverImageUrl)) {
                mImgOverlay?.visibility = View.GONE
                mImgCover?.visibility = View.GONE
            } else {
                mImgOverlay?.visibility = View.VISIBLE
                mImgCover?.visibility = View.VISIBLE
                val url = if (!item.coverImageUrl!!.contains("http")) {
                    "https://" + item.coverImageUrl!!
                } else {
                    item.coverImageUrl
                }
                // The image is fitted inside 1024 by 1024 with its aspect ratio kept, and it is
                // only ever shrunk, never enlarged.
                Picasso.with(itemView.context)
                        .load(url)
                        .resize(1024, 1024)
                        .centerInside()
                        .onlyScaleDown()
                        .into(mImgCover)
            }
            if (TextUtils.isEmpty(item.team?.coverImageUrl)) {
                mImgTeam?.visibility = View.GONE
            } else {
                mImgTeam?.visibility = View.VISIBLE
                val url = if (!item.team?.coverImageUrl!!.contains("http")) {
                    "https://" + item.team?.coverImageUrl!!
                } else {
                    item.team?.coverImageUrl
                }
                // The team image uses the same URL and sizing rules as the cover, and is also
                // cropped to a circle.
                Picasso.with(itemView.context)
                        .load(url)
                        .resize(1024, 1024)
                        .centerInside()
                        .onlyScaleDown()
                        .transform(CircleTransform())
                        .into(mImgTeam)
            }
            // adapterPosition is read when the click happens, so the reported position matches the
            // row's current place.
            itemView.setOnClickListener { listener?.onItemClicked(adapterPosition, data) }
        }

        /**
         * Drops the click lambda, which holds this row's data and listener, when the view goes
         * back to the pool.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }

    }

}
