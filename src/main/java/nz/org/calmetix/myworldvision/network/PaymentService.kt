/*
 * Declares a Retrofit client for an XML payment endpoint. create() builds the service from the
 * companion's base URL, an RxJava 2 call adapter and a converter (SimpleXML by default), and
 * pxPost sends each request to an absolute URL given per call.
 */
package nz.org.calmetix.myworldvision.network

import io.reactivex.Observable
import nz.org.calmetix.myworldvision.model.payment.PxPostRequest
import nz.org.calmetix.myworldvision.model.payment.PxPostResponse
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface PaymentService {

     @POST
     fun pxPost(@Url fullUrl: String, @Body body: PxPostRequest?): Observable<PxPostResponse>

     companion object Builder {
          // These vars are read only when the matching lazy value is first used. Any change made
          // after that has no effect on baseUrl, pxPostUrl, username or password.
          var BASE_PROD = "https://sec.paymentexpress.com/PxF/"
          private var BASE_TEST = "https://uat.paymentexpress.com/PxF/"

          var PX_POST_PROD = "https://sec.paymentexpress.com/pxpost.aspx"
          private var PX_POST_TEST = "https://uat.paymentexpress.com/pxpost.aspx"

          var PX_USERNAME_PROD = "PX_USERNAME_PLACEHOLDER"
          private var PX_USERNAME_TEST = "PX_USERNAME_TEST_PLACEHOLDER"

          var PX_PASSWORD_PROD = "PX_PASSWORD_PLACEHOLDER"
          private var PX_PASSWORD_TEST = "PX_PASSWORD_TEST_PLACEHOLDER"

          // The lazy values always resolve to the production settings
          val baseUrl by lazy {
               BASE_PROD
          }

          val pxPostUrl by lazy {
               PX_POST_PROD
          }

          val username by lazy {
               PX_USERNAME_PROD
          }

          val password by lazy {
               PX_PASSWORD_PROD
          }

          // Reading Builder.baseUrl here fixes that lazy value on the first call. Retrofit
          // requires the base URL to end in a slash, which BASE_PROD does. A different converter
          // changes how PxPostRequest and PxPostResponse are encoded.
          fun create(client: OkHttpClient = OkHttpClient(),
                     converterFactory: Converter.Factory = SimpleXmlConverterFactory.create()): PaymentService {
               val retrofit: Retrofit = Retrofit.Builder()
                       .baseUrl(Builder.baseUrl)
                       .client(client)
                       .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                       .addConverterFactory(converterFactory)
                       .build()
               return retrofit.create(PaymentService::class.java)
          }
     }
}
