/*
 * Shows tax statements as a list, each row giving the statement's date range and its total as
 * currency. setData replaces the whole list and refreshes the view, and onCreateViewHolder makes
 * one ItemViewHolder per row to bind each statement. A row click swaps the arrow for the indicator
 * and hands the listener a Runnable that swaps them back.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.TaxStatement
import nz.org.calmetix.myworldvision.util.Utils

class TaxReceiptsAdapter(activity: Activity) : BaseListAdapter(activity) {

    private val mData = ArrayList<TaxStatement>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.view_tax_receipt_item, null)
        return ItemViewHolder(view)
    }

    override fun getItem(position: Int): Any? {
        // Indexes the list directly, so position must lie within 0 until getItemCount().
        return mData[position]
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * A null list empties the adapter rather than keeping the old rows.
     */
    fun setData(data: List<TaxStatement>?) {
        mData.clear()
        if (data != null) {
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        private val txtLabel = itemView.findViewById(R.id.txt_label) as TextView?
        private val txtAmount = itemView.findViewById(R.id.txt_amount) as TextView?
        val imgArrow: View? = itemView.findViewById(R.id.img_arrow)
        val indicator: View? = itemView.findViewById(R.id.indicator)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // Data that is not a TaxStatement returns early, so the row keeps whatever it last
            // showed.
            val statement = data as? TaxStatement ?: return
            val fromDate = Utils.getLocalDateString(statement.fromDate, Const.DateFormat.DATE_FORMAT_DATE)
            val toDate = Utils.getLocalDateString(statement.toDate, Const.DateFormat.DATE_FORMAT_DATE)
            // The format string takes two arguments, the start date first and the end date second,
            // both already localised.
            txtLabel?.text = itemView.resources.getString(R.string.format_between_date, fromDate, toDate)
            txtAmount?.text = Utils.getCurrencyFormat(statement.total)

            itemView.setOnClickListener {
                // The indicator stays visible and the arrow hidden until the listener runs the
                // Runnable below.
                imgArrow?.visibility = View.GONE
                indicator?.visibility = View.VISIBLE
                // Restores the arrow once the click has been handled
                listener?.onItemClicked(adapterPosition, data, Runnable {
                    imgArrow?.visibility = View.VISIBLE
                    indicator?.visibility = View.GONE
                })
            }
        }

        override fun onViewRecycled() {
            // Drops the click listener, which holds the listener and data from the previous bind,
            // so the recycled view no longer reports them.
            itemView.setOnClickListener(null)
        }
    }

}
