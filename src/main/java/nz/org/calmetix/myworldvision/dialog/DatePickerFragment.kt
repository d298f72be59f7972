/*
 * Shows a date picker dialog that opens on a stored date string, or on today, and can have a lower
 * bound on selectable dates. The caller sets the date, listener and minimum date before the dialog
 * is created, because onCreateDialog reads them only at that moment. The chosen date goes to the
 * caller's listener.
 */
package nz.org.calmetix.myworldvision.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker

import java.util.Calendar

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.util.Utils

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    /**
     * Parsed with Const.DateFormat.DATE_FORMAT_SIMPLE to set the picker's starting date.
     */
    private var mDateOfBirth: String? = null
    /**
     * Receives the date the user picks; while it is null, a pick goes nowhere.
     */
    private var mListener: DatePickerDialog.OnDateSetListener? = null
    /**
     * Milliseconds since the epoch for DatePicker.minDate; stays -1 unless setMinDate is called,
     * and -1 keeps the picker's own minimum date.
     */
    private var mMinDate = -1L

    /**
     * Both branches read year, month and day from the same Calendar. The first branch moves the
     * Calendar to the stored date before reading. Calendar.MONTH is zero-based, which
     * DatePickerDialog also expects.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year: Int
        val month: Int
        val day: Int

        // A null or blank date string falls through to the current date.
        if (mDateOfBirth?.isNotBlank() ?: false) {
            // Utils.getLocalDateTime returns the epoch milliseconds that are put into the
            // Calendar.
            c.timeInMillis = Utils.getLocalDateTime(mDateOfBirth, Const.DateFormat.DATE_FORMAT_SIMPLE);
            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)
        }
        else {
            year = c.get(Calendar.YEAR)
            month = c.get(Calendar.MONTH)
            day = c.get(Calendar.DAY_OF_MONTH)
        }

        // This fragment is passed as the dialog's listener, so the picked date reaches onDateSet
        // below.
        val datePickerDialog = DatePickerDialog(
                this.activity,
                this,
                year, month, day
        )

        val datePicker: DatePicker = datePickerDialog.datePicker
        if (mMinDate != -1L) {
            datePicker.minDate = mMinDate
        }

        return datePickerDialog
    }

    /**
     * Forwards the picked date unchanged. With no listener set, the pick is dropped.
     */
    override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, day: Int) {
        mListener?.onDateSet(datePicker, year, month, day)
    }

    fun setDateOfBirth(dateOfBirth: String?) {
        mDateOfBirth = dateOfBirth
    }

    fun setOnDateSetListener(listener: DatePickerDialog.OnDateSetListener) {
        mListener = listener
    }

    fun setMinDate(minDate: Long) {
        mMinDate = minDate
    }
}
