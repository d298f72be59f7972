/*
 * Lists fundraising profiles as single-choice radio rows, plus a final row offering to start a new
 * page, and tracks which row is chosen. setData rebuilds the rows and resets the choice to the
 * first row. A tap on a row or its radio button calls itemCheckChanged, which stores the position
 * and redraws every row so only the matching button stays checked. getSelectedItem then returns
 * the chosen profile, or null for the new-page row.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.util.Utils

class LinkProfileAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<FundraisingProfile?>()
    /**
     * This indexes mData and starts at 0, so the first row is checked at first. setData sets it
     * back to 0, so no index from older data stays selected.
     */
    private var selectedPosition = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        layoutInflater.inflate(R.layout.view_link_profile_item, null).apply {
            return ItemViewHolder(this, this@LinkProfileAdapter)
        }
    }

    override fun getItem(position: Int): Any? {
        return if (position >= 0 && position < mData.size) {
            mData[position]
        } else null
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Example: two profiles give three rows, with positions 0 and 1 for the profiles and 2 for the
     * new-page entry. A null or empty list still leaves that one row, so index 0 exists after this
     * call.
     */
    fun setData(data: List<FundraisingProfile>?) {
        mData.clear()
        data?.let { mData.addAll(it) }
        // trailing null entry is shown as the "start new page" option
        mData.add(null)
        selectedPosition = 0
        notifyDataSetChanged()
    }

    /**
     * Redraws all rows, not just the two that changed. Each bind compares its own position with
     * selectedPosition, which is what unchecks the old row.
     */
    fun itemCheckChanged(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * A null result means either the new-page row is selected or the stored position is negative.
     */
    fun getSelectedItem(): Any? {
        return if (selectedPosition >= 0) {
            mData[selectedPosition]
        } else null
    }

    class ItemViewHolder(itemView: View, linkProfileAdapter: LinkProfileAdapter) : BaseListAdapter.ViewHolder(itemView) {
        private val mAdapter = linkProfileAdapter
        private val mBtnName = itemView.findViewById<AppCompatRadioButton>(R.id.button_name)
        private val mTxtRaised = itemView.findViewById<TextView>(R.id.text_raised)

        override fun onBindViewHolder(data: Any?, clickListener: OnItemClickedListener?) {
            val fundraisingProfile = data as? FundraisingProfile
            if (fundraisingProfile == null) {
                mBtnName?.text = itemView?.resources?.getString(R.string.text_start_new_page)
                mTxtRaised?.text = ""
            } else {
                mBtnName?.apply {
                    text = fundraisingProfile.campaign?.name
                }
                mTxtRaised?.text = itemView?.resources?.getString(R.string.text_raised, Utils.getCurrencyFormat(fundraisingProfile.totalRaised))
            }

            // Set on every bind, because a reused holder may last have shown a checked row.
            mBtnName?.isChecked = mAdapter.selectedPosition == adapterPosition

            // Selection is stored before the outer listener runs, so that listener can already
            // read the new choice through getSelectedItem.
            val fabOnClick = View.OnClickListener {
                mAdapter.itemCheckChanged(adapterPosition)
                clickListener?.onItemClicked(adapterPosition, data)
            }
            itemView.setOnClickListener(fabOnClick)
            mBtnName?.setOnClickListener(fabOnClick)
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
            mBtnName?.setOnClickListener(null)
        }
    }
}
