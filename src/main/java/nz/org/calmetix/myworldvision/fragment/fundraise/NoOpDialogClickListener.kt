/*
 * Module-internal dialog click handler whose onClick does nothing and returns Unit.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) = Unit

}
