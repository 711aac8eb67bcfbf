// Stand-in for the subscription service (see README): signs in the accounts below and refuses a
// wrong password; every account is unpaid, and nothing is signed that the app could verify.
package stubs

import java.util.UUID
import org.json.JSONObject

class SubscriptionService : LoopbackHttps({ exchange ->
    val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
    when (exchange.requestURI.path.substringAfterLast('/')) {
        "login" -> if (ACCOUNTS[request.optString("email")] == request.optString("password")) {
            val token = UUID.randomUUID().toString()
            TOKENS += token
            exchange.answer(200, token.toByteArray())
        } else {
            exchange.answer(401, ByteArray(0))
        }
        "status" -> if (request.optString("token") in TOKENS) {
            val status = JSONObject().put("payload", JSONObject().put("paidUntil", 0).toString()).put("signature", "")
            exchange.answer(200, status.toString().toByteArray())
        } else {
            exchange.answer(401, ByteArray(0))
        }
        else -> exchange.answer(404, ByteArray(0))
    }
}) {
    /** The service's address, for the club.subscription.api setting. */
    val apiBase: String get() = "$base/club"

    companion object {
        val ACCOUNTS = mapOf("marie@example.org" to "jardin2026", "paul@example.org" to "soleil")
        private val TOKENS = mutableSetOf<String>()
    }
}
