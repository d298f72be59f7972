/*
 * Lists FAQ questions followed by one extra trailing row whose data is the full FAQ page URL from
 * NetworkClient. getItemCount, getItemViewType and getItem all treat positions below the FAQ count
 * as questions and the final position as that link row, so the three must change together. Both
 * holders forward clicks with the row's data, either a Faq or the URL, and clear the handler on
 * recycle.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.Faq
import nz.org.calmetix.myworldvision.network.NetworkClient

class FaqsAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<Faq>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = if (viewType == ViewType.Item.ordinal) {
        ItemViewHolder(layoutInflater.inflate(R.layout.view_faq_item, null))
    } else {
        MoreItemViewHolder(layoutInflater.inflate(R.layout.view_faq_more_item, null))
    }

    // The last row links to the full FAQ page
    override fun getItem(position: Int): Any = if (position < mData.size) mData[position] else NetworkClient.getFaqUrl()

    /**
     * Example: 3 FAQs give 4 rows, where positions 0 to 2 are questions and position 3 is the link
     * row. Null or empty data still leaves that one row.
     */
    override fun getItemCount(): Int = mData.size + 1

    override fun getItemViewType(position: Int): Int = if (position < mData.size) ViewType.Item.ordinal else ViewType.MoreItem.ordinal

    fun setData(data: List<Faq>?) {
        mData.clear()
        if (data != null) {
            mData += data
        }
        notifyDataSetChanged()
    }

    enum class ViewType { Item, MoreItem }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val txtLabel: TextView? = itemView.findViewById(R.id.txt_label)

        override fun onBindViewHolder(data: Any?, itemListener: BaseListAdapter.OnItemClickedListener?) {
            val faq = (data as? Faq) ?: return
            txtLabel?.text = faq.question
            itemView.setOnClickListener { itemListener?.onItemClicked(adapterPosition, data) }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }

    class MoreItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        override fun onBindViewHolder(data: Any?, itemListener: BaseListAdapter.OnItemClickedListener?) {
            // Here data is the URL string from getItem, and it is passed to the listener
            // unchanged.
            itemView.setOnClickListener { itemListener?.onItemClicked(adapterPosition, data) }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }
}
