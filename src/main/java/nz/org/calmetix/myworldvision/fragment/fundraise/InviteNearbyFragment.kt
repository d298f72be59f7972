/*
 * Lists nearby devices and sends a chosen one an invitation built from the signed-in user and a
 * fundraising profile. The profile comes from the fragment arguments. Discovery through
 * NearbyConnectionsManager fills the adapter with found endpoints. Tapping a row connects to that
 * endpoint, turns an InviteNearby into JSON and sends it. Discovery needs permissions first: when
 * they are missing it requests them, and it starts discovering only once no result is denied.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.Nearby.Endpoint
import nz.org.calmetix.myworldvision.Nearby.NearbyConnectionsManager
import nz.org.calmetix.myworldvision.adapter.BaseListAdapter
import nz.org.calmetix.myworldvision.adapter.NearbyAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.InviteNearby
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils

class InviteNearbyFragment : BaseFragment(), TextWatcher, BaseListAdapter.OnItemClickedListener {

    companion object {

        /**
         * Stores the profile under Const.Keys.KEY_DATA; a null profile is stored as is and
         * onCreate then reads it back as null.
         */
        fun newInstance(fundraisingProfile: FundraisingProfile?): BaseFragment {
            val bundle = Bundle().apply {
                putSerializable(Const.Keys.KEY_DATA, fundraisingProfile)
            }
            return InviteNearbyFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Set once in onCreate; when the arguments hold no FundraisingProfile it stays null, and the
     * invite's fundraiseType and url are then null as well.
     */
    private var mFundraisingProfile: FundraisingProfile? = null
    private var mTxtSearch: EditText? = null
    private var mSearchString: String = ""
    private var mNearbyList: RecyclerView? = null
    private var mNearbyAdapter: NearbyAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFundraisingProfile = arguments?.getSerializable(Const.Keys.KEY_DATA) as? FundraisingProfile
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only on the first call and kept, so listeners, adapter and layout
        // manager are set up once per fragment instance and later calls return the same view.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_invite_nearby, container, false)
            // Tapping the background hides the keyboard opened by the search field.
            mRootView?.findViewById<LinearLayout>(R.id.background)?.setOnClickAction {
                Utils.hideKeyboard(mTxtSearch)
            }
            mTxtSearch = mRootView?.findViewById<EditText>(R.id.search)
            mTxtSearch?.addTextChangedListener(this)
            // activity!! throws if the fragment is not attached when the view is first built.
            mNearbyAdapter = NearbyAdapter(activity!!).apply {
                setOnItemClickedListener(this@InviteNearbyFragment)
            }
            mNearbyList = mRootView?.findViewById<RecyclerView>(R.id.nearby_list)
            mNearbyList?.run {
                layoutManager = LinearLayoutManager(activity)
            }
            mNearbyList?.adapter = mNearbyAdapter
        }
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.text_invite_nearby))

        // Discovery starts each time the view is created, is stopped in onPause and starts again
        // in onResume, when it is not already running and the permissions are granted.
        startDiscovering()
    }

    override fun onPause() {
        super.onPause()
        NearbyConnectionsManager.stopDiscovering(activity!!)
    }

    override fun onResume() {
        super.onResume()
        // Missing permissions are not requested here; only startDiscovering asks for them, from
        // onViewCreated or after a permission result.
        if (!NearbyConnectionsManager.isDiscovering() && NearbyConnectionsManager.hasPermissions(activity!!)) startDiscovering()
    }

    override fun showProgress(show: Boolean) {
        // Does nothing once the screen is finishing; otherwise the visibility change is posted
        // through postAction.
        if (isFinishing) {
            return
        }
        postAction { mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE }
    }


    /**
     * Every row click invites the endpoint at that position; the data and action arguments are
     * ignored.
     */
    override fun onItemClicked(position: Int, data: Any?, action: Runnable?) {
        inviteNearby(position)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        mSearchString = s.toString()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A single denied result shows the warning and returns before super is called; an empty
        // grantResults array denies nothing, so discovery starts.
        if (requestCode == Const.Requests.REQ_PERMISSION) {
            grantResults.forEach {
                if (it == PackageManager.PERMISSION_DENIED) {
                    showWarning(resources.getString(R.string.text_permission_denied))
                    return
                }
            }
            startDiscovering()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The item at the position is used only if it is an Endpoint; any other item or a missing
     * adapter does nothing and shows no progress.
     */
    private fun inviteNearby(position: Int) {
        mNearbyAdapter?.getItem(position)?.run {
            (this as? Endpoint)?.run {
                showProgress(true)
                // The first callback builds the invite and sends it, leaving progress visible
                // until sending completes; the second callback only hides the progress indicator.
                NearbyConnectionsManager.connectToEndpoint(activity!!, this, {
                    val user = PrefUtils.getUser()
                    val nearby = InviteNearby().apply {
                        firstName = user?.firstName
                        lastName = user?.lastName
                        fundraiseType = mFundraisingProfile?.profileType
                        // Team profiles share their join link, others the donation link
                        url = if (mFundraisingProfile?.profileType == Const.FundraiseProfileType.TEAM) mFundraisingProfile?.joinUrl else mFundraisingProfile?.donorUrl
                    }
                    sendInviteNearby(this, nearby)
                }, {
                    showProgress(false)
                })
            }

        }
    }

    /**
     * Gson turns the invite into a JSON string that is sent to endpoint.id. The application
     * context is used for sending and disconnecting, so these calls do not need the fragment's
     * activity.
     */
    fun sendInviteNearby(endpoint: Endpoint, data: InviteNearby?) {
        try {
            val gson: Gson = GsonBuilder().create()
            val jsonData = gson.toJson(data)
            // The progress indicator stays visible until the send callback runs. That callback
            // disconnects from the endpoint before showing the success dialog, which is left out
            // once the screen has been left.
            NearbyConnectionsManager.sendMessage(AppApplication.application, jsonData, endpoint.id, {
                NearbyConnectionsManager.disconnect(AppApplication.application, endpoint)
                showProgress(false)
                Utils.buildAlertDialog(activity ?: return@sendMessage, R.string.message_success_invite_nearby_title, R.string.message_success_invite_nearby)
                        .setPositiveButton(R.string.button_ok
                        ) { d, _ -> d.dismiss() }
                        .show()
            })
        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
        }

    }

    private fun startDiscovering() {
        // activity!! throws if the fragment is detached; the permission check must pass before
        // discovery can start.
        if (NearbyConnectionsManager.hasPermissions(activity!!)) {
            // The first two callbacks do nothing. Each discovery update replaces the adapter data
            // with every value of the discovered map, so rows reflect the current map rather than
            // accumulating.
            NearbyConnectionsManager.startDiscovering(activity!!, {}, {}, { discoveredEndpoints ->
                mNearbyAdapter?.run {
                    setData(discoveredEndpoints.values.toTypedArray())
                }
            })
        } else {
            // The answer arrives in onRequestPermissionsResult under
            // Const.Requests.REQ_PERMISSION, which calls this method again when nothing is denied.
            requestPermissions(NearbyConnectionsManager.REQUIRED_PERMISSIONS, Const.Requests.REQ_PERMISSION)
        }
    }

}
