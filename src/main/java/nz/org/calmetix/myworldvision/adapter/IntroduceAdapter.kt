/*
 * Lists interest items as rows that can be toggled. Each bind loads the item's icon, shows its
 * name and reflects its selected flag. A click flips that flag on the item object itself and then
 * tells the listener. hasSelection reads those same flags, so the adapter's item list and the row
 * views share the selection state.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.InterestItem

class IntroduceAdapter(activity: Activity) : BaseListAdapter(activity) {

    private val mData = ArrayList<InterestItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.view_introduce_item, null)
        return ItemViewHolder(view)
    }

    override fun getItem(position: Int): Any? = mData[position]

    override fun getItemCount(): Int = mData.size

    /**
     * The list holds references to the caller's items, so clicks that toggle selection also change
     * the objects the caller passed in.
     */
    fun setData(data: List<InterestItem>?) {
        mData.clear()
        if (null != data) {
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun hasSelection(): Boolean {
        // A null selected flag counts as not selected, and the check returns at the first item
        // found selected.
        mData.forEach { if (it.selected == true) return true }
        return false
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {

        private val indicator = itemView.findViewById<View>(R.id.indicator)
        private val imgIcon = itemView.findViewById<ImageView>(R.id.imgIcon)
        private val txtLabel = itemView.findViewById<TextView>(R.id.txtLabel)

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val item = (data as? InterestItem) ?: return
            if (!TextUtils.isEmpty(item.iconUrl)) {
                val url = if (!item.iconUrl!!.contains("http")) {
                    "https://" + item.iconUrl
                } else {
                    item.iconUrl
                }
                // The indicator is shown while the icon loads, and both callbacks hide it, so it
                // disappears on success or failure. A failed load shows ic_summary_0.
                indicator?.visibility = View.VISIBLE
                Picasso.with(itemView.context)
                        .load(url)
                        .error(R.drawable.ic_summary_0)
                        .into(imgIcon, object : Callback {
                            override fun onSuccess() {
                                indicator?.visibility = View.GONE
                            }

                            override fun onError() {
                                indicator?.visibility = View.GONE
                            }
                        })
            } else {
                // Cancelling stops an earlier load for this recycled view from filling in the icon
                // or hiding the indicator later.
                Picasso.with(itemView.context).cancelRequest(imgIcon)
                imgIcon?.setImageDrawable(null)
                indicator?.visibility = View.GONE
            }
            txtLabel?.text = item.name
            itemView.isSelected = item.selected ?: false
            itemView.setOnClickListener {
                // Null is treated as false, so the first click selects the item. The view's
                // selected state is set directly, without redrawing the list.
                item.selected = !(item.selected ?: false)
                itemView.isSelected = item.selected!!
                listener?.onItemClicked(adapterPosition, data)
            }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }

    }

}
