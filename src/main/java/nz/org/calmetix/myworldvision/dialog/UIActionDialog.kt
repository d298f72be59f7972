/*
 * Shows a full-screen dialog with an optional title, a column of option buttons and a cancel
 * button. Builder gathers the title and items, and build copies them into a new fragment.
 * onCreateView inflates the layout once, and updateLayout adds one button per item, with an id
 * that encodes its list index. onClick turns that id back into the index, calls the item's
 * listener and then dismisses the dialog.
 */
package nz.org.calmetix.myworldvision.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.annotation.ArrayRes
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import nz.org.calmetix.myworldvision.R

/**
 * Instances come from Builder.build. The constructor is public because the fragment manager calls
 * it when it recreates the dialog.
 */
class UIActionDialog : DialogFragment(), View.OnClickListener {

    /**
     * Base for option button ids. Item i gets ITEM_ID + i, so item 2 has id 0x1002, and onClick
     * subtracts the base to find the item.
     */
    private val ITEM_ID = 0x1000

    private var mOnShowListener: DialogInterface.OnShowListener? = null
    private var mTitle: CharSequence? = null
    private var mItems: List<UIActionDialog.Item>? = null

    /**
     * Cached root view. onCreateView inflates and wires it only on the first call and returns the
     * same view afterwards.
     */
    private var mRootView: View? = null
    private var mTxtTitle: TextView? = null
    private var mOptionLayout: ViewGroup? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Picks a full-screen, title-less theme. onCreateDialog then clears FLAG_FULLSCREEN on the
        // window.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.dialog_action_view, container, false)

            mTxtTitle = mRootView?.findViewById(R.id.txt_title)
            mTxtTitle?.text = mTitle

            val txtCancel = mRootView?.findViewById(android.R.id.closeButton) as TextView?
            txtCancel?.setText(R.string.button_cancel)
            txtCancel?.setOnClickListener(this)

            mOptionLayout = mRootView?.findViewById(R.id.option_layout)

            updateLayout()

            // The show listener is called here, while the view is being built, with the fragment's
            // dialog.
            mOnShowListener?.onShow(dialog)
        }

        return mRootView
    }

    /**
     * Makes the window transparent and full-size, anchored top-start, and lets it resize for the
     * soft keyboard.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        val window = dialog.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.TOP or Gravity.START)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        return dialog
    }

    /**
     * Any view except the cancel button counts as an option. For example, id 0x1001 gives index 1,
     * which is passed to that item's listener. Every click ends in dismiss, cancel included.
     */
    override fun onClick(v: View?) {
        if (v == null || v.id != android.R.id.closeButton) {
            val index = (v?.id ?: 0) - ITEM_ID

            val item: UIActionDialog.Item? = mItems?.get(index)
            item?.clickListener?.onClick(dialog, index)
        }

        dismiss()
    }

    /**
     * Hides the title when it is empty and rebuilds all option buttons from mItems.
     */
    private fun updateLayout() {
        val hasTitle = !TextUtils.isEmpty(mTitle)
        mTxtTitle?.visibility = if (hasTitle) View.VISIBLE else View.GONE

        mOptionLayout?.removeAllViews()

        if (mItems != null) {
            val count = mItems!!.size
            // An empty list gives lastIndex -1, so the loop does not run.
            val lastIndex = count - 1

            for (i in 0..lastIndex) {
                val item = mItems!![i]

                addItemView(mOptionLayout, i, item.text, hasTitle, i == lastIndex, this)
            }
        }
    }

    /**
     * Inflates one option row, gives its button the index-based id and picks the background from
     * its position.
     */
    private fun addItemView(container: ViewGroup?,
                            index: Int,
                            text: CharSequence?,
                            hasTitle: Boolean,
                            isLastItem: Boolean,
                            clickListener: View.OnClickListener) {

        val layout: View = LayoutInflater.from(context)
                .inflate(R.layout.view_action_item, null)

        val divider: View? = layout.findViewById(R.id.divider)
        val textButton: Button = layout.findViewById(R.id.button) as Button

        // set text and set click listener
        textButton.id = ITEM_ID + index
        textButton.text = text
        textButton.setOnClickListener(clickListener)

        // add item to the container
        container?.addView(layout)

        // change background
        val backgroundId =
                if (isLastItem) {
                    // The last-item check comes first. A single item with no title gets the "last"
                    // background, not the "first" one.
                    R.drawable.btn_action_item_last
                } else if (index == 0 && !hasTitle) {
                    R.drawable.btn_action_item_first
                } else {
                    R.drawable.btn_action_item
                }

        textButton.setBackgroundResource(backgroundId)

        // show divider except first item which doesn't has a title
        divider!!.visibility = if (index == 0 && !hasTitle) View.GONE else View.VISIBLE
    }

    fun setOnShowListener(listener: DialogInterface.OnShowListener) {
        mOnShowListener = listener
    }

    /**
     * Finds the button by its index-based id. Before onCreateView has built the buttons,
     * mOptionLayout is null and nothing changes.
     */
    fun setButtonTextColor(position: Int, color: Int) {
        val button = mOptionLayout?.findViewById(ITEM_ID + position) as Button?
        button?.setTextColor(color)
    }

    data class Item(val text: CharSequence?, val clickListener: DialogInterface.OnClickListener?)

    /**
     * Holds the title and items until build.
     */
    class Builder(val mContext: Context) {

        var mTitle: CharSequence? = null
        var mItems: List<UIActionDialog.Item>? = null

        fun setTitle(title: CharSequence?): Builder {
            mTitle = title
            return this
        }

        fun setTitle(@StringRes titleId: Int): Builder {
            mTitle = mContext.getString(titleId)
            return this
        }

        fun setItems(items: List<UIActionDialog.Item>?): Builder {
            mItems = items
            return this
        }

        /**
         * Every text gets the same listener. A null text list gives an empty item list, not null.
         */
        fun setItems(itemTexts: List<CharSequence>?, listener: DialogInterface.OnClickListener?): Builder {
            val resultList = ArrayList<UIActionDialog.Item>()

            itemTexts?.let { list ->
                list.forEach {
                    resultList.add(Item(it, listener))
                }
            }

            return setItems(resultList)

        }

        /**
         * Loads the texts from a string array resource and wraps them the same way.
         */
        fun setItems(@ArrayRes itemsId: Int, listener: DialogInterface.OnClickListener?): Builder {
            val items = mContext.resources.getStringArray(itemsId)
            return setItems(items.toList(), listener)
        }

        /**
         * Copies the title and items straight into the new fragment's fields.
         */
        fun build(): UIActionDialog {
            val dialog = UIActionDialog()
            dialog.mTitle = mTitle
            dialog.mItems = mItems

            return dialog
        }

    }
}
