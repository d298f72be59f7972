// Stand-in for the charity's backend: its REST API (under /api/), its OAuth token endpoint
// (connect/token), the card gateway (pxpost.aspx) and the images the app loads. A small
// HTTP server on 127.0.0.1 that keeps its state in memory and derives every answer from the
// requests; reference data comes from stubs/backend/data.json.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import java.awt.image.BufferedImage

const val DATA_FILE = "stubs/backend/data.json"
const val APP_SCHEME = "myworldvision"

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
internal val ZONE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
internal val SERVER_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
internal fun nowZone(): String = ZONE_FORMAT.format(Instant.now())
internal fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

/** A failed request: answered with [status] and an ErrorResponse body. */
class Fail(val status: Int, message: String, val reason: String? = null, val error: String? = null) : Exception(message)

class Reply(val status: Int, val body: ByteArray, val type: String?) {
    constructor(status: Int, json: Any) : this(status, gson.toJson(json).toByteArray(), "application/json; charset=utf-8")
}

internal fun created(json: Any) = Reply(201, json)
internal fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) if (v != null) o.add(k, gson.toJsonTree(v))
    return o
}
internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.num(key: String): Double? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
internal fun JsonObject.objs(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
internal fun JsonObject.strings(key: String): List<String> = getAsJsonArray(key)?.map { it.asString } ?: emptyList()

class Part(val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
    val json: JsonObject get() = gson.fromJson(text, JsonObject::class.java) ?: JsonObject()
}

class Call(val ex: HttpExchange, private val params: Map<String, String>, val query: Map<String, List<String>>, val body: ByteArray) {
    var me: Supporter? = null
    /** The signed-in supporter; a missing, bad or expired token gives 401. */
    val user: Supporter get() = me ?: throw Fail(401, "Your session has expired. Please sign in again.", error = "invalid_token")
    fun param(name: String) = params.getValue(name)
    fun q(name: String): String? = query[name]?.firstOrNull()
    fun json(): JsonObject = gson.fromJson(String(body, Charsets.UTF_8), JsonElement::class.java)
            ?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    fun form(): Map<String, String> = parseQuery(String(body, Charsets.UTF_8)).mapValues { it.value.first() }
    fun parts(): Map<String, Part> = parseMultipart(ex.requestHeaders.getFirst("Content-Type"), body)
    /** The patch envelope {operation, data}. */
    fun patch(): Pair<String?, JsonElement?> = json().let { it.str("operation") to it.get("data") }
}

private class Route(val method: String, val segments: List<String>, val anon: Boolean, val fn: (Call) -> Any?) {
    fun match(path: List<String>): Map<String, String>? {
        if (path.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((s, p) in segments.zip(path)) {
            if (s.startsWith("{")) params[s.trim('{', '}')] = URLDecoder.decode(p, "UTF-8")
            else if (s != p) return null
        }
        return params
    }
}

class Supporter(val id: Int, var email: String, var password: String?, var verified: Boolean) {
    val userId get() = id + 90000
    var facebookToken: String? = null
    /** firstName, lastName and whatever else the profile PUT sends. */
    val profile = JsonObject()
    var photoUrl: String? = null
    var address: JsonObject? = null
    var interests = obj("causeIds" to emptyList<String>(), "locationIds" to emptyList<String>())
    val devices = LinkedHashMap<String, JsonObject>()
    val notifications = mutableListOf<JsonObject>()
    val methods = mutableListOf<JsonObject>()
    /** Scheduled payments; each names its method by the internal key paymentMethodId. */
    val schedules = mutableListOf<JsonObject>()
    val statements = mutableListOf<JsonObject>()
    val name get() = "${profile.str("firstName") ?: ""} ${profile.str("lastName") ?: ""}".trim()
}

class Page(val id: String, val ownerId: Int, val campaignCode: String, val profileType: String, var teamId: String?,
           val createdDate: String) {
    /** missionStatement, goal, deadline, coverImageUrl, guardianEmailAddress, published. */
    val fields = JsonObject()
    var joinedDate: String = createdDate
    val posts = mutableListOf<JsonObject>()
    val donations = mutableListOf<JsonObject>()
}

class Team(val id: String, var name: String, var teamTypeCode: String?, var ownerId: Int?, var ownerSince: String) {
    var coverImageUrl: String? = null
    /** Managers other than the owner, with the date they became one. */
    val managers = LinkedHashMap<Int, String>()
}

class Invitation(val id: String, val teamId: String, val supporterId: Int?, val email: String?) {
    var used = false
}

class BackendServer {
    /** Lifetime of new access tokens; tests may shorten it to get an expiring token. */
    var accessTokenSeconds = 3600L
    /** Every link the backend would have emailed, oldest first (also printed to stdout). */
    val sentLinks: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    val lastActivationLink get() = lastLink("activation")
    val lastResetLink get() = lastLink("reset-password")
    val lastInvitationLink get() = lastLink("fundraising-manager-invitation")
    var baseUrl = ""
        private set
    /** When a request last came in or was answered, so that a host can tell the app is waiting. */
    @Volatile var lastRequest = 0L

    private var server: HttpServer? = null
    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private var seq = 10000

    internal lateinit var ref: JsonObject
    internal val supporters = LinkedHashMap<Int, Supporter>()
    internal var nextSupporterId = 1
    internal val refreshTokens = HashMap<String, Int>()
    internal val activations = HashMap<String, Int>()
    internal val resets = HashMap<String, Pair<Int, String>>()
    internal val billingIds = HashSet<String>()
    internal val images = HashMap<String, Pair<ByteArray, String>>()
    internal val pages = LinkedHashMap<String, Page>()
    internal val teams = LinkedHashMap<String, Team>()
    internal val invitations = HashMap<String, Invitation>()

    /** Starts on 127.0.0.1 at [port] (0 = a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        baseUrl = "http://127.0.0.1:${s.address.port}/"
        load()
        routes.clear()
        webRoutes()
        accountRoutes()
        financeRoutes()
        fundraisingRoutes()
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun lastLink(kind: String): String? = synchronized(sentLinks) { sentLinks.lastOrNull { it.startsWith("$APP_SCHEME://$kind/") } }

    internal fun on(method: String, path: String, anon: Boolean = false, fn: (Call) -> Any?) {
        routes += Route(method, path.split('/'), anon, fn)
    }

    internal fun api(method: String, path: String, anon: Boolean = false, fn: (Call) -> Any?) = on(method, "api/$path", anon, fn)

    internal fun nextId(): String = (++seq).toString()

    internal fun newSecret(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Prints an email's link the way the app receives it and keeps it for tests. */
    internal fun sendLink(to: String?, link: String) {
        sentLinks += link
        println("[backend] email to ${to ?: "?"}: $link")
    }

    internal fun notify(s: Supporter?, type: String, message: String, from: Supporter? = null) {
        s?.notifications?.add(0, obj("id" to nextId(), "_type" to type, "supporter" to from?.let { userJson(it) },
                "message" to message, "createdDate" to nowZone()))
    }

    internal fun findByEmail(email: String?): Supporter? =
            email?.trim()?.let { e -> supporters.values.firstOrNull { it.email.equals(e, ignoreCase = true) } }

    internal fun supporter(id: Int): Supporter = supporters[id] ?: throw Fail(404, "Supporter $id not found.")

    /** The short User shape: id, names and photo. */
    internal fun userJson(s: Supporter) = obj("id" to s.id.toString(), "firstName" to s.profile.str("firstName"),
            "lastName" to s.profile.str("lastName"), "profilePhotoUrl" to s.photoUrl)

    /** The signed-in supporter, who must be the one named by the path's {sid}. */
    internal fun Call.self(): Supporter {
        val s = user
        if (param("sid").toIntOrNull() != s.id) throw Fail(403, "You can only use your own account.")
        return s
    }

    /** Keeps an uploaded image and returns the URL it is served at. */
    internal fun saveImage(p: Part): String {
        val b = p.bytes
        if (b.isEmpty()) throw Fail(400, "The image is empty.")
        val (ext, type) = when {
            b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "png" to "image/png"
            b.size > 3 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "gif" to "image/gif"
            else -> "jpg" to "image/jpeg"
        }
        val name = "${nextId()}.$ext"
        images[name] = b to type
        return "${baseUrl}images/$name"
    }

    // ---- tokens

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun sign(data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        return b64(mac.doFinal(data.toByteArray()))
    }

    /** An OAuth token answer with a signed JWT access token and a one-use refresh token. */
    internal fun issueToken(s: Supporter, scope: String): JsonObject {
        val now = Instant.now().epochSecond
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = b64(gson.toJson(obj("sub" to s.userId.toString(), "primarySupporterId" to s.id.toString(),
                "email" to s.email, "iat" to now, "exp" to now + accessTokenSeconds, "jti" to newSecret())).toByteArray())
        val refresh = newSecret()
        refreshTokens[refresh] = s.id
        return obj("access_token" to "$head.$claims.${sign("$head.$claims")}", "token_type" to "Bearer",
                "expires_in" to accessTokenSeconds, "refresh_token" to refresh, "scope" to scope)
    }

    /** The supporter a valid, unexpired access token names, else null. */
    internal fun supporterFor(token: String?): Supporter? {
        val parts = token?.split('.') ?: return null
        if (parts.size != 3) return null
        if (!MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        val claims = try {
            gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java)
        } catch (e: Exception) {
            return null
        }
        if ((claims.get("exp")?.asLong ?: 0) <= Instant.now().epochSecond) return null
        return claims.str("primarySupporterId")?.toIntOrNull()?.let { supporters[it] }
    }

    // ---- HTTP

    private fun handle(ex: HttpExchange) {
        lastRequest = System.currentTimeMillis()
        val reply = try {
            val body = ex.requestBody.readBytes()
            val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            val query = parseQuery(ex.requestURI.rawQuery)
            var found: Reply? = null
            var otherMethod = false
            for (r in routes) {
                val params = r.match(path) ?: continue
                if (r.method != ex.requestMethod) {
                    otherMethod = true
                    continue
                }
                val c = Call(ex, params, query, body)
                c.me = supporterFor(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim())
                if (!r.anon) c.user
                found = when (val result = r.fn(c)) {
                    null, Unit -> Reply(204, ByteArray(0), null)
                    is Reply -> result
                    else -> Reply(200, result)
                }
                break
            }
            found ?: throw if (otherMethod) Fail(405, "Method not allowed.") else Fail(404, "Nothing at ${ex.requestURI.path}.")
        } catch (f: Fail) {
            errorReply(f)
        } catch (e: Exception) {
            if (e is JsonParseException || e is IllegalStateException || e is NumberFormatException || e is ClassCastException
                    || e is UnsupportedOperationException) errorReply(Fail(400, "The request could not be read: ${e.message}"))
            else {
                e.printStackTrace()
                errorReply(Fail(500, "Something went wrong on the server."))
            }
        }
        try {
            reply.type?.let { ex.responseHeaders.set("Content-Type", it) }
            if (reply.status == 401) ex.responseHeaders.set("WWW-Authenticate", "Bearer error=\"invalid_token\"")
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        } finally {
            ex.close()
            lastRequest = System.currentTimeMillis()
        }
    }

    private fun errorReply(f: Fail): Reply {
        val o = obj("error" to f.error, "error_description" to f.error?.let { f.message }, "description" to f.message,
                "message" to f.message, "errors" to listOf(obj("message" to f.message)), "reason" to f.reason, "code" to f.status)
        return Reply(f.status, o)
    }

    // ---- data file

    private fun load() {
        val now = Instant.now()
        // {base} is this server's URL; {day:N} is midnight UTC N days from today (server format),
        // {time:N} is now plus N days (yyyy-MM-dd'T'HH:mm:ss'Z').
        val raw = File(DATA_FILE).readText().replace("{base}", baseUrl)
                .replace(Regex("""\{(day|time):(-?\d+)\}""")) { m ->
                    val n = m.groupValues[2].toLong()
                    if (m.groupValues[1] == "day") SERVER_FORMAT.format(today().plusDays(n).atStartOfDay(ZoneOffset.UTC))
                    else ZONE_FORMAT.format(now.plusSeconds(n * 86400))
                }
        ref = gson.fromJson(raw, JsonObject::class.java)
        supporters.clear(); pages.clear(); teams.clear(); invitations.clear(); images.clear()
        for (d in ref.objs("supporters")) {
            val s = Supporter(d.get("id").asInt, d.str("emailAddress")!!, d.str("password"), d.get("verified")?.asBoolean ?: true)
            for (k in listOf("firstName", "lastName", "dateOfBirth", "phone")) d.get(k)?.let { s.profile.add(k, it) }
            s.facebookToken = d.str("facebookToken")
            s.address = d.getAsJsonObject("address")
            d.getAsJsonObject("interests")?.let { s.interests = it }
            d.objs("notifications").forEach { s.notifications += it.also { n -> n.addProperty("id", nextId()) } }
            s.methods += d.objs("paymentMethods")
            s.schedules += d.objs("scheduledPayments")
            d.objs("taxStatements").forEach { s.statements += statementItems(s, it) }
            supporters[s.id] = s
        }
        nextSupporterId = (supporters.keys.maxOrNull() ?: 1000) + 1
        for (d in ref.objs("teams")) {
            val t = Team(d.str("id")!!, d.str("name")!!, d.str("teamTypeCode"), d.get("ownerId")?.asInt, d.str("createdDate") ?: nowZone())
            t.coverImageUrl = d.str("coverImageUrl")
            d.strings("managerIds").forEach { t.managers[it.toInt()] = t.ownerSince }
            teams[t.id] = t
        }
        for (d in ref.objs("pages")) {
            val p = Page(d.str("id")!!, d.get("ownerId").asInt, d.str("campaignCode")!!, d.str("profileType") ?: "Individual",
                    d.str("teamId"), d.str("createdDate") ?: nowZone())
            for (k in listOf("missionStatement", "goal", "deadline", "coverImageUrl")) d.get(k)?.let { p.fields.add(k, it) }
            p.donations += d.objs("donations").sortedByDescending { it.str("dateTimeStamp") }
            pages[p.id] = p
        }
    }

    /** The receipt lines of a statement: one per month and pledge over its period. */
    private fun statementItems(s: Supporter, st: JsonObject): JsonObject {
        val from = LocalDate.parse(st.str("fromDate")!!.take(10))
        val to = LocalDate.parse(st.str("toDate")!!.take(10))
        val only = st.strings("pledgeIds")
        val items = JsonArray()
        var month = from.withDayOfMonth(1)
        while (!month.isAfter(to)) {
            for (pl in s.schedules.flatMap { it.objs("pledges") }) {
                if (only.isNotEmpty() && pl.str("id") !in only) continue
                val what = if (pl.str("_type") == "ChildSponsorshipPledge") "Child sponsorship: ${pl.str("firstName")} ${pl.str("lastName")}"
                else pl.str("name") ?: "Pledge"
                items.add(obj("date" to month.plusDays(19).toString(), "description" to what, "amount" to pl.num("amount")))
            }
            month = month.plusMonths(1)
        }
        st.remove("pledgeIds")
        st.add("items", items)
        return st
    }

    // ---- images (host root, no token)

    private fun webRoutes() {
        on("GET", "images/{name}", anon = true) { c ->
            val name = c.param("name")
            images[name]?.let { Reply(200, it.first, it.second) } ?: stockImage(name)
        }
    }

    /** A plain one-colour placeholder for the stock images the data file names. */
    private fun stockImage(name: String): Reply {
        if (!name.startsWith("stock-")) throw Fail(404, "No image $name.")
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(name.hashCode() and 0x7f7f7f)
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return Reply(200, out.toByteArray(), "image/png")
    }
}

internal fun parseQuery(raw: String?): Map<String, List<String>> {
    val out = LinkedHashMap<String, MutableList<String>>()
    raw?.split('&')?.filter { it.isNotEmpty() }?.forEach {
        val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
        out.getOrPut(k) { mutableListOf() } += URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    return out
}

/** Splits a multipart/form-data body on its boundary into parts by name. */
internal fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
    if (boundary.isNullOrEmpty()) throw Fail(400, "Expected a multipart/form-data body.")
    val parts = LinkedHashMap<String, Part>()
    for (chunk in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
        if (chunk.startsWith("--")) break
        val headEnd = chunk.indexOf("\r\n\r\n")
        if (headEnd < 0) continue
        val head = chunk.substring(0, headEnd)
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: continue
        val name = Regex("""[;\s]name="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
        val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val type = head.lines().firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
        parts[name] = Part(fileName, type, chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
    return parts
}

/** Starts the stand-in on the port given as the first argument (default: a free one). */
fun main(args: Array<String>) {
    val server = BackendServer()
    val port = server.start(args.firstOrNull()?.toInt() ?: 0)
    println("Backend stand-in listening on ${server.baseUrl} (port $port)")
}
