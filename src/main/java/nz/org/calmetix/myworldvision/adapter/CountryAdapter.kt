/*
 * Lists countries with their calling codes, one plain row per country and no header or footer. The
 * list is read from Database once, when the adapter is built, so later changes there are not
 * shown. A tap reports the row position and its Country to the base class's listener.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.model.Country

class CountryAdapter(activity: Activity) : BaseListAdapter(activity) {

    private val mData: List<Country>?

    init {
        // A null result leaves the adapter empty, since the count then falls back to 0.
        mData = Database.getCountries()
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {

        val txtCountry: TextView? = itemView.findViewById(R.id.txt_country)
        val txtDialCode: TextView? = itemView.findViewById(R.id.txt_code)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // Data that is not a Country leaves the row unbound.
            val country = data as? Country ?: return
            txtCountry?.text = country.displayName
            txtDialCode?.text = country.callingCode
            itemView.setOnClickListener {
                listener?.onItemClicked(adapterPosition, data)
            }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflating with the parent and false gives the row the RecyclerView's layout params
        // without adding it to the parent.
        var view = layoutInflater.inflate(R.layout.view_country_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mData?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        // Position maps straight to the list index, as there are no extra rows.
        return mData?.get(position)
    }
}
