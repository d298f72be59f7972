package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface

/**
 * Cancel button of the post delete dialog; the dialog dismisses itself.
 */
internal class PostCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
