package nz.org.calmetix.myworldvision.util

import android.support.design.widget.TextInputLayout
import android.widget.EditText

/**
 * Implement the abstract method for implementing validator.
 *
 * @param mEditText    Editable text field.
 * @param mInputLayout Shown [TextInputLayout]. (Optional)
 * @param mErrorString Error message if there is invalid text. (Optional)
 */
open class TextValidatorAdapter(protected val mEditText: EditText?,
                                protected val mInputLayout: TextInputLayout? = null,
                                protected val mErrorString: CharSequence? = null) : TextWatcherAdapter() {
    /**
     * Stays false until a subclass sets it after checking the text.
     */
    protected var mIsValid = false // Whether the text is valid or not.

    /**
     * Read-only outside subclasses. Only subclasses can change the result.
     */
    val isValid: Boolean
        get() = mIsValid
}
