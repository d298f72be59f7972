/*
 * Ignores every dialog click, because onClick has an empty body whatever button index arrives.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface

internal object AlertDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {

    }

}
