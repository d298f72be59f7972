/*
 * Offers two ways to start fundraising: one image button leads to FundraisingOptionFragment and
 * the other to SearchTeamFragment in organiser mode. The root view is inflated once and cached,
 * and both buttons go to one click handler that picks the next fragment by view id. onViewCreated
 * sets the title and renders the HTML description string into txtTitle.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.setOnClickAction

class StartFundraisingFragment : BaseFragment() {
    companion object {
        fun newInstance(): BaseFragment {
            return StartFundraisingFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated only on the first call and reused afterwards, so the click actions are attached
        // just once.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_start_fundraising, container, false)
            val fundraiser = mRootView?.findViewById<ImageView>(R.id.btn_fundraiser)
            fundraiser?.setOnClickAction { onClickAction(it) }
            val organiser = mRootView?.findViewById<ImageView>(R.id.btn_organiser)
            organiser?.setOnClickAction { onClickAction(it) }
        }


        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setTitle(getString(R.string.title_fundraising))
        val desc = getString(R.string.text_fundraising_desc)

        // The Html.fromHtml overload with a mode flag exists only from API 24 (N), so older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val txtdesc = this.view!!.findViewById<TextView>(R.id.txtTitle)
            txtdesc?.text = Html.fromHtml(desc)

        } else {
            val txtdesc = this.view!!.findViewById<TextView>(R.id.txtTitle)
            txtdesc?.text = Html.fromHtml(desc, Html.FROM_HTML_MODE_COMPACT)

        }
    }

    override fun showProgress(show: Boolean) {
        // Does nothing once the host is finishing; otherwise the indicator's visibility is set
        // inside postAction.
        if (isFinishing) {
            return
        }
        postAction { mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE }
    }

    private fun onClickAction(v: View?) {
        val fragment: Fragment
        // A null view, or any view other than the two buttons, returns without navigating.
        when (v?.id) {
            R.id.btn_fundraiser -> fragment = FundraisingOptionFragment.newInstance()
            R.id.btn_organiser -> fragment = SearchTeamFragment.newInstance(Const.SearchTeamType.ORGANISER)
            else -> return
        }
        // Both choices replace this fragment with a fade transition and an empty tag, passing
        // false as the last argument.
        replaceFragment(fragment, "", FragmentTransaction.TRANSIT_FRAGMENT_FADE, false)
    }
}
