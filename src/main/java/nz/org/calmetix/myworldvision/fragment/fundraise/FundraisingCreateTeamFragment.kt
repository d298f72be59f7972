/*
 * Shows a form that either creates a new fundraising team or edits an existing team's name and
 * cover image. Which mode runs is fixed in onCreate from the target request code, and the
 * arguments come from one of the two newInstance factories. In create mode the next button runs
 * onCreateTeam, which builds the request and calls createTeam; createTeam posts the team, loads
 * its campaigns and replaces this screen with FundraisingCauseFragment. In edit mode the toolbar
 * confirm item runs updateTeam, which sends the result back to the target fragment and pops the
 * back stack. Both modes share the picked image path that onProfile, the permission callback and
 * onActivityResult fill in.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.esafirm.imagepicker.features.ImagePicker
import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.io.File
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.adapter.HighlightArrayAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.TeamTypes
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.Utils
import nz.org.calmetix.myworldvision.widget.ActivityButton

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.HttpException

/**
 * Listens to its own spinner so that every selection is copied into the adapter's highlight.
 */
class FundraisingCreateTeamFragment : BaseFragment(), AdapterView.OnItemSelectedListener {

    private var mTxtTeamName: AutoCompleteTextView? = null

    /**
     * Spinner position i maps to element i of this list, so its order must match the spinner's
     * name array.
     */
    private var mTeamTypes: ArrayList<TeamTypes>? = null
    private var mSpinner: Spinner? = null
    private var mSpinnerAdapter: HighlightArrayAdapter? = null
    private var mImgProfile: ImageView? = null
    /**
     * Path returned by the image picker; it stays null until an image is picked, and while it is
     * null no image part is uploaded.
     */
    private var mProfileImagePath: String? = null
    /**
     * Team being edited; it is null in create mode.
     */
    private var mFundraisingTeam: FundraisingTeam? = null
    private var mEditMode = false
    private var mDefaultTeamName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle: Bundle? = arguments
        // The safe cast gives null when the key is missing or holds another type, which leads to
        // create-mode defaults.
        mFundraisingTeam = bundle?.getSerializable(Const.Keys.KEY_DATA) as? FundraisingTeam

        mDefaultTeamName = mFundraisingTeam?.name
        // The default-name argument is read only when no team was passed; a passed team with a
        // null name leaves the field empty.
        if (mFundraisingTeam == null) {
            mDefaultTeamName = bundle?.getString(Const.Keys.KEY_FUNDRAISE_TEAM_DEFAULT_NAME)
        }
        // Unchecked cast: the element type of the stored list is not verified here.
        mTeamTypes = arguments?.getSerializable(Const.Keys.KEY_FUNDRAISE_TEAM_TYPES) as? ArrayList<TeamTypes>

        // Edit mode depends only on the target request code, so the caller must set this
        // fragment's target with REQ_TEAM_SETTING; the team argument alone does not enable it.
        mEditMode = targetRequestCode == Const.Requests.REQ_TEAM_SETTING
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated and wired only once, and later calls return the same mRootView, so
        // field text and spinner state survive returning from the back stack.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fundraise_create_team, container, false)

            mRootView?.findViewById<LinearLayout>(R.id.background)?.setOnClickAction { Utils.hideKeyboard(mTxtTeamName) }

            mImgProfile = mRootView?.findViewById<ImageView>(R.id.img_profile)
            mRootView?.findViewById<ImageView>(R.id.img_profile)?.setOnClickAction { onProfile() }
            mRootView?.findViewById<FrameLayout>(R.id.img_profile_edit)?.setOnClickAction { onProfile() }
            // Shows the existing cover in edit mode; in create mode the URL is null and nothing
            // loads.
            updateProfilePhoto(mFundraisingTeam?.coverImageUrl)

            mSpinner = mRootView?.findViewById<Spinner>(R.id.team_type_spinner)

            // Null names are kept as entries so that positions still line up with mTeamTypes.
            val teamTypeNames = ArrayList<String?>()
            mTeamTypes?.forEach { teamTypeNames.add(it.name) }

            mSpinnerAdapter = HighlightArrayAdapter(activity!!, android.R.layout.simple_spinner_item, teamTypeNames.toTypedArray())
            mSpinnerAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Highlights the first entry to match the spinner's default position 0.
            mSpinnerAdapter?.setSelection(0)
            mSpinner?.adapter = mSpinnerAdapter
            mSpinner?.onItemSelectedListener = this

            mTxtTeamName = mRootView?.findViewById<AutoCompleteTextView>(R.id.txt_team_name)
            mTxtTeamName?.setText(mDefaultTeamName)

            if (mEditMode) {
                mRootView?.findViewById<TextView>(R.id.text_team_details)?.visibility = View.GONE
                mRootView?.findViewById<FrameLayout>(R.id.step_indicator)?.visibility = View.GONE
                mRootView?.findViewById<ActivityButton>(R.id.btn_next)?.visibility = View.GONE
                mSpinner?.isEnabled = false
                mSpinner?.isClickable = false
                // The team's type code is resolved to a name and then to a position. If no type
                // code matches, the name is null and the spinner stays at 0, unless some type has
                // a null name.
                val selectedTeamTypeName = mTeamTypes?.firstOrNull { it.code == mFundraisingTeam?.teamTypeCode }?.name
                val index = teamTypeNames.indexOf(selectedTeamTypeName)
                if (index >= 0 && index < teamTypeNames.size) {
                    mSpinnerAdapter?.setSelection(index)
                    mSpinner?.setSelection(index)
                }
                // School and church team names are locked in edit mode
                if (mFundraisingTeam?.teamTypeCode == "School" ||
                        mFundraisingTeam?.teamTypeCode == "Church") {
                    // Turning off clickable and focusable stops editing, and the disabled color
                    // shows the field is locked.
                    mTxtTeamName?.isClickable = false
                    mTxtTeamName?.isFocusable = false
                    mTxtTeamName?.setTextColor(ResourcesCompat.getColor(resources, R.color.colorDisabled, null))
                }

            } else {
                // Only create mode wires the next button; edit mode saves through the toolbar
                // confirm item.
                mRootView?.findViewById<ActivityButton>(R.id.btn_next)?.setOnClickAction { onCreateTeam() }

                // Marks step 1 of the three-step indicator as current by enlarging and bolding its
                // label and hiding the later connector lines.
                val stepText = mRootView?.findViewById<TextView>(R.id.text_step_1)
                stepText?.textSize = 16f
                stepText?.setTypeface(null, Typeface.BOLD)
                mRootView?.findViewById<View>(R.id.line_step_2)?.visibility = View.INVISIBLE
                mRootView?.findViewById<View>(R.id.line_step_3)?.visibility = View.INVISIBLE
            }
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both modes enable the up button; edit mode then replaces its handler and icon.
        setDisplayHomeAsUpEnabled(true)
        if (mEditMode) {
            setTitle(getString(R.string.text_team_details))
            // This screen swaps the up icon to a close icon, so the handler restores the back icon
            // before popping.
            setDisplayHomeAsUpEnabled(true, View.OnClickListener {
                setHomeAsUpIndicator(R.drawable.ic_back)
                popBackStack()
            })
            setHomeAsUpIndicator(R.drawable.ic_close)
            // The confirm item is the only way to save changes in edit mode.
            setNavigationRightItem(R.drawable.btn_confirm_item, View.OnClickListener { updateTeam() })

        } else {
            setTitle(getString(R.string.title_create_team))
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onPause() {
        super.onPause()
        Utils.hideKeyboard(mTxtTeamName)
    }

    override fun showProgress(show: Boolean) {
        // Skips the update once the host is finishing; otherwise the visibility change is posted
        // instead of applied directly.
        if (isFinishing) {
            return
        }
        postAction { mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only picker results are handled here; every result still reaches super afterwards.
        if (resultCode == Activity.RESULT_OK && requestCode == Const.Requests.REQ_IMG_PICKER_PROFILE) {
            val images = ImagePicker.getImages(data)
            // Only the first image is used, matching the picker's single mode.
            mProfileImagePath = images?.get(0)?.path
            // The preview shows a copy saved by Utils.saveBitmapFile, while the upload uses the
            // original picker path kept in mProfileImagePath.
            val path = Uri.fromFile(Utils.saveBitmapFile(activity!!, mProfileImagePath))
            updateProfilePhoto(path?.toString())
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Const.Requests.REQ_PERMISSION) {
            // Any denial shows a warning and stops. Since only the camera permission is requested,
            // a grant opens the picker once.
            grantResults.forEach {
                if (it == PackageManager.PERMISSION_DENIED) {
                    showWarning(resources.getString(R.string.text_permission_denied))
                    return
                } else {
                    onProfileEdit()
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Keeps the adapter's highlighted row in step with the spinner's selection.
        mSpinnerAdapter?.setSelection(position)
    }

    private fun onCreateTeam() {
        // The cover image is optional; without a picked path the part stays null.
        var filePart: MultipartBody.Part? = null
        if (mProfileImagePath != null) {
            val profilePhotoFile = File(mProfileImagePath!!.replace("file://", ""))

            filePart = MultipartBody.Part.createFormData(
                    "CoverImage", profilePhotoFile.name,
                    RequestBody.create(MediaType.parse("image/*"), profilePhotoFile))
        }

        val team = FundraisingTeam()
        team.name = mTxtTeamName?.text.toString()
        // The selected position indexes mTeamTypes, and it falls back to 0 when there is no
        // spinner.
        team.teamTypeCode = mTeamTypes?.get(mSpinner?.selectedItemPosition ?: 0)?.code

        createTeam(filePart, team)

        Utils.hideKeyboard(mTxtTeamName)
    }

    private fun onProfile() {
        // The camera permission gates the picker; without it, a request is made and the result
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(activity!!,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            onProfileEdit()

        } else {
            requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    Const.Requests.REQ_PERMISSION)
        }

        Utils.hideKeyboard(mTxtTeamName)
    }

    private fun onProfileEdit() {
        // The picker's result returns through onActivityResult under REQ_IMG_PICKER_PROFILE.
        ImagePicker.create(this)
                .returnAfterFirst(false)
                .single()
                .start(Const.Requests.REQ_IMG_PICKER_PROFILE)
    }

    private fun createTeam(filePart: MultipartBody.Part?, team: FundraisingTeam) {
        // timer(0) emits once at once, so showing progress and making the call both happen inside
        // the chain whose threads mySchedulers sets.
        val obTeam = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.createTeam(filePart, team) }
                .flatMap {
                    // A successful create copies the new id into team, then chains a campaign
                    // lookup for that id. A failed response becomes an HttpException so that the
                    // error handler can parse it.
                    if (it.isSuccessful) {
                        team.id = it.body()?.id
                        NetworkClient.apiService.getFundraisingCampaigns(team.id, false)

                    } else {
                        Observable.error(HttpException(it))
                    }
                }
                .compose(NetworkClient.mySchedulers())

        // The subscription is registered with addDisposable. Progress is hidden on error and on
        // completion, and the next screen opens from onNext.
        addDisposable(obTeam.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    replaceFragment(FundraisingCauseFragment.newInstance(it.body(), team, Const.FundraiseProfileType.TEAM, Const.SearchTeamType.ORGANISER),
                            "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
                }
        ))
    }

    private fun updateTeam() {
        // Without an id there is nothing to update, so the call returns before showing progress.
        val teamId = mFundraisingTeam?.id
        if (teamId == null) {
            return
        }

        showProgress(true)

        var filePart: MultipartBody.Part? = null
        if (mProfileImagePath != null) {
            val profilePhotoFile = File(mProfileImagePath!!.replace("file://", ""))

            filePart = MultipartBody.Part.createFormData(
                    "CoverImage", profilePhotoFile.name,
                    RequestBody.create(MediaType.parse("image/*"), profilePhotoFile))
        }

        val team = FundraisingTeam()
        // Only the name is sent, since the type spinner is disabled in edit mode.
        team.name = mTxtTeamName?.text.toString()

        val obTeam = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap { NetworkClient.apiService.updateTeam(teamId, filePart, team) }
                .flatMap {
                    // A successful response is passed on unchanged; a failed one becomes an
                    // HttpException for ErrorResponse.parseError.
                    if (it.isSuccessful) {
                        Observable.just(it)

                    } else {
                        Observable.error(HttpException(it))
                    }
                }
                .compose(NetworkClient.mySchedulers())

        // On success the edited team, which holds only the name, is delivered to the target
        // fragment's onActivityResult with RESULT_OK before the back stack is popped.
        addDisposable(obTeam.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                },
                onComplete = {
                    showProgress(false)
                },
                onNext = {
                    val intent = Intent(activity, TeamSettingsFragment::class.java)
                    intent.putExtra(Const.Keys.KEY_DATA, team)
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)

                    popBackStack()
                }
        ))
    }

    private fun updateProfilePhoto(profilePhotoUrl: String?) {
        // Null or empty URLs are ignored, which leaves the current image in place.
        if (!TextUtils.isEmpty(profilePhotoUrl)) {
            Picasso.with(activity)
                    .load(profilePhotoUrl)
                    .transform(CircleTransform())
                    .into(mImgProfile)
        }
    }

    companion object {

        /**
         * Create-mode factory: it sets no KEY_DATA, so onCreate falls back to the default name.
         */
        fun newInstance(defaultTeamName: String?, teamTypes: List<TeamTypes>?): BaseFragment {

            val args = Bundle()
            args.putString(Const.Keys.KEY_FUNDRAISE_TEAM_DEFAULT_NAME, defaultTeamName)
            if (teamTypes != null) {
                // The list is copied into an ArrayList because the bundle stores it as a
                // Serializable.
                args.putSerializable(Const.Keys.KEY_FUNDRAISE_TEAM_TYPES, ArrayList(teamTypes))

            }

            val fragment = FundraisingCreateTeamFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Passes the team for editing, but edit mode also needs the target request code set by the
         * caller.
         */
        fun newInstance(fundraisingTeam: FundraisingTeam?, teamTypes: List<TeamTypes>?): BaseFragment {

            val args = Bundle()
            args.putSerializable(Const.Keys.KEY_DATA, fundraisingTeam)
            if (teamTypes != null) {
                args.putSerializable(Const.Keys.KEY_FUNDRAISE_TEAM_TYPES, ArrayList(teamTypes))
            }

            val fragment = FundraisingCreateTeamFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
