/*
 * Shows the fundraising choice screen, where one button starts an individual fundraiser and the
 * other opens team search. The individual path first loads campaigns through an Rx chain.
 * FundraisingCampaignsResult stores the response body on a RunnableAdapter, and the adapter is
 * then posted to open the cause screen with that list. The root view is cached in mRootView, so
 * inflation and setup run only on the first onCreateView.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.RunnableAdapter

import retrofit2.Response

class FundraisingOptionFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A cached root view is returned unchanged, so listeners and styling are not applied twice
        // when the view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_fundraise_option, container, false)

            mRootView?.findViewById<ImageView>(R.id.btn_individual)?.setOnClickAction { onIndividual() }

            mRootView?.findViewById<ImageView>(R.id.btn_team)?.setOnClickAction { onTeam() }

            val txtTitle = mRootView?.findViewById<TextView>(R.id.txt_title)
            // The one-argument Html.fromHtml is deprecated from API 24, so older devices use it
            // and newer ones use compact mode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                @Suppress("DEPRECATION")
                txtTitle?.text = Html.fromHtml(getString(R.string.text_fundraising_option_desc))
            } else {
                txtTitle?.text = Html.fromHtml(getString(R.string.text_fundraising_option_desc), Html.FROM_HTML_MODE_COMPACT)
            }

            // adjust steps indicator
            val txtStep1 = mRootView?.findViewById<TextView>(R.id.text_step_1)
            // Marks step 1 as current by enlarging and bolding its label and hiding the step 2 and
            // 3 lines.
            txtStep1?.textSize = 16f
            txtStep1?.setTypeface(null, Typeface.BOLD)
            mRootView?.findViewById<View>(R.id.line_step_2)?.visibility = View.INVISIBLE
            mRootView?.findViewById<View>(R.id.line_step_3)?.visibility = View.INVISIBLE
        }

        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setDisplayHomeAsUpEnabled(true)

        setTitle(getString(R.string.title_fundraising_option))
    }

    companion object {
        fun newInstance(): BaseFragment {
            return FundraisingOptionFragment()
        }
    }

    override fun showProgress(show: Boolean) {
        // When isFinishing is true, no visibility change is posted.
        if (isFinishing) {
            return
        }

        postAction {
            mRootView?.findViewById<View>(R.id.page_indicator)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    private fun onIndividual() {
        getFundraisingCampaigns(object : RunnableAdapter() {
            override fun run() {
                // The as? cast gives null when result is not a List, so the cause screen can
                // receive null, for example after a failed request.
                @Suppress("UNCHECKED_CAST")
                val fragment = FundraisingCauseFragment.newInstance(this.result as? List<FundraisingCampaign>,
                        null,
                        Const.FundraiseProfileType.INDIVIDUAL,
                        Const.SearchTeamType.FUNDRAISER)

                replaceFragment(fragment,
                        "",
                        FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                        false)
            }
        })
    }

    private fun onTeam() {
        val fragment = SearchTeamFragment.newInstance(Const.SearchTeamType.FUNDRAISER)
        replaceFragment(fragment,
                "",
                FragmentTransaction.TRANSIT_FRAGMENT_FADE,
                false)
    }

    private fun getFundraisingCampaigns(action: RunnableAdapter?) {
        // timer(0) emits a single 0L at once and then completes, which lets progress show before
        // the request is flat-mapped.
        val observable = Observable.timer(0, TimeUnit.SECONDS)
                .doOnNext { showProgress(true) }
                .flatMap(FundraisingCampaignsRequest)
                .compose(NetworkClient.mySchedulers<Response<List<FundraisingCampaign>>>())
        // onNext stores the body before onComplete posts the action, so run sees the list. onError
        // also posts the action, so the cause screen opens even when loading fails.
        addDisposable(observable.subscribeBy(
                onError = {
                    showError(ErrorResponse.parseError(it))
                    showProgress(false)
                    postAction(action)
                },
                onComplete = {
                    showProgress(false)
                    postAction(action)
                },
                onNext = FundraisingCampaignsResult(action)
        ))
    }
}
