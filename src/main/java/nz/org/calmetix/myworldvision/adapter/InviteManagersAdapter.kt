/*
 * Shows team members in a RecyclerView, one row per member, labelled with the supporter's first
 * and last name. setData replaces the whole list and redraws it. Each ItemViewHolder binds one
 * member and forwards row taps to the listener with the row's position and the member.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.TeamMember

class InviteManagersAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<TeamMember>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        layoutInflater.inflate(R.layout.view_fundraising_invite_manager_list, null).apply {
            return ItemViewHolder(this)
        }
    }

    /**
     * Positions outside the list give null instead of throwing, so a negative or stale position is
     * handled quietly.
     */
    override fun getItem(position: Int): Any? {
        return if (position >= 0 && position < mData.size) {
            mData[position]
        } else null
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * A null list just empties the adapter. The entries are copied into mData, so later edits to
     * the caller's list only show after another setData call.
     */
    fun setData(data: List<TeamMember>?) {
        mData.clear()
        data?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val mTxtName = itemView.findViewById<TextView>(R.id.txt_primary)

        override fun onBindViewHolder(data: Any?, clickListener: OnItemClickedListener?) {
            val teamMember = data as? TeamMember
            Log.d("TEST", "data: $data")
            if (teamMember == null) return
            val name = "${teamMember.supporter?.firstName} ${teamMember.supporter?.lastName}"
            Log.d("TEST", "name: $name")

            mTxtName?.text = name

            // adapterPosition is read when the tap happens, not at bind time, so the reported
            // position follows later inserts or moves.
            val fabOnClick = View.OnClickListener { clickListener?.onItemClicked(adapterPosition, data) }
            itemView.setOnClickListener(fabOnClick)
        }

        /**
         * Drops the listener set at bind, so a recycled row cannot report a tap for its old
         * member.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }
}
