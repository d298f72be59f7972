/*
 * Shows a selectable list of preferences under a single header row. Position 0 is the header,
 * which holds the title from setTitle. Each later position p maps to mData[p - 1]. Tapping an item
 * toggles its selected flag in place and shows or hides the check mark before the listener is
 * notified.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.PreferenceItem

class PreferencesAdapter(activity: Activity) : BaseListAdapter(activity) {

    /**
     * setTitle does not refresh the list. A new title appears only when the header is bound again,
     * for example after setData.
     */
    private var mTitle: CharSequence? = null
    private val mData = mutableListOf<PreferenceItem>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ViewType.Header.ordinal) {
            val view = layoutInflater.inflate(R.layout.view_preference_header, null)
            holder = HeaderViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.view_preference_item, null)
            holder = ItemViewHolder(view)
        }

        return holder
    }

    /**
     * Position 0 returns the title, and position 3 returns mData[2].
     */
    override fun getItem(position: Int): Any? {
        return if (position != 0)
            mData[position - 1]
        else
            mTitle
    }

    /**
     * The extra row is the header, so an empty list still has one row.
     */
    override fun getItemCount(): Int = mData.size + 1

    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            ViewType.Header.ordinal
        else
            ViewType.Item.ordinal
    }

    fun setData(data: List<PreferenceItem>?) {
        mData.clear()

        if (data != null)
            mData.addAll(data)

        notifyDataSetChanged()
    }

    fun setTitle(title: CharSequence?) {
        mTitle = title
    }

    class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        private val txtLabel: TextView?

        init {
            txtLabel = itemView.findViewById(R.id.txt_label)
        }

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // The text is set only when the title is a String. Any other value, including null,
            // clears the text.
            txtLabel?.text = data as? String
        }
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        private val txtLabel: TextView?
        private val imgIcon: ImageView?
        private val imgArrow: ImageView?

        init {
            txtLabel = itemView.findViewById(R.id.txt_label)
            imgIcon = itemView.findViewById(R.id.img_icon)
            imgArrow = itemView.findViewById(R.id.img_arrow)

            // The check drawable is set once here. Binding only changes its visibility.
            imgArrow?.setImageResource(R.drawable.img_check)
        }

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val preference = data as? PreferenceItem ?: return

            txtLabel?.text = preference.label

            updateView(preference)

            // Without a listener, the row ignores taps. With one, a null or false selected becomes
            // true and true becomes false. The change is made on the same PreferenceItem held in
            // mData, so it survives a rebind. The view updates before the listener is told.
            itemView.setOnClickListener {
                if (listener != null) {
                    preference.selected = preference.selected != true

                    updateView(preference)

                    listener.onItemClicked(adapterPosition, data, Runnable { })
                }
            }
        }

        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }

        private fun updateView(preference: PreferenceItem?) {
            if (preference?.selected == true)
                imgArrow?.visibility = View.VISIBLE
            else
                imgArrow?.visibility = View.GONE
        }
    }

    enum class ViewType {
        Header,
        Item
    }
}
