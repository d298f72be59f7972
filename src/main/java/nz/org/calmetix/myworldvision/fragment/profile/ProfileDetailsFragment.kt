/*
 * Lets the signed-in supporter edit their names, date of birth, phone and photo, and sends the
 * changes to the API. onCreate reads the stored user and the calling codes. onCreateView builds
 * the form once and fills it from that user. Every text change or spinner selection reruns
 * validForm, which compares the form with mUser to decide whether the confirm item is enabled.
 * onSave sends a Profile built from the form and, on success, copies its values into mUser and
 * stores it, so the form matches mUser again. A photo goes through the camera permission, the
 * picker, onActivityResult and a scaled JPEG copy before upload, and the returned URL is stored.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import com.esafirm.imagepicker.features.ImagePicker
import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.dialog.DatePickerFragment
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.fundraise.UploadProfilePhotoRequest
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.Phone
import nz.org.calmetix.myworldvision.model.Profile
import nz.org.calmetix.myworldvision.model.User
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.HttpException

/**
 * A fragment used for viewing/editing the signed-in supporter's personal details: photo, names,
 * date of birth and phone. It starts from the stored user and stores the user again after a save.
 */
class ProfileDetailsFragment : BaseFragment(), TextWatcher {
    companion object {
        fun newInstance(): BaseFragment = ProfileDetailsFragment()
    }

    /**
     * Form views are set once in onCreateView and stay null before it.
     */
    private var mImgProfile: ImageView? = null
    private var mTxtFirstName: EditText? = null
    private var mTxtLastName: EditText? = null
    private var mTxtDateOfBirth: EditText? = null
    private var mSpinCallingCode: Spinner? = null
    private var mTxtAreaCode: EditText? = null
    private var mTxtPhoneNumber: EditText? = null

    /**
     * The user as last stored. validForm compares the form with it, and a successful save or
     * upload writes the new values back into it.
     */
    private var mUser: User? = null
    // Calling codes with New Zealand and Australia first
    private var mCallingCodes: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values are read here, before onCreateView, because the spinner adapter and
        // setupDetails need them. A null country list leaves the spinner empty.
        mUser = PrefUtils.getUser()
        // mapNotNull drops countries with no calling code, so spinner positions are indices into
        // this list only.
        mCallingCodes = Database.countriesSortByNumber?.mapNotNull { it.callingCode } ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept across view recreation, so views are looked up and listeners
        // attached only once.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_profile_details, container, false)

            mImgProfile = mRootView?.findViewById(R.id.img_profile)
            mImgProfile?.setOnClickListener { onChangePhoto() }
            mRootView?.findViewById<View>(R.id.txt_change_photo)?.setOnClickListener { onChangePhoto() }
            mTxtFirstName = mRootView?.findViewById(R.id.txt_first_name)
            mTxtFirstName?.addTextChangedListener(this)
            mTxtLastName = mRootView?.findViewById(R.id.txt_last_name)
            mTxtLastName?.addTextChangedListener(this)
            mTxtDateOfBirth = mRootView?.findViewById(R.id.txt_date_of_birth)
            mTxtDateOfBirth?.addTextChangedListener(this)
            mTxtDateOfBirth?.setOnClickListener { onDateOfBirth() }
            mSpinCallingCode = mRootView?.findViewById(R.id.spin_calling_code)
            // The adapter shows mCallingCodes as strings, which is why getCallingCode can cast
            // selectedItem to String.
            mSpinCallingCode?.adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, mCallingCodes).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            // Changing the calling code alone can make the form differ from the stored user, so a
            // selection reruns validForm just as text edits do.
            mSpinCallingCode?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    validForm()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            mTxtAreaCode = mRootView?.findViewById(R.id.txt_area_code)
            mTxtAreaCode?.addTextChangedListener(this)
            mTxtPhoneNumber = mRootView?.findViewById(R.id.txt_phone_number)
            mTxtPhoneNumber?.addTextChangedListener(this)

            // This runs after the watchers are attached, so the setText calls fire validForm
            // before onViewCreated has set the confirm item. onViewCreated therefore calls
            // validForm again.
            setupDetails()
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_your_personal_details))
        setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener { onSave() })
        // Rerun after the confirm item is set, so its enabled state matches the form, including
        // when the kept root view is shown again.
        validForm()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The first picked image is copied as a scaled JPEG. When there are no images, the path is
        // null, saveBitmapFile gives null and uploadProfilePhoto does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == Const.Requests.REQ_IMG_PICKER_PROFILE) {
            uploadProfilePhoto(Utils.saveBitmapFile(activity!!, ImagePicker.getImages(data)?.get(0)?.path))
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The camera permission request reuses the picker's request code. A grant opens the picker
        // and a denial shows a warning.
        if (requestCode == Const.Requests.REQ_IMG_PICKER_PROFILE) {
            if (grantResults.any { it == PackageManager.PERMISSION_DENIED }) {
                showWarning(resources.getString(R.string.text_permission_denied))
            } else {
                onPickPhoto()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun showProgress(show: Boolean) {
        // Nothing is shown once the screen is finishing. The visibility change of the progress
        // indicator is handed to postAction.
        if (isFinishing) return
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each keystroke in any of the five watched fields rechecks the form.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        validForm()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}

    private fun setupDetails() {
        // A null user or null field leaves the text empty, and validForm also maps null to "", so
        // an untouched form counts as unmodified.
        mTxtFirstName?.setText(mUser?.firstName)
        mTxtLastName?.setText(mUser?.lastName)
        mTxtDateOfBirth?.setText(mUser?.dateOfBirth)
        // A code missing from the list selects the first one, New Zealand's.
        mSpinCallingCode?.setSelection(Math.max(0, mCallingCodes.indexOf(mUser?.phone?.countryCode ?: Const.DEFAULT_DIAL_CODE)))
        mTxtAreaCode?.setText(mUser?.phone?.areaCode)
        mTxtPhoneNumber?.setText(mUser?.phone?.nationalNumber)
        updateProfilePhoto(mUser?.profilePhotoUrl)
    }

    private fun updateProfilePhoto(profilePhotoUrl: String?) {
        if (!TextUtils.isEmpty(profilePhotoUrl)) {
            val photoUrl = if (profilePhotoUrl?.contains("http") == false) "https://" + profilePhotoUrl else profilePhotoUrl
            Picasso.with(activity).load(photoUrl).transform(CircleTransform()).into(mImgProfile)
        }
    }

    /**
     * Confirm is enabled only when something differs from the stored user and both names are
     * filled.
     */
    private fun validForm() {
        // Each stored null is compared as "" and a missing country code as DEFAULT_DIAL_CODE, the
        // same fallbacks setupDetails uses. For example, a stored null last name with an empty
        // field is not a change.
        val isModified = mTxtFirstName?.text.toString() != (mUser?.firstName ?: "") ||
                mTxtLastName?.text.toString() != (mUser?.lastName ?: "") ||
                mTxtDateOfBirth?.text.toString() != (mUser?.dateOfBirth ?: "") ||
                getCallingCode() != (mUser?.phone?.countryCode ?: Const.DEFAULT_DIAL_CODE) ||
                mTxtAreaCode?.text.toString() != (mUser?.phone?.areaCode ?: "") ||
                mTxtPhoneNumber?.text.toString() != (mUser?.phone?.nationalNumber ?: "")
        // Only the names are required here; the date of birth and phone may be empty.
        val isValid = !mTxtFirstName?.text.isNullOrBlank() && !mTxtLastName?.text.isNullOrBlank()
        setNavigationRightItemEnabled(isModified && isValid)
    }

    /**
     * An empty spinner has no selected item, so the default dial code is used.
     */
    private fun getCallingCode(): String = mSpinCallingCode?.selectedItem as? String ?: Const.DEFAULT_DIAL_CODE

    /**
     * Builds the request body from the current field text. If only one of area code and number is
     * filled, the phone is sent with the other part empty.
     */
    private fun getProfile(): Profile {
        val areaCode = mTxtAreaCode?.text.toString()
        val nationalNumber = mTxtPhoneNumber?.text.toString()
        return Profile().apply {
            firstName = mTxtFirstName?.text.toString()
            lastName = mTxtLastName?.text.toString()
            dateOfBirth = mTxtDateOfBirth?.text.toString()
            // An empty number sends no phone.
            phone = if (areaCode.isBlank() && nationalNumber.isBlank()) null
                    else Phone(getCallingCode(), areaCode, nationalNumber)
        }
    }

    private fun onDateOfBirth() {
        val dpDialog = DatePickerFragment()
        // The current text is passed in so the picker can open at the date already entered.
        dpDialog.setDateOfBirth(mTxtDateOfBirth?.text?.toString())
        dpDialog.setOnDateSetListener(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                // DatePicker months are zero-based; the text is dd/MM/yyyy (DATE_FORMAT_SIMPLE).
                mTxtDateOfBirth?.setText(getString(R.string.format_date_of_birth, day, month + 1, year))
            }
        })
        // With no activity the dialog is not shown.
        activity?.supportFragmentManager?.let { dpDialog.show(it, "") }
    }

    private fun onChangePhoto() {
        // Only the camera permission is checked. When it is missing, the result arrives in
        // onRequestPermissionsResult, which opens the picker if it is granted.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onPickPhoto()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), Const.Requests.REQ_IMG_PICKER_PROFILE)
        }
    }

    private fun onPickPhoto() {
        // Picks a single image. The result comes back to onActivityResult under
        // REQ_IMG_PICKER_PROFILE.
        ImagePicker.create(this)
                .returnAfterFirst(false)
                .single()
                .start(Const.Requests.REQ_IMG_PICKER_PROFILE)
    }

    /**
     * Sends the form; on success the stored user takes the new values.
     */
    private fun onSave() {
        Utils.hideKeyboard(mTxtFirstName)
        // With no stored supporter id nothing is sent.
        val supporterId = PrefUtils.getSupporterId()?.toInt() ?: return
        // The profile is captured before the request, so onNext stores exactly what was sent, even
        // if the fields change while the request runs.
        val profile = getProfile()

        // timer(0) emits once, so progress is shown and then the request is made. A non-successful
        // response is turned into an HttpException, so onError shows the parsed server error. The
        // threads are chosen by NetworkClient.mySchedulers.
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.updateProfile(supporterId, profile) }
                .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        },
                        onNext = {
                            mUser = (mUser ?: User()).apply {
                                // A null mUser starts from an empty User. The photo URL is kept.
                                // After saving, validForm finds no difference and disables
                                // confirm.
                                firstName = profile.firstName
                                lastName = profile.lastName
                                dateOfBirth = profile.dateOfBirth
                                phone = profile.phone
                            }
                            PrefUtils.saveUser(mUser)
                            validForm()
                        }))
    }

    private fun uploadProfilePhoto(image: File?) {
        // A missing or unsaved file quietly skips the upload.
        if (image == null || !image.exists()) return

        val body = MultipartBody.Part.createFormData("image", image.name, RequestBody.create(MediaType.parse("image/*"), image))

        // UploadProfilePhotoRequest is the flatMap step that makes the upload. On success the new
        // URL is stored in mUser and shown both here and in the toolbar.
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(UploadProfilePhotoRequest(body))
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onError = {
                            showError(ErrorResponse.parseError(it))
                            showProgress(false)
                        },
                        onComplete = {
                            showProgress(false)
                        },
                        onNext = {
                            mUser?.profilePhotoUrl = it.profilePhotoUrl
                            PrefUtils.saveUser(mUser)
                            updateProfilePhoto(it.profilePhotoUrl)
                            updateToolbarProfileImage(it.profilePhotoUrl)
                        }))
    }
}
