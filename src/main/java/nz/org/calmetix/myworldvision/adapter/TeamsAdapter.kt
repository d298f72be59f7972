/*
 * Lists fundraising teams, each row showing the team name and a join button. setData replaces the
 * list and refreshes the view, and ItemViewHolder binds each team. Tapping either the row or its
 * button reports the same position and team to the listener.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.FundraisingTeam

class TeamsAdapter(activity: Activity) : BaseListAdapter(activity) {

    private val mData = ArrayList<FundraisingTeam>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.view_fundraising_list_item, null)
        return ItemViewHolder(view)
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

    fun setData(data: List<FundraisingTeam>?) {
        mData.clear()
        if (data != null) {
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {

        private val mTxtName = itemView.findViewById(R.id.txt_primary) as TextView?
        private val mBtnJoin = itemView.findViewById(R.id.list_item_button) as Button?

        init {
            // The button label never depends on the team, so it is set once when the holder is
            // created, not on each bind.
            mBtnJoin?.setText(itemView.resources.getString(R.string.button_join))
        }

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val team = data as? FundraisingTeam ?: return

            mTxtName?.text = team.name

            // The button and the row share one listener, so a tap on either is reported
            // identically.
            val clickListener = View.OnClickListener { listener?.onItemClicked(adapterPosition, data) }
            mBtnJoin?.setOnClickListener(clickListener)
            itemView.setOnClickListener(clickListener)
        }

        override fun onViewRecycled() {
            // Both listeners are cleared because both were set in onBindViewHolder.
            itemView.setOnClickListener(null)
            mBtnJoin?.setOnClickListener(null)
        }
    }

}
