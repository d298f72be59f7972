/*
 * Builds the screen that either creates a fundraising page for a campaign or edits an existing
 * page, for an individual or a team. onCreate picks the mode from the type of the argument.
 * onCreateView and onViewCreated fill the goal, deadline, mission and cover carousel from the page
 * or from the campaign defaults, and onClick routes the taps. Submitting gathers the fields into a
 * FundraisingProfile and sends either a campaign cover URL or a multipart upload, depending on the
 * carousel position, through an Rx chain that ends by replacing this fragment or popping back.
 * Picked images come back through the permission check, ImagePicker and onActivityResult.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.app.DatePickerDialog

import com.esafirm.imagepicker.features.ImagePicker
import com.rd.PageIndicatorView
import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.adapter.CoverPhotoAdapter
import nz.org.calmetix.myworldvision.dialog.DatePickerFragment
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.fragment.profile.ProfileDetailsFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.HttpException
import retrofit2.Response

/**
 * The fragment is its own click listener for each tappable view and the carousel's page listener,
 * so onClick and onPageSelected handle all of those events.
 */
@Suppress("PrivatePropertyName", "ObjectLiteralToLambda")
class FundraisingCreatePageFragment : BaseFragment(), View.OnClickListener, ViewPager.OnPageChangeListener {

    private var mViewPagerCarousel: ViewPager? = null
    private var mTxtProfile: TextView? = null
    private var mTxtChangeProfile: TextView? = null
    private var mImgNext: ImageView? = null
    private var mImgPrevious: ImageView? = null
    /**
     * Holds the campaign covers first, then any images added after them, so positions past the
     * campaign's cover count are added images.
     */
    private var mCoverPhotoAdapter: CoverPhotoAdapter? = null
    private var mTxtGoal: AutoCompleteTextView? = null
    private var mTxtMission: AutoCompleteTextView? = null
    private var mTxtDeadline: AutoCompleteTextView? = null
    /**
     * The campaign the page belongs to. In edit mode it is taken from the page. Its coverImageUrls
     * count marks where campaign covers end in the carousel.
     */
    private var mFundraisingCampaign: FundraisingCampaign? = null
    /**
     * Set only in edit mode, from the argument. It supplies the saved goal, deadline, mission and
     * cover, and the id used by update and delete.
     */
    private var mFundraisingProfile: FundraisingProfile? = null
    /**
     * True when the argument is not a FundraisingCampaign. It decides which source fills the
     * fields and which toolbar, buttons and sections show.
     */
    private var mEditMode: Boolean = false
    private var mBtnCreate: ActivityButton? = null
    private var mImgProfile: ImageView? = null
    private var mImgProfileEdit: FrameLayout? = null
    /**
     * Defaults to individual when no type is passed. It picks the labels, the source of the
     * profile photo and where the change-profile link leads.
     */
    private var mProfileType: String = Const.FundraiseProfileType.INDIVIDUAL
    /**
     * Comes from the arguments in create mode or from the page in edit mode. The team photo loads
     * only when it is set, and it is sent with a new page.
     */
    private var mTeamId: String? = null

    companion object {
        /**
         * Create mode. The campaign goes under KEY_DATA, and the team id and profile type are
         * added only when non-null, so onCreate falls back to null and individual.
         */
        fun newInstance(fundraisingCampaigns: FundraisingCampaign, teamId: String?, profileType: String?): BaseFragment {
            val bundle = Bundle()
            bundle.putSerializable(Const.Keys.KEY_DATA, fundraisingCampaigns)
            teamId?.let { bundle.putString(Const.Keys.KEY_TEAM_ID, teamId) }
            profileType?.let { bundle.putString(Const.Keys.KEY_PROFILE_TYPE, profileType) }
            val fragment = FundraisingCreatePageFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Edit mode. The page goes under the same KEY_DATA key, and onCreate tells the two forms
         * apart by the type of the stored object.
         */
        fun newInstance(fundraisingProfile: FundraisingProfile): BaseFragment {
            val bundle = Bundle()
            bundle.putSerializable(Const.Keys.KEY_DATA, fundraisingProfile)
            val fragment = FundraisingCreatePageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // KEY_DATA is read twice, first to test its type and then to cast it. A page argument
        // leaves the campaign null at this point.
        mFundraisingCampaign = if (arguments?.getSerializable(Const.Keys.KEY_DATA) is FundraisingCampaign) {
            arguments?.getSerializable(Const.Keys.KEY_DATA) as FundraisingCampaign
        } else {
            null
        }
        mTeamId = arguments?.getString(Const.Keys.KEY_TEAM_ID)
        mProfileType = arguments?.getString(Const.Keys.KEY_PROFILE_TYPE) ?: Const.FundraiseProfileType.INDIVIDUAL

        // With no campaign argument the fragment edits a page, and the page's campaign, type and
        // team replace whatever the arguments held. If KEY_DATA is neither type, edit mode is
        // still set and all three fall back to null or individual.
        if (mFundraisingCampaign == null) {
            mEditMode = true
            mFundraisingProfile = if (arguments?.getSerializable(Const.Keys.KEY_DATA) is FundraisingProfile) {
                arguments?.getSerializable(Const.Keys.KEY_DATA) as FundraisingProfile
            } else {
                null
            }
            mFundraisingCampaign = mFundraisingProfile?.campaign
            mProfileType = mFundraisingProfile?.profileType ?: Const.FundraiseProfileType.INDIVIDUAL
            mTeamId = mFundraisingProfile?.teamId
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Views are found and wired only while the cached root is null. Later calls return the
        // same root with its listeners and field values kept.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fundraise_create_page, container, false)
            mRootView?.findViewById<LinearLayout>(R.id.background)?.setOnClickListener(this)
            mTxtProfile = mRootView?.findViewById(R.id.txt_profile)
            mImgProfile = mRootView?.findViewById(R.id.img_profile)
            mImgProfileEdit = mRootView?.findViewById(R.id.img_profile_edit)

            mImgProfileEdit?.setOnClickAction { onChangeProfile() }
            // The photo edit overlay is shown for individuals and hidden for teams.
            if (mProfileType == Const.FundraiseProfileType.INDIVIDUAL) {
                mImgProfileEdit?.visibility = View.VISIBLE
            } else {
                mImgProfileEdit?.visibility = View.GONE
            }
            mTxtChangeProfile = mRootView?.findViewById(R.id.text_change_profile)
            mTxtChangeProfile?.setOnClickListener(this)
            // The change-profile link starts visible in edit mode. For teams, getTeamProfilePhoto
            // may hide it again once the owner is known.
            if (mEditMode) {
                mTxtChangeProfile?.visibility = View.VISIBLE
            } else {
                mTxtChangeProfile?.visibility = View.GONE
            }

            mCoverPhotoAdapter = CoverPhotoAdapter(activity!!)
            // The adapter starts with the campaign covers, so carousel index i below their count
            // is campaign cover i.
            mCoverPhotoAdapter?.setData(mFundraisingCampaign?.coverImageUrls)
            mViewPagerCarousel = mRootView?.findViewById(R.id.cover_photos_carousel)
            mViewPagerCarousel?.adapter = mCoverPhotoAdapter
            mViewPagerCarousel?.addOnPageChangeListener(this)

            mImgNext = mRootView?.findViewById(R.id.btn_next)
            mImgNext?.setOnClickListener(this)
            mImgPrevious = mRootView?.findViewById(R.id.btn_previous)
            mImgPrevious?.setOnClickListener(this)
            // The carousel opens on page 0, so there is no previous page yet. onPageSelected keeps
            // both arrows in step after that.
            mImgPrevious?.isEnabled = false

            mRootView?.findViewById<TextView>(R.id.txt_upload_own_image)?.setOnClickListener(this)

            mTxtGoal = mRootView?.findViewById(R.id.txt_goal)
            // Edit mode shows the saved goal. A new page starts from the campaign's individual or
            // team default, according to the profile type.
            if (mEditMode) {
                mTxtGoal?.setText(Utils.getCurrencyFormat(mFundraisingProfile?.goal))
            } else {
                if (mProfileType == Const.FundraiseProfileType.INDIVIDUAL) {
                    mTxtGoal?.setText(Utils.getCurrencyFormat(mFundraisingCampaign?.defaultIndividualGoal))
                } else {
                    mTxtGoal?.setText(Utils.getCurrencyFormat(mFundraisingCampaign?.defaultTeamGoal))
                }
            }
            // The goal is clamped when the done action fires. Returning false lets the keyboard
            // still handle the action as usual.
            mTxtGoal?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        validateGoal()
                    }
                    return false
                }
            })
            // Runs on both gaining and losing focus, so the goal is clamped and reformatted
            // whenever focus moves.
            mTxtGoal?.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    validateGoal()
                }
            }

            // Server dates are read as GMT and shown in the device's zone, so near midnight the
            // day shown can differ from the day stored.
            val dateFormat = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SIMPLE)
            val dateFormatServer = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SERVER_SIMPLE)
            dateFormatServer.timeZone = TimeZone.getTimeZone("GMT")

            mTxtDeadline = mRootView?.findViewById(R.id.txt_deadline)
            // A page being edited shows its own deadline, a new page the campaign's. With neither,
            // the field starts at today.
            val deadline = if (mEditMode) mFundraisingProfile?.deadline else mFundraisingCampaign?.deadline
            if (deadline == null) {
                mTxtDeadline?.setText(dateFormat.format(Calendar.getInstance().time))
            } else {
                // A deadline string that does not match the server format makes parse throw
                // ParseException here.
                val date = dateFormatServer.parse(deadline)
                mTxtDeadline?.setText(dateFormat.format(date))
            }

            // The deadline is tappable only when the campaign allows an override. Otherwise it is
            // greyed out and has no click listener, so the date picker never opens.
            if (mFundraisingCampaign?.allowDeadlineOverride == true) {
                mTxtDeadline?.setOnClickListener(this)
            } else {
                mTxtDeadline?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorDisabled, null))
            }

            mTxtMission = mRootView?.findViewById(R.id.txt_mission)
            mTxtMission?.setText(if (mEditMode) mFundraisingProfile?.missionStatement else mFundraisingCampaign?.defaultMissionStatement)

            mBtnCreate = mRootView?.findViewById(R.id.btn_fundraise)
            mBtnCreate?.setOnClickListener(this)

            // Create mode highlights step 3 of the indicator and hides its connector lines. Edit
            // mode hides the indicator and the create button and shows delete, because saving goes
            // through the toolbar confirm item.
            if (!mEditMode) {
                val stepIndicator3 = mRootView?.findViewById<TextView>(R.id.text_step_3)
                stepIndicator3?.textSize = 16f
                stepIndicator3?.setTypeface(null, Typeface.BOLD)

                mRootView?.findViewById<View>(R.id.line_step_1)?.visibility = View.INVISIBLE
                mRootView?.findViewById<View>(R.id.line_step_2)?.visibility = View.INVISIBLE
            } else {
                mRootView?.findViewById<RelativeLayout>(R.id.delete_group)?.visibility = View.VISIBLE
                val textDelete: TextView? = mRootView?.findViewById(R.id.text_delete)
                textDelete?.setOnClickListener(this)

                mBtnCreate?.visibility = View.GONE
                mRootView?.findViewById<FrameLayout>(R.id.step_indicator)?.visibility = View.GONE
            }
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Create mode sets its title and shows the under-age section. Edit mode instead gets a
        // close icon, a confirm item that saves, and an up action that restores the back icon
        // before popping.
        if (!mEditMode) {
            setDisplayHomeAsUpEnabled(true)
            setTitle(getString(R.string.title_create_your_page))

            val checkBox: CheckBox? = getView()!!.findViewById(R.id.btnUnderAgeCheck)
            if (checkBox != null) {
                // Ticking the box shows the guardian email field and enables create only if the
                // current email is valid. Unticking hides the field and enables create again.
                checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {

                        var isValid: Boolean

                        if (isChecked) {
                            val txtGuardianEmail: AutoCompleteTextView = getView()!!.findViewById(R.id.txtGuardianEmail)
                            isValid = Utils.isValidEmail(txtGuardianEmail.text.toString())
                            val layoutErrorLabel = getView()!!.findViewById<TextInputLayout>(R.id.guardianEmailLayout)
                            layoutErrorLabel?.visibility = View.VISIBLE
                        }
                        else {
                            isValid = true
                            val layoutErrorLabel = getView()!!.findViewById<TextInputLayout>(R.id.guardianEmailLayout)
                            layoutErrorLabel?.visibility = View.GONE
                        }
                        mBtnCreate?.isEnabled = isValid
                    }
                })
            }

            val emailEditText: AutoCompleteTextView? = getView()!!.findViewById(R.id.txtGuardianEmail)
            if (emailEditText != null) {
                emailEditText.addTextChangedListener(object: TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    // Re-checks on every change. An invalid address shows the error and disables
                    // create, and a valid one clears the error and enables create.
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val isValid: Boolean =
                            if (Utils.isValidEmail(s)) {
                                val layoutErrorLabel = getView()!!.findViewById<TextInputLayout>(R.id.guardianEmailLayout)
                                layoutErrorLabel?.error = null
                                true
                            } else {
                                val layoutErrorLabel = getView()!!.findViewById<TextInputLayout>(R.id.guardianEmailLayout)
                                layoutErrorLabel?.error = getString(R.string.error_invalid_email)
                                false
                            }
                        mBtnCreate?.isEnabled = isValid
                    }
                })
            }

            val underAgeLayout: LinearLayout? = getView()!!.findViewById(R.id.underAgeLayout)
            underAgeLayout?.visibility = View.VISIBLE
        } else {
            setDisplayHomeAsUpEnabled(true, View.OnClickListener {
                setHomeAsUpIndicator(R.drawable.ic_back)
                popBackStack()
            })

            setTitle(getString(R.string.title_page_settings))
            setHomeAsUpIndicator(R.drawable.ic_close)
            setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener {
                onUpdateProfilePage()
            })
        }

        // When the page already has a cover, the carousel opens on it. If it is one of the
        // campaign covers, its index is used; otherwise it is first added to the adapter.
        var page = 0
        mFundraisingProfile?.let {
            val coverImageUrl = it.coverImageUrl
            if (coverImageUrl != null) {
                val pageIndicatorView: PageIndicatorView? = mRootView?.findViewById(R.id.carousel_page_indicator)
                val coverPhotos = mFundraisingCampaign?.coverImageUrls
                if (coverPhotos != null && coverPhotos.contains(coverImageUrl)) {
                    page = coverPhotos.indexOf(coverImageUrl)
                } else {
                    mCoverPhotoAdapter?.addData(coverImageUrl)
                    page = mCoverPhotoAdapter?.count ?: 0
                }
                mViewPagerCarousel?.currentItem = page
                pageIndicatorView?.setSelection(page)
            }
        }

        // Loads the profile or team photo, then sets the labels that match the profile type.
        getProfilePhoto()
        updateLabels()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var path: String? = null
        if (resultCode == Activity.RESULT_OK) {
            // Profile images are saved through Utils.saveBitmapFile and uploaded at once. Cover
            // images are only added to the carousel and are uploaded when the page is submitted.
            if (requestCode == Const.Requests.REQ_IMG_PICKER_PROFILE) {
                val images = ImagePicker.getImages(data)
                if (images != null) {
                    path = images[0]?.path
                }
                uploadProfilePhoto(Utils.saveBitmapFile(activity!!, path))
            } else if (requestCode == Const.Requests.REQ_IMG_PICKER_COVER) {
                val images = ImagePicker.getImages(data)
                path = images?.get(0)?.path

                if (mCoverPhotoAdapter != null) {
                    val file = Utils.saveBitmapFile(activity!!, path)

                    val uri = Uri.fromFile(file)
                    mCoverPhotoAdapter?.addData(uri?.toString())
                    val size = mCoverPhotoAdapter?.count
                    // The picked image is the last page; selecting it makes it the page's cover.
                    size?.let { mViewPagerCarousel?.currentItem = it - 1 }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any denied result shows a warning and returns, so the picker opens only when no result
        // is a denial.
        if (requestCode == Const.Requests.REQ_IMG_PICKER_PROFILE || requestCode == Const.Requests.REQ_IMG_PICKER_COVER) {
            for (grantResult in grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showWarning(resources.getString(R.string.text_permission_denied))
                    return
                }
            }
            if (requestCode == Const.Requests.REQ_IMG_PICKER_PROFILE) {
                onProfileEdit()
            } else {
                onCoverEdit()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPause() {
        super.onPause()
        // Hides the keyboard that the goal field may have opened before the fragment leaves the
        // foreground.
        Utils.hideKeyboard(mTxtGoal)
    }

    override fun showProgress(show: Boolean) {
        // Does nothing once finishing. Otherwise the indicator's visibility is changed through
        // postAction.
        if (isFinishing) {
            return
        }
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Tapping the background closes the keyboard and clamps the goal, just as leaving the
            // field would.
            R.id.background -> {
                Utils.hideKeyboard(mTxtGoal)
                validateGoal()
            }
            R.id.text_change_profile -> {
                // Individuals go to their profile details. Teams first load the team types, then
                // open team settings with this fragment as the target.
                if (mProfileType == Const.FundraiseProfileType.INDIVIDUAL) {
                    replaceFragment(ProfileDetailsFragment.newInstance(), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                } else {
                    getTeamDetails()
                }
            }
            R.id.txt_upload_own_image -> {
                onUploadCoverImage()
            }
            // The arrows move one page at a time and stop at index 0 and at count − 1.
            R.id.btn_next -> {
                if (mViewPagerCarousel != null) {
                    if (mViewPagerCarousel?.currentItem!! < (mCoverPhotoAdapter?.count ?: 0) - 1) {
                        mViewPagerCarousel?.setCurrentItem(mViewPagerCarousel?.currentItem!! + 1)
                    }
                }
            }
            R.id.btn_previous -> {
                if (mViewPagerCarousel != null) {
                    if (mViewPagerCarousel?.currentItem!! > 0) {
                        mViewPagerCarousel?.setCurrentItem(mViewPagerCarousel?.currentItem!! - 1)
                    }
                }
            }
            R.id.txt_deadline -> {
                // The current text seeds the picker, which allows no date before now. The picked
                // month is zero-based, so one is added before it is shown.
                var deadline = if (mTxtDeadline?.text == null) {
                    null
                } else {
                    mTxtDeadline?.text.toString()
                }
                val dpDialog = DatePickerFragment()
                dpDialog.setDateOfBirth(deadline)
                dpDialog.setMinDate(System.currentTimeMillis())

                dpDialog.setOnDateSetListener(object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
                        mTxtDeadline?.setText(getString(R.string.format_date_of_birth, day, month + 1, year))
                    }
                })

                val supportFragmentManager: FragmentManager? = if (activity != null) {
                    activity!!.supportFragmentManager
                } else {
                    null
                }
                dpDialog.show(supportFragmentManager, "")
            }
            R.id.btn_fundraise -> {
                onCreateFundraisingPage()
            }
            // Confirming deletes only when the page has an id. The positive button gets the error
            // colour in the show listener, because the dialog's buttons exist only once it is
            // shown.
            R.id.text_delete -> {
                val dialog = Utils.buildAlertDialog(
                        activity!!,
                        resources.getString(R.string.text_delete_fundraising_page),
                        resources.getString(R.string.text_delete_fundraising_page_warning, mFundraisingCampaign?.name))
                        .setNegativeButton(R.string.button_cancel, DialogInterface.OnClickListener { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        })
                        .setPositiveButton(R.string.button_delete, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                mFundraisingProfile?.id?.let {
                                    deleteFundraisingPage(it)
                                }
                            }
                        }).create()

                dialog.setOnShowListener {
                    val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.setTextColor(ContextCompat.getColor(activity!!, R.color.colorError))
                }
                dialog.show()
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Only page selection matters here; the scroll callbacks are empty.
     */
    override fun onPageSelected(position: Int) {
        updateCarouselArrows(position)
    }

    /**
     * Individuals take their name from the stored user and their photo from the account. Teams
     * load the team's cover image as the photo, and nothing loads without a team id.
     */
    private fun getProfilePhoto() {
        if (mProfileType == Const.FundraiseProfileType.INDIVIDUAL) {
            val user = PrefUtils.getUser()
            mTxtProfile?.text = Utils.getProfileName(user?.firstName, user?.lastName)
            getAccountProfilePhoto()
        } else {
            mTeamId?.let { teamId ->
                getTeamProfilePhoto(teamId)
            }
        }
    }

    private fun getAccountProfilePhoto() {
        // timer(0) emits one tick, so progress turns on in doOnNext before the single request in
        // flatMap, and completion or error turns it off. Errors on this path are not shown to the
        // user.
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.getProfilePhoto() }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showProgress(false)
                }, onComplete = {
                    showProgress(false)
                }, onNext = { user ->
                    updateProfilePhoto(user?.profilePhotoUrl)
                    updateToolbarProfileImage(user?.profilePhotoUrl)
                }))
    }

    /**
     * In edit mode the change link stays visible only when the stored supporter id equals the team
     * owner's id. A missing body leaves an owner id of null, which matches only a null supporter
     * id.
     */
    private fun getTeamProfilePhoto(teamId: String) {
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(TeamProfilePhotoRequest(teamId))
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                }, onComplete = {
                    showProgress(false)
                }, onNext = { response ->
                    val model = response.body()
                    updateProfilePhoto(model?.coverImageUrl)

                    if (mEditMode) {
                        if (PrefUtils.getSupporterId() == model?.owner?.id) {
                            mTxtChangeProfile?.visibility = View.VISIBLE
                        } else {
                            mTxtChangeProfile?.visibility = View.GONE
                        }
                    }
                }))
    }

    private fun uploadProfilePhoto(image: File?) {
        if (image == null || !image.exists()) {
            return
        }

        val requestFile = RequestBody.create(MediaType.parse("image/*"), image)

        val body = MultipartBody.Part.createFormData("image", image.name, requestFile)

        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.uploadProfilePhoto(body) }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                }, onComplete = {
                    showProgress(false)
                }, onNext = { user ->
                    updateProfilePhoto(user?.profilePhotoUrl)
                    updateToolbarProfileImage(user?.profilePhotoUrl)
                }))

    }

    /**
     * Builds the new page from the form and calls createFundraisingPage once, with a cover file
     * part or without one.
     */
    private fun onCreateFundraisingPage() {
        mBtnCreate?.startAnimation()

        var body: MultipartBody.Part? = null

        val profile = FundraisingProfile()
        profile.campaignCode = mFundraisingCampaign?.code
        // Strips the currency symbol and grouping commas before parsing, so "$1,250.00" becomes
        // 1250.0. An empty goal is sent as 0.
        profile.goal = mTxtGoal?.text.toString().replace("[$,]".toRegex(), "").toDoubleOrNull() ?: 0.0
        profile.missionStatement = mTxtMission?.text.toString()
        profile.teamId = mTeamId
        profile.profileType = mProfileType
        // The guardian email is sent only in create mode and only when the under-age box is
        // ticked.
        if (!mEditMode) {
            val btnUnderAgeCheck: CheckBox? = getView()!!.findViewById(R.id.btnUnderAgeCheck)
            if (btnUnderAgeCheck!!.isChecked) {
                val txtGuardian: AutoCompleteTextView = getView()!!.findViewById(R.id.txtGuardianEmail)
                profile.guardianEmailAddress = txtGuardian.text.toString()
            }
        }

        // The shown deadline is parsed in the device zone, moved to 23:59:59 that day and written
        // in GMT. For example, in a zone 12 hours ahead of GMT, the 10th at 23:59:59 local is sent
        // as the 10th at 11:59:59 GMT.
        val dateFormatServer = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SERVER)
        dateFormatServer.timeZone = TimeZone.getTimeZone("GMT")
        val dateFormat = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SIMPLE)
        val date = dateFormat.parse(mTxtDeadline?.text.toString())
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        profile.deadline = dateFormatServer.format(calendar.time)

        // Positions below the campaign's cover count send that cover's URL. A higher position is
        // an added image, so its file is uploaded as the "CoverImage" part. For example, with 3
        // campaign covers and one picked image, index 3 uploads the file.
        if (mViewPagerCarousel?.currentItem!! < (mFundraisingCampaign?.coverImageUrls?.size ?: 0)) {
            profile.coverImageUrl = mFundraisingCampaign?.coverImageUrls?.get(mViewPagerCarousel!!.currentItem)
            createFundraisingPage(body, profile)
        } else {
            var path = mCoverPhotoAdapter!!.getData(mViewPagerCarousel!!.currentItem)

            path = path?.replace("file://","")

            val file = File(path)
            body = MultipartBody.Part.createFormData("CoverImage", file.name,
                    RequestBody.create(MediaType.parse("image/*"), file))

            createFundraisingPage(body, profile)
        }
    }

    private fun onUpdateProfilePage() {
        // Saves only when the page has an id. Goal, mission and deadline are built as in create
        // mode, but no campaign code, team or type is sent.
        mFundraisingProfile?.id?.let { id ->

            showProgress(true)

            var body: MultipartBody.Part? = null
            val profile = FundraisingProfile()
            profile.goal = mTxtGoal?.text.toString().replace("[$,]".toRegex(), "").toDoubleOrNull() ?: 0.0
            profile.missionStatement = mTxtMission?.text.toString()

            val dateFormatServer = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SERVER)
            dateFormatServer.timeZone = TimeZone.getTimeZone("GMT")
            val dateFormat = SimpleDateFormat(Const.DateFormat.DATE_FORMAT_SIMPLE)
            val date = dateFormat.parse(mTxtDeadline?.text.toString())
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            profile.deadline = dateFormatServer.format(calendar.time)

            if (mViewPagerCarousel?.currentItem!! < (mFundraisingCampaign?.coverImageUrls?.size ?: 0)) {
                profile.coverImageUrl = mFundraisingCampaign?.coverImageUrls?.get(mViewPagerCarousel!!.currentItem)
            } else {
                // An added position that still holds the page's saved cover URL sends that URL
                // back instead of uploading it. Only a newly picked image becomes a file part.
                if (mCoverPhotoAdapter!!.getData(mViewPagerCarousel!!.currentItem)
                        == mFundraisingProfile!!.coverImageUrl) {
                    profile.coverImageUrl = mFundraisingProfile?.coverImageUrl
                } else {
                    var path = mCoverPhotoAdapter!!.getData(mViewPagerCarousel!!.currentItem)
                    path = path?.replace("file://","")
                    val file = File(path)
                    body = MultipartBody.Part.createFormData("CoverImage", file.name,
                            RequestBody.create(MediaType.parse("image/*"), file))
                }
            }
            updateFundraisingPage(id, body, profile)
        }
    }

    /**
     * The create request and the FetchCreatedFundraisingPage step run in turn. A response without
     * success becomes an HttpException, so it reaches onError and is shown. On success the
     * returned page gets this campaign attached before the invite/share screen replaces this one.
     */
    private fun createFundraisingPage(filePart: MultipartBody.Part?, profile: FundraisingProfile) {
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { mBtnCreate?.startAnimation() }
                .flatMap(CreateFundraisingPageRequest(filePart, profile))
                .flatMap(FetchCreatedFundraisingPage)
                .flatMap { response: Response<FundraisingProfile> ->
                    if (response.isSuccessful) Observable.just(response)
                    else Observable.error<Response<FundraisingProfile>>(HttpException(response))
                }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    mBtnCreate?.stopAnimation()
                }, onComplete = {
                    mBtnCreate?.stopAnimation()
                }, onNext = { response ->
                    val fundraisingProfile = response.body()
                    fundraisingProfile?.campaign = mFundraisingCampaign
                    replaceFragment(FundraisingInviteShareFragment.newInstance(fundraisingProfile), "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }))
    }

    /**
     * After the delete succeeds, the target fragment receives RESULT_OK with null data and this
     * screen pops.
     */
    private fun deleteFundraisingPage(id: String) {
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(DeleteFundraisingPageRequest(id))
                .flatMap(DeleteFundraisingPageResult)
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                }, onComplete = {
                    showProgress(false)
                }, onNext = {
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
                    popBackStack()
                }))
    }

    /**
     * UpdateFundraisingPageRequest and then UpdateFundraisingPageResult run in turn. Progress
     * shows for the whole chain, and errors are parsed and shown.
     */
    private fun updateFundraisingPage(id: String, filePart: MultipartBody.Part?, profile: FundraisingProfile) {
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(UpdateFundraisingPageRequest(id, filePart, profile))
                .flatMap(UpdateFundraisingPageResult)
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                }, onComplete = {
                    showProgress(false)
                }, onNext = {
                    // Data tells the detail the page was saved; null (as after a delete) means gone.
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent())
                    popBackStack()
                }))
    }

    /**
     * The team types are loaded first and passed with the page's team to the team settings screen.
     * That screen reports back to this fragment under REQ_TEAM_SETTING.
     */
    private fun getTeamDetails() {
        addDisposable(Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.getTeamTypes() }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                }, onComplete = {
                    showProgress(false)
                }, onNext = { response ->
                    val fragment = FundraisingCreateTeamFragment.newInstance(mFundraisingProfile?.team, response.body())
                    fragment.setTargetFragment(this, Const.Requests.REQ_TEAM_SETTING)
                    replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }))
    }

    private fun updateProfilePhoto(profilePhotoUrl: String?) {
        if (!TextUtils.isEmpty(profilePhotoUrl)) {
            var photoUrl: String? = profilePhotoUrl
            if (profilePhotoUrl != null && !profilePhotoUrl.contains("http"))
                photoUrl = "https://" + profilePhotoUrl
            Picasso.with(activity).load(photoUrl).transform(CircleTransform()).into(mImgProfile)
        }
    }

    /**
     * The CAMERA permission is checked first. When it is missing, the answer comes to
     * onRequestPermissionsResult under the cover request code, which then opens the picker.
     */
    private fun onUploadCoverImage() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            onCoverEdit()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA),
                    Const.Requests.REQ_IMG_PICKER_COVER)
        }
    }

    /**
     * Opens a single-image picker. Its result comes back to onActivityResult with
     * REQ_IMG_PICKER_COVER.
     */
    private fun onCoverEdit() {
        ImagePicker.create(this)
                .returnAfterFirst(false)
                .single()
                .start(Const.Requests.REQ_IMG_PICKER_COVER)
    }

    /**
     * Follows the same permission path as covers, but under the profile request code.
     */
    private fun onChangeProfile() {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            onProfileEdit()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), Const.Requests.REQ_IMG_PICKER_PROFILE)
        }
    }

    private fun onProfileEdit() {
        ImagePicker.create(this)
                .returnAfterFirst(false)
                .single()
                .start(Const.Requests.REQ_IMG_PICKER_PROFILE)
    }

    /**
     * Called when the goal field's done action fires, when its focus changes and when the
     * background is tapped. Each call rewrites the field in currency format.
     */
    private fun validateGoal() {
        var goal: Double? = mTxtGoal?.text.toString().replace("[$,]".toRegex(), "").toDoubleOrNull() ?: 0.0
        // Elvis binds tighter than "<", so the goal is compared with goalMinimum, or with 0.0 when
        // there is no campaign. For example, "$12" against a minimum of 50 is raised to 50 and
        // reformatted, and an empty goal counts as 0.
        if (goal!! < mFundraisingCampaign?.goalMinimum ?: 0.0) {
            goal = mFundraisingCampaign?.goalMinimum
        }
        mTxtGoal?.setText(Utils.getCurrencyFormat(goal))
    }

    /**
     * Previous is enabled above index 0 and next below the last index. A null position counts as
     * 0.
     */
    private fun updateCarouselArrows(position: Int?) {
        if (mViewPagerCarousel != null) {
            mImgPrevious?.isEnabled = position ?: 0 > 0
            mImgNext?.isEnabled = (position ?: 0) < (mCoverPhotoAdapter?.count ?: 0) - 1
        }
    }

    /**
     * Individual pages get profile-picture wording and team pages get team-logo wording for the
     * same four labels.
     */
    private fun updateLabels() {
        if (mProfileType == Const.FundraiseProfileType.INDIVIDUAL) {
            mTxtChangeProfile?.setText(R.string.text_change_profile_picture)
            mRootView?.findViewById<TextView>(R.id.text_profile_picture)?.setText(R.string.text_profile_picture)
            mRootView?.findViewById<TextView>(R.id.text_cover_photo)?.setText(R.string.text_choose_cover_photo)
            mRootView?.findViewById<TextView>(R.id.text_page_details)?.setText(R.string.text_fundraising_page_details)
        } else {
            mTxtChangeProfile?.setText(R.string.text_team_change_profile_picture)
            mRootView?.findViewById<TextView>(R.id.text_profile_picture)?.setText(R.string.text_team_logo)
            mRootView?.findViewById<TextView>(R.id.text_cover_photo)?.setText(R.string.text_team_choose_cover_photo)
            mRootView?.findViewById<TextView>(R.id.text_page_details)?.setText(R.string.text_team_fundraising_page_details)
        }
    }
}
