/*
 * Shows a team's members as a list that can be filtered by name. mDataCopy holds every member, and
 * mData holds the filtered subset that is displayed and indexed. setData refills the full list and
 * then reapplies the last filter, so a data refresh keeps the current search. Each row shows the
 * member's name, role and round profile photo. For managers, rows also mark the user's own entry
 * and hide the action button on the owner's row.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.PrefUtils

class TeamMembersAdapter(activity: Activity, private val mIsManager: Boolean) : BaseListAdapter(activity) {

    private val mData = ArrayList<TeamMember>()
    private val mDataCopy = ArrayList<TeamMember>()

    private var mCurrentFilter: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.view_fundraising_member_item, null)
        return ItemViewHolder(view, mIsManager)
    }

    override fun getItem(position: Int): Any? {
        // Out-of-range positions give null instead of throwing.
        if (position >= 0 && position < mData.size) {
            return mData[position]
        }
        return null
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun setData(data: List<TeamMember>?) {
        mDataCopy.clear()
        if (data != null) {
            mDataCopy.addAll(data)
        }
        // Reapplying the stored filter rebuilds mData and notifies the view, so setData does not
        // need its own notify.
        setFilter(mCurrentFilter)
    }

    fun setFilter(name: String?) {
        mCurrentFilter = name
        mData.clear()
        // TextUtils.isEmpty is true for both null and "", so either one shows every member. This
        // also makes the !! below unable to fail.
        if (TextUtils.isEmpty(name)) {
            mData.addAll(mDataCopy)
        } else {
            val cleanString = name!!.toLowerCase()
            for (member in mDataCopy) {
                // Matching is a lowercase substring test on "first last", so filter "n l" matches
                // "Ann Lee". A missing supporter builds "null null".
                val memberName = "${member.supporter?.firstName} ${member.supporter?.lastName}".toLowerCase()
                if (memberName.contains(cleanString)) {
                    mData.add(member)
                }
            }
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View, private val mIsManager: Boolean) : ViewHolder(itemView) {

        private val mTxtName = itemView.findViewById(R.id.text_name) as TextView?
        private val mTxtRole = itemView.findViewById(R.id.text_role) as TextView?
        private val mImgProfile = itemView.findViewById(R.id.img_profile) as ImageView?
        private val mBtnAction = itemView.findViewById(R.id.button_action) as RelativeLayout?

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val member = data as? TeamMember ?: return

            mTxtName?.text = "${member.supporter?.firstName} ${member.supporter?.lastName}"
            // This check ignores case, so roles "Owner" and "OWNER" both show the organiser label.
            if (member.role.equals("Owner", true)) {
                mTxtRole?.text = AppApplication.getString(R.string.text_organiser)
            } else {
                mTxtRole?.text = member.role
            }

            // Only managers get the " (you)" suffix and have the action button's visibility set.
            if (mIsManager) {
                if (PrefUtils.getSupporterId() == member.id) {
                    // Appends to the name already set above, for example "Ann Lee (you)".
                    mTxtName?.text = "${mTxtName?.text} (you)"
                }
                // This comparison is case-sensitive, unlike the role label check above.
                if (member.role == "Owner") {
                    mBtnAction?.visibility = View.GONE
                } else {
                    mBtnAction?.visibility = View.VISIBLE
                }
            }

            val profileUrl = member.supporter?.profilePhotoUrl
            if (!TextUtils.isEmpty(profileUrl)) {
                val pUrl = if (profileUrl?.contains("http") ?: false) profileUrl else "https://$profileUrl"
                // With centerInside and onlyScaleDown, images larger than 1024x1024 shrink to fit
                // that box with their aspect ratio kept. Smaller images are left at their size.
                // Every image is then cropped to a circle.
                Picasso.with(itemView.context)
                        .load(pUrl)
                        .resize(1024, 1024)
                        .centerInside()
                        .onlyScaleDown()
                        .transform(CircleTransform())
                        .into(mImgProfile)
            } else {
                // Cancels any pending load on this reused view so it cannot overwrite the
                // placeholder set next.
                mImgProfile?.let { Picasso.with(itemView.context).cancelRequest(it) }
                mImgProfile?.setImageResource(R.drawable.ic_profile_0)
            }

            // The row and the action button share one listener, so both report the same position
            // and member.
            val clickListener = View.OnClickListener { listener?.onItemClicked(adapterPosition, data) }
            itemView.setOnClickListener(clickListener)
            mBtnAction?.setOnClickListener(clickListener)
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
            mBtnAction?.setOnClickListener(null)
        }
    }

}
