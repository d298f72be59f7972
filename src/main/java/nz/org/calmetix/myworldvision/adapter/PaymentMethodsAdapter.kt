/*
 * Shows payment methods in a RecyclerView list, grouped into two sections: credit cards first,
 * then direct debits. refreshData loads both sections from Database. mData holds one
 * ExpandableItem per section. getItemCount, getItem and getItemViewType all flatten mData the same
 * way: a header row for each section, followed by that section's rows when it is expanded.
 * onCreateViewHolder maps the view type to a SectionViewHolder or an ItemViewHolder, and each
 * holder then binds the object that getItem returns for its position.
 */
package nz.org.calmetix.myworldvision.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.PaymentTypes

class PaymentMethodsAdapter(activity: Activity) : BaseListAdapter(activity) {

    /**
     * Sections in display order. The three flattening walks below must treat this list
     * identically.
     */
    private val mData = mutableListOf<ExpandableItem<Any>>()

    private val mCreditCardLabel: String = resources.getString(R.string.text_credit_card)
    private val mNoCreditCardLabel: String = resources.getString(R.string.error_no_credit_cards)
    private val mDirectDebitLabel: String = resources.getString(R.string.text_direct_debit)
    private val mNoDirectDebitLabel: String = resources.getString(R.string.error_no_direct_debits)

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so this runs after
     * the labels above are set. Moving it above them would build the sections before the labels
     * have values.
     */
    init {
        refreshData()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ViewType.Section.ordinal) {
            val view = layoutInflater.inflate(R.layout.view_payment_method_secion_item, null)
            holder = SectionViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.view_payment_method_item, null)
            holder = ItemViewHolder(view)
        }

        return holder
    }

    /**
     * Walks the sections while index holds the flat position of the next row. Take 2 expanded
     * cards and 1 expanded debit: row 0 is the card header, rows 1–2 are cards, row 3 is the debit
     * header and row 4 is the debit. For position 3, the first section moves index to 1, then past
     * its two rows to 3, and the second section's header matches. Positions past the end return
     * null.
     */
    override fun getItem(position: Int): Any? {
        var index = 0

        for (item in mData) {
            if (position == index++) {
                return item
            }

            if (item.isExpanded) {
                if (position < index + item.itemCount) {
                    return item.getItem(position - index)
                } else {
                    index += item.itemCount
                }
            }
        }

        return null
    }

    /**
     * One row per section header plus the rows of each expanded section; the example above gives 2
     * + 2 + 1 = 5.
     */
    override fun getItemCount(): Int {
        var count = mData.size

        for (item in mData) {
            if (item.isExpanded) {
                count += item.itemCount
            }
        }

        return count
    }

    /**
     * Mirrors the getItem walk. Reaching a header breaks out to Section, and landing inside an
     * expanded section's rows gives Item. Any position past the end also falls through to Section.
     */
    override fun getItemViewType(position: Int): Int {
        var index = 0

        for (item: ExpandableItem<*> in mData) {
            if (position == index++) {
                break
            }

            if (item.isExpanded) {
                if (position < index + item.itemCount) {
                    return ViewType.Item.ordinal
                } else {
                    index += item.itemCount
                }
            }
        }

        return ViewType.Section.ordinal
    }

    /**
     * Rebuilds both sections from fresh Database lists, then makes the RecyclerView re-read counts
     * and rows.
     */
    fun refreshData() {
        mData.clear()

        var paymentMethods = Database.getCreditCards()
        mData.add(ExpandableItem(mCreditCardLabel, mNoCreditCardLabel, paymentMethods, true))

        paymentMethods = Database.getDirectDebits()
        mData.add(ExpandableItem(mDirectDebitLabel, mNoDirectDebitLabel, paymentMethods, true))

        notifyDataSetChanged()
    }

    class ItemViewHolder(itemView: View) : ViewHolder(itemView) {
        private val imgIcon: ImageView?
        private val txtCardNo: TextView?
        private val txtDefault: View?
        private val imgArrow: View?
        private val indicator: View?

        init {
            imgIcon = itemView.findViewById(R.id.img_icon)
            txtCardNo = itemView.findViewById(R.id.txt_card_no)
            txtDefault = itemView.findViewById(R.id.txt_default)
            imgArrow = itemView.findViewById(R.id.img_arrow)
            indicator = itemView.findViewById(R.id.indicator)
        }

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            // Data that is not a PaymentMethod leaves the row as it was last bound.
            val method = data as? PaymentMethod ?: return

            val icon: Int
            var cardNo = ""
            // Case-sensitive match on the type string. Any other type is shown as a direct debit.
            if (method.type.equals(PaymentTypes.CreditCard.toString(), false)) {
                icon = R.drawable.ic_card_0
                cardNo = method.maskedNumber ?: ""
            } else {
                icon = R.drawable.ic_debit_0
                var accountNo = method.accountPrefix ?: ""

                if (!TextUtils.isEmpty(accountNo))
                    accountNo += "-"

                // Every digit of the account number becomes '*'. A prefix of 12, number 3456789
                // and suffix 00 display as 12-*******-00. With an empty prefix, the leading dash
                // is skipped.
                accountNo += (method.accountNumber ?: "").replace(Regex("\\d"), "*")

                // The second dash is added whenever anything comes before it, so an empty prefix
                // and an empty number leave just the suffix.
                if (!TextUtils.isEmpty(accountNo))
                    accountNo += "-"

                accountNo += method.accountSuffix ?: ""

                cardNo = accountNo
            }

            imgIcon?.setImageResource(icon)
            txtCardNo?.text = cardNo

            // A null flag counts as not preferred.
            if (method.isPreferred == true)
                txtDefault?.visibility = View.VISIBLE
            else
                txtDefault?.visibility = View.GONE

            // adapterPosition is read when the click happens, so it reflects any moves since
            // binding.
            itemView.setOnClickListener {
                listener?.onItemClicked(adapterPosition, data)
            }
        }

        /**
         * Drops the lambda, which captured this row's data and listener.
         */
        override fun onViewRecycled() {
            itemView.setOnClickListener(null)
        }
    }

    class SectionViewHolder(itemView: View) : ViewHolder(itemView) {
        val txtLabel: TextView?
        val txtNoItems: TextView?

        init {
            txtLabel = itemView.findViewById(R.id.txt_label)
            txtNoItems = itemView.findViewById(R.id.txt_no_items)
        }

        override fun onBindViewHolder(data: Any?, listener: OnItemClickedListener?) {
            val item = data as? ExpandableItem<*> ?: return

            txtLabel?.text = item.label
            txtNoItems?.text = item.emptyLabel

            // An empty section shows its empty-label text and gets no click listener. Only
            // sections that have rows are clickable.
            if (item.itemCount == 0) {
                txtNoItems?.visibility = View.VISIBLE
            } else {
                txtNoItems?.visibility = View.GONE

                itemView.setOnClickListener {
                    listener?.onItemClicked(adapterPosition, data)
                }
            }
        }
    }

    /**
     * The ordinals are the view type values passed to and from the RecyclerView.
     */
    enum class ViewType {
        Section,
        Item
    }
}
