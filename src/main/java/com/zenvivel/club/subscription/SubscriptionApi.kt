package com.zenvivel.club.subscription

import android.util.Base64
import com.zenvivel.club.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

/**
 * Client du service d'abonnement. The club.subscription.api system property points it at another
 * host (the start and the tests).
 */
class SubscriptionApi(
    private val base: String = System.getProperty("club.subscription.api") ?: BuildConfig.SUBSCRIPTION_API_BASE,
) {

    /** Ce que contient le statut signé : la fin de la période payée. */
    data class ServerStatus(val paidUntil: Long)

    /** Returns the token the service answers; a refusal or any non-200 answer throws. */
    fun login(email: String, password: String): String =
        post("/login", JSONObject().put("email", email).put("password", password))

    /** Returns the signed status payload and its signature. */
    fun status(token: String, deviceId: String): Pair<String, String> {
        val answer = JSONObject(post("/status", JSONObject().put("token", token).put("device", deviceId)))
        return answer.getString("payload") to answer.getString("signature")
    }

    private fun post(path: String, body: JSONObject): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Subscription HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /** The status, only when the signature verifies against BuildConfig.SUBSCRIPTION_PUBLIC_KEY; else null. */
        fun parseVerified(payload: String, signature: String): ServerStatus? = runCatching {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(BuildConfig.SUBSCRIPTION_PUBLIC_KEY, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(key)
            verifier.update(payload.toByteArray())
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                ServerStatus(JSONObject(payload).getLong("paidUntil"))
            } else {
                null
            }
        }.getOrNull()
    }
}
