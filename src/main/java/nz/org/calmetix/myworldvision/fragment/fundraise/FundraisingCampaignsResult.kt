/*
 * Stores a campaigns response body on the given adapter so that its later run step can read the
 * list.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.util.RunnableAdapter

import retrofit2.Response

internal class FundraisingCampaignsResult(private val action: RunnableAdapter?) : (Response<List<FundraisingCampaign>>) -> Unit {
    override fun invoke(it: Response<List<FundraisingCampaign>>) {
        // Retrofit's body() is null for unsuccessful responses, so result can be null here.
        action?.result = it.body();
    }
}
