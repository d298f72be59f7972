package nz.org.calmetix.myworldvision.network

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.model.Token
import nz.org.calmetix.myworldvision.model.payment.PxPostRequest
import nz.org.calmetix.myworldvision.model.payment.PxPostResponse
import nz.org.calmetix.myworldvision.util.JsonUtils
import nz.org.calmetix.myworldvision.util.PrefUtils
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.Route
import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

object NetworkClient {
  /**
   * Connection timeout (in seconds).
   */
  private const val CONNECT_TIMEOUT = 60L
  /**
   * Read timeout (in seconds).
   */
  private const val READ_TIMEOUT = 60L
  /**
   * Authorization header key
   */
  private const val AUTHORIZATION = "Authorization"
  /**
   * Format string for the Bearer token.
   */
  private const val BEARER_TOKEN = "Bearer %s"

  /**
   * OAuth client ID.
   */
  private const val CLIENT_ID = "app"
  /**
   * OAuth grant types.
   */
  object GrantTypes {
    const val GRANT_TYPE_PASSWORD = "password"
    const val GRANT_TYPE_REFRESH = "refresh_token"
    const val GRANT_TYPE_FACEBOOK = "facebook"
  }
  /**
   * OAuth client secret.
   */
  private const val CLIENT_SECRET = ""
  /**
   * Scopes the application is requesting
   */
  private const val SCOPE = "api1 offline_access"

  /**
   * Build a default Retrofit object with the JSON converter.
   */
  private val retrofitInstance by lazy {
    // No interceptor or authenticator; used only to look up response body converters.
    Retrofit.Builder()
      .baseUrl(ApiService.baseUrl)
      .client(createHttpClient())
      .addConverterFactory(createJsonConverterFactory())
      .build()
  }

  /**
   * [ApiService] instance.
   */
  val apiService by lazy {
    // Only this client carries the interceptor and authenticator. authService is built without
    // them, so a 401 from the token endpoint goes back to the caller instead of re-entering
    // TokenAuthenticator.
    ApiService.create(
      createHttpClient(AuthenticationInterceptor(), TokenAuthenticator()),
      createJsonConverterFactory()
    )
  }

  /**
   * [AuthService] instance.
   */
  val authService by lazy {
    AuthService.create(
      createHttpClient(),
      createJsonConverterFactory()
    )
  }

  /**
   * [PaymentService] instance. Always uses the XML converter factory.
   */
  val paymentService by lazy {
    PaymentService.create(
      createHttpClient(),
      createXmlConverterFactory()
    )
  }

  /**
   * Configured converter factory for [ApiService].
   */
  internal fun createJsonConverterFactory(): Converter.Factory =
    GsonConverterFactory.create(JsonUtils.defaultGson)

  fun createXmlConverterFactory(): Converter.Factory {
    // AnnotationStrategy lets Simple XML honour @Convert annotations on mapped classes.
    val strategy = AnnotationStrategy()
    return SimpleXmlConverterFactory.create(Persister(strategy))
  }

  /**
   * Build an [OkHttpClient] with connect and read timeouts. Optionally, an [Interceptor]
   * and an [Authenticator] can be included.
   */
  internal fun createHttpClient(
    interceptor: Interceptor? = null,
    authenticator: Authenticator? = null
  ): OkHttpClient {
    // Each call returns a new client with its own pool; both timeouts are 60 seconds.
    val builder = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)

    if (interceptor != null) {
      builder.addInterceptor(interceptor)
    }
    if (authenticator != null) {
      builder.authenticator(authenticator)
    }

    return builder.build()
  }

  /**
   * Use the default Retrofit instance to retrieve a response body converter.
   */
  fun <T> responseBodyConverter(
    type: Type,
    annotations: Array<Annotation>
  ): Converter<ResponseBody, T> = retrofitInstance.responseBodyConverter<T>(type, annotations)

  /**
   * RxJava scheduler transformer; applies [subscribeOn] and [observeOn].
   */
  fun <T> mySchedulers(): ObservableTransformer<T, T> =
    ObservableTransformer {
      // Network work runs on the io pool; results arrive on the Android main thread.
      it.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }

  /**
   * Convenience method to retrieve authorized URLs.
   *
   * @param action The action passed to the login redirect.
   */
  private fun getOtherUrl(action: String): String {
    val token = PrefUtils.getToken()
    return ApiService.baseUrl + "login-redirect?action=" +
        action + "&token=" + (token?.accessToken ?: "")
  }

  /**
   * Convenience methods for other authorized URLs.
   */
  fun getDashboardUrl(): String {
    return getOtherUrl("dashboard")
  }

  fun getDirectDebitTermsUrl(): String {
    return getOtherUrl("direct-debit-terms")
  }

  /**
   * Same action as getPledgeUrl.
   */
  fun getDonationUrl(): String {
    return getOtherUrl("pledge")
  }

  fun getFaqUrl(): String {
    return getOtherUrl("faq")
  }

  fun getPledgeUrl(): String {
    return getOtherUrl("pledge")
  }

  fun connectWithFacebook(token: String?): Observable<Token> =
    authService.connectWithFacebook(
      CLIENT_ID, CLIENT_SECRET, GrantTypes.GRANT_TYPE_FACEBOOK, SCOPE, token
    )

  fun login(username: String, password: String): Observable<Token> =
    authService.login(CLIENT_ID, CLIENT_SECRET, GrantTypes.GRANT_TYPE_PASSWORD, SCOPE, username, password)

  fun pxPost(request: PxPostRequest?): Observable<PxPostResponse> {
    // Writes the payment credentials into the caller's request; a null request is passed on
    // unchanged.
    request?.postUsername = PaymentService.Builder.username
    request?.postPassword = PaymentService.Builder.password
    return paymentService.pxPost(PaymentService.Builder.pxPostUrl, request)
  }

  /**
   * Intercept the API calls and add headers to configure caching and auth.
   */
  class AuthenticationInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
      val builder = chain.request().newBuilder().apply {
        header("Accept-Charset", "UTF-8")
        header("Cache-Control", "no-cache")
        // header() replaces any existing value; without a stored token no Authorization header is
        // sent.
        PrefUtils.getToken()?.also {
            header(AUTHORIZATION, String.format(BEARER_TOKEN, it.accessToken ?: ""))
          }
      }
      return chain.proceed(builder.build())
    }
  }

  /**
   * Handle authentication challenges by refreshing the access token.
   */
  class TokenAuthenticator : Authenticator {

    /**
     * A response chain longer than this ends the session.
     */
    private val MAX_REPEAT_COUNT = 3

    /**
     * The token has timed out. Attempt to refresh it.
     */
    override fun authenticate(route: Route?, response: Response?): Request? {
      try {
        val oldToken = PrefUtils.getToken()
        // responseCount counts this response plus the earlier ones in the chain. The first 401
        // gives 1, so up to three refreshes are tried and the fourth 401 logs out.
        if (oldToken == null || responseCount(response) > MAX_REPEAT_COUNT) {
          throw SecurityException(response?.message())
        }
        refreshToken(oldToken)
      } catch (e: SecurityException) {
        AppApplication.logout()
        // Null tells OkHttp to stop: no retry is made after logout.
        return null
      }
      // The token is read again so the retry carries any refreshed value; a null response gives
      // null, which tells OkHttp to stop.
      return nextRequest(route, response)
    }

    /**
     * Return the request again with the current token.
     */
    @Synchronized
    private fun nextRequest(route: Route?, response: Response?): Request? {
      val token = PrefUtils.getToken()
      return response?.request()?.newBuilder()?.header(
        AUTHORIZATION,
        String.format(BEARER_TOKEN, token?.accessToken ?: "")
      )?.build()
    }

    /**
     * Refresh the Auth token if it hasn't already been refreshed.
     */
    @Synchronized
    private fun refreshToken(oldToken: Token) {
      // Compares the stored token with the one read before waiting on this lock. If another 401
      // already refreshed it, the stored expiry is later and no second refresh is made. For
      // example, two requests fail holding expiry 100; the first saves a token expiring at 200,
      // and the second sees 200 > 100 and just retries.
      PrefUtils.getToken()?.also { token ->
        if (token.expires <= oldToken.expires) {
          // Need to refresh!
          val call =
            authService.refreshToken(CLIENT_ID, CLIENT_SECRET, GrantTypes.GRANT_TYPE_REFRESH,
              token.refreshToken ?: "").execute()
          // execute() blocks while this lock is held, so other 401s wait for the new token.
          if (call.isSuccessful) {
            val newToken = call.body()
            PrefUtils.saveToken(newToken)
          } else if (call.code() != 408) { // 408 is Request Timeout
            // There's a chance when off-line that the response code returned here will be 408, which doesn't
            // mean that the access token has become invalid. Anything else, just killed the session. Logout.
            PrefUtils.saveToken(null)
            // Caught in authenticate, which then calls AppApplication.logout().
            throw SecurityException(call.message())
          }
        }
      }
    }

    /**
     * Find the response count (and return 1 if not found)
     */
    private fun responseCount(response: Response?): Int {
      // Starts at 1 for the given response; each priorResponse adds one.
      var result = 1
      var priorResponse = response
      while (priorResponse?.priorResponse() != null) {
        result++
        priorResponse = priorResponse.priorResponse()
      }
      return result
    }
  }
}
