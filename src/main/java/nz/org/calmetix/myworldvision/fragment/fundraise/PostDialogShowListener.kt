package nz.org.calmetix.myworldvision.fragment.fundraise

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import nz.org.calmetix.myworldvision.R

/**
 * Colours the delete button of the post delete dialog as an error once the dialog is shown.
 */
internal class PostDialogShowListener(private val listener: PostActionClickListener,
                                      private val alertDialog: AlertDialog) :
        DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.setTextColor(ContextCompat.getColor(listener.fragment.activity!!, R.color.colorError))
    }

}
