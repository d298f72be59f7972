package nz.org.calmetix.myworldvision.network

/**
 * HTTP status codes the app compares error responses with.
 */
enum class HttpStatusCode(private val code: Int) {
    BadRequest(400),
    NotFound(404);

    fun toInt(): Int = code
}
