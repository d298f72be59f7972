// Stand-in for the charity's backend, fundraising part: campaigns, fundraising pages (profiles)
// with posts, donations and memberships, teams with owners, managers and manager invitations.
package backend

import com.google.gson.JsonObject
import java.time.LocalDate

internal fun BackendServer.campaign(code: String?): JsonObject? = ref.objs("campaigns").firstOrNull { it.str("code") == code }

private fun BackendServer.page(id: String) = pages[id] ?: throw Fail(404, "Fundraising page not found.")

private fun BackendServer.team(id: String) = teams[id] ?: throw Fail(404, "Team not found.")

/** A team by its id, or the team of the team page with that id. */
private fun BackendServer.teamOf(id: String) = teams[id] ?: pages[id]?.teamId?.let { teams[it] } ?: throw Fail(404, "Team not found.")

/** A team's own page for a campaign (any campaign when null). */
private fun BackendServer.teamPage(teamId: String, campaignCode: String?) =
        pages.values.firstOrNull { it.teamId == teamId && it.profileType == "Team" && (campaignCode == null || it.campaignCode == campaignCode) }

private fun BackendServer.memberPages(teamId: String, campaignCode: String?) =
        pages.values.filter { it.teamId == teamId && it.profileType == "Individual" && (campaignCode == null || it.campaignCode == campaignCode) }

/** A page's own donations; a team page adds what its members' pages raised for the campaign. */
internal fun BackendServer.raised(p: Page): Double {
    val own = p.donations.sumOf { it.num("amount") ?: 0.0 }
    return if (p.profileType == "Team" && p.teamId != null) own + memberPages(p.teamId!!, p.campaignCode).sumOf { raised(it) } else own
}

private fun isManager(t: Team, s: Supporter) = t.ownerId == s.id || s.id in t.managers

private fun requireManager(t: Team, s: Supporter) {
    if (!isManager(t, s)) throw Fail(403, "Only the team's owner and managers can do this.")
}

/** The page's owner may change it; a team page also its team's managers. */
private fun BackendServer.requireEditor(p: Page, s: Supporter) {
    if (p.ownerId != s.id && !(p.profileType == "Team" && p.teamId?.let { teams[it] }?.let { isManager(it, s) } == true))
        throw Fail(403, "Only the page's owner can change it.")
}

private fun BackendServer.pageUrl(p: Page) = "${baseUrl}fundraising/${p.id}"

private fun BackendServer.teamJson(t: Team, withProfiles: Boolean = false): JsonObject = obj("id" to t.id, "name" to t.name,
        "teamTypeCode" to t.teamTypeCode, "coverImageUrl" to t.coverImageUrl, "owner" to t.ownerId?.let { supporters[it] }?.let { userJson(it) },
        "profiles" to if (withProfiles) pages.values.filter { it.teamId == t.id && it.profileType == "Team" }.map { pageJson(it) } else null)

private fun BackendServer.pageJson(p: Page): JsonObject = p.fields.deepCopy().apply {
    addProperty("id", p.id)
    addProperty("campaignCode", p.campaignCode)
    addProperty("profileType", p.profileType)
    addProperty("totalRaised", raised(p))
    add("campaign", campaign(p.campaignCode))
    p.teamId?.let { teams[it] }?.let { addProperty("teamId", it.id); add("team", teamJson(it)) }
    supporters[p.ownerId]?.let { add("owner", userJson(it)) }
    addProperty("supportSomeoneUrl", pageUrl(p))
    addProperty("donorUrl", "${pageUrl(p)}/donate")
    addProperty("joinUrl", "${pageUrl(p)}/join")
}

private fun expired(p: Page) = p.fields.str("deadline")?.let { LocalDate.parse(it.take(10)).isBefore(today()) } ?: false

/** Copies the editable fields of a Request part onto a page; new pages get the campaign's defaults. */
private fun BackendServer.applyPage(p: Page, req: JsonObject, cover: Part?, isNew: Boolean) {
    val camp = campaign(p.campaignCode)!!
    req.str("missionStatement")?.let { p.fields.addProperty("missionStatement", it) }
    req.num("goal")?.takeIf { it > 0 }?.let { p.fields.addProperty("goal", it) }
    req.str("deadline")?.let {
        try {
            LocalDate.parse(it.take(10))
        } catch (e: Exception) {
            throw Fail(400, "The deadline is not a date.")
        }
        p.fields.addProperty("deadline", it)
    }
    req.str("guardianEmailAddress")?.let { p.fields.addProperty("guardianEmailAddress", it) }
    req.get("published")?.let { p.fields.add("published", it) }
    (cover?.let { saveImage(it) } ?: req.str("coverImageUrl"))?.let { p.fields.addProperty("coverImageUrl", it) }
    if (!isNew) return
    if (!p.fields.has("missionStatement")) p.fields.addProperty("missionStatement", camp.str("defaultMissionStatement"))
    if (!p.fields.has("goal")) p.fields.addProperty("goal", camp.num(if (p.profileType == "Team") "defaultTeamGoal" else "defaultIndividualGoal"))
    if (!p.fields.has("deadline")) p.fields.addProperty("deadline", camp.str("deadline") ?: SERVER_FORMAT.format(today().plusDays(90).atStartOfDay(java.time.ZoneOffset.UTC)))
    if (!p.fields.has("coverImageUrl")) p.fields.addProperty("coverImageUrl", camp.strings("coverImageUrls").firstOrNull())
}

private fun BackendServer.memberJson(t: Team, id: Int, role: String, since: String, campaignCode: String?): JsonObject {
    val page = memberPages(t.id, campaignCode).firstOrNull { it.ownerId == id }
    return obj("createdDate" to since, "id" to id.toString(), "profileId" to page?.id, "role" to role,
            "supporter" to supporters[id]?.let { userJson(it) }, "supportSomeoneUrl" to (page ?: teamPage(t.id, campaignCode))?.let { pageUrl(it) })
}

private fun BackendServer.managers(t: Team, campaignCode: String?) =
        listOfNotNull(t.ownerId?.let { memberJson(t, it, "Owner", t.ownerSince, campaignCode) }) +
                t.managers.filterKeys { it != t.ownerId }.map { (id, since) -> memberJson(t, id, "Manager", since, campaignCode) }

/** Owner, managers, then everyone whose page is in the team (for one campaign, or all). */
private fun BackendServer.members(t: Team, campaignCode: String?): List<JsonObject> {
    val out = LinkedHashMap<String, JsonObject>()
    managers(t, campaignCode).forEach { out[it.str("id")!!] = it }
    memberPages(t.id, campaignCode).forEach { p -> out.getOrPut(p.ownerId.toString()) { memberJson(t, p.ownerId, "Member", p.joinedDate, campaignCode) } }
    return out.values.toList()
}

private fun BackendServer.setRole(t: Team, actor: Supporter, target: Int, role: String?) {
    requireManager(t, actor)
    supporter(target)
    when (role) {
        "Owner" -> {
            if (t.ownerId != actor.id) throw Fail(403, "Only the owner can hand over the team.")
            if (target !in t.managers) throw Fail(400, "Only a manager can become the owner.")
            t.managers.remove(target)
            t.managers[actor.id] = nowZone()
            t.ownerId = target
            t.ownerSince = nowZone()
            notify(supporters[target], "TeamOwnership", "${actor.name} made you the owner of ${t.name}.", actor)
        }
        "Manager" -> if (target != t.ownerId) t.managers.getOrPut(target) { nowZone() }
        "Member" -> {
            if (target == t.ownerId) throw Fail(400, "The owner can't stop managing the team. Hand it over first.")
            t.managers.remove(target)
        }
        else -> throw Fail(400, "Unknown role $role.")
    }
}

private fun Call.requestPart(): JsonObject = parts()["Request"]?.json ?: throw Fail(400, "The Request part is missing.")

private fun Call.patchTeamId(): String? = patch().second?.takeIf { it.isJsonObject }?.asJsonObject?.str("teamId")

internal fun BackendServer.fundraisingRoutes() {
    // ---- campaigns

    api("GET", "fundraising/campaigns") { c ->
        val teamId = c.q("team.id")
        val exists = c.q("team.campaignExists")?.toBoolean()
        teamId?.let { team(it) }
        ref.objs("campaigns").filter { camp -> camp.str("deadline")?.let { LocalDate.parse(it.take(10)).isBefore(today()) } != true }
                .filter { camp -> teamId == null || exists == null || (teamPage(teamId, camp.str("code")) != null) == exists }
    }

    api("GET", "fundraising/campaigns/{code}") { c -> campaign(c.param("code")) ?: throw Fail(404, "Campaign not found.") }

    // ---- pages

    api("GET", "supporter/{sid}/fundraising/profiles") { c ->
        val s = c.self()
        val expired = c.q("expired")?.toBoolean()
        val hasTeam = c.q("hasTeam")?.toBoolean()
        pages.values.filter { p ->
            p.ownerId == s.id && (expired == null || expired(p) == expired) && (c.q("profileType") ?: p.profileType) == p.profileType &&
                    (c.q("campaignCode") ?: p.campaignCode) == p.campaignCode && (hasTeam == null || (p.teamId != null) == hasTeam)
        }.map { pageJson(it) }
    }

    api("POST", "fundraising/profiles") { c ->
        val me = c.user
        val parts = c.parts()
        val req = c.requestPart()
        val camp = campaign(req.str("campaignCode")) ?: throw Fail(400, "Choose a campaign to fundraise for.")
        val type = req.str("profileType") ?: "Individual"
        if (type != "Individual" && type != "Team") throw Fail(400, "Unknown page type $type.")
        val team = req.str("teamId")?.takeIf { it.isNotEmpty() }?.let { team(it) }
        if (type == "Team") {
            if (team == null) throw Fail(400, "A team page needs a team.")
            requireManager(team, me)
            if (teamPage(team.id, camp.str("code")) != null)
                throw Fail(409, "${team.name} already has a page for ${camp.str("name")}.", reason = "DuplicateTeamCampaign")
        }
        val p = Page(nextId(), me.id, camp.str("code")!!, type, team?.id, nowZone())
        applyPage(p, req, parts["CoverImage"], isNew = true)
        pages[p.id] = p
        if (team != null && type == "Individual") notify(team.ownerId?.let { supporters[it] }, "TeamMemberJoined", "${me.name} joined ${team.name}.", me)
        created(pageJson(p))
    }

    api("GET", "fundraising/profiles/{id}") { c -> pageJson(page(c.param("id"))) }

    api("PUT", "fundraising/profiles/{id}") { c ->
        val p = page(c.param("id"))
        requireEditor(p, c.user)
        applyPage(p, c.requestPart(), c.parts()["CoverImage"], isNew = false)
    }

    api("DELETE", "fundraising/profiles/{id}") { c ->
        val p = page(c.param("id"))
        requireEditor(p, c.user)
        pages.remove(p.id)
        Unit
    }

    api("PATCH", "fundraising/profiles/{id}") { c ->
        val p = page(c.param("id"))
        if (p.ownerId != c.user.id) throw Fail(403, "Only the page's owner can change its team.")
        if (p.profileType != "Individual") throw Fail(400, "A team page can't change teams.")
        when (c.patch().first) {
            "JoinTeam" -> {
                val t = team(c.patchTeamId() ?: throw Fail(400, "Choose a team to join."))
                p.teamId = t.id
                p.joinedDate = nowZone()
                notify(t.ownerId?.let { supporters[it] }, "TeamMemberJoined", "${c.user.name} joined ${t.name}.", c.user)
            }
            "LeaveTeam" -> p.teamId = null
            else -> throw Fail(400, "Unknown operation.")
        }
        Unit
    }

    // ---- posts and donations

    api("GET", "fundraising/profiles/{id}/posts") { c -> page(c.param("id")).posts }

    api("POST", "fundraising/profiles/{id}/posts") { c ->
        val p = page(c.param("id"))
        requireEditor(p, c.user)
        val text = c.requestPart().str("body")
        val image = c.parts()["Image"]?.let { saveImage(it) }
        if (text.isNullOrBlank() && image == null) throw Fail(400, "A post needs some text or a photo.")
        val post = obj("id" to nextId(), "fundraisingProfileId" to p.id, "body" to text, "imageUrl" to image, "createdDate" to nowZone())
        p.posts.add(0, post)
        created(post)
    }

    api("PUT", "fundraising/profiles/{id}/posts/{postId}") { c ->
        val p = page(c.param("id"))
        requireEditor(p, c.user)
        val post = p.posts.firstOrNull { it.str("id") == c.param("postId") } ?: throw Fail(404, "Post not found.")
        c.requestPart().str("body")?.let { post.addProperty("body", it) }
        c.parts()["Image"]?.let { post.addProperty("imageUrl", saveImage(it)) }
    }

    api("DELETE", "fundraising/profiles/{id}/posts/{postId}") { c ->
        val p = page(c.param("id"))
        requireEditor(p, c.user)
        if (!p.posts.removeAll { it.str("id") == c.param("postId") }) throw Fail(404, "Post not found.")
        Unit
    }

    api("GET", "fundraising/profiles/{id}/donations") { c ->
        val all = page(c.param("id")).donations
        val from = c.q("continuationToken")?.takeIf { it.isNotEmpty() }?.let { it.toIntOrNull() ?: throw Fail(400, "Bad continuation token.") } ?: 0
        val take = (c.q("take")?.toIntOrNull() ?: 10).coerceIn(1, 100)
        obj("data" to all.drop(from).take(take), "continuationToken" to (from + take).takeIf { it < all.size }?.toString())
    }

    // ---- memberships of a team page

    api("GET", "fundraising/profiles/{id}/memberships") { c ->
        val p = page(c.param("id"))
        p.teamId?.let { teams[it] }?.let { members(it, p.campaignCode) } ?: emptyList<JsonObject>()
    }

    api("DELETE", "fundraising/profiles/{id}/memberships/{sid}") { c ->
        val p = page(c.param("id"))
        val t = p.teamId?.let { teams[it] } ?: throw Fail(404, "This page has no team.")
        val target = c.param("sid").toIntOrNull() ?: throw Fail(404, "Member not found.")
        if (target != c.user.id) requireManager(t, c.user)
        if (target == t.ownerId) throw Fail(400, "The team's owner can't be removed from the team.")
        val left = memberPages(t.id, p.campaignCode).filter { it.ownerId == target }
        left.forEach { it.teamId = null }
        if (t.managers.remove(target) == null && left.isEmpty()) throw Fail(404, "Member not found.")
        Unit
    }

    api("PATCH", "fundraising/profiles/{id}/memberships/{sid}") { c ->
        val t = teamOf(c.param("id"))
        setRole(t, c.user, c.param("sid").toIntOrNull() ?: throw Fail(404, "Member not found."), c.patchRole())
    }

    // ---- teams

    api("GET", "fundraising/team-types") { ref.getAsJsonArray("teamTypes") }

    api("GET", "fundraising/teams") { c ->
        val name = c.q("name")?.trim() ?: ""
        if (name.length < 3) throw Fail(400, "Type at least 3 characters to search.")
        val code = c.q("campaignCode")
        teams.values.filter { it.name.contains(name, ignoreCase = true) && (code == null || teamPage(it.id, code) != null) }
                .take(c.q("take")?.toIntOrNull() ?: 50).map { teamJson(it) }
    }

    api("POST", "fundraising/teams") { c ->
        val req = c.requestPart()
        val name = req.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, "A team needs a name.")
        val type = req.str("teamTypeCode")
        if (type != null && ref.objs("teamTypes").none { it.str("code") == type }) throw Fail(400, "Unknown team type $type.")
        val t = Team(nextId(), name, type, c.user.id, nowZone())
        c.parts()["CoverImage"]?.let { t.coverImageUrl = saveImage(it) }
        teams[t.id] = t
        created(teamJson(t))
    }

    api("GET", "fundraising/teams/{id}") { c -> teamJson(team(c.param("id"))) }

    api("PUT", "fundraising/teams/{id}") { c ->
        val t = team(c.param("id"))
        requireManager(t, c.user)
        val req = c.requestPart()
        req.str("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { t.name = it }
        c.parts()["CoverImage"]?.let { t.coverImageUrl = saveImage(it) }
    }

    api("PATCH", "fundraising/teams/{id}") { c ->
        val t = team(c.param("id"))
        if (c.patch().first != "ClaimTeam") throw Fail(400, "Unknown operation.")
        if (t.ownerId != null) throw Fail(409, "${t.name} already has an owner.")
        t.ownerId = c.user.id
        t.ownerSince = nowZone()
        t.managers.remove(c.user.id)
        Unit
    }

    api("GET", "supporter/{sid}/fundraising/teams") { c ->
        val s = c.self()
        val withProfiles = "profiles" in (c.query["include"] ?: emptyList())
        teams.values.filter { isManager(it, s) }.map { teamJson(it, withProfiles) }
    }

    api("GET", "fundraising/teams/{id}/memberships") { c ->
        val t = team(c.param("id"))
        val name = c.q("name")?.trim() ?: ""
        if (name.length < 3) throw Fail(400, "Type at least 3 characters to search.")
        members(t, null).filter { m -> m.getAsJsonObject("supporter")?.let { "${it.str("firstName")} ${it.str("lastName")}" }
                ?.contains(name, ignoreCase = true) == true }.take(c.q("take")?.toIntOrNull() ?: 100)
    }

    // ---- managers and invitations

    api("GET", "fundraising/teams/{id}/managers") { c -> teamOf(c.param("id")).let { managers(it, null) } }

    api("DELETE", "fundraising/teams/{id}/managers/{sid}") { c ->
        val t = teamOf(c.param("id"))
        val target = c.param("sid").toIntOrNull() ?: throw Fail(404, "Manager not found.")
        if (target != c.user.id) requireManager(t, c.user)
        if (target == t.ownerId) throw Fail(400, "The owner can't stop managing the team. Hand it over first.")
        t.managers.remove(target) ?: throw Fail(404, "Manager not found.")
        Unit
    }

    api("PATCH", "fundraising/teams/{id}/managers/{sid}") { c ->
        setRole(teamOf(c.param("id")), c.user, c.param("sid").toIntOrNull() ?: throw Fail(404, "Manager not found."), c.patchRole())
    }

    api("POST", "fundraising/teams/{id}/managers/manager-invitations") { c ->
        val t = teamOf(c.param("id"))
        requireManager(t, c.user)
        val b = c.json()
        val invitee = b.str("supporterId")?.toIntOrNull()?.let { supporter(it) } ?: findByEmail(b.str("emailAddress"))
        val email = invitee?.email ?: b.str("emailAddress")?.takeIf { it.contains("@") } ?: throw Fail(400, "Choose someone to invite.")
        if (invitee != null && isManager(t, invitee)) throw Fail(409, "${invitee.name} already manages ${t.name}.")
        val inv = Invitation(nextId(), t.id, invitee?.id, email)
        invitations[inv.id] = inv
        notify(invitee, "ManagerInvitation", "${c.user.name} invited you to manage ${t.name}.", c.user)
        sendLink(email, "$APP_SCHEME://fundraising-manager-invitation/${t.id}/${inv.id}")
    }

    api("POST", "fundraising/teams/{id}/managers/manager-invitation-responses") { c ->
        val t = teamOf(c.param("id"))
        val b = c.json()
        val inv = invitations[b.str("id")]?.takeIf { it.teamId == t.id && !it.used }
                ?: throw Fail(400, "This invitation is invalid or has already been used.")
        val me = c.user
        if ((b.str("supporterId")?.toIntOrNull() ?: me.id) != me.id) throw Fail(403, "You can only answer your own invitation.")
        if (inv.supporterId?.let { it != me.id } ?: !inv.email.equals(me.email, ignoreCase = true))
            throw Fail(403, "This invitation was sent to someone else.")
        inv.used = true
        if (t.ownerId != me.id) t.managers.getOrPut(me.id) { nowZone() }
        notify(t.ownerId?.let { supporters[it] }, "ManagerInvitationAccepted", "${me.name} is now a manager of ${t.name}.", me)
        memberJson(t, me.id, if (t.ownerId == me.id) "Owner" else "Manager", t.managers[me.id] ?: t.ownerSince, null)
    }
}

private fun Call.patchRole(): String? = patch().let { (op, data) ->
    if (op != "UpdateRole") throw Fail(400, "Unknown operation $op.")
    data?.takeIf { it.isJsonObject }?.asJsonObject?.str("role")
}
