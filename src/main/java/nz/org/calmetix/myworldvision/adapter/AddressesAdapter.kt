/*
 * Shows a list of address lookups between a fixed header row and a fixed footer row, so the
 * adapter reports two more rows than it holds. Row position decides the view type, the view type
 * decides which layout and holder are built, and getItem maps the position back to a lookup or to
 * null for the two fixed rows. setData replaces the whole list and redraws every row.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.AddressLookup

class AddressesAdapter(activity: Activity) : BaseListAdapter(activity) {

    enum class ViewType {Header, Item, Footer}

    private val mData = ArrayList<AddressLookup>()

    /**
     * With three lookups itemCount is 5, so position 0 is Header, 4 is Footer and 1 to 3 are Item;
     * with no lookups the count is 2, and positions 0 and 1 give Header and Footer.
     */
    override fun getItemViewType(position: Int): Int {
        when {
            (position == 0) -> return ViewType.Header.ordinal
            (position == itemCount - 1) -> return ViewType.Footer.ordinal
            else -> return ViewType.Item.ordinal
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when {
            (viewType == ViewType.Header.ordinal) -> {
                val view = layoutInflater.inflate(R.layout.view_address_header, null)
                return HeaderViewHolder(view)
            }
            (viewType == ViewType.Footer.ordinal) -> {
                val view = layoutInflater.inflate(R.layout.view_address_footer, null)
                return FooterViewHolder(view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.view_address_item, null)
                return ItemViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // The two extra rows are the header and footer, so the count is never below 2.
        return mData.size + 2
    }

    override fun getItem(position: Int): Any? {
        // First and last rows are the header and footer
        if (position == 0) {
            return null
        }
        if (position == itemCount - 1) {
            return null;
        }
        // Item rows are shifted by the header, so position 1 reads mData[0] and the last item sits
        // at itemCount - 2.
        return mData[position - 1]
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {

        private val txtLabel: TextView? = itemView.findViewById(R.id.txt_label)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // The safe cast gives null for anything that is not a lookup, and the holder then
            // binds nothing.
            var lookup: AddressLookup? = data as? AddressLookup
            lookup ?: return
            txtLabel?.text = lookup.address
            // A tap reports the adapter position, which counts the header, together with the
            // lookup and an empty action.
            itemView.setOnClickListener {
                listener?.onItemClicked(adapterPosition, data, Runnable { })
            }
        }

        override fun onViewRecycled() {
            // Clearing the handler on recycle drops the lambda, and with it the listener, until
            // the holder is bound again.
            itemView.setOnClickListener(null)
        }
    }

    class FooterViewHolder(itemView: View) : ViewHolder(itemView) {

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // The footer is bound with what getItem returns for the last row, which is null, so
            // the listener receives null data for footer taps.
            itemView.setOnClickListener {
                listener?.onItemClicked(adapterPosition, data, Runnable { })
            }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }

    class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {

    }

    /**
     * Replaces rather than merges; a null list empties the adapter, leaving only the header and
     * footer rows.
     */
    fun setData(data: List<AddressLookup>?) {
        mData.clear()
        data?.let {
            mData.addAll(it)
        }
        notifyDataSetChanged()
    }
}
