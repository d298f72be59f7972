// Stand-in for the charity's backend, accounts part: OAuth token grants, registration, activation,
// password reset and change, Facebook linking, identity, supporter details, addresses, interests,
// notifications, device registrations and the reference lists the app reads.
package backend

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val RESET_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

private fun grantFail(message: String) = Fail(400, message, error = "invalid_grant")

internal fun BackendServer.sendActivation(s: Supporter) {
    val token = newSecret()
    activations[token] = s.id
    sendLink(s.email, "$APP_SCHEME://activation/$token")
}

/** The full supporter record: the short User shape plus every stored profile field. */
internal fun BackendServer.supporterJson(s: Supporter) = s.profile.deepCopy().apply {
    userJson(s).entrySet().forEach { add(it.key, it.value) }
    addProperty("emailAddress", s.email)
}

internal fun BackendServer.accountRoutes() {
    on("POST", "connect/token", anon = true) { c ->
        val f = c.form()
        if (f["client_id"] != "app") throw Fail(400, "Unknown client.", error = "invalid_client")
        val s = when (f["grant_type"]) {
            "password" -> findByEmail(f["username"])?.takeIf { it.password != null && it.password == f["password"] }
                    ?: throw grantFail("The email address or password is incorrect.")
            "facebook" -> f["token"]?.let { t -> supporters.values.firstOrNull { it.facebookToken == t } }
                    ?: throw grantFail("No account is linked to this Facebook login.")
            "refresh_token" -> refreshTokens.remove(f["refresh_token"])?.let { supporters[it] }
                    ?: throw grantFail("The refresh token is invalid or has already been used.")
            else -> throw Fail(400, "Unsupported grant type.", error = "unsupported_grant_type")
        }
        issueToken(s, f["scope"] ?: "api1 offline_access")
    }

    api("POST", "email-addresses/availability-checks", anon = true) { c ->
        val email = c.json().str("emailAddress") ?: throw Fail(400, "An email address is required.")
        findByEmail(email) == null
    }

    api("POST", "registrations", anon = true) { c ->
        val b = c.json()
        val email = b.str("emailAddress")?.trim()?.takeIf { it.contains("@") } ?: throw Fail(400, "A valid email address is required.")
        if (findByEmail(email) != null) throw Fail(409, "An account already exists for $email. Please sign in.", reason = "UserAlreadyExists")
        val fb = b.str("facebookAccessToken")?.takeIf { it.isNotEmpty() }
        val password = b.str("password")?.takeIf { it.isNotEmpty() }
        if (fb == null && password == null) throw Fail(400, "A password or a Facebook login is required.")
        if (fb != null && supporters.values.any { it.facebookToken == fb })
            throw Fail(409, "This Facebook login already belongs to an account.", reason = "UserAlreadyExists")
        // Facebook has already confirmed the address; a password sign-up waits for activation.
        val s = Supporter(nextSupporterId++, email, password, verified = fb != null)
        s.facebookToken = fb
        s.profile.addProperty("firstName", b.str("firstName"))
        s.profile.addProperty("lastName", b.str("lastName"))
        supporters[s.id] = s
        if (!s.verified) sendActivation(s)
        created(obj("isVerified" to s.verified))
    }

    api("POST", "auth/activations", anon = true) { c ->
        val s = activations.remove(c.json().str("token"))?.let { supporters[it] }
                ?: throw Fail(400, "This activation link is invalid or has already been used.")
        s.verified = true
        activations.values.removeAll { it == s.id }
        Unit
    }

    api("POST", "auth/password-reset-requests", anon = true) { c ->
        val b = c.json()
        val email = b.str("emailAddress") ?: b.entrySet().map { it.value }.firstOrNull { it.isJsonPrimitive && it.asString.contains("@") }?.asString
        // Unknown addresses get the same answer, so the form tells nobody who has an account.
        findByEmail(email)?.let { s ->
            val hash = newSecret()
            val datetime = RESET_FORMAT.format(LocalDateTime.now(ZoneOffset.UTC))
            resets[hash] = s.id to datetime
            sendLink(s.email, "$APP_SCHEME://reset-password/$hash/$datetime")
        }
    }

    api("POST", "auth/password-resets", anon = true) { c ->
        val b = c.json()
        val values = b.entrySet().filter { it.value.isJsonPrimitive }.map { it.value.asString }
        val hash = values.firstOrNull { it in resets } ?: throw Fail(400, "This password reset link is invalid or has already been used.")
        val (id, datetime) = resets.getValue(hash)
        if (datetime !in values) throw Fail(400, "This password reset link is invalid.")
        if (LocalDateTime.parse(datetime, RESET_FORMAT).toInstant(ZoneOffset.UTC).plusSeconds(86400).isBefore(Instant.now()))
            throw Fail(400, "This password reset link has expired. Please ask for a new one.")
        val password = b.str("password") ?: values.firstOrNull { it != hash && it != datetime }
        if (password.isNullOrEmpty()) throw Fail(400, "A new password is required.")
        supporter(id).password = password
        resets.remove(hash)
        Unit
    }

    // Anonymous because resendActivation may come before sign-in; the others need the token.
    api("PATCH", "auth", anon = true) { c ->
        val (operation, data) = c.patch()
        val d = data?.takeIf { it.isJsonObject }?.asJsonObject ?: obj()
        when (operation) {
            "resendActivation" -> (d.str("emailAddress")?.let { findByEmail(it) } ?: c.me)?.takeIf { !it.verified }?.let { sendActivation(it) }
            "changePassword" -> {
                val s = c.user
                if (s.password == null || s.password != d.str("oldPassword"))
                    throw Fail(400, "The current password is incorrect.", reason = "incorrectPassword")
                s.password = d.str("newPassword")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "A new password is required.")
            }
            "addPassword" -> {
                val s = c.user
                if (s.password != null) throw Fail(409, "This account already has a password.")
                s.password = d.str("password")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "A password is required.")
            }
            else -> throw Fail(400, "Unknown operation $operation.")
        }
        Unit
    }

    api("GET", "auth/providers") { c -> obj("facebook" to (c.user.facebookToken != null), "password" to (c.user.password != null)) }

    api("POST", "auth/facebook") { c ->
        val token = c.json().str("accessToken")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "A Facebook access token is required.")
        if (supporters.values.any { it.facebookToken == token && it != c.user }) throw Fail(409, "This Facebook login belongs to another account.")
        c.user.facebookToken = token
        Unit
    }

    api("DELETE", "auth/facebook") { c ->
        if (c.user.password == null) throw Fail(400, "Set a password before disconnecting Facebook.")
        c.user.facebookToken = null
        Unit
    }

    api("GET", "identity") { c -> obj("supporterId" to c.user.id, "userId" to c.user.userId, "isVerified" to c.user.verified) }

    api("GET", "identity/profile-photos/current") { c -> obj("profilePhotoUrl" to c.user.photoUrl) }

    api("POST", "identity/profile-photos") { c ->
        val part = c.parts()["image"] ?: throw Fail(400, "The image part is missing.")
        c.user.photoUrl = saveImage(part)
        created(obj("profilePhotoUrl" to c.user.photoUrl))
    }

    api("GET", "supporters/{sid}") { c -> supporterJson(c.self()) }

    api("PUT", "supporters/{sid}") { c ->
        val s = c.self()
        for ((k, v) in c.json().entrySet()) if (k != "id" && k != "emailAddress" && k != "profilePhotoUrl") s.profile.add(k, v)
    }

    api("GET", "supporters/{sid}/addresses/primary") { c -> c.self().address ?: throw Fail(404, "No primary address yet.") }

    api("PUT", "supporters/{sid}/addresses/primary") { c ->
        val a = c.json()
        if (a.str("line1").isNullOrBlank() || a.str("countryCode").isNullOrBlank()) throw Fail(400, "An address needs a first line and a country.")
        c.self().address = a
        Unit
    }

    api("GET", "address-lookups") { c ->
        val term = c.q("SearchTerm")?.trim() ?: ""
        if (term.length < 3) throw Fail(400, "Type at least 3 characters to search.")
        val country = c.q("CountryCode")
        ref.objs("addressBook").filter { country == null || it.str("countryCode") == country }
                .map { obj("id" to it.str("id"), "address" to addressLine(it)) }
                .filter { it.str("address")!!.contains(term, ignoreCase = true) }
    }

    api("GET", "addresses/{id}") { c ->
        ref.objs("addressBook").firstOrNull { it.str("id") == c.param("id") }?.deepCopy()?.apply { remove("id") }
                ?: throw Fail(404, "Address not found.")
    }

    for (list in listOf("countries", "causes", "locations", "faqs")) api("GET", list) { ref.getAsJsonArray(list) }

    api("GET", "supporters/{sid}/interests") { c -> c.self().interests }

    api("PUT", "supporters/{sid}/interests") { c ->
        val b = c.json()
        c.self().interests = obj("causeIds" to b.strings("causeIds"), "locationIds" to b.strings("locationIds"))
        Unit
    }

    api("GET", "notifications") { c -> c.user.notifications }

    api("POST", "push-notifications/device-registrations") { c ->
        val d = c.json()
        val id = d.str("installationId")?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "An installation id is required.")
        supporters.values.forEach { it.devices.remove(id) }
        c.user.devices[id] = d
        Unit
    }

    // Called on logout, maybe with a stale token: never 401.
    api("DELETE", "push-notifications/device-registrations/{iid}", anon = true) { c ->
        supporters.values.forEach { it.devices.remove(c.param("iid")) }
    }
}

private fun addressLine(a: com.google.gson.JsonObject) =
        listOfNotNull(a.str("line1"), a.str("line2"), listOfNotNull(a.str("city"), a.str("postCode")).joinToString(" "))
                .filter { it.isNotBlank() }.joinToString(", ")
