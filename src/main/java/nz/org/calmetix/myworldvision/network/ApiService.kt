/*
 * Declares the app's backend REST API as a Retrofit interface, and a companion that builds the
 * working implementation. create() uses baseUrl plus "api/" as the base, so every relative path in
 * the annotations resolves under that prefix. Each call becomes an RxJava 2 Observable through the
 * RxJava2 call adapter, and bodies go through the supplied converter, which is Gson by default.
 * Most methods wrap results in retrofit2.Response so callers can read status codes and error
 * bodies; the profile-photo methods return the bare model. Nothing is sent until the Observable is
 * subscribed.
 */
package nz.org.calmetix.myworldvision.network

import io.reactivex.Observable
import nz.org.calmetix.myworldvision.model.AcceptManagerInvitation
import nz.org.calmetix.myworldvision.model.Activation
import nz.org.calmetix.myworldvision.model.Address
import nz.org.calmetix.myworldvision.model.AddressLookup
import nz.org.calmetix.myworldvision.model.ConnectionStatus
import nz.org.calmetix.myworldvision.model.Country
import nz.org.calmetix.myworldvision.model.CreateFundraisingProfileResponse
import nz.org.calmetix.myworldvision.model.CreditCardForm
import nz.org.calmetix.myworldvision.model.CreditCardType
import nz.org.calmetix.myworldvision.model.DeviceRegistrations
import nz.org.calmetix.myworldvision.model.DirectDebitForm
import nz.org.calmetix.myworldvision.model.DonationCampaign
import nz.org.calmetix.myworldvision.model.EmailCheck
import nz.org.calmetix.myworldvision.model.FacebookToken
import nz.org.calmetix.myworldvision.model.Faq
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.model.FundraisingDonationPage
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.model.Identity
import nz.org.calmetix.myworldvision.model.InterestCause
import nz.org.calmetix.myworldvision.model.InterestRegion
import nz.org.calmetix.myworldvision.model.Interests
import nz.org.calmetix.myworldvision.model.ManagerInvitation
import nz.org.calmetix.myworldvision.model.Notification
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.model.PaymentMethod
import nz.org.calmetix.myworldvision.model.Profile
import nz.org.calmetix.myworldvision.model.ProfilePhoto
import nz.org.calmetix.myworldvision.model.Registration
import nz.org.calmetix.myworldvision.model.RegistrationResponse
import nz.org.calmetix.myworldvision.model.RequestResetPassword
import nz.org.calmetix.myworldvision.model.ResetPassword
import nz.org.calmetix.myworldvision.model.ScheduledPayment
import nz.org.calmetix.myworldvision.model.TaxStatement
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.model.TeamTypes
import nz.org.calmetix.myworldvision.model.User
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    /**
     * Holds the environment host strings and the factory. Only the PROD values feed baseUrl and
     * donationUrl.
     */
    companion object Builder {
        private var BASE_BETA = "https://api-uat.charity.example/"
        private var BASE_TEST = "https://api-test.charity.example/"
        /**
         * Public and mutable, but it only takes effect if assigned before baseUrl is first read,
         * because of the lazy delegate below.
         */
        var BASE_PROD = "https://api.charity.example/"

        private var DONATION_BASE_BETA = "https://donate-uat.charity.example/"
        private var DONATION_BASE_TEST = "https://donate-test.charity.example/"
        var DONATION_BASE_PROD = "https://my.charity.example/"

        /**
         * The lazy delegate captures BASE_PROD on first access and caches it. Any later assignment
         * to BASE_PROD does not change baseUrl or any service created afterwards.
         */
        val baseUrl: String by lazy { BASE_PROD }
        /**
         * Cached the same way from DONATION_BASE_PROD. create() does not use it; it is read
         * elsewhere for donation pages.
         */
        val donationUrl: String by lazy { DONATION_BASE_PROD }

        fun create(client: OkHttpClient = OkHttpClient(),
                   converterFactory: Converter.Factory = GsonConverterFactory.create()): ApiService {
            return Retrofit.Builder()
                    .baseUrl(baseUrl + "api/")
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(converterFactory)
                    .build()
                    .create(ApiService::class.java)
        }

    }

    /**
     * Supporter ids are typed Int throughout, while profile, team, post and payment-method ids are
     * Strings placed into the path as given.
     */
    @GET("supporters/{supporterId}")
    fun getSupporterById(@Path("supporterId") id: Int): Observable<Response<User>>

    @GET("supporters/{supporterId}/addresses/primary")
    fun getPrimaryAddress(@Path("supporterId") id: Int): Observable<Response<Address>>

    @GET("addresses/{id}")
    fun getAddressById(@Path("id") id: String): Observable<Response<Address>>

    @GET("supporters/{supporterId}/tax-statements")
    fun getTaxStatements(@Path("supporterId") id: Int): Observable<Response<List<TaxStatement>>>

    @GET("identity")
    fun getIdentity(): Observable<Response<Identity>>


    /**
     * Because this is not wrapped in Response, a non-2xx reply reaches the subscriber as an
     * HttpException through onError, not as an onNext value.
     */
    @GET("identity/profile-photos/current")
    fun getProfilePhoto(): Observable<ProfilePhoto>

    @Multipart
    @POST("identity/profile-photos")
    fun uploadProfilePhoto(@Part file: MultipartBody.Part): Observable<ProfilePhoto>


    @GET("notifications")
    fun getNotifications(): Observable<Response<List<Notification>>>


    /**
     * Null Boolean query values are left out of the URL. For example, self=true and expired=null
     * produce "fundraising/profiles?self=true".
     */
    @GET("fundraising/profiles")
    fun getFundraisingProfiles(@Query("self") self: Boolean?,
                               @Query("expired") expired: Boolean?)
            : Observable<Response<List<FundraisingProfile>>>

    /**
     * The path uses "supporter" in the singular, unlike the "supporters/..." routes. profileType
     * is non-null, so it is always sent, while the three nullable filters are dropped when null.
     */
    @GET("supporter/{supporterId}/fundraising/profiles")
    fun getFundraisingProfilesForSupporter(@Path("supporterId") id: Int,
                                           @Query("expired") expired: Boolean?,
                                           @Query("profileType") profileType: String,
                                           @Query("campaignCode") campaignCode: String?,
                                           @Query("hasTeam") hasTeam: Boolean?)
            : Observable<Response<List<FundraisingProfile>>>

    @GET("fundraising/profiles/{id}")
    fun getFundraisingPage(@Path("id") id: String): Observable<Response<FundraisingProfile>>

    /**
     * With a Void response type the body is thrown away, so success can only be judged from the
     * Response status, for example isSuccessful.
     */
    @PATCH("fundraising/profiles/{id}")
    fun patchFundraisingPage(@Path("id") id: String, @Body body: PatchData): Observable<Response<Void>>

    /**
     * The image part is nullable and Retrofit skips null parts, so a post can be created without a
     * file. The "Request" part is serialized by the converter, which with Gson is a JSON part
     * named Request.
     */
    @Multipart
    @POST("fundraising/profiles/{profileId}/posts")
    fun createFundraisingProfilePost(@Path("profileId") profileId: String,
                                     @Part file: MultipartBody.Part?,
                                     @Part("Request") request: FundraisingProfilePost): Observable<Response<Void>>

    /**
     * Returns the list for one profile with no paging parameters.
     */
    @GET("fundraising/profiles/{profileId}/posts")
    fun getFundraisingProfilePosts(@Path("profileId") profileId: String): Observable<Response<List<FundraisingProfilePost>>>

    @DELETE("fundraising/profiles/{profileId}/posts/{postId}")
    fun deleteFundraisingProfilePost(@Path("profileId") profileId: String, @Path("postId") postId: String): Observable<Response<Void>>

    /**
     * Uses the same two-part shape as creation. A null file sends only the Request part.
     */
    @Multipart
    @PUT("fundraising/profiles/{profileId}/posts/{postId}")
    fun updateFundraisingProfilePost(@Path("profileId") profileId: String,
                                     @Path("postId") postId: String,
                                     @Part file: MultipartBody.Part?,
                                     @Part("Request") request: FundraisingProfilePost): Observable<Response<Void>>

    @PUT("fundraising/profiles/{id}")
    @Multipart
    fun updateFundraisingPage(@Path("id") id: String,
                              @Part file: MultipartBody.Part?,
                              @Part("Request") request: FundraisingProfile): Observable<Response<Void>>

    @DELETE("fundraising/profiles/{id}")
    fun deleteFundraisingPage(@Path("id") id: String): Observable<Response<Void>>

    /**
     * Unlike the update call, this one parses a typed body, CreateFundraisingProfileResponse, from
     * the reply.
     */
    @Multipart
    @POST("fundraising/profiles")
    fun createFundraisingPage(@Part file: MultipartBody.Part?,
                              @Part("Request") request: FundraisingProfile): Observable<Response<CreateFundraisingProfileResponse>>

    @GET("fundraising/profiles/{id}/memberships")
    fun getMemberships(@Path("id") fundraisingId: String): Observable<Response<List<TeamMember>>>

    /**
     * name is non-null and always sent, even when empty. take is dropped when null.
     */
    @GET("fundraising/teams/{teamId}/memberships")
    fun getTeamMemberships(@Path("teamId") teamId: String,
                           @Query("name") name: String,
                           @Query("take") take: Int?): Observable<Response<List<TeamMember>>>

    @DELETE("fundraising/profiles/{id}/memberships/{supporterId}")
    fun deleteMembership(@Path("id") fundraisingId: String,
                         @Path("supporterId") supporterId: String): Observable<Response<Void>>

    @PATCH("fundraising/profiles/{id}/memberships/{supporterId}")
    fun patchMembership(@Path("id") fundraisingId: String,
                        @Path("supporterId") supporterId: String,
                        @Body body: PatchData): Observable<Response<Void>>

    /**
     * take and continuationToken are dropped from the query when null.
     */
    @GET("fundraising/profiles/{id}/donations")
    fun getDonations(@Path("id") fundraisingId: String,
                     @Query("continuationToken") continuationToken: String?,
                     @Query("take") take: Int?): Observable<Response<FundraisingDonationPage>>

    /**
     * Query names with dots are sent as written. teamId="abc" with teamCampaignExists=null
     * produces "fundraising/campaigns?team.id=abc".
     */
    @GET("fundraising/campaigns")
    fun getFundraisingCampaigns(@Query("team.id") teamId: String?,
                                @Query("team.campaignExists") teamCampaignExists: Boolean?): Observable<Response<List<FundraisingCampaign>>>

    @GET("fundraising/campaigns/{code}")
    fun getFundraisingCampaign(@Path("code") code: String): Observable<Response<FundraisingCampaign>>

    @GET("supporters/{supporterId}/interests")
    fun getInterests(@Path("supporterId") id: Int): Observable<Response<Interests>>

    /**
     * The Interests model is both read by getInterests and sent back whole here as the replacement
     * value.
     */
    @PUT("supporters/{supporterId}/interests")
    @Headers("Content-Type: application/json")
    fun updateInterests(@Path("supporterId") id: Int,
                        @Body body: Interests): Observable<Response<Void>>

    @GET("locations")
    fun getLocations(): Observable<Response<List<InterestRegion>>>

    @GET("causes")
    fun getCauses(): Observable<Response<List<InterestCause>>>


    /**
     * The providers route is read into ConnectionStatus, which the Facebook connect and disconnect
     * calls below change on the server.
     */
    @GET("auth/providers")
    fun getConnectionStatus(): Observable<Response<ConnectionStatus>>

    /**
     * The token travels in the JSON body. Disconnecting needs no body because the route alone
     * names the provider.
     */
    @POST("auth/facebook")
    @Headers("Content-Type: application/json")
    fun connectFacebook(@Body body: FacebookToken): Observable<Response<Void>>

    @DELETE("auth/facebook")
    fun disconnectFacebook(): Observable<Response<Void>>


    @GET("credit-card-types")
    fun getCreditCardTypes(): Observable<Response<List<CreditCardType>>>

    /**
     * Credit cards and direct debits both deserialize to PaymentMethod, and patchPaymentMethod
     * below patches either kind through the shared payment-methods route.
     */
    @GET("supporters/{supporterId}/credit-cards")
    fun getCreditCards(@Path("supporterId") id: Int): Observable<Response<List<PaymentMethod>>>

    /**
     * The save calls return the created PaymentMethod, while the matching update calls return
     * Void.
     */
    @Headers("Content-Type: application/json")
    @POST("supporters/{supporterId}/credit-cards")
    fun saveCreditCard(@Path("supporterId") id: Int,
                       @Body body: CreditCardForm): Observable<Response<PaymentMethod>>

    @Headers("Content-Type: application/json")
    @PUT("supporters/{supporterId}/credit-cards/{paymentMethodId}")
    fun updateCreditCard(@Path("supporterId") id: Int,
                         @Path("paymentMethodId") paymentMethodId: String,
                         @Body body: CreditCardForm): Observable<Response<Void>>

    /**
     * The PatchData body is serialized by the converter like any other body. Its field layout is
     * defined by the PatchData model.
     */
    @Headers("Content-Type: application/json")
    @PATCH("supporters/{supporterId}/payment-methods/{paymentMethodId}")
    fun patchPaymentMethod(@Path("supporterId") id: Int,
                           @Path("paymentMethodId") paymentMethodId: String,
                           @Body body: PatchData): Observable<Response<Void>>

    @GET("supporters/{supporterId}/direct-debits")
    fun getDirectDebits(@Path("supporterId") id: Int): Observable<Response<List<PaymentMethod>>>

    @Headers("Content-Type: application/json")
    @POST("supporters/{supporterId}/direct-debits")
    fun saveDirectDebit(@Path("supporterId") id: Int,
                        @Body body: DirectDebitForm): Observable<Response<PaymentMethod>>

    @Headers("Content-Type: application/json")
    @PUT("supporters/{supporterId}/direct-debits/{paymentMethodId}")
    fun updateDirectDebit(@Path("supporterId") id: Int,
                          @Path("paymentMethodId") paymentMethodId: String,
                          @Body body: DirectDebitForm): Observable<Response<Void>>


    @GET("supporters/{supporterId}/scheduled-payments")
    fun getScheduledPayments(@Path("supporterId") id: Int): Observable<Response<List<ScheduledPayment>>>

    /**
     * Scheduled payments and pledges are changed only through PatchData patches; there is no
     * create or delete route for them.
     */
    @Headers("Content-Type: application/json")
    @PATCH("supporters/{supporterId}/scheduled-payments/{scheduledPaymentId}")
    fun patchScheduledPayment(@Path("supporterId") id: Int,
                              @Path("scheduledPaymentId") scheduledPaymentId: String,
                              @Body body: PatchData): Observable<Response<Void>>

    @Headers("Content-Type: application/json")
    @PATCH("supporters/{supporterId}/pledges/{pledgeId}")
    fun patchPledge(@Path("supporterId") id: Int,
                    @Path("pledgeId") pledgeId: String,
                    @Body body: PatchData): Observable<Response<Void>>

    @GET
    fun getInvoice(@Url fullUrl: String?): Observable<Response<ResponseBody>>


    /**
     * name is always sent. campaignCode and take are dropped when null, so an empty filter still
     * produces "fundraising/teams?name=".
     */
    @GET("fundraising/teams")
    fun getTeams(@Query("name") name: String,
                 @Query("campaignCode") campaignCode: String?,
                 @Query("take") take: Int?): Observable<Response<List<FundraisingTeam>>>

    @GET("fundraising/teams/{teamId}")
    fun getTeam(@Path("teamId") teamId: String): Observable<Response<FundraisingTeam>>

    @GET("fundraising/team-types")
    fun getTeamTypes(): Observable<Response<List<TeamTypes>>>

    /**
     * Unlike the supporter patch calls, this one has no explicit Content-Type header, so the media
     * type comes from the converter.
     */
    @PATCH("fundraising/teams/{teamId}")
    fun patchTeam(@Path("teamId") id: String,
                  @Body body: PatchData): Observable<Response<Void>>

    /**
     * Returns the created FundraisingTeam parsed from the body, while updateTeam returns Void.
     */
    @Multipart
    @POST("fundraising/teams")
    fun createTeam(@Part file: MultipartBody.Part?,
                   @Part("Request") request: FundraisingTeam): Observable<Response<FundraisingTeam>>

    @Multipart
    @PUT("fundraising/teams/{teamId}")
    fun updateTeam(@Path("teamId") teamId: String,
                   @Part file: MultipartBody.Part?,
                   @Part("Request") request: FundraisingTeam): Observable<Response<Void>>

    @GET("fundraising/teams/{teamId}/managers")
    fun getTeamManagers(@Path("teamId") teamId: String): Observable<Response<List<TeamMember>>>

    /**
     * These fixed headers are added to every request made through this method. They sit alongside,
     * not in place of, any headers the OkHttpClient adds.
     */
    @DELETE("fundraising/teams/{teamId}/managers/{supporterId}")
    @Headers(
            "Connection: keep-alive",
            "Access-Control-Request-Method: DELETE",
            "Access-Control-Request-Headers: authorization, content-type",
            "Accept: */*")
    fun removeManager(@Path("teamId") teamId: String,
                      @Path("supporterId") supporterId: String): Observable<Response<Void>>

    /**
     * Carries the same fixed header set as removeManager, with the method name changed to PATCH.
     */
    @PATCH("fundraising/teams/{teamId}/managers/{supporterId}")
    @Headers(
            "Connection: keep-alive",
            "Access-Control-Request-Method: PATCH",
            "Access-Control-Request-Headers: authorization, content-type",
            "Accept: */*")
    fun patchManagerRole(@Path("teamId") teamId: String,
                         @Path("supporterId") supporterId: String,
                         @Body body: PatchData): Observable<Response<Void>>

    /**
     * Retrofit expands an array into repeated parameters. ["a","b"] gives "?include=a&include=b",
     * and an empty array adds no include parameter.
     */
    @GET("supporter/{supporterId}/fundraising/teams")
    fun getTeamsForSupporter(@Path("supporterId") id: Int,
                             @Query("include") expands: Array<String>): Observable<Response<List<FundraisingTeam>>>

    /**
     * The body is a whole Identity object serialized by the converter, not just an id.
     */
    @POST("fundraising/teams/{teamId}/managers")
    fun promoteToManager(@Path("teamId") teamId: String,
                         @Body identity: Identity): Observable<Response<Void>>

    /**
     * Invitations are posted under the team's managers collection, and postAcceptManagerInvite
     * sends the response to an invitation under the same team.
     */
    @POST("fundraising/teams/{teamId}/managers/manager-invitations")
    fun postInviteManager(@Path("teamId") teamId: String,
                          @Body managerInvitation: ManagerInvitation): Observable<Response<Void>>

    @POST("fundraising/teams/{teamId}/managers/manager-invitation-responses")
    fun postAcceptManagerInvite(@Path("teamId") teamId: String,
                                @Body acceptManagerInvitation: AcceptManagerInvitation): Observable<Response<Void>>


    /**
     * The query names are capitalised as written and both are always sent. A search for "12 Main"
     * in country "NZ" becomes "address-lookups?SearchTerm=12%20Main&CountryCode=NZ".
     */
    @GET("address-lookups")
    fun addressLookups(@Query("SearchTerm") query: String,
                       @Query("CountryCode") countryCode: String): Observable<Response<List<AddressLookup>>>

    @GET("countries")
    fun getCountries(): Observable<Response<List<Country>>>

    @GET("donation-campaigns")
    fun getDonationCampaigns(): Observable<Response<List<DonationCampaign>>>

    @GET("faqs")
    fun getFaqs(): Observable<Response<List<Faq>>>

    /**
     * Patches the signed-in account's auth record. The target comes from the request's
     * credentials, not from a path id.
     */
    @Headers("Content-Type: application/json")
    @PATCH("auth")
    fun patchAuth(@Body data: PatchData): Observable<Response<Void>>

    /**
     * This is the only account-creation route that parses a typed reply, RegistrationResponse. The
     * activation and password-reset posts below return Void.
     */
    @Headers("Content-Type: application/json")
    @POST("registrations")
    fun registrations(@Body registration: Registration): Observable<Response<RegistrationResponse>>

    @Headers("Content-Type: application/json")
    @POST("auth/activations")
    fun postActivation(@Body activation: Activation): Observable<Response<Void>>

    @Headers("Content-Type: application/json")
    @POST("auth/password-reset-requests")
    fun requestResetPassword(@Body requestResetPassword: RequestResetPassword): Observable<Response<Void>>

    @Headers("Content-Type: application/json")
    @POST("auth/password-resets")
    fun resetPassword(@Body resetPassword: ResetPassword): Observable<Response<Void>>

    /**
     * With Gson, a bare JSON true or false in the body parses directly into the Boolean.
     */
    @Headers("Content-Type: application/json")
    @POST("email-addresses/availability-checks")
    fun checkEmailAddress(@Body emailCheck: EmailCheck): Observable<Response<Boolean>>


    /**
     * The PUT sends the whole Address as the new primary address for the supporter, the same type
     * getPrimaryAddress returns.
     */
    @Headers("Content-Type: application/json")
    @PUT("supporters/{supporterId}/addresses/primary")
    fun updatePrimaryAddress(@Path("supporterId") id: Int,
                             @Body body: Address): Observable<Response<Void>>

    /**
     * Sends the whole Profile as the supporter's new record, keyed by the Int supporter id.
     */
    @Headers("Content-Type: application/json")
    @PUT("supporters/{supporterId}")
    fun updateProfile(@Path("supporterId") id: Int,
                      @Body body: Profile): Observable<Response<Void>>


    // Push notifications
    @POST("push-notifications/device-registrations")
    @Headers("Content-Type: application/json")
    fun registerDeviceToken(@Body deviceRegistrations: DeviceRegistrations): Observable<Response<Void>>

    /**
     * The parameter is nullable, but Retrofit rejects a null path value with
     * IllegalArgumentException when it builds the request. That error arrives through onError
     * instead of sending a request.
     */
    @DELETE("push-notifications/device-registrations/{installationId}")
    @Headers("Content-Type: application/json")
    fun unregisterDeviceToken(@Path("installationId") installationId: String?): Observable<Response<Void>>

}
