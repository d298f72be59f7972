// Stand-in for the charity's backend, financial part: payment methods, scheduled payments and
// pledges, tax statements with their PDF, and the card gateway (DPS PxPost) that validates a
// card and hands out a billing id.
package backend

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory

private const val LINES_PER_PAGE = 25

private fun Supporter.method(id: String) = methods.firstOrNull { it.str("id") == id } ?: throw Fail(404, "Payment method $id not found.")

private fun Supporter.scheduleJson(sp: JsonObject) = sp.deepCopy().apply {
    remove("paymentMethodId")?.asString?.let { id -> methods.firstOrNull { it.str("id") == id } }?.let { add("paymentMethod", it) }
}

private fun BackendServer.statementJson(s: Supporter, st: JsonObject) = st.deepCopy().apply {
    remove("items")
    addProperty("total", total(st))
    addProperty("pdfUrl", "${baseUrl}api/supporters/${s.id}/tax-statements/${st.str("id")}/pdf")
}

private fun total(st: JsonObject) = Math.round(st.objs("items").sumOf { it.num("amount") ?: 0.0 } * 100) / 100.0

private fun setPreferred(s: Supporter, m: JsonObject) = s.methods.forEach { it.addProperty("isPreferred", it === m) }

internal fun BackendServer.financeRoutes() {
    api("GET", "credit-card-types") { ref.getAsJsonArray("creditCardTypes") }

    for ((path, type) in listOf("credit-cards" to "CreditCard", "direct-debits" to "DirectDebit")) {
        api("GET", "supporters/{sid}/$path") { c -> c.self().methods.filter { it.str("_type") == type } }
    }

    api("POST", "supporters/{sid}/credit-cards") { c ->
        val s = c.self()
        val b = c.json()
        val billingId = b.str("paymentGatewayBillingId")
        if (billingId == null || billingId !in billingIds) throw Fail(400, "The card has not been validated by the payment gateway.")
        val masked = b.str("cardNumber") ?: ""
        if (masked.length < 4) throw Fail(400, "The card number is missing.")
        val m = obj("id" to nextId(), "_type" to "CreditCard", "isPreferred" to false, "holderName" to b.str("cardHolderName"),
                "paymentGatewayBillingId" to billingId, "cardName" to b.str("cardType"), "maskedNumber" to masked,
                "expiryMonth" to b.str("expiryMonth"), "expiryYear" to b.str("expiryYear"))
        s.methods += m
        if ((b.get("preferred") ?: b.get("isPreferred"))?.asBoolean == true) setPreferred(s, m)
        created(m)
    }

    api("POST", "supporters/{sid}/direct-debits") { c ->
        val s = c.self()
        val b = c.json()
        val prefix = b.str("accountPrefix") ?: ""
        val number = b.str("accountNumber") ?: ""
        val suffix = b.str("accountSuffix") ?: ""
        if (prefix.length != 6 || number.length !in 7..8 || suffix.length !in 2..3 || !"$prefix$number$suffix".all { it.isDigit() })
            throw Fail(400, "The bank account number is not valid.")
        if (b.str("accountHolderName").isNullOrBlank()) throw Fail(400, "The account holder's name is required.")
        val m = obj("id" to nextId(), "_type" to "DirectDebit", "isPreferred" to false, "accountPrefix" to prefix,
                "accountNumber" to number, "accountSuffix" to suffix, "accountHolderName" to b.str("accountHolderName"))
        s.methods += m
        if (b.get("isPreferred")?.asBoolean == true) setPreferred(s, m)
        created(m)
    }

    api("PATCH", "supporters/{sid}/payment-methods/{id}") { c ->
        val s = c.self()
        val m = s.method(c.param("id"))
        val (operation, data) = c.patch()
        when (operation) {
            "setPreferred" -> setPreferred(s, m)
            "suspend" -> {
                // data names the method that takes over this one's scheduled payments.
                val replacement = data?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it != c.param("id") }?.let { s.method(it) }
                val carried = s.schedules.filter { it.str("paymentMethodId") == c.param("id") }
                if (carried.isNotEmpty() && replacement == null)
                    throw Fail(409, "This payment method pays for your pledges. Choose another payment method for them first.")
                carried.forEach { it.addProperty("paymentMethodId", replacement!!.str("id")) }
                s.methods.remove(m)
            }
            else -> throw Fail(400, "Unknown operation $operation.")
        }
        Unit
    }

    api("GET", "supporters/{sid}/scheduled-payments") { c -> c.self().let { s -> s.schedules.map { s.scheduleJson(it) } } }

    api("PATCH", "supporters/{sid}/scheduled-payments/{id}") { c ->
        val s = c.self()
        val sp = s.schedules.firstOrNull { it.str("id") == c.param("id") } ?: throw Fail(404, "Scheduled payment not found.")
        val (operation, data) = c.patch()
        if (operation != "changePaymentMethod") throw Fail(400, "Unknown operation $operation.")
        val m = s.method(data?.takeIf { it.isJsonPrimitive }?.asString ?: throw Fail(400, "A payment method id is required."))
        sp.addProperty("paymentMethodId", m.str("id"))
    }

    api("PATCH", "supporters/{sid}/pledges/{id}") { c ->
        val pledge = c.self().schedules.flatMap { it.objs("pledges") }.firstOrNull { it.str("id") == c.param("id") }
                ?: throw Fail(404, "Pledge not found.")
        val (operation, data) = c.patch()
        if (operation != "changePledgeAmount") throw Fail(400, "Unknown operation $operation.")
        val amount = data?.takeIf { it.isJsonPrimitive }?.asDouble ?: throw Fail(400, "An amount is required.")
        if (amount <= 0) throw Fail(400, "The amount must be more than zero.")
        pledge.addProperty("amount", amount)
    }

    api("GET", "supporters/{sid}/tax-statements") { c -> c.self().let { s -> s.statements.map { statementJson(s, it) } } }

    api("GET", "supporters/{sid}/tax-statements/{id}/pdf") { c ->
        val s = c.self()
        val st = s.statements.firstOrNull { it.str("id") == c.param("id") } ?: throw Fail(404, "Tax statement not found.")
        val day = DateTimeFormatter.ofPattern("dd/MM/yyyy")
        val lines = mutableListOf("Tax receipt for donations", "Donor: ${s.name}, supporter ${s.id}",
                "Period: ${LocalDate.parse(st.str("fromDate")!!.take(10)).format(day)} to ${LocalDate.parse(st.str("toDate")!!.take(10)).format(day)}", "")
        st.objs("items").forEach { lines += "${LocalDate.parse(it.str("date")).format(day)}   ${it.str("description")}   $${"%.2f".format(it.num("amount"))}" }
        lines += ""
        lines += "Total donations: $${"%.2f".format(total(st))}"
        Reply(200, pdf(lines.chunked(LINES_PER_PAGE)), "application/pdf")
    }

    on("POST", "pxpost.aspx", anon = true) { c -> pxPost(c) }
}

/** A minimal PDF with one page per list of text lines. */
internal fun pdf(pages: List<List<String>>): ByteArray {
    val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    pages.forEachIndexed { i, lines ->
        val text = lines.mapIndexed { j, l ->
            val safe = l.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            "BT /F1 11 Tf 50 ${790 - 28 * j} Td ($safe) Tj ET"
        }.joinToString("\n")
        objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * i} 0 R >>"
        objects += "<< /Length ${text.length} >>\nstream\n$text\nendstream"
    }
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}

private fun luhn(number: String): Boolean {
    if (number.length < 12 || !number.all { it.isDigit() }) return false
    val sum = number.reversed().mapIndexed { i, ch ->
        val d = ch - '0'
        if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
    }.sum()
    return sum % 10 == 0
}

/** DPS PxPost: validates the card of a Validate transaction and answers a <Txn><Transaction>. */
private fun BackendServer.pxPost(c: Call): Reply {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.body.inputStream())
    fun el(name: String) = doc.getElementsByTagName(name).item(0)?.textContent?.trim() ?: ""
    val number = el("CardNumber").replace(" ", "")
    val expiry = el("DateExpiry")
    val month = expiry.take(2).toIntOrNull()
    val year = expiry.drop(2).toIntOrNull()
    val now = LocalDate.now(ZoneOffset.UTC)
    val type = ref.objs("creditCardTypes").firstOrNull { t -> t.str("fullPattern")?.let { Regex(it).matches(number) } == true }
    // This stub decides the reply only from local checks: any non-empty PostUsername and
    // PostPassword are accepted, and a card passes if its digits pass the Luhn check, match an
    // enabled card type and have an expiry month not yet past. The real PxPost gateway instead
    // rejects merchant credentials it does not know and sends the card to the bank for approval.
    val problem = when {
        el("PostUsername").isEmpty() || el("PostPassword").isEmpty() -> "Invalid access info"
        !luhn(number) || type == null || type.get("enabled")?.asBoolean == false -> "Invalid card number"
        expiry.length != 4 || month == null || year == null || month !in 1..12 -> "Invalid expiry date"
        (2000 + year) * 12 + month < now.year * 12 + now.monthValue -> "Card expired"
        else -> null
    }
    val ok = problem == null
    val billingId = if (ok) (1..16).map { (0..9).random() }.joinToString("").also { billingIds += it } else null
    val txnRef = nextId().padStart(16, '0')
    val masked = if (number.length > 8) number.take(6) + ".".repeat(number.length - 10) + number.takeLast(4) else number
    val reco = if (ok) "00" else "QK"
    val text = if (ok) "APPROVED" else problem!!.uppercase()
    val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").format(java.time.LocalDateTime.now(ZoneOffset.UTC))
    val fields = linkedMapOf("AcquirerReCo" to reco, "Authorized" to (if (ok) "true" else "false"), "ReCo" to reco, "RxDate" to stamp, "RxDateLocal" to stamp,
            "LocalTimeZone" to "UTC", "MerchantReference" to el("MerchantReference").ifEmpty { "-" }, "CardName" to (type?.str("name") ?: "Unknown"),
            "Retry" to "0", "StatusRequired" to "0", "AuthCode" to (if (ok) txnRef.takeLast(6) else null),
            "Amount" to (el("Amount").toBigDecimalOrNull() ?: java.math.BigDecimal.ONE).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
            "CurrencyId" to "554", "InputCurrencyId" to "554", "InputCurrencyName" to el("InputCurrency").ifEmpty { "NZD" },
            "CurrencyRate" to "1.00", "CurrencyName" to el("InputCurrency").ifEmpty { "NZD" }, "CardHolderName" to el("CardHolderName").ifEmpty { "-" },
            "DateSettlement" to stamp.take(8), "TxnType" to el("TxnType").ifEmpty { "Validate" }, "CardNumber" to masked,
            "DateExpiry" to expiry.ifEmpty { "0000" }, "AcquirerResponseText" to (if (ok) null else problem), "TestMode" to "1", "CardId" to "2",
            "CardHolderResponseText" to text, "CardHolderHelpText" to (if (ok) "The card was accepted" else "The card was declined: $problem"),
            "CardHolderResponseDescription" to (problem ?: "The card was accepted"), "MerchantResponseText" to text,
            "MerchantHelpText" to (problem ?: "The card was accepted"), "MerchantResponseDescription" to (problem ?: "The card was accepted"),
            "EnablePostResponse" to "0", "DpsTxnRef" to txnRef, "AllowRetry" to (if (ok) "0" else "1"), "DpsBillingId" to billingId,
            "TransactionId" to txnRef.takeLast(8), "PxHostId" to "00000001")
    val xml = StringBuilder("<Txn><Transaction success=\"${if (ok) 1 else 0}\" reco=\"$reco\" responseText=\"$text\" pxTxn=\"true\">")
    for ((k, v) in fields) if (v != null) xml.append("<$k>${esc(v)}</$k>")
    xml.append("</Transaction><ReCo>$reco</ReCo><ResponseText>$text</ResponseText><Success>${if (ok) 1 else 0}</Success></Txn>")
    return Reply(200, xml.toString().toByteArray(), "application/xml; charset=utf-8")
}
