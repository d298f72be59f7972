/*
 * Binds phone rows from a contacts cursor into a list layout with a name, a number and a per-row
 * button. SimpleCursorAdapter first fills the mapped columns, then bindView sets the name and
 * shows the number and enables the button only for mobile phone types. getView then stamps each
 * button with its row position and attaches the one shared click listener, so that listener can
 * tell from the tag which row was tapped.
 */
package nz.org.calmetix.myworldvision.adapter

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.support.v4.widget.SimpleCursorAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import nz.org.calmetix.myworldvision.R

class ContactsAdapter(
        context: Context?,
        layout: Int,
        c: Cursor?,
        from: Array<out String>?,
        to: IntArray?,
        flags: Int,
        buttonClickListener: View.OnClickListener)
    : SimpleCursorAdapter(context, layout, c, from, to, flags) {

    val mListener: View.OnClickListener

    init {
        mListener = buttonClickListener
    }

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        super.bindView(view, context, cursor)

        var txtPrimary: TextView? = view?.findViewById(R.id.txt_primary)
        var txtSecondary: TextView? = view?.findViewById(R.id.txt_secondary)
        var btnButton: Button? = view?.findViewById(R.id.list_item_button)
        var colName: Int? = cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        var colNumber: Int? = cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        var colLabel: Int? = cursor?.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
        // These indexes are null only when the cursor itself is null, and then nothing further is
        // bound.
        if (colName == null || colNumber == null || colLabel == null) {
            return;
        }
        // The name is set for every row, whatever its phone type.
        txtPrimary?.setText(cursor?.getString(colName))
        val label = cursor?.getInt(colLabel)
        // Only mobile numbers can be selected
        if (label == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                || label == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
            txtSecondary?.setText(cursor?.getString(colNumber))
            txtSecondary?.visibility = View.VISIBLE
            btnButton?.isEnabled = true
        } else {
            // INVISIBLE rather than GONE keeps the number's space in the layout, so non-mobile
            // rows have the same shape as mobile ones.
            txtSecondary?.visibility = View.INVISIBLE
            btnButton?.isEnabled = false
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // super.getView runs bindView on the row first, so the button's enabled state is already
        // set when it is tagged below.
        var view = super.getView(position, convertView, parent)
        var button = view?.findViewById(R.id.list_item_button) as Button?
        button?.tag = position
        button?.setOnClickListener(mListener)
        return view
    }
}
