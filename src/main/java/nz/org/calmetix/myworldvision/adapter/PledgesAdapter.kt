/*
 * Lists pledges in a RecyclerView that always ends with a footer row. setData copies the pledges
 * into mData and triggers a full refresh. getItemCount, getItemViewType and getItem then lay out
 * an Empty row when the list is empty, one Item row per pledge, and the footer. The Empty row and
 * the footer both use EmptyViewHolder, which adds no binding of its own. ItemViewHolder formats
 * each pledge's name, frequency and amount.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.Pledge
import nz.org.calmetix.myworldvision.util.Utils

@Suppress("DEPRECATION")
class PledgesAdapter(activity: Activity) : BaseListAdapter(activity) {

    private val mData = mutableListOf<Pledge>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ViewType.Empty.ordinal) {
            val view = layoutInflater.inflate(R.layout.view_pledge_empty_item, null)
            holder = EmptyViewHolder(view)
        } else if (viewType == ViewType.Footer.ordinal) {
            val view = layoutInflater.inflate(R.layout.view_pledge_footer_item, null)
            holder = EmptyViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.view_pledge_item, null)
            holder = ItemViewHolder(view)
        }

        return holder
    }

    /**
     * Returns null for the footer and the Empty row. With 3 pledges, positions 0–2 return pledges
     * and position 3 (the footer) returns null.
     */
    override fun getItem(position: Int): Any? {
        val size = mData.size
        if (size != 0 && size != position) {
            // list is not empty and the footer has not been reached
            return mData[position]
        }

        return null
    }

    /**
     * An empty list counts as one Empty row, and the +1 adds the footer. So 0 pledges give 2 rows
     * and 3 pledges give 4.
     */
    override fun getItemCount(): Int {
        val size = mData.size
        val count = if (size == 0) 1 else size
        return count + 1
    }

    override fun getItemViewType(position: Int): Int {
        val size = mData.size
        // When the list is empty, position 0 is the Empty row and position 1 the footer.
        if (size == 0) {
            // list is empty
            return if (position == 0) ViewType.Empty.ordinal else ViewType.Footer.ordinal
        } else if (size == position) {
            // end of list
            return ViewType.Footer.ordinal
        }

        return ViewType.Item.ordinal
    }

    /**
     * A null list is treated as empty, which shows the Empty row.
     */
    fun setData(data: List<Pledge>?) {
        mData.clear()

        if (data != null) {
            mData.addAll(data)
        }

        notifyDataSetChanged()
    }

    class EmptyViewHolder(itemView: View) : ViewHolder(itemView)

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        private val txtAmountLabel: TextView?
        private val txtAmount: TextView?
        private val txtNameLabel: TextView?
        private val txtName: TextView?
        private val imgArrow: View?
        private val indicator: View?

        init {
            txtAmountLabel = itemView.findViewById(R.id.txt_amount_label)
            txtAmount = itemView.findViewById(R.id.txt_amount)
            txtNameLabel = itemView.findViewById(R.id.txt_name_label)
            txtName = itemView.findViewById(R.id.txt_name)
            imgArrow = itemView.findViewById(R.id.img_arrow)
            indicator = itemView.findViewById(R.id.indicator)
        }

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val pledge = data as? Pledge ?: return

            val schedule = pledge.scheduledPayment
            val context = itemView.context

            // Child pledges show the child's name above a fixed child-sponsorship text. Other
            // pledges show the country above the pledge name.
            val child = pledge.isChildSponsorshipPledge
            val nameLabel: String?
            val name: String?
            if (child == true) {
                var fullName = pledge.getFirstName() ?: ""

                if (!TextUtils.isEmpty(fullName))
                    fullName += " "

                // Only the last name is normalised: it is lowercased and then its first letter is
                // uppercased, so SMITH becomes Smith. The first name stays as given, and with no
                // first name no space is added.
                fullName += pledge.getLastName()?.toLowerCase()?.capitalize() ?: ""

                nameLabel = fullName
                name = context.getString(R.string.text_child_sponsorship)
            } else {
                // capitalize uppercases only the first character and leaves the rest unchanged.
                nameLabel = pledge.getCountry()?.capitalize()
                name = pledge.getName()?.capitalize()
            }

            txtAmountLabel?.text = schedule?.frequency
            // A missing amount is formatted as 0.
            txtAmount?.text = Utils.getCurrencyFormat(pledge.getAmount() ?: 0, 0)
            txtNameLabel?.text = nameLabel
            txtName?.text = name

            // The arrow appears only when a listener was passed, marking the row as clickable.
            if (listener != null)
                imgArrow?.visibility = View.VISIBLE
            else
                imgArrow?.visibility = View.GONE

            itemView.setOnClickListener {
                listener?.onItemClicked(adapterPosition, data)
            }
        }

        /**
         * Clears the lambda, which captured this row's data and listener.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }

    /**
     * The ordinals are the view type values passed to and from the RecyclerView.
     */
    enum class ViewType {
        Empty,
        Item,
        Footer
    }
}
