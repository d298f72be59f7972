/*
 * Shows an address and lets the user edit it, then sends a changed address to the server as the
 * supporter's primary address. With no address in its arguments, the fragment starts in edit mode
 * and at once opens the address lookup screen, whose result fills the fields. In edit mode, every
 * text change or spinner selection calls validForm, which compares the fields with mAddress and
 * enables the confirm item only when they differ. Edit mode is tied to a back stack entry named
 * "edit_mode", so pressing back leaves edit mode. A successful save stores the new address and
 * returns to view mode.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Spinner
import android.widget.TextView

import io.reactivex.rxkotlin.subscribeBy

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.activity.DetailsActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.Address
import nz.org.calmetix.myworldvision.model.Country
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.RunnableAdapter
import nz.org.calmetix.myworldvision.util.Utils

import retrofit2.Response

/**
 * A fragment used for viewing/editing address details in profile.
 */
class AddressDetailsFragment : BaseFragment(), TextWatcher {
    companion object {
        /**
         * A null address leaves the arguments empty, so onCreate reads no address and starts in
         * edit mode with a lookup.
         */
        fun newInstance(address: Address?): BaseFragment {
            // Create arguments
            val args = Bundle()
            if (address != null) { args.putSerializable(Const.Keys.KEY_DATA, address) }

            // Create fragment instance
            val fragment = AddressDetailsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var mStreetLayout: TextInputLayout? = null
    private var mTxtStreet: AutoCompleteTextView? = null
    private var mSuburbLayout: TextInputLayout? = null
    private var mTxtSuburb: AutoCompleteTextView? = null
    private var mCityLayout: TextInputLayout? = null
    private var mTxtCity: AutoCompleteTextView? = null
    private var mCountryLayout: ViewGroup? = null
    private var mSpinCountry: Spinner? = null
    private var mPostcodeLayout: TextInputLayout? = null
    private var mTxtPostcode: AutoCompleteTextView? = null
    private var mFooter: View? = null

    /**
     * Last saved or passed-in address that validForm compares against; it is replaced only after a
     * successful save.
     */
    private var mAddress: Address? = null
    private var mIsEditMode = false
    /**
     * Set by validForm and read when the edit-mode animation ends, so confirm starts enabled only
     * if the fields already differ from mAddress.
     */
    private var mIsModified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Parse arguments
        val args = arguments
        // The safe cast gives null both for a missing key and for a value of another type; either
        // case turns on edit mode.
        mAddress = args?.getSerializable(Const.Keys.KEY_DATA) as? Address
        mIsEditMode = mAddress == null

        // NOTE:
        // If there is no address, then we need to start address lookup activity.
        if (mIsEditMode) { onSearch() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Initialize root view
        if (mRootView == null) {
            // Views are looked up and listeners added only while mRootView is null, so a view that
            // is created again reuses the same widgets without adding a second text watcher.
            mRootView = inflater.inflate(R.layout.fragment_address_details, container, false)

            // Initialize components
            mStreetLayout = mRootView?.findViewById(R.id.street_layout)
            mTxtStreet = mRootView?.findViewById(R.id.txt_street)
            mTxtStreet?.addTextChangedListener(this)
            mSuburbLayout = mRootView?.findViewById(R.id.suburb_layout)
            mTxtSuburb = mRootView?.findViewById(R.id.txt_suburb)
            mTxtSuburb?.addTextChangedListener(this)
            mCityLayout = mRootView?.findViewById(R.id.city_layout)
            mTxtCity = mRootView?.findViewById(R.id.txt_city)
            mTxtCity?.addTextChangedListener(this)
            mCountryLayout = mRootView?.findViewById(R.id.country_layout)
            mSpinCountry = mRootView?.findViewById(R.id.spinCountry)
            mSpinCountry?.adapter = CountryAdapter(activity)
            // Both user picks and setSelection calls from setupDetails land here, so filling the
            // form in edit mode also re-runs validForm.
            mSpinCountry?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (mIsEditMode) { validForm() }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            mPostcodeLayout = mRootView?.findViewById(R.id.postcode_layout)
            mTxtPostcode = mRootView?.findViewById(R.id.txt_postcode)
            mTxtPostcode?.addTextChangedListener(this)

            // Set footer click action
            mFooter = mRootView?.findViewById(R.id.footer)
            // The footer, visible only in edit mode, opens the lookup again.
            mFooter?.setOnClickAction { onSearch() }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_address))
        // Edit mode is applied before the fields are filled, so in edit mode the text changes from
        // setupDetails already update the confirm item's state.
        setEditMode(mIsEditMode)
        setupDetails()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the lookup request is handled here; resultCode is not checked, so any returned
        // address is used.
        if(requestCode == Const.Requests.REQ_ADDRESS_LOOKUP) {
            // Get the custom address object from data
            val address = data?.getSerializableExtra(Const.Keys.KEY_DATA) as? Address

            // Validate address
            if(address != null) {
                // A result without an address leaves the current address and fields untouched. The
                // chosen one fills the form only, so the form counts as changed until it is saved.
                setupDetails(address)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showProgress(show: Boolean) {
        if (isFinishing) return
        // Runs inside postAction, after the isFinishing check, so the keyboard and indicator are
        // only touched while the fragment is still active.
        postAction {
            // Hide keyboard
            Utils.hideKeyboard(mTxtStreet)

            // Toggle progress view
            val pageIndicator = mRootView?.findViewById<View>(R.id.page_indicator)
            if (pageIndicator != null) { pageIndicator.visibility = if (show) View.VISIBLE else View.GONE }
        }
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // In view mode text changes from setupDetails are ignored, so loading an address never
        // enables confirm.
        if (mIsEditMode) { validForm() }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}

    /**
     * Sets screen to edit mode.
     */
    private fun onEdit() {
        setEditMode(true)
    }

    /**
     * Updates records back to server.
     */
    fun onSave() {
        // Lock UI
        val address = getAddress()
        // The address is built from the fields before the progress view is shown, so the request
        // carries what was on screen when confirm was pressed.
        showProgress(true)

        // Update server
        updatePrimaryAddress(address, object : RunnableAdapter(){
            override fun run() {
                val response = result as? Response<*>
                // An error leaves result unset and a failed HTTP status is not successful, so both
                // only unlock the UI and keep edit mode and the typed values.
                if(response?.isSuccessful ?: false) {
                    // Update records
                    updateAddress(address)
                    setEditMode(false)
                    setupDetails()
                }

                // Unlock UI
                showProgress(false)
            }
        })
    }

    /**
     * Country comes from the spinner's selected item, or position 0 when no spinner is present.
     */
    private fun getAddress(): Address {
        val country = mSpinCountry?.getItemAtPosition(mSpinCountry?.selectedItemPosition ?: 0) as? Country
        return Address().apply {
            line1 = mTxtStreet?.text.toString()
            line2 = mTxtSuburb?.text.toString()
            city = mTxtCity?.text.toString()
            countryCode = country?.code
            postCode = mTxtPostcode?.text.toString()
        }
    }

    /**
     * Handles search event.
     */
    private fun onSearch(animated: Boolean = false) {
        // Open Activity
        val intent = Intent(activity, DetailsActivity::class.java)
        // Both callers here use the default animated=false, so the lookup opens with no
        // transition.
        intent.putExtra(Const.Keys.KEY_VIEW_ID, Const.Views.VIEW_ADDRESS_LOOKUP)
        startActivityForResult(intent, Const.Requests.REQ_ADDRESS_LOOKUP)

        // Play transition
        if(animated) {
            activity?.overridePendingTransition(R.anim.push_up_in, R.anim.fade_out)
        } else {
            activity?.overridePendingTransition(0, 0)
        }
    }

    /**
     * Enables or disables all five inputs together and switches the toolbar item between edit and
     * confirm.
     */
    fun setEditMode(editMode: Boolean) {
        mTxtStreet?.isEnabled = editMode
        mTxtSuburb?.isEnabled = editMode
        mTxtCity?.isEnabled = editMode
        mSpinCountry?.isEnabled = editMode
        mTxtPostcode?.isEnabled = editMode

        mIsEditMode = editMode

        // Entering edit mode pushes "edit_mode" so back pops it. Any back stack change then calls
        // setEditMode(false), so the listener is added only once the transition ends, after this
        // commit.
        if (editMode) {
            // Configure toolbar: confirm saves the form
            setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener { onSave() })

            // Save state
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack("edit_mode")?.commit()

            // Visual Changes
            Utils.transitionY(mRootView, false, Const.Timeouts.SHORT_DELAY, 0, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // Show footer component and listen for leaving edit mode
                    mFooter?.visibility = View.VISIBLE
                    // For example, onEdit with untouched fields leaves mIsModified false, so
                    // confirm stays disabled until one field differs.
                    setNavigationRightItemEnabled(mIsModified)
                    activity?.supportFragmentManager?.addOnBackStackChangedListener(mOnBackStackChangedListener)
                }
            })
        } else {
            // Configure toolbar
            setHomeAsUpIndicator(R.drawable.ic_back)
            // Leaving edit mode removes the back stack listener before popping "edit_mode", so
            // this pop does not call setEditMode(false) again.
            setNavigationRightItem(R.drawable.ic_edit, View.OnClickListener { onEdit() })
            setNavigationRightItemEnabled(true)

            // Hide footer component.
            if(mFooter != null) { mFooter!!.visibility = View.GONE }

            // Unregister listener
            activity?.supportFragmentManager?.removeOnBackStackChangedListener(mOnBackStackChangedListener)

            // Remove state without executing action
            activity?.supportFragmentManager?.popBackStack("edit_mode", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * Fills the fields from the given address, by default mAddress. Null values clear a field, and
     * a missing country code falls back to Const.DEFAULT_COUNTRY.
     */
    fun setupDetails(address: Address? = mAddress) {
        val countryCode = address?.countryCode ?: Const.DEFAULT_COUNTRY
        val country = Database.getCountryByCode(countryCode)
        val adapter = mSpinCountry?.adapter as? CountryAdapter

        mTxtStreet?.setText(address?.line1)
        mTxtSuburb?.setText(address?.line2)
        mTxtCity?.setText(address?.city)
        // If the database lookup finds nothing, the default code is searched instead.
        // getIndexByCountryCode returns 0 for an unmatched code, so the first country is selected.
        mSpinCountry?.setSelection(adapter?.getIndexByCountryCode(country?.code ?: Const.DEFAULT_COUNTRY) ?: 0)
        mTxtPostcode?.setText(address?.postCode)
    }

    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        setEditMode(false)
    }

    /**
     * Comparisons are case-sensitive and null-aware. With mAddress null and an empty street field,
     * "" differs from null, so the form counts as modified.
     */
    private fun validForm() {
        val country = mSpinCountry?.getItemAtPosition(mSpinCountry?.selectedItemPosition ?: 0) as? Country
        var isModified = false

        if (!mTxtStreet?.text?.toString().equals(mAddress?.line1, false)) { isModified = true }
        if (!mTxtSuburb?.text?.toString().equals(mAddress?.line2, false)) { isModified = true }
        if (!mTxtCity?.text?.toString().equals(mAddress?.city, false)) { isModified = true }
        if (!country?.code.equals(mAddress?.countryCode, false)) { isModified = true }
        if (!mTxtPostcode?.text?.toString().equals(mAddress?.postCode, false)) { isModified = true }

        setNavigationRightItemEnabled(isModified)
        mIsModified = isModified
    }

    /**
     * Clears the modified flag and disables confirm, since the fields now match the stored
     * address.
     */
    private fun updateAddress(address: Address?) {
        mAddress = address
        mIsModified = false

        // Refresh state
        setNavigationRightItemEnabled(false)
    }

    /**
     * Requires a stored supporter id that parses as an Int; without one no request is made.
     */
    private fun updatePrimaryAddress(address: Address, action: RunnableAdapter) {
        // Validate supporter Id
        val supporterId = PrefUtils.getSupporterId()?.toInt() ?: return

        // Update remote address
        val stream = NetworkClient.apiService.updatePrimaryAddress(supporterId, address).compose(NetworkClient.mySchedulers())
        // onNext stores the response in action.result. onComplete and onError both post the
        // action, so the caller runs once in either case and reads a null result after an error.
        val source = stream.subscribeBy(
                onError = { showError(ErrorResponse.parseError(it)); postAction(action) },
                onComplete = { postAction(action) },
                onNext = { action.result = it })
        addDisposable(source)
    }

    /**
     * Lists every country from the database and hides the code label in both the closed and the
     * dropdown view, showing only displayName.
     */
    class CountryAdapter(context: Context?) : ArrayAdapter<Country>(context, R.layout.view_country_item, R.id.txt_country, Database.getCountries()) {
        init { setDropDownViewResource(R.layout.view_country_drop_item) }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getDropDownView(position, convertView, parent)
            val country = getItem(position)

            view.findViewById<TextView>(R.id.txt_country)?.apply{ text = country.displayName }
            view.findViewById<TextView>(R.id.txt_code)?.apply{ visibility = View.GONE }
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = super.getView(position, convertView, parent)
            val country = getItem(position)

            view.findViewById<TextView>(R.id.txt_country)?.apply{ text = country.displayName }
            view.findViewById<TextView>(R.id.txt_code)?.apply{ visibility = View.GONE }
            return view
        }

        /**
         * The search ignores case and takes the first match. A code that no country has gives 0,
         * the same as the first entry.
         */
        fun getIndexByCountryCode(countryCode: String): Int {
            (0 until count).forEach{ if (getItem(it).code.equals(countryCode, true)) return it }
            return 0
        }
    }
}
