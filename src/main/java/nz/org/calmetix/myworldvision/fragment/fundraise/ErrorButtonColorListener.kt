/*
 * Recolours a dialog's positive button with the error colour once the dialog is shown.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import nz.org.calmetix.myworldvision.R

class ErrorButtonColorListener(private val fragment: MyFundraisingDetailFragment,
                               private val alertDialog: AlertDialog) :
        DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface?) {
        val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        // The fragment must be attached, since the colour is resolved through its activity and the
        // !! throws otherwise.
        button.setTextColor(ContextCompat.getColor(fragment.activity!!, R.color.colorError))
    }

}
