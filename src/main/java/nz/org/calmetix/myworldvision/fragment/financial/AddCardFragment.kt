/*
 * Collects a payment card in four text fields and registers it for the signed-in supporter. Each
 * field has its own validator that rewrites the text as the user types, sets the field's error,
 * and records whether the field is valid. The fragment's own TextWatcher recomputes whether the
 * confirm button is enabled. The card number validator stores the detected card type in mCardType,
 * and the CVC validator reads it to decide the allowed CVC lengths. On confirm, the entered values
 * go into a validate request to NetworkClient.pxPost, the response is turned into a CreditCardForm
 * and saved through apiService, and the saved PaymentMethod is added to Database.
 */
package nz.org.calmetix.myworldvision.fragment.financial

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.CreditCardForm
import nz.org.calmetix.myworldvision.model.CreditCardType
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.payment.PxPostRequest
import nz.org.calmetix.myworldvision.model.payment.PxPostResponse
import nz.org.calmetix.myworldvision.model.payment.TxnTypes
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.TextValidatorAdapter
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.HttpException
import retrofit2.Response

class AddCardFragment : BaseFragment(), TextWatcher {

    /**
     * Card types passed in through the arguments, tried in list order when a number is matched.
     * When this is null, no card number can be recognised.
     */
    private var mCardTypes: List<CreditCardType>? = null
    /**
     * Type detected by CardNumberValidator on its last processed edit. CvcNumberValidator reads
     * it, so the allowed CVC lengths follow the number typed before.
     */
    private var mCardType: CreditCardType? = null

    private var mCardNumberLayout: TextInputLayout? = null
    private var mCardHolderLayout: TextInputLayout? = null
    private var mExpirynDateLayout: TextInputLayout? = null
    private var mCvcNumberLayout: TextInputLayout? = null

    private var mTxtCardNumber: EditText? = null
    private var mTxtCardHolder: EditText? = null
    private var mTxtExpiryDate: EditText? = null
    private var mTxtCvcNumber: EditText? = null

    private var mCardNumberValidator: CardNumberValidator? = null
    private var mCardHolderValidator: CardHolderValidator? = null
    private var mExpiryDateValidator: ExpiryDateValidator? = null
    private var mCvcNumberValidator: CvcNumberValidator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain data from arguments.
        val bundle = arguments
        // The unchecked cast yields null if the argument is missing or is not a List, which leaves
        // the fragment with no card types.
        mCardTypes = bundle?.getSerializable(Const.Keys.KEY_DATA) as? List<CreditCardType>
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in mRootView and reused, so the listeners below are attached
        // only the first time the view is built.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_add_card, container, false)

            // Card number.
            mCardNumberLayout = mRootView?.findViewById(R.id.card_number_layout)
            mTxtCardNumber = mRootView?.findViewById(R.id.txt_card_number)
            // The fragment watcher is added before the validator on each field, so validForm runs
            // before the validator has updated its state for that keystroke.
            mTxtCardNumber?.addTextChangedListener(this)
            // The listener returns false, so the EditText still handles the touch as usual (focus,
            // cursor) even when the scanner is started.
            mTxtCardNumber?.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // Index 2 of compoundDrawables is the right-hand drawable; when there is none,
                    // the empty fallback Rect contains no point, so no scan starts.
                    val drawable = mTxtCardNumber?.compoundDrawables?.get(2)

                    // Touches on the right compound drawable start the card scanner.
                    val bounds = drawable?.bounds ?: Rect(0, 0, 0, 0)
                    val x = event.x.toInt()
                    val y = event.y.toInt()
                    // The touch point is moved into the drawable's own coordinates by treating the
                    // drawable as flush right and centred vertically. Example: in a 400x100 view
                    // with 48x48 bounds, a touch at (380, 50) becomes (28, 24), which is inside.
                    val contains = bounds.contains(x - (v.width - bounds.width()), y - (v.height - bounds.height()) / 2)

                    if (contains) {
                        onScanCreditCard()
                    }
                }
                false
            }
            // Each validator gets its field and the layout that shows the error; the two optional
            // arguments are left at their defaults.
            mCardNumberValidator = CardNumberValidator(mTxtCardNumber, mCardNumberLayout)
            mTxtCardNumber?.addTextChangedListener(mCardNumberValidator)

            // Card holder.
            mCardHolderLayout = mRootView?.findViewById(R.id.card_holder_layout)
            mTxtCardHolder = mRootView?.findViewById(R.id.txt_card_holder)
            mTxtCardHolder?.addTextChangedListener(this)
            mCardHolderValidator = CardHolderValidator(mTxtCardHolder, mCardHolderLayout)
            mTxtCardHolder?.addTextChangedListener(mCardHolderValidator)

            // Expiry date.
            mExpirynDateLayout = mRootView?.findViewById(R.id.expiry_date_layout)
            mTxtExpiryDate = mRootView?.findViewById(R.id.txt_expiry_date)
            mTxtExpiryDate?.addTextChangedListener(this)
            mExpiryDateValidator = ExpiryDateValidator(mTxtExpiryDate, mExpirynDateLayout)
            mTxtExpiryDate?.addTextChangedListener(mExpiryDateValidator)

            // CVC.
            mCvcNumberLayout = mRootView?.findViewById(R.id.cvc_number_layout)
            mTxtCvcNumber = mRootView?.findViewById(R.id.txt_cvc_number)
            mTxtCvcNumber?.addTextChangedListener(this)
            mCvcNumberValidator = CvcNumberValidator(mTxtCvcNumber, mCvcNumberLayout)
            mTxtCvcNumber?.addTextChangedListener(mCvcNumberValidator)
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup action bar.
        setDisplayHomeAsUpEnabled(true)
        setHomeAsUpIndicator(R.drawable.ic_close)
        setTitle(getString(R.string.text_add_card))
        // Confirm triggers onSave; it stays disabled until validForm finds all four fields valid.
        setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener {
            onSave()
        })
        setNavigationRightItemEnabled(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and results without scan data skip straight to the superclass call.
        if (requestCode == Const.Requests.REQ_SCAN_CREDIT_CARD && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            val scanResult = data.getParcelableExtra<CreditCard>(CardIOActivity.EXTRA_SCAN_RESULT)
            var resultStr = "Card Number: " + scanResult.redactedCardNumber + "\n"

            if (scanResult.isExpiryValid) {
                resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n"
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultStr += "CVV has " + scanResult.cvv.length + " digits.\n"
            }

            if (scanResult.postalCode != null) {
                val postalCode = scanResult.postalCode
            }

            // Each setText fires that field's watchers, so the scanned values are reformatted and
            // validated exactly as if typed.
            mTxtCardNumber?.setText(scanResult.cardNumber)
            mTxtCardHolder?.setText(scanResult.cardholderName)
            // Only the last two digits of the year are passed to the format string, e.g. 2027
            // gives 27, which is the two-digit year that ExpiryDateValidator and checkExpiryDate
            // work with.
            mTxtExpiryDate?.setText(getString(R.string.format_expiry_date, scanResult.expiryMonth, scanResult.expiryYear % 100))
            mTxtCvcNumber?.setText(scanResult.cvv)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Every field reports here, so the confirm button state is recomputed on any text change.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        validForm()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    private fun onScanCreditCard() {
        val scanIntent = Intent(activity, CardIOActivity::class.java)

        // Require the user to enter their expiry date.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true)
        // Require the user to enter their CVV.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true)
        // Don't require the user to enter their postal code.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false)
        // Don't limit the user to only numeric input for postal code.
        scanIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false)
        // Require the user to enter their cardholder name.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true)
        // Use white card-scanning guide line.
        scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.WHITE)
        // Hide the card.io logo.
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)

        // Don't specify whether user must scan card.
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false)
        // Use card.io's default visual theme in the scanning UI.
        scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false)

        // The result comes back through onActivityResult with this request code.
        startActivityForResult(scanIntent, Const.Requests.REQ_SCAN_CREDIT_CARD)
    }

    private fun onSave() {
        // Without a stored supporter id, nothing is sent and no message is shown.
        val supporterId = PrefUtils.getSupporterId()
        if (supporterId != null) {
            val supporterIdValue: Int = supporterId.toInt()
            val pxPostRequest: PxPostRequest = getPxPostRequest()

            // A zero-delay timer emits once, so hiding the keyboard and showing progress run as
            // the first step of the subscribed chain.
            val checkingCard = Observable.timer(0, TimeUnit.SECONDS)
                    .doOnNext {
                        Utils.hideKeyboard(mTxtCardHolder)
                        showProgress(true)
                    }
                    .flatMap {
                        NetworkClient.pxPost(pxPostRequest)
                    }
                    .flatMap {
                        // Only a transaction with success equal to 1 goes on to save the card;
                        // anything else ends the chain with an error.
                        if (it.transaction?.success != null && it.transaction?.success == 1) {
                            val creditCardForm: CreditCardForm = getCreditCardForm(it)

                            NetworkClient.apiService.saveCreditCard(supporterIdValue, creditCardForm)
                        } else {
                            // The message is the first non-null of acquirerResponseText, rmReason
                            // and responseText. With no transaction at all, the generic
                            // unknown-server-error text is used instead.
                            val errorText: String? = if (it.transaction != null) {
                                (it.transaction?.acquirerResponseText) ?: it.transaction?.rmReason ?: it.transaction?.responseText
                            } else {
                                getString(R.string.error_unknown_server_error)
                            }
                            Observable.error<Response<PaymentMethod>>(RuntimeException(errorText))
                        }
                    }
                    .flatMap {
                        // A non-successful HTTP response from the save call is turned into an
                        // HttpException, so onError handles it the same way as network failures.
                        if (it.isSuccessful) {
                            Observable.just(it)
                        } else {
                            Observable.error<Response<PaymentMethod>>(HttpException(it))
                        }
                    }
                    .compose(NetworkClient.mySchedulers())

            // The subscription is handed to addDisposable. On success, the saved PaymentMethod is
            // stored locally, a message is shown, and the screen is popped after a long delay. On
            // error, the parsed message is shown and the progress indicator is hidden.
            this.addDisposable(
                    checkingCard.subscribeBy(
                            onNext = {
                                val card: PaymentMethod? = it.body()
                                Database.addPaymentMethod(card)

                                showInfo(R.string.message_success_credit_card_added)
                            },
                            onError = {
                                showError(ErrorResponse.parseError(it))
                                showProgress(false)
                            },
                            onComplete = {
                                postAction({ popBackStack() }, Const.Timeouts.LONG_DELAY)

                                showProgress(false)
                                showProgress(false)
                            }
                    )
            )
        }
    }

    /**
     * Builds a validate transaction from the current field text. The gateway response to it
     * supplies the card details and billing id that getCreditCardForm reads.
     */
    private fun getPxPostRequest(): PxPostRequest {
        val cardHolder: String = mTxtCardHolder?.text.toString()
        var cardNumber: String = mTxtCardNumber?.text.toString()
        // Drops the grouping spaces added by CardNumberValidator, e.g. "4111 1111 1111 1111"
        // becomes "4111111111111111".
        cardNumber = cardNumber.replace("\\s".toRegex(), "")
        val cvcNumber: String = mTxtCvcNumber?.text.toString()
        var expiryDate: String = mTxtExpiryDate?.text.toString()
        // Removes the slash added by ExpiryDateValidator, so "08/27" is sent as "0827".
        expiryDate = expiryDate.replace("\\/".toRegex(), "")

        val pxPostRequest: PxPostRequest = PxPostRequest()
        pxPostRequest.cardHolderName = cardHolder
        pxPostRequest.cardNumber = cardNumber
        pxPostRequest.cvc2 = cvcNumber
        pxPostRequest.cvc2Presence = 1
        pxPostRequest.dateExpiry = expiryDate
        pxPostRequest.inputCurrency = "NZD"
        // BigDecimal built from the double 1.0 has the exact value 1.
        pxPostRequest.amount = BigDecimal(1.0)
        pxPostRequest.txnType = TxnTypes.Validate
        pxPostRequest.enableAddBillCard = 1
        pxPostRequest.merchantReference = "World vision android"

        return pxPostRequest
    }

    /**
     * Builds the save payload only from the gateway's transaction, not from the fields. A null
     * response or transaction leaves the corresponding values null.
     */
    fun getCreditCardForm(pxPostResponse: PxPostResponse?): CreditCardForm {
        val expiryDate: String? = pxPostResponse?.transaction?.dateExpiry
        // dateExpiry is read as MMYY: "0827" gives month "08" and year "27".
        val expiryMonth = expiryDate?.substring(0, 2)
        val expiryYear = expiryDate?.substring(2)

        val creditCardForm: CreditCardForm = CreditCardForm()
        creditCardForm.cardType = pxPostResponse?.transaction?.cardName
        creditCardForm.cardNumber = pxPostResponse?.transaction?.cardNumber
        creditCardForm.cardHolderName = pxPostResponse?.transaction?.cardHolderName
        creditCardForm.expiryMonth = expiryMonth
        creditCardForm.expiryYear = expiryYear
        creditCardForm.preferred = false
        creditCardForm.paymentGatewayBillingId = pxPostResponse?.transaction?.dpsBillingId

        return creditCardForm
    }

    private fun validForm() {
        // Elvis binds tighter than &&, so each missing validator counts as valid and the button is
        // enabled only when every present validator reports isValid.
        val valid = (mCardNumberValidator?.isValid ?: true
                && mCardHolderValidator?.isValid ?: true
                && mExpiryDateValidator?.isValid ?: true
                && mCvcNumberValidator?.isValid ?: true)

        setNavigationRightItemEnabled(valid)
    }

    /**
     * Returns the first card type whose partialPattern is found anywhere in the text with
     * whitespace removed, so the list order decides between overlapping patterns. A null list
     * gives null, and the text must be non-null.
     */
    private fun getCreditCardType(text: CharSequence?): CreditCardType? {
        var cardType: CreditCardType? = null
        if (mCardTypes != null) {
            for (c in mCardTypes!!) {
                val matcher = Pattern.compile(c.partialPattern)
                        .matcher(text!!.replace("\\s".toRegex(), ""))
                if (matcher.find()) {
                    cardType = c
                    break
                }
            }
        }

        return cardType
    }

    /**
     * Accepts edits only at the end of the number and regroups the digits in fours. It also
     * detects the card type and checks whether that type is enabled, the length, the full pattern
     * and the Luhn sum.
     */
    inner class CardNumberValidator(editText: EditText?, inputLayout: TextInputLayout? = null, errorString: CharSequence? = null)
        : TextValidatorAdapter(editText, inputLayout, errorString) {
        /**
         * Minimum length assumed when the card type has no length list.
         */
        private val MAX_CARD_LENGTH = 20
        /**
         * Last accepted formatted text; refreshField writes it back into the field after every
         * change.
         */
        private var mPrevText: CharSequence = ""

        /**
         * The validator removes itself before rewriting the text, so its own setText does not call
         * it again. refreshField re-adds it in the finally block, even when an exception is
         * thrown.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            synchronized(this) {
                mEditText?.removeTextChangedListener(this)

                var error: String? = null
                var isValid = false

                try {
                    // Edits that end before the end of the previous text fall through with
                    // mPrevText unchanged, so refreshField restores the old text and the edit does
                    // not stay.
                    if (mPrevText.length > start + before) {
                        error = null
                    } else {
                        val realCardNumber = s?.replace("\\s".toRegex(), "") ?: ""

                        val cardType = getCreditCardType(realCardNumber)
                        if (cardType != null) {
                            val enabled = cardType.enabled ?: false
                            val validLength = checkLength(cardType, realCardNumber)
                            val validNumber = checkNumber(cardType, realCardNumber)
                            // Luhn is checked unless the type sets luhn to false; a null value
                            // still runs the check.
                            val invalidLuhn = if (cardType.luhn == false) false else !checkLuhn(realCardNumber)

                            if (enabled) {
                                // A number still shorter than the type's shortest length gets an
                                // empty error string instead of a message. The remaining checks
                                // are tried in order and the first failure sets the message.
                                if (realCardNumber.length < getMinLength(cardType)) {
                                    error = ""
                                } else if (!validLength) {
                                    error = getString(R.string.error_incomplete_card_number)
                                } else if (!validNumber) {
                                    error = getString(R.string.error_invalid_card_number)
                                } else if (invalidLuhn) {
                                    error = getString(R.string.error_invalid_card_number)
                                } else {
                                    error = null
                                    isValid = true
                                }
                            } else {
                                val name = cardType.name ?: ""
                                error = getString(R.string.error_unsupported_card_type, name.capitalize())
                            }
                        } else {
                            error = getString(R.string.error_unknown_card_type)
                        }

                        mCardType = cardType

                        // Inserts a space after every fourth digit except at the end, so 16 digits
                        // become "4111 1111 1111 1111" with no trailing space.
                        val length = realCardNumber.length
                        var cardNumberWithSpaces = ""
                        for (i in 1..length) {
                            cardNumberWithSpaces += realCardNumber[i - 1]
                            if (i % 4 == 0 && i < length) {
                                cardNumberWithSpaces += " "
                            }
                        }

                        // mIsValid is set before refreshField calls setText. That setText fires
                        // the fragment's watcher, which then runs validForm with the new result.
                        mPrevText = cardNumberWithSpaces
                        mIsValid = isValid
                    }
                } finally {
                    // The card type and formatted text are committed above before the field is
                    // rewritten, so CVC validation sees the new type.
                    refreshField(error, isValid)
                }
            }
        }

        /**
         * Shared ending for every edit: it restores mPrevText with the cursor at the end,
         * re-attaches the validator, shows the error, and moves focus to the nextFocusDown view
         * once the number is valid.
         */
        private fun refreshField(error: String?, isValid: Boolean) {
            mEditText?.setText(mPrevText)
            mEditText?.setSelection(mPrevText.length)
            mEditText?.addTextChangedListener(this)

            mInputLayout?.error = error
            if (isValid) {
                val id = mEditText?.nextFocusDownId
                if (id != null) {
                    val nextView: EditText? = mRootView?.findViewById(id)
                    nextView?.requestFocus()
                }
            }
        }

        /**
         * Luhn Algorithm
         */
        private fun checkLuhn(cardNo: String): Boolean {
            // Walks from the last digit, doubling every second one and adding the digits of each
            // result. Example: 79927398713 sums to 70, which is divisible by 10, so it passes.
            var nDigits = cardNo.length

            var nSum = 0
            var isSecond = false
            // Each character is parsed as one decimal digit; only whitespace has been removed from
            // the input.
            for (i in nDigits - 1 downTo 0) {
                var d = cardNo[i].toString().toInt()

                if (isSecond == true) {
                    d = d * 2
                }

                // We add two digits to handle
                // cases that make two digits
                // after doubling
                nSum += d / 10
                nSum += d % 10

                isSecond = !isSecond
            }

            return nSum % 10 == 0
        }

        /**
         * Unlike the prefix match in getCreditCardType, matches() requires the whole number to fit
         * fullPattern.
         */
        private fun checkNumber(cardType: CreditCardType?, cardNumber: CharSequence?): Boolean {
            if (cardType != null) {
                val matcher = Pattern.compile(cardType.fullPattern)
                        .matcher(cardNumber!!.replace("\\s".toRegex(), ""))
                return matcher.matches()
            } else {
                return false
            }
        }

        /**
         * True only if the digit count equals one of the type's listed lengths; a type without a
         * length list never passes.
         */
        private fun checkLength(cardType: CreditCardType?, cardNumber: CharSequence?): Boolean {
            val lengths = cardType?.lengths ?: return false

            val cardNumberWithoutSpace = cardNumber?.replace("\\s".toRegex(), "") ?: ""
            val length = cardNumberWithoutSpace.length

            lengths.forEach {
                if (it == length) {
                    return true
                }
            }

            return false
        }

        /**
         * Returns the smallest listed length, e.g. 13 for [13, 16, 19]. Without a list it returns
         * 20; an empty list leaves Integer.MAX_VALUE.
         */
        private fun getMinLength(cardType: CreditCardType?): Int {
            var minLength = MAX_CARD_LENGTH

            val minLengthList = cardType?.lengths
            if (minLengthList != null) {
                minLength = Integer.MAX_VALUE
                for (length in minLengthList) {
                    if (length < minLength) {
                        minLength = length
                    }
                }
            }

            return minLength
        }

        private fun getMaxLength(cardType: CreditCardType?): Int {
            var maxLength = MAX_CARD_LENGTH

            val maxLengthList = cardType?.lengths
            if (maxLengthList != null) {
                maxLength = 0
                for (length in maxLengthList) {
                    if (length > maxLength) {
                        maxLength = length
                    }
                }
            }

            return maxLength
        }
    }

    /**
     * A cardholder name only has to be non-empty. The text is never rewritten, so the fragment
     * watcher does not fire again after this validator.
     */
    inner class CardHolderValidator(editText: EditText?, inputLayout: TextInputLayout? = null, errorString: CharSequence? = null)
        : TextValidatorAdapter(editText, inputLayout, errorString) {

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            mEditText?.removeTextChangedListener(this)

            // TextUtils.isEmpty treats both null and "" as empty.
            mIsValid = !TextUtils.isEmpty(s)

            if (mIsValid) {
                mInputLayout?.error = null
            } else if (!mIsValid) {
                mInputLayout?.error = getString(R.string.error_incomplete_card_holder_name)
            }

            mEditText?.addTextChangedListener(this)
            // The fragment's listener ran before this one and read the old mIsValid.
            validForm()
        }
    }

    /**
     * Rewrites the typed digits as MM/YY, then checks that the result is complete and not in the
     * past. The text is rebuilt on every edit, with no check on where the edit was made.
     */
    inner class ExpiryDateValidator(editText: EditText?, inputLayout: TextInputLayout? = null, errorString: CharSequence? = null)
        : TextValidatorAdapter(editText, inputLayout, errorString) {
        /**
         * Length of the full "MM/YY" text.
         */
        private val MAX_LENGTH = 5
        private var mPrevText: CharSequence = ""

        /**
         * The validator removes itself while rewriting, as in CardNumberValidator, and
         * refreshField re-adds it in the finally block.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            mEditText?.removeTextChangedListener(this)

            var newStr = ""

            var error: String? = null
            var isValid = false

            try {
                // Existing slashes are dropped, so the text is rebuilt from digits alone on each
                // change.
                val cardDate = s?.replace("\\/".toRegex(), "") ?: ""

                val leng = cardDate.length

                for (i in 1..leng) {
                    val char = cardDate[i - 1]

                    // A leading digit of 2 to 9 becomes "0" plus that digit. Typing "5" shows
                    // "05", and then "2" gives "05/2".
                    if (char == '0' || char == '1') {
                        newStr += char
                    } else {
                        // A first digit above 1 is a single-digit month, so pad it with a zero.
                        if (i == 1) {
                            newStr += "0"
                        }
                        newStr += char
                    }

                    // The slash is added only when more digits follow. Deleting back to two digits
                    // therefore leaves "12", not "12/".
                    if (newStr.length == 2 && i < leng) {
                        newStr += "/"
                    } else if (newStr.length == MAX_LENGTH) {
                        break
                    }
                }

                // Anything shorter than five characters counts as incomplete; only the full MM/YY
                // text reaches checkExpiryDate.
                if (newStr.length < MAX_LENGTH) {
                    error = getString(R.string.error_incomplete_expiration_date)
                } else if (!checkExpiryDate(newStr)) {
                    error = getString(R.string.error_invalid_expiration_date)
                } else {
                    error = null
                    isValid = true
                }

                mPrevText = newStr
                mIsValid = isValid
            } finally {
                refreshField(error, isValid)
            }
        }

        private fun refreshField(error: String?, isValid: Boolean) {
            mEditText?.setText(mPrevText)
            mEditText?.setSelection(mPrevText.length)
            mEditText?.addTextChangedListener(this)

            mInputLayout?.error = error
            if (isValid) {
                val id = mEditText?.nextFocusDownId
                if (id != null) {
                    val nextView: EditText? = mRootView?.findViewById(id)
                    nextView?.requestFocus()
                }
            }
        }

        /**
         * Method for checking correctness of expiration date
         *
         * @return true if expiration date is correct
         */
        fun checkExpiryDate(expiryDate: String): Boolean {
            // Expects exactly one slash; otherwise the date is rejected.
            val wholeDate = expiryDate.split("/")

            if (wholeDate.size == 2) {
                val month = Integer.parseInt(wholeDate[0])
                val year = Integer.parseInt(wholeDate[1])

                // Calendar.MONTH counts from 0, so comparing it with the one-based entered month
                // lets the current month pass. Example: in February currentMonth is 1, so "02/25"
                // passes in February 2025 while "01/25" fails.
                val now = Calendar.getInstance()
                val currentMonth = now.get(Calendar.MONTH)
                val currentYear = now.get(Calendar.YEAR) % 100

                // Only two-digit years are compared, taking the current year modulo 100.
                return year > currentYear || (year == currentYear && month > currentMonth)
            }

            return false
        }
    }

    /**
     * Limits the CVC to the longest length allowed for mCardType and marks it valid when its
     * length is one of that type's cvcLengths.
     */
    inner class CvcNumberValidator(editText: EditText?, inputLayout: TextInputLayout? = null, errorString: CharSequence? = null)
        : TextValidatorAdapter(editText, inputLayout, errorString) {
        private val MAX_CVC_LENGTH = 4
        private var mPrevText: CharSequence = ""

        /**
         * Uses the same end-of-text rule as CardNumberValidator: edits that end before the end of
         * mPrevText are undone by refreshField.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            synchronized(this) {
                mEditText?.removeTextChangedListener(this)

                var error: String? = null
                var isValid = false
                var result = s ?: ""

                try {
                    if (mPrevText.length > start + before) {
                        error = null
                    } else {
                        // mCardType is read when the CVC changes. With no detected type, the limit
                        // is 4 and checkLength always fails.
                        val len = getMaxLength(mCardType)

                        if (result.length > len) {
                            // Extra characters are cut off, e.g. with cvcLengths [3], "1234"
                            // becomes "123".
                            result = result.subSequence(0, len).toString()
                        }

                        if (!checkLength(mCardType, result)) {
                            error = getString(R.string.error_incomplete_security_code)
                        } else {
                            error = null
                            isValid = true
                        }

                        mPrevText = result
                        mIsValid = isValid
                    }
                } finally {
                    refreshField(error)
                }
            }
        }

        /**
         * Unlike the other refreshField methods, this one shows the error but does not move focus.
         */
        private fun refreshField(error: String?) {
            mEditText?.setText(mPrevText)
            mEditText?.setSelection(mPrevText.length)
            mEditText?.addTextChangedListener(this)

            mInputLayout?.error = error
        }

        /**
         * Valid only when the whitespace-free length equals one of the type's cvcLengths; no type
         * or no list means invalid.
         */
        private fun checkLength(cardType: CreditCardType?, cvcNumber: CharSequence?): Boolean {
            val cvcLengths = cardType?.cvcLengths ?: return false
            val cvcNumberWithoutSpace = cvcNumber?.replace("\\s".toRegex(), "") ?: ""
            val cvcLength = cvcNumberWithoutSpace.length

            cvcLengths.forEach {
                if (it == cvcLength) {
                    return true
                }
            }

            return false
        }

        private fun getMinLength(cardType: CreditCardType?): Int {
            var minLength = MAX_CVC_LENGTH

            val minLengthList = cardType?.lengths
            if (minLengthList != null) {
                minLength = Integer.MAX_VALUE
                for (length in minLengthList) {
                    if (length < minLength) {
                        minLength = length
                    }
                }
            }

            return minLength
        }

        /**
         * Returns the largest entry of cvcLengths, or 4 without a list; an empty list gives 0,
         * which truncates the CVC to nothing.
         */
        private fun getMaxLength(cardType: CreditCardType?): Int {
            var maxLength = MAX_CVC_LENGTH

            val maxLengthList = cardType?.cvcLengths
            if (maxLengthList != null) {
                maxLength = 0
                for (length in maxLengthList) {
                    if (length > maxLength) {
                        maxLength = length
                    }
                }
            }

            return maxLength
        }
    }

    companion object {
        private val TAG: String = AddCardFragment::class.java.simpleName

        /**
         * Builds the fragment with its card types in the arguments that onCreate reads back.
         */
        fun newInstance(cardTypes: List<CreditCardType>?): BaseFragment {
            val bundle = Bundle()
            if (cardTypes != null) {
                // The list is copied into an ArrayList so a Serializable list is stored. A null
                // list stores nothing, and every number then gets the unknown-card-type error.
                bundle.putSerializable(Const.Keys.KEY_DATA, ArrayList(cardTypes))
            }

            val fragment = AddCardFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
