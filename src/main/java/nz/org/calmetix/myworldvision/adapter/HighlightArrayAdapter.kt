/*
 * An ArrayAdapter whose drop-down view gives one chosen row a fixed background color. setSelection
 * stores the index and redraws.
 */
package nz.org.calmetix.myworldvision.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class HighlightArrayAdapter(context: Context, resource: Int, objects: Array<String?>) : ArrayAdapter<String>(context, resource, objects) {

    /**
     * -1 matches no position, so no row is highlighted until setSelection is called.
     */
    private var mSelectedIndex: Int = -1

    fun setSelection(position: Int) {
        mSelectedIndex = position
        notifyDataSetChanged()
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent)
        if (position == mSelectedIndex) {
            v.setBackgroundColor(Color.rgb(228, 224, 221))
        } else {
            // The background is reset here because a reused convertView may still carry the
            // highlight from another position.
            v.setBackgroundColor(Color.TRANSPARENT)
        }
        return v
    }

}
