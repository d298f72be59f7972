package nz.org.calmetix.myworldvision.network

import io.reactivex.Observable
import nz.org.calmetix.myworldvision.model.Token
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Retrofit client used for login and token instead of [ApiService].
 */
interface AuthService {
  /**
   * Companion named Builder, so callers write AuthService.create(); a different client or
   * converter can be passed in.
   */
  companion object Builder {
    private var BASE_TEST = "https://auth-test.example/"
    private var BASE_BETA = "https://auth-uat.example/"
    var BASE_PROD = "https://auth.example/"

    /**
     * Resolved once, on first access, and always to BASE_PROD; later changes to the BASE_ vars
     * reach neither it nor any service already created.
     */
    val baseUrl by lazy {
      BASE_PROD
    }
    fun create(
      client: OkHttpClient = OkHttpClient(),
      converterFactory: Converter.Factory = GsonConverterFactory.create()
    ): AuthService {
      // Retrofit requires the base URL to end in "/"; the relative "connect/token" paths below
      // resolve against it.
      val retrofit = Retrofit.Builder()
          .baseUrl(baseUrl)
          .client(client)
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .addConverterFactory(converterFactory)
          .build()
      // Each call builds a new Retrofit and proxy; NetworkClient keeps one lazily.
      return retrofit.create(AuthService::class.java)
    }
  }

  /**
   * Connect with a Facebook authentication token, instead of a username/password. (Return data to same as [login]).
   *
   * @param clientId OAuth client ID (public application ID).
   * @param clientSecret OAuth client secret (confidential application attribute, or empty if public).
   * @param grantType Grant type [NetworkClient.GrantTypes.GRANT_TYPE_FACEBOOK].
   * @param scope Scope to request, e.g. [NetworkClient.SCOPE].
   * @param token The Facebook authentication token.
   * @return An observable to an auth token.
   */
  @FormUrlEncoded
  @POST("connect/token")
  fun connectWithFacebook(
    @Field("client_id") clientId: String,
    @Field("client_secret") clientSecret: String?,
    @Field("grant_type") grantType: String,
    @Field("scope") scope: String,
    @Field("token") token: String?
  ): Observable<Token>

  /**
   * Login with account username and password to obtain auth token. Returns a [Token].
   *
   * @param clientId OAuth client ID (public application ID).
   * @param clientSecret OAuth client secret (confidential application attribute, or empty if public).
   * @param grantType Grant type [NetworkClient.GrantTypes.GRANT_TYPE_PASSWORD].
   * @param scope Scope to request, e.g. [NetworkClient.SCOPE].
   * @param username Account username.
   * @param password Account password.
   * @return An observable to an auth token.
   */
  @FormUrlEncoded
  @POST("connect/token")
  fun login(
    @Field("client_id") clientId: String,
    @Field("client_secret") clientSecret: String?,
    @Field("grant_type") grantType: String,
    @Field("scope") scope: String,
    @Field("username") username: String,
    @Field("password") password: String
  ): Observable<Token>

  /**
   * Refresh the auth token using a refresh token.
   *
   * @param clientId OAuth client ID (public application ID).
   * @param clientSecret OAuth client secret (confidential application attribute, or empty if public).
   * @param grantType Grant type [NetworkClient.GrantTypes.GRANT_TYPE_REFRESH].
   * @param refreshToken The refresh token.
   * @return A call returning an auth token.
   */
  @FormUrlEncoded
  @POST("connect/token")
  fun refreshToken(
    @Field("client_id") clientId: String,
    @Field("client_secret") clientSecret: String?,
    @Field("grant_type") grantType: String,
    @Field("refresh_token") refreshToken: String
  ): Call<Token>
}
