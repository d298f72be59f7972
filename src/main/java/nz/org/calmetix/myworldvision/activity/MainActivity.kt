/*
 * Hosts a five-tab screen in which each tab keeps its own stack of fragment tags, so every tab
 * remembers the screens opened inside it. The tab listener detaches the leaving tab's top fragment
 * and re-attaches the arriving one, or builds the arriving tab's root fragment when its stack is
 * empty. Back navigation, the toolbar controls and the add/replace overrides all work on the stack
 * of the selected tab. Firebase dynamic links are turned into bundles, queued in mQueue, and
 * broadcast one at a time once the chosen tab's fragment transaction commits. While the activity
 * is started it advertises over Nearby and shows an invitation dialog for each JSON payload it
 * receives.
 */
package nz.org.calmetix.myworldvision.activity

import android.content.BroadcastReceiver
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.Stack
import java.util.UUID
import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.Nearby.NearbyConnectionsManager
import nz.org.calmetix.myworldvision.fragment.main.FinancialFragment
import nz.org.calmetix.myworldvision.fragment.main.FundraiseFragment
import nz.org.calmetix.myworldvision.fragment.main.ProfileFragment
import nz.org.calmetix.myworldvision.fragment.main.SummaryFragment
import nz.org.calmetix.myworldvision.fragment.main.SupportFragment
import nz.org.calmetix.myworldvision.model.InviteNearby
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.CircleTransform
import nz.org.calmetix.myworldvision.util.PrefUtils
import nz.org.calmetix.myworldvision.util.Utils

class MainActivity : BaseActivity() {
    private var mTabLayout: TabLayout? = null
    private var mToolbar: Toolbar? = null
    private var mSelectedTab: Int = 0
    /**
     * One stack per tab, indexed by tab position. Each stack holds the generated tags of the
     * fragments added to that tab without the fragment back stack, and its top is the fragment on
     * screen.
     */
    private var mBackStacks: MutableList<Stack<String>>? = null
    /**
     * Lets other components switch tabs through a local broadcast carrying the tab index.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
            if (Const.Actions.ACTION_SELECT_TAB.equals(intent.action)) {
                // With no index extra the current tab is used, which reselects it and so returns
                // it to its first screen through onTabReselected.
                val id = intent.getIntExtra(Const.Keys.KEY_TAB_ID, mSelectedTab)
                mTabLayout?.getTabAt(id)?.select()
            }
        }
    }

    /**
     * Deep-link bundles waiting for a tab to be shown, consumed first-in first-out by onCommitted.
     */
    private var mQueue = ArrayList<Bundle>()

    override val containerViewId: Int
        get() = R.id.container

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mToolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        setupToolbar()

        // One stack per tab (0 to 4) must exist before any tab is added, because adding the first
        // tab selects it and fires the listener, which indexes mBackStacks.
        mBackStacks = ArrayList()
        for (i in 0..4) {
            mBackStacks?.add(Stack())
        }

        mTabLayout = findViewById(android.R.id.tabs) as TabLayout?
        mTabLayout?.addOnTabSelectedListener(mOnTabSelectedListener)
        mTabLayout?.addTab(mTabLayout!!.newTab().setCustomView(R.layout.view_tab)
                .setText(R.string.text_summary).setIcon(R.drawable.ic_summary_0)
        )
        mTabLayout?.addTab(mTabLayout!!.newTab().setCustomView(R.layout.view_tab)
                .setText(R.string.text_support).setIcon(R.drawable.ic_support_0)
        )
        mTabLayout?.addTab(mTabLayout!!.newTab().setCustomView(R.layout.view_tab)
                .setText(R.string.text_fundraise).setIcon(R.drawable.ic_fundraise_0)
        )
        mTabLayout?.addTab(mTabLayout!!.newTab().setCustomView(R.layout.view_tab)
                .setText(R.string.text_financial).setIcon(R.drawable.ic_finance_0)
        )
        mTabLayout?.addTab(mTabLayout!!.newTab().setCustomView(R.layout.view_tab)
                .setText(R.string.text_profile).setIcon(R.drawable.ic_profile_0)
        )

        // The receiver is registered here and unregistered in onDestroy.
        val filter = android.content.IntentFilter()
        filter.addAction(Const.Actions.ACTION_SELECT_TAB)
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter)

        val instanceId = FirebaseInstanceId.getInstance()
        AppApplication.registerDeviceToken(instanceId.token)
    }

    override fun onPostCreate(savedInstanceState: android.os.Bundle?, persistentState: android.os.PersistableBundle?) {
        super.onPostCreate(savedInstanceState, persistentState)
    }

    override fun onStart() {
        super.onStart()

        val user = PrefUtils.getUser()
        // The user's first and last name are the name this device advertises under.
        NearbyConnectionsManager.initialize(this, "${user?.firstName} ${user?.lastName}")
        NearbyConnectionsManager.startAdvertising(this, {
        }, {
        }, {
            // The payload bytes are decoded as a string and parsed as a JSON InviteNearby.
            it.asBytes()?.let {
                val decoded = String(it)
                try {
                    val gson = GsonBuilder().create()
                    val nearby = gson.fromJson(decoded, InviteNearby::class.java)
                    val message: String
                    // A TEAM fundraise type gets the team-invitation text; any other type gets the
                    // donation-invitation text.
                    if (nearby?.fundraiseType == Const.FundraiseProfileType.TEAM) {
                        message = getString(R.string.text_format_invite_team, nearby.firstName, nearby.lastName)
                    } else {
                        message = getString(R.string.text_format_invite_donate, nearby.firstName, nearby.lastName)
                    }
                    // OK opens the invitation's url in the external browser, and Cancel only
                    // closes the dialog.
                    Utils.buildAlertDialog(this, "Invitation Received", message)
                            .setNegativeButton(R.string.button_cancel, { _, _ -> })
                            .setPositiveButton(R.string.button_ok, { _, _ ->
                                Utils.openExternalBrowser(this, nearby.url)
                            })
                            .show()
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON is only logged, and no dialog is shown.
                    e.printStackTrace()
                }
            }
        })

        // The profile photo is fetched again on every start.
        getProfilePhoto()
        // Reads any dynamic link carried by the launching intent and routes it through
        // onDeepLinkPage.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener { data ->
                    // The link is handled once: cleared, it is not handled again on a later start.
                    intent.data = null
                    onDeepLinkPage(data)
                }
                .addOnFailureListener {
                }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver)
        NearbyConnectionsManager.stopAdvertising(this)
        super.onDestroy()
    }

    /**
     * Back is handled in this order: first by handleOnBackPressed, then by the fragment manager's
     * back stack (fragments added with addToBackStack), then by the selected tab's own stack.
     * Example: stack [A, B] pops B, A remains, so B is removed and A attached. Stack [A] pops A,
     * leaving it empty, so the activity's default back runs.
     */
    override fun onBackPressed() {
        if (handleOnBackPressed().not()) {
            if (supportFragmentManager.backStackEntryCount > 0) {
                super.onBackPressed()
            } else {
                val backStacks = mBackStacks!![getSelectedTabPosition()]
                val current = backStacks.pop()
                if (backStacks.isEmpty()) {
                    super.onBackPressed()
                } else {
                    popupFragment(backStacks, current)
                }
            }
        }
    }

    /**
     * Returns the selected tab to its root. Example: [A, B, C] pops C, then B, leaving [A]; the
     * transaction removes C and attaches A. B's tag is only dropped from the stack. A stack of one
     * or none is left as is.
     */
    override fun backToStart() {
        val stacks = mBackStacks!![getSelectedTabPosition()]
        if (stacks.size <= 1) {
            return
        }
        val current = stacks.pop()
        while (stacks.size > 1) {
            stacks.pop()
        }
        popupFragment(stacks, current)
    }

    /**
     * Keeps the current screen but drops every tag between it and the root, with no fragment
     * transaction. Example: [A, B, C] becomes [A, C], so the next back goes straight to A. [A]
     * stays [A].
     */
    override fun clearStack() {
        val stacks = mBackStacks!![getSelectedTabPosition()]
        if (stacks.isEmpty()) {
            return
        }
        val current = stacks.pop()
        while (stacks.size > 1) {
            stacks.pop()
        }
        stacks.push(current)
    }

    /**
     * Up mode shows the home button and hides the profile block, the right toolbar item and the
     * tabs. Normal mode reverses all of this and restores the pledge item.
     */
    override fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean, listener: android.view.View.OnClickListener?) {
        val btnHome = mToolbar?.findViewById<android.view.View>(android.R.id.home)
        val profileLayout = mToolbar?.findViewById<android.view.View>(R.id.profile_layout)
        if (showHomeAsUp) {
            btnHome?.setOnClickListener {
                // A caller-supplied listener takes over the home button; without one it falls back
                // to popBackStack.
                if (listener != null) {
                    listener.onClick(btnHome)
                } else {
                    popBackStack()
                }
            }
            btnHome?.visibility = android.view.View.VISIBLE
            profileLayout?.visibility = android.view.View.GONE
            setNavigationRightItem(null, null)
            mTabLayout?.visibility = android.view.View.GONE
        } else {
            btnHome?.setOnClickListener(null)
            btnHome?.visibility = android.view.View.GONE
            profileLayout?.visibility = android.view.View.VISIBLE
            setupToolbar() // the supporter's name may have changed meanwhile
            setNavigationRightItem(R.drawable.ic_pledges_0, android.view.View.OnClickListener {
                onPledge()
            })
            mTabLayout?.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * A null drawable restores the default back arrow.
     */
    override fun setHomeAsUpIndicator(indicator: android.graphics.drawable.Drawable?) {
        val btnHome = mToolbar?.findViewById(android.R.id.home) as ImageView?
        if (indicator != null) {
            btnHome?.setImageDrawable(indicator)
        } else {
            btnHome?.setImageResource(R.drawable.ic_back)
        }
    }

    /**
     * A resource id of 0 restores the default back arrow.
     */
    override fun setHomeAsUpIndicator(resId: Int) {
        val btnHome = mToolbar?.findViewById(android.R.id.home) as ImageView?
        if (resId != 0) {
            btnHome?.setImageResource(resId)
        } else {
            btnHome?.setImageResource(R.drawable.ic_back)
        }
    }

    /**
     * The button is enabled only when a listener is given, so passing null, null blanks and
     * disables it.
     */
    override fun setNavigationRightItem(drawable: android.graphics.drawable.Drawable?, listener: android.view.View.OnClickListener?) {
        val btnRight1 = mToolbar?.findViewById(android.R.id.button1) as ImageView?
        btnRight1?.setImageDrawable(drawable)
        btnRight1?.setOnClickListener(listener)
        btnRight1?.isEnabled = listener != null
    }

    /**
     * Same rule as the drawable overload: with no listener the button is disabled.
     */
    override fun setNavigationRightItem(resId: Int, listener: android.view.View.OnClickListener?) {
        val btnRight = mToolbar?.findViewById(android.R.id.button1) as ImageView?
        btnRight?.setImageResource(resId)
        btnRight?.setOnClickListener(listener)
        btnRight?.isEnabled = listener != null
    }

    override fun setNavigationRightItemEnabled(enabled: Boolean) {
        val btnRight = mToolbar?.findViewById(android.R.id.button1) as ImageView?
        btnRight?.isEnabled = enabled
    }

    override fun setTitle(title: CharSequence?) {
        val txtTitle = mToolbar?.findViewById(R.id.txt_title) as TextView?
        txtTitle?.text = title
    }

    /**
     * A null or empty URL, or a missing image view, loads nothing and leaves the previous image in
     * place.
     */
    override fun updateToolbarProfileImage(profilePhotoUrl: String?) {
        var url = profilePhotoUrl
        val imgProfile = mToolbar?.findViewById(R.id.img_profile) as ImageView?
        if (!TextUtils.isEmpty(url) && imgProfile != null) {
            if (url != null && !url.contains("http")) {
                url = "https://" + url
            }
            Picasso.with(this).load(url).transform(CircleTransform())
                    .into(imgProfile)
        }
    }

    /**
     * A random UUID gives every added fragment a distinct tag, so repeated screens of the same
     * class never collide in findFragmentByTag.
     */
    private fun generateTag(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * The fragment on top of the selected tab's stack, or null while that stack is empty.
     */
    private fun getCurrentFragment(): android.support.v4.app.Fragment? {
        val backStacks = mBackStacks!![getSelectedTabPosition()]
        if (backStacks.isEmpty()) {
            return null
        }
        return supportFragmentManager.findFragmentByTag(backStacks.peek())
    }

    /**
     * Yields -1 when there is no tab layout.
     */
    private fun getSelectedTabPosition(): Int {
        return mTabLayout?.selectedTabPosition ?: -1
    }

    private fun pushBackStack(tag: String?) {
        val backStacks = mBackStacks!![getSelectedTabPosition()]
        backStacks.push(tag)
    }

    /**
     * Ignores the caller's tag: adding and replacing both go through the private replaceFragment,
     * which adds the new fragment on top and only detaches the previous one.
     */
    override fun addFragment(containerId: Int, fragment: android.support.v4.app.Fragment,
                             tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable?) {
        replaceFragment(containerId, fragment, transition, addToBackStack, runnable)
    }

    /**
     * Same path as addFragment, with the caller's tag ignored.
     */
    override fun replaceFragment(containerId: Int, fragment: android.support.v4.app.Fragment,
                                 tag: String?, transition: Int, addToBackStack: Boolean, runnable: Runnable?) {
        replaceFragment(containerId, fragment, transition, addToBackStack, runnable)
    }

    /**
     * Chooses the animations from the transition. Without addToBackStack it detaches the current
     * fragment and pushes the new tag onto the tab's stack. Example: [A] detaches A and becomes
     * [A, B]. With addToBackStack the tab stack is untouched, and back undoes the change through
     * the fragment manager instead.
     */
    private fun replaceFragment(containerId: Int, fragment: android.support.v4.app.Fragment, transition: Int, addToBackStack: Boolean, runnable: Runnable? = null) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (transition == android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE) {
            if (addToBackStack) {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.fade_in, R.anim.push_down_out)
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left,
                        R.anim.slide_in_right, R.anim.slide_out_right)
            }
        } else if (transition == android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            fragmentTransaction.setCustomAnimations(R.anim.push_up_in, R.anim.fade_out,
                    R.anim.fade_in, R.anim.push_down_out)
        }
        val tag = generateTag()
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null)
        } else {
            // This runs before pushBackStack, so the current fragment is still the old top.
            val currentFragment = getCurrentFragment()
            if (currentFragment != null && currentFragment.isDetached.not()) {
                fragmentTransaction.detach(currentFragment)
            }
            pushBackStack(tag)
        }
        fragmentTransaction.add(containerId, fragment, tag)
        if (runnable != null && !addToBackStack) {
            // runOnCommit is used only for transactions that are not added to the back stack; see
            // the comment below for the other case.
            fragmentTransaction.runOnCommit(runnable)
        }
        // commitAllowingStateLoss still commits after the activity's state is saved, at the cost
        // of that change possibly not being restored.
        fragmentTransaction.commitAllowingStateLoss()
        if (runnable != null && addToBackStack) {
            // runOnCommit is refused on a transaction added to the back stack; posted, the
            // runnable runs after the commit.
            postAction(runnable)
        }
    }

    /**
     * Shows a tab again by re-attaching the top of its stack, which onTabUnselected had detached.
     * The runnable runs once the attach is committed.
     */
    private fun replaceFragment(backStack: Stack<String>, runnable: Runnable? = null) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (backStack.isEmpty().not()) {
            fragmentTransaction.attach(supportFragmentManager.findFragmentByTag(backStack.peek())!!)
        }
        if (runnable != null) {
            fragmentTransaction.runOnCommit(runnable)
        }
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Removes the fragment with the given tag and attaches the new top of the stack, sliding
     * right. The tag must still exist in the fragment manager, or the !! throws.
     */
    private fun popupFragment(backStack: Stack<String>, tag: String?) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_right)
        fragmentTransaction.remove(supportFragmentManager.findFragmentByTag(tag)!!)
        if (backStack.isEmpty().not()) {
            fragmentTransaction.attach(supportFragmentManager.findFragmentByTag(backStack.peek())!!)
        }
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Fills the profile name and supporter id from stored preferences and installs the pledge
     * button.
     */
    private fun setupToolbar() {
        val user = PrefUtils.getUser()
        val supporterId = PrefUtils.getSupporterId()

        val txtProfile = mToolbar?.findViewById(R.id.txt_profile) as TextView?
        txtProfile?.text = Utils.getProfileName(user?.firstName, user?.lastName)

        val txtUserId = mToolbar?.findViewById(R.id.txt_user_id) as TextView?
        txtUserId?.text = supporterId

        setNavigationRightItem(R.drawable.ic_pledges_0, android.view.View.OnClickListener {
            onPledge()
        })
    }

    /**
     * Opens the pledge page in the external browser rather than inside the app.
     */
    private fun onPledge() {
        val pledgeUrl = NetworkClient.getPledgeUrl()
        Utils.openExternalBrowser(this, pledgeUrl)
    }


    /**
     * A zero-second timer starts the chain, so that showing progress and the API call both happen
     * inside the subscription. The result is stored and shown in the toolbar, and progress is
     * hidden on error or completion. The subscription is handed to addDisposable.
     */
    private fun getProfilePhoto() {
        val disposable =
                Observable.timer(0, TimeUnit.SECONDS)
                        .doOnNext { showProgress(true) }
                        .flatMap {
                            NetworkClient.apiService
                                    .getProfilePhoto()
                        }
                        .compose(NetworkClient.mySchedulers())
                        .subscribeBy(
                                onNext = {
                                    PrefUtils.saveProfileImage(it?.profilePhotoUrl)
                                    updateToolbarProfileImage(it?.profilePhotoUrl)
                                },
                                onError = {
                                    showProgress(false)
                                },
                                onComplete = {
                                    showProgress(false)
                                }
                        )
        addDisposable(disposable)
    }

    private val mOnTabSelectedListener: android.support.design.widget.TabLayout.OnTabSelectedListener = object : android.support.design.widget.TabLayout.OnTabSelectedListener {
        // Tapping the selected tab again pops it to its root in one transaction. Example: [A, B,
        // C] removes C and B and attaches A. onCommitted then runs on commit, so a queued deep
        // link reaches the root screen.
        override fun onTabReselected(tab: android.support.design.widget.TabLayout.Tab?) {
            val backStacks = mBackStacks!![tab?.position!!]
            if (backStacks.size > 1) {
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_right)
                while (backStacks.size > 1) {
                    val tag = backStacks.pop()
                    fragmentTransaction.remove(supportFragmentManager.findFragmentByTag(tag)!!)
                }
                fragmentTransaction.attach(supportFragmentManager.findFragmentByTag(backStacks.peek())!!)
                fragmentTransaction.runOnCommit(onCommitted)
                fragmentTransaction.commitAllowingStateLoss()
            } else {
                // A deep link to the tab already at its first screen is delivered at once.
                onCommitted.run()
            }
        }

        // TabLayout reports the old tab as unselected before it reports the new one as selected.
        // Detaching here keeps the fragment's instance for when the tab is shown again.
        override fun onTabUnselected(tab: android.support.design.widget.TabLayout.Tab?) {
            val backStacks = mBackStacks!![tab?.position!!]
            if (backStacks.isEmpty().not()) {
                val currentFragment = supportFragmentManager.findFragmentByTag(backStacks.peek())
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.detach(currentFragment!!)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }

        // An empty stack means the tab has never been shown, so its root fragment is created from
        // the tab position; otherwise its top fragment is re-attached. Both routes deliver any
        // queued deep link through onCommitted.
        override fun onTabSelected(tab: android.support.design.widget.TabLayout.Tab?) {
            val position = tab?.position!!
            val backStacks = mBackStacks!![position]
            if (backStacks.isEmpty()) {
                var fragment: android.support.v4.app.Fragment? = null
                when (tab.position) {
                    Const.Tabs.TAB_SUMMARY -> fragment = SummaryFragment.newInstance()
                    Const.Tabs.TAB_SUPPORT -> fragment = SupportFragment.newInstance()
                    Const.Tabs.TAB_FUNDRAISING -> fragment = FundraiseFragment.newInstance()
                    Const.Tabs.TAB_FINANCIAL -> fragment = FinancialFragment.newInstance()
                    Const.Tabs.TAB_PROFILE -> fragment = ProfileFragment.newInstance()
                }

                if (fragment != null) {
                    // The selected position already points at this tab here, so getCurrentFragment
                    // finds nothing to detach and the new tag goes onto this tab's stack. The ""
                    // tag is ignored in favor of a generated one.
                    replaceFragment(fragment, tag = "", transition = 0, addToBackStack = false, runnable = onCommitted)
                }
            } else {
                replaceFragment(backStacks, onCommitted)
            }
            // This is the fallback index that mReceiver uses when a broadcast has no tab extra.
            mSelectedTab = position
        }
    }

    // Delivers the next queued deep link once the tab's fragment transaction is committed
    private val onCommitted = object : Runnable {
        // Sends at most one bundle per run, the oldest first. An empty queue, as after an ordinary
        // tab switch, sends nothing; listeners pick the link up by ACTION_DEEP_LINK.
        override fun run() {
            if (mQueue.isEmpty().not()) {
                val bundle = mQueue.removeAt(0)
                val intent = android.content.Intent(Const.Actions.ACTION_DEEP_LINK)
                intent.putExtras(bundle)
                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
            }
        }
    }

    /**
     * Does nothing when there is no link data or link. The click timestamp travels with the path.
     */
    private fun onDeepLinkPage(deepLinkData: PendingDynamicLinkData?) {
        val data = deepLinkData ?: return
        val deepLink = data.link ?: return
        val bundle = Bundle()
        bundle.putString(Const.Keys.KEY_DEEP_LINK, deepLink.path)
        bundle.putLong(Const.Keys.KEY_TIMESTAMP, data.clickTimestamp)
        val linkPath = deepLink.path
        // The section prefix may appear anywhere in the path and every occurrence is removed.
        // Example: "/dashboard/financial/statements" queues "/statements" for the Financial tab.
        if (Regex("/dashboard/fundraising").containsMatchIn(linkPath)) {
            bundle.putString(Const.Keys.KEY_DEEP_LINK, linkPath.replace("/dashboard/fundraising", ""))
            // The bundle must be queued before the tab is selected, because selecting fires the
            // listener right away and may run onCommitted at once.
            mQueue.add(bundle)
            mTabLayout?.getTabAt(Const.Tabs.TAB_FUNDRAISING)?.select()
        } else if (Regex("/dashboard/financial").containsMatchIn(linkPath)) {
            bundle.putString(Const.Keys.KEY_DEEP_LINK, linkPath.replace("/dashboard/financial", ""))
            mQueue.add(bundle)
            mTabLayout?.getTabAt(Const.Tabs.TAB_FINANCIAL)?.select()
        } else if (Regex("/dashboard/profile").containsMatchIn(linkPath)) {
            bundle.putString(Const.Keys.KEY_DEEP_LINK, linkPath.replace("/dashboard/profile", ""))
            mQueue.add(bundle)
            mTabLayout?.getTabAt(Const.Tabs.TAB_PROFILE)?.select()
        } else if (Regex("/dashboard/support").containsMatchIn(linkPath)) {
            // Support and unmatched links only switch tabs; nothing is queued, so their bundle is
            // discarded.
            mTabLayout?.getTabAt(Const.Tabs.TAB_SUPPORT)?.select()
        } else {
            mTabLayout?.getTabAt(Const.Tabs.TAB_SUMMARY)?.select()
        }
    }
}
