/*
 * Shared dialog click handler that ignores every click.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
