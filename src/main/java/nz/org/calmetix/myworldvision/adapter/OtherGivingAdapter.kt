/*
 * Lists pledges as rows showing the scheduled payment frequency, an amount, a country and a first
 * name. setData replaces the list and redraws. The holder binds these four fields and sends row
 * taps to the listener, and onViewRecycled removes that listener again.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.util.Utils

class OtherGivingAdapter(activity: Activity) : BaseListAdapter(activity) {
    private val mData = ArrayList<Pledge>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        layoutInflater.inflate(R.layout.view_pledge_item, null).apply {
            return ItemViewHolder(this)
        }
    }

    /**
     * Indexes mData directly, so an out-of-range position throws from ArrayList rather than
     * returning null.
     */
    override fun getItem(position: Int): Any? {
        return mData[position]
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    fun setData(data: List<Pledge>?) {
        mData.clear()
        data?.let { mData.addAll(it) }
        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : BaseListAdapter.ViewHolder(itemView) {
        private val txtAmountLabel = itemView.findViewById<TextView>(R.id.txt_amount_label)
        private val txtAmount = itemView.findViewById<TextView>(R.id.txt_amount)
        private val txtNameLabel = itemView.findViewById<TextView>(R.id.txt_name_label)
        private val txtName = itemView.findViewById<TextView>(R.id.txt_name)

        override fun onBindViewHolder(data: Any?, clickListener: BaseListAdapter.OnItemClickedListener?) {
            // Non-Pledge data returns before any field is touched, so the row keeps its previous
            // text.
            val pledge = data as? Pledge ?: return

            val scheduledPayment = pledge?.scheduledPayment
            // With no scheduled payment, the safe call yields null and the label shows empty.
            txtAmountLabel?.text = scheduledPayment?.frequency
            // A missing amount is formatted as 0 instead of leaving the field blank.
            txtAmount?.text = Utils.getCurrencyFormat(pledge.getAmount() ?: 0, 0)
            txtNameLabel?.text = pledge?.getCountry()
            txtName?.text = pledge?.getFirstName()

            // The listener reads adapterPosition when tapped, so the reported position is current
            // even after rows move.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    clickListener?.onItemClicked(adapterPosition, data)
                }
            })
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }
}
