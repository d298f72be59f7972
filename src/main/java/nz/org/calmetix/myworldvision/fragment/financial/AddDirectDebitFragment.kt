/*
 * Runs the screen for adding a direct debit bank account: it collects an account holder name and a
 * hyphen-formatted account number, requires the terms to be accepted, and then posts the form to
 * the API. The fragment itself watches both text fields. On every change it recomputes whether the
 * confirm button is enabled, from the two inner validators' mIsValid flags plus mIsAccepted. The
 * validators are inner classes, so they read and call back into fragment state. On save, the
 * formatted number is split into parts, sent through an Rx chain, stored in Database on success,
 * and the fragment pops itself after a delay.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import retrofit2.HttpException
import retrofit2.Response

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.DirectDebitForm
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.TextValidatorAdapter
import nz.org.calmetix.myworldvision.util.Utils

class AddDirectDebitFragment : BaseFragment(), TextWatcher {

    private var mAccountNameValidator: AccountNameValidator? = null
    private var mAccountNumberValidator: AccountNumberValidator? = null
    private var mTxtAccountNumber: EditText? = null
    private var mTxtAccountName: EditText? = null
    private var mAccountNameLayout: TextInputLayout? = null
    private var mAccountNumberLayout: TextInputLayout? = null
    /**
     * Mirrors the checkbox state; both the checkbox listener and onToggleAccept write it before
     * calling validForm.
     */
    private var mIsAccepted = false

    companion object {
        fun newInstance(): BaseFragment {
            return AddDirectDebitFragment()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is inflated once and reused, so listeners are attached only on first
        // creation and are not added twice when the view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_add_direct_debit, container, false)
            mAccountNameLayout = mRootView?.findViewById(R.id.account_name_layout)
            mTxtAccountName = mRootView?.findViewById(R.id.account_name)
            mTxtAccountName?.addTextChangedListener(this)
            mAccountNameValidator = AccountNameValidator(mTxtAccountName, mAccountNameLayout)
            // Each field has two watchers, the fragment first and the validator second, and they
            // are called in that order.
            mTxtAccountName?.addTextChangedListener(mAccountNameValidator)

            mAccountNumberLayout = mRootView?.findViewById(R.id.account_number_layout)
            mTxtAccountNumber = mRootView?.findViewById(R.id.account_number)
            mTxtAccountNumber?.addTextChangedListener(this)
            mAccountNumberValidator = AccountNumberValidator(mTxtAccountNumber, mAccountNumberLayout)
            mTxtAccountNumber?.addTextChangedListener(mAccountNumberValidator)

            val btnAccept = mRootView?.findViewById<View>(R.id.btn_accept)
            btnAccept?.setOnClickAction { onToggleAccept() }
            val btnCheck = mRootView?.findViewById<CheckBox>(R.id.btn_check)
            // Setting isChecked from onToggleAccept also fires this listener, which writes the
            // same value again, so both paths end in the same state.
            btnCheck?.setOnCheckedChangeListener { _, isChecked ->
                mIsAccepted = isChecked
                validForm()
            }

            // set text link for term and condition
            val txtCheck = mRootView?.findViewById<TextView>(R.id.txt_check)
            val strAgreeText = getString(R.string.title_agree_terms_and_conditions, NetworkClient.getDirectDebitTermsUrl())
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                txtCheck?.text = Html.fromHtml(strAgreeText)
            } else {
                txtCheck?.text = Html.fromHtml(strAgreeText, Html.FROM_HTML_MODE_COMPACT)
            }
            // Without a link movement method, the anchor produced by fromHtml would display but
            // not respond to taps.
            txtCheck?.movementMethod = LinkMovementMethod.getInstance()
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        setHomeAsUpIndicator(R.drawable.ic_close)
        setTitle(getString(R.string.text_add_direct_debit))
        setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener { onSave() })
        // Starts disabled; validForm keeps it disabled until the terms are accepted, because
        // mIsAccepted starts false.
        setNavigationRightItemEnabled(false)

        validForm()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        validForm()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    private fun onSave() {
        // Nothing is sent when no supporter id is stored.
        val supporterId = PrefUtils.getSupporterId()
        supporterId?.let {
            val supporter = Integer.parseInt(supporterId)

            // The form is built from the field text at the moment of the tap, before the request
            // stream starts.
            val debitForm = getDirectDebitForm()
            // A zero-length timer emits once, so the keyboard is hidden and progress shown as the
            // first step of the same subscribed chain as the request.
            val action = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext {
                        Utils.hideKeyboard(mTxtAccountName)
                        showProgress(true)
                    }
                    .flatMap { NetworkClient.apiService.saveDirectDebit(supporter, debitForm) }
                    .flatMap {
                        // Non-successful HTTP responses become an HttpException so they reach
                        // onError and ErrorResponse.parseError instead of onNext.
                        if (it.isSuccessful) {
                            Observable.just(it)
                        } else {
                            Observable.error<Response<PaymentMethod>>(HttpException(it))
                        }
                    }
                    .compose(NetworkClient.mySchedulers())

            // On success, onNext stores the new payment method and onComplete then closes the
            // screen after Const.Timeouts.LONG_DELAY.
            addDisposable(action.subscribeBy(
                    onNext = {
                        Database.addPaymentMethod(it.body())
                        showInfo(R.string.message_success_direct_debit_added)
                    }, onError = {
                showError(ErrorResponse.parseError(it))
                showProgress(false)
            }, onComplete = {
                postAction({ popBackStack() }, Const.Timeouts.LONG_DELAY)
                showProgress(false)
            }))
        }
    }

    private fun getDirectDebitForm(): DirectDebitForm {
        // Expects the validator's format with exactly four groups, e.g. "12-3456-7890123-45" gives
        // prefix "123456", number "7890123" and suffix "45"; get(3) needs all four groups, which
        // exist once 14 or more digits are entered.
        val accNumber = mTxtAccountNumber?.text?.split("-")
        return DirectDebitForm().apply {
            accountHolderName = mTxtAccountName?.text.toString()
            accountNumber = accNumber?.get(2)
            accountPrefix = "${accNumber?.get(0)}${accNumber?.get(1)}"
            accountSuffix = accNumber?.get(3)
            isPreferred = false
        }
    }

    private fun onToggleAccept() {
        val btnCheck = mRootView?.findViewById<CheckBox>(R.id.btn_check)
        mIsAccepted = !mIsAccepted
        btnCheck?.isChecked = mIsAccepted
        validForm()
    }

    private fun validForm() {
        // A validator that is still null counts as valid; all three conditions must hold to enable
        // the confirm item.
        val isValid = (mAccountNameValidator?.isValid ?: true)
                && (mAccountNumberValidator?.isValid ?: true)
                && (mIsAccepted)
        setNavigationRightItemEnabled(isValid)
    }

    inner class AccountNameValidator(editText: EditText?, inputLayout: TextInputLayout? = null, errorString: CharSequence? = null) : TextValidatorAdapter(editText, inputLayout, errorString) {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            mEditText?.removeTextChangedListener(this)

            // The name is valid when it has at least one character; the error text is shown on the
            // layout otherwise.
            mIsValid = !TextUtils.isEmpty(s)
            if (mIsValid) {
                mInputLayout?.error = null
            } else if (!mIsValid) {
                mInputLayout?.error = getString(R.string.error_incomplete_account_name)
            }
            mEditText?.addTextChangedListener(this)
            // The fragment's listener ran before this one and read the old mIsValid.
            validForm()
        }
    }

    inner class AccountNumberValidator(editText: EditText?, inputLayout: TextInputLayout? = null, errorString: CharSequence? = null) : TextValidatorAdapter(editText, inputLayout, errorString) {
        private val MIN_LENGTH: Int = 15
        private val MAX_LENGTH: Int = 16
        /**
         * Last accepted formatted text; the finally block always writes it back into the field.
         */
        private var mPrevText: String? = ""

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            synchronized(this) {
                // Detaching stops the setText below from re-entering this method; the fragment's
                // own watcher stays attached.
                mEditText?.removeTextChangedListener(this)
                var error: String? = null
                try {
                    // Reformats only when the edit reaches the end of the previous text, as when
                    // typing or deleting at the end (start + before equals the old length). Edits
                    // in the middle leave mPrevText unchanged, so the finally block reverts them
                    // and mIsValid keeps its prior value.
                    if (mPrevText!!.length <= start + before) {
                        var digits = s?.replace( Regex("\\-"), "") ?: ""
                        // Input is capped at MAX_LENGTH (16) digits; extra digits are dropped.
                        if (digits.length > getMaxLength()) {
                            digits = digits.substring(0, getMaxLength())
                        }
                        val sb = StringBuilder()
                        for (i in 1.. digits.length) {
                            when (i) {
                                // A hyphen goes before the 3rd, 7th and 14th digit, giving groups
                                // of 2, 4, 7 and then 2 or 3 digits, e.g. 15 digits become
                                // "12-3456-7890123-45".
                                3, 7, 14 -> sb.append("-").append(digits[i - 1])
                                else -> sb.append(digits[i - 1])
                            }
                        }
                        mIsValid = true
                        // Fewer than MIN_LENGTH (15) digits marks the number incomplete.
                        if (!checkLength(digits)) {
                            error = getString(R.string.error_incomplete_account_number)
                            mIsValid = false
                        }
                        mPrevText = sb.toString()
                    }
                } finally {
                    // This setText fires the fragment's watcher after mIsValid was updated, so
                    // validForm sees the new value even though the fragment's first call read the
                    // old one.
                    mEditText?.setText(mPrevText)
                    // The caret is placed at the end, which keeps later keystrokes passing the
                    // end-of-text check above.
                    mEditText?.setSelection(mPrevText!!.length)
                    mEditText?.addTextChangedListener(this)
                    mInputLayout?.error = error
                    // Once valid, focus moves to the view whose id is this field's
                    // nextFocusDownId, looked up in the fragment's root view; this repeats on each
                    // valid change, including a 16th digit.
                    if (mIsValid) {
                        mEditText?.apply {
                            val nextView = mRootView?.findViewById<EditText>(nextFocusDownId)
                            nextView?.requestFocus()
                        }
                    }
                }
            }
        }

        private fun checkLength(digits: CharSequence?): Boolean {
            return (digits?.length ?: 0) >= MIN_LENGTH
        }

        private fun getMaxLength(): Int {
            return MAX_LENGTH
        }
    }
}
