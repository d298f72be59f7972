/*
 * Shows the invite and share step for a fundraising profile passed in the arguments bundle: three
 * rows plus a finish button. The profile is read once in onCreate, then either handed to the
 * contacts, nearby or detail screens or turned into a share message. Inviting contacts first
 * checks READ_CONTACTS, and onRequestPermissionsResult re-enters the invite once it is granted.
 * The fragment is a back listener only between onResume and onPause, and both Back and the up
 * arrow call backToStart.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.widget.ActivityButton

class FundraisingInviteShareFragment : BaseFragment(), BaseFragment.OnBackListener {
    companion object {
        /**
         * The profile is stored in the arguments, which Android keeps when it recreates the
         * fragment. A null profile is stored as well.
         */
        fun newInstance(fundraisingProfile: FundraisingProfile?): BaseFragment {
            val args = Bundle().apply {
                putSerializable(Const.Keys.KEY_DATA, fundraisingProfile)
            }

            return FundraisingInviteShareFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Stays null if no profile was passed or the stored value is not a FundraisingProfile. Every
     * use goes through safe calls or hands it on as is.
     */
    private var mFundraisingProfile: FundraisingProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFundraisingProfile = arguments?.getSerializable(Const.Keys.KEY_DATA) as? FundraisingProfile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated and wired only once and then reused, so coming back here does not
        // attach click handlers a second time. The back listener is added again in onResume.
        if (null == mRootView) {
            mRootView = inflater.inflate(R.layout.fragment_invite_share, container, false)

            // Each row gets its icon, label and tap action from setupProfileItem, and a row
            // missing from the layout is skipped.
            setupProfileItem(mRootView?.findViewById(R.id.invite_contacts), R.drawable.ic_contacts_0, R.string.text_invite_contacts) {
                onInviteContacts()
            }

            setupProfileItem(mRootView?.findViewById(R.id.invite_nearby), R.drawable.ic_location_0, R.string.text_invite_nearby) {
                onInviteNearby()
            }

            setupProfileItem(mRootView?.findViewById(R.id.share), R.drawable.ic_share_0, R.string.text_share) {
                onShare()
            }

            mRootView?.findViewById<ActivityButton>(R.id.btn_finish)?.let { btnFinish ->
                btnFinish.setOnClickAction {
                    onFinish()
                }
            }

            addOnBackListener(this)
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Unlike the one-time wiring, this runs each time the reused view is attached, so the
        // title and up arrow are set again every time.
        setDisplayHomeAsUpEnabled(true, View.OnClickListener { backToStart() })
        setTitle(getString(R.string.title_invite_share))
    }

    override fun onPause() {
        super.onPause()
        // Removed while paused, so Back reaches this fragment only while it is resumed.
        removeOnBackListener(this)
    }

    override fun onResume() {
        super.onResume()
        addOnBackListener(this)
    }

    override fun showProgress(show: Boolean) {
        // Nothing is posted once the fragment is finishing. Otherwise the indicator's visibility
        // change goes through postAction.
        if (isFinishing) {
            return
        }
        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Returning true marks the Back press as handled after backToStart runs.
     */
    override fun onBackPressed(): Boolean {
        backToStart()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Fills one row: the icon is set and made visible, the label is set, and the whole row runs
     * action on tap. Every row must hold views with the ids img_icon and txt_label, and a null
     * itemView skips everything.
     */
    private fun setupProfileItem(itemView: View?, @DrawableRes drawable: Int, @StringRes label: Int, action: (View) -> Unit) {
        itemView?.findViewById<ImageView>(R.id.img_icon)?.let {
            it.setImageResource(drawable)
            it.visibility = View.VISIBLE
        }

        itemView?.findViewById<TextView>(R.id.txt_label)?.setText(label)
        itemView?.setOnClickAction(action)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only REQ_PERMISSION is handled. Every request code still reaches super afterwards.
        if (requestCode == Const.Requests.REQ_PERMISSION) {
            // As on the page overview: a denied entry shows the warning, a granted one opens the
            // contacts.
            for (grantResult in grantResults) {
                // Only READ_CONTACTS is requested, so [PERMISSION_GRANTED] calls onInviteContacts
                // once, which now passes its check. An empty array, as when the request is
                // interrupted, does nothing.
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    showWarning(resources.getString(R.string.text_permission_denied))
                    return
                } else {
                    onInviteContacts()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onInviteContacts() {
        // The contacts screen reads the address book, so its permission is asked for first.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The invite stops here, and onRequestPermissionsResult calls this method again once
            // the permission is granted.
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), Const.Requests.REQ_PERMISSION)
            return
        }
        // The profile, possibly null, goes to the contacts screen with the same fade transition
        // used by the nearby and finish actions.
        replaceFragment(InviteContactsFragment.newInstance(mFundraisingProfile),
                "",
                FragmentTransaction.TRANSIT_ENTER_MASK or FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                false)
    }

    private fun onInviteNearby() {
        replaceFragment(InviteNearbyFragment.newInstance(mFundraisingProfile),
                "",
                FragmentTransaction.TRANSIT_ENTER_MASK or FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                false)
    }

    private fun onShare() {
        // Team profiles use the campaign's member share message and others the donor one, followed
        // by a space and supportSomeoneUrl. Message M and url U give "M U", and a null part is
        // written as the text null.
        val message = if (mFundraisingProfile?.profileType == Const.FundraiseProfileType.TEAM) {
            "${mFundraisingProfile?.campaign?.defaultMemberShareMessage} ${mFundraisingProfile?.supportSomeoneUrl}"
        } else {
            "${mFundraisingProfile?.campaign?.defaultDonorShareMessage} ${mFundraisingProfile?.supportSomeoneUrl}"
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_TEXT, message)
            type = "text/plain"
        }

        // The chooser opens only if some app can take a plain-text send; otherwise the tap does
        // nothing.
        if (shareIntent.resolveActivity(activity?.packageManager) != null) {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share)))
        }
    }

    private fun onFinish() {
        // The detail screen gets this fragment as its target. Its request code tells team profiles
        // from personal ones, so it can report back here with that code.
        replaceFragment(MyFundraisingDetailFragment.newInstance(mFundraisingProfile, true).apply {
            if (mFundraisingProfile?.profileType == Const.FundraiseProfileType.TEAM) {
                setTargetFragment(this@FundraisingInviteShareFragment, Const.Requests.REQ_TEAM_OVERVIEW)
            } else {
                setTargetFragment(this@FundraisingInviteShareFragment, Const.Requests.REQ_PROFILE_OVERVIEW)
            }
        },
                "",
                FragmentTransaction.TRANSIT_ENTER_MASK or FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                false)
    }
}
