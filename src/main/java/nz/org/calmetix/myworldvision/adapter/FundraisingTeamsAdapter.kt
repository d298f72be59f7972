/*
 * Shows fundraising teams in one RecyclerView as a flattened list, where each team row is followed
 * by rows for its profiles. getItemCount, getItemViewType and getItem all walk mData in the same
 * order to map a flat position to a team or a profile. onCreateViewHolder uses that view type to
 * choose TeamViewHolder or ItemViewHolder. setData replaces the teams and refreshes the whole
 * list.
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
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.util.Utils

class FundraisingTeamsAdapter(activity: Activity) : BaseListAdapter(activity) {

    private val mData = ArrayList<FundraisingTeam>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ViewType.Team.ordinal) {
            val view = layoutInflater.inflate(R.layout.view_fundraising_team_item, null)
            holder = TeamViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.view_fundraising_profile_item, null)
            holder = ItemViewHolder(view)
        }
        return holder
    }

    /**
     * Walks the teams, moving pos past each team row and its profiles. With team A having 2
     * profiles and team B having 1, positions run A, A0, A1, B, B0. For position 2, pos becomes 3
     * after A and the index is 2 - 3 + 2 = 1, which gives A1. Positions out of range give null.
     */
    override fun getItem(position: Int): Any? {
        var pos = 0
        for (team in mData) {
            if (position == pos) return team
            pos += 1 + (team.profiles?.size ?: 0)
            if (position < pos) {
                // pos now points just past this team's last profile, so subtracting pos and adding
                // the profile count gives the index within this team.
                return team.profiles?.get(position - pos + (team.profiles?.size ?: 0))
            }
        }
        return null
    }

    /**
     * Counts one row per team plus one per profile, and a team with null profiles adds only its
     * own row. The example above gives 2 + 3 = 5.
     */
    override fun getItemCount(): Int {
        var count = mData.size
        for (team in mData) {
            count += team.profiles?.size ?: 0
        }
        return count
    }

    /**
     * Uses the same walk as getItem, and positions past the end fall back to Team.
     */
    override fun getItemViewType(position: Int): Int {
        var pos = 0
        for (team in mData) {
            if (position == pos) return ViewType.Team.ordinal
            pos += 1 + (team.profiles?.size ?: 0)
            if (position < pos) {
                return ViewType.Profile.ordinal
            }
        }
        return ViewType.Team.ordinal
    }

    fun setData(data: List<FundraisingTeam>?) {
        mData.clear()
        if (null != data) {
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    enum class ViewType {
        Team, Profile
    }

    class TeamViewHolder(itemView: View) : ViewHolder(itemView) {

        private val mTxtTeamName: TextView = itemView.findViewById(R.id.text_team_name)
        /**
         * Only the settings button reports clicks for a team, not the whole row.
         */
        private val mBtnSettings: ImageView = itemView.findViewById(R.id.button_settings)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val item = (data as? FundraisingTeam) ?: return
            mTxtTeamName.text = item.name
            mBtnSettings.setOnClickListener { listener?.onItemClicked(adapterPosition, data) }
        }

        override fun onViewRecycled() {
            mBtnSettings.setOnClickListener(null)
        }

    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {

        private val mTxtTitle: TextView = itemView.findViewById(R.id.text_title)
        private val mImgCover: ImageView = itemView.findViewById(R.id.img_hero)
        private val mImgOverlay: View = itemView.findViewById(R.id.img_overlay)
        private val mTxtRaised: TextView = itemView.findViewById(R.id.text_raised)
        private val mProgressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val item = (data as? FundraisingProfile) ?: return
            mTxtTitle.text = item.campaign?.name
            mTxtRaised.text = itemView.resources.getString(R.string.text_raised, Utils.getCurrencyFormat(item.totalRaised))
            mProgressBar.progress = (100.0 * item.totalRaised / item.goal).toInt()
            // The cover stays visible here even without an image. An empty URL cancels any pending
            // load on this recycled ImageView, so an earlier item's image cannot arrive later, and
            // then clears the image.
            if (!TextUtils.isEmpty(item.coverImageUrl)) {
                val url = if (!item.coverImageUrl!!.contains("http")) {
                    "https://" + item.coverImageUrl!!
                } else {
                    item.coverImageUrl
                }
                Picasso.with(itemView.context)
                        .load(url)
                        .resize(1024, 1024)
                        .centerInside()
                        .onlyScaleDown()
                        .into(mImgCover)
            } else {
                Picasso.with(itemView.context).cancelRequest(mImgCover)
                mImgCover.setImageDrawable(null)
            }
            itemView.setOnClickListener { listener?.onItemClicked(adapterPosition, data) }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }

    }

}
