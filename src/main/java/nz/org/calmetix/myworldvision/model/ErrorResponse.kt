/*
 * Turns failed network calls into one ErrorResponse. The Throwable overload sends an HttpException
 * to the Response overload and then sets code from the HTTP status, while other throwables keep
 * their message and get a BadRequest code. The Response overload reads the error body, first
 * through NetworkClient's converter and then through JsonUtils, and on any failure returns a
 * generic service-unavailable message. Each result carries the Response it came from.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.network.HttpStatusCode
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.JsonUtils

import retrofit2.HttpException
import retrofit2.Response

class ErrorResponse(description: String? = null) : Serializable {

    @SerializedName("error")
    var error: String? = null
    @SerializedName("description")
    var description: String? = description
    @SerializedName("error_description")
    var errorDescription: String? = null
    @SerializedName("message")
    var message: String? = null
    @SerializedName("errors")
    var errors: Array<Error>? = null

    /**
     * Has no SerializedName; parseError overwrites it with the originating Response. Transient, so
     * Gson leaves it out of the error body it reads.
     */
    @Transient
    var response: Response<*>? = null
    @SerializedName("code")
    var code: Int? = null
    @SerializedName("reason")
    var reason: String? = null

    companion object {

        /**
         * Example: an HttpException with status 401 keeps whatever fields its body held, but code
         * becomes 401 even if the body sent its own code; a null throwable gives a null
         * description with the BadRequest code.
         */
        fun parseError(throwable: Throwable?): ErrorResponse {
            var response: ErrorResponse
            if (throwable is HttpException) {
                response = parseError(throwable.response())
                response.code = throwable.code()
            } else {
                response = ErrorResponse(throwable?.localizedMessage)
                response.code = HttpStatusCode.BadRequest.toInt()
            }
            return response
        }

        fun <T> parseError(response: Response<out T>?): ErrorResponse {
            // Without an error body, fall back to a generic "service unavailable" message
            val errorBody = response?.errorBody()
                    ?: return ErrorResponse(AppApplication.getString(R.string.error_service_unavailable)).apply { this.response = response }

            // If the converter and then JsonUtils both return null, the NullPointerException below
            // is caught and gives the same generic reply as a missing body.
            try {
                val errorConverter = object : Annotation {}
                var errorResponse: ErrorResponse? = NetworkClient.responseBodyConverter<ErrorResponse>(ErrorResponse::class.java, arrayOf<Annotation>(errorConverter)).convert(errorBody)
                if (errorResponse == null) {
                    errorResponse = JsonUtils.getJsonObject(errorBody.string(), ErrorResponse::class.java)
                }
                if (errorResponse == null) {
                    throw NullPointerException()
                }
                errorResponse.response = response
                return errorResponse
            } catch (e: Exception) {
                e.printStackTrace()
                return ErrorResponse(AppApplication.getString(R.string.error_service_unavailable)).apply { this.response = response }
            }
        }
    }
}
