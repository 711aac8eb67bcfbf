/*
 * Derives a subscription state from a login token and a server payload with its signature, all
 * kept in private shared preferences. login stores the token, refresh fetches and saves a new
 * payload, and current rebuilds the state from storage on each call, so the shown methods write
 * storage before they read it. Time comes from a clock that only moves forward, and that clock is
 * saved in the same preferences.
 */
package com.zenvivel.club.subscription

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.zenvivel.club.BuildConfig
import com.zenvivel.club.device.OrdissimoDevice
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionManager(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val api = SubscriptionApi()

    fun isAccountLinked(): Boolean {
        return prefs.getString(KEY_TOKEN, null) != null
    }

    fun current(): SubscriptionState {
        // Ordissimo device, do not need account.
        if (OrdissimoDevice.isOrdissimo(context)) {
            return SubscriptionState(kind = SubscriptionState.Kind.ORDISSIMO_DEVICE)
        }

        if (!isAccountLinked()) return SubscriptionState(kind = SubscriptionState.Kind.NO_ACCOUNT)
        // A missing payload or signature, or a null from SubscriptionApi.parseVerified, reports
        // NOT_VERIFIED even when a token exists.
        val status = storedStatus() ?: return SubscriptionState(kind = SubscriptionState.Kind.NOT_VERIFIED)

        val now = now()
        // For example, if GRACE_PERIOD_DAYS were 3 and paidUntil is noon on day 10, noon on day 12
        // gives GRACE and noon on day 14 gives EXPIRED.
        val graceUntil = status.paidUntil + TimeUnit.DAYS.toMillis(BuildConfig.GRACE_PERIOD_DAYS)
        val kind = when {
            now < status.paidUntil -> SubscriptionState.Kind.ACTIVE
            now < graceUntil -> SubscriptionState.Kind.GRACE
            else -> SubscriptionState.Kind.EXPIRED
        }
        // checkedAt is 0 until refresh has stored a payload at least once.
        return SubscriptionState(kind, status.paidUntil, graceUntil, prefs.getLong(KEY_CHECKED_AT, 0L))
    }

    suspend fun refresh(): Result<SubscriptionState> = withContext(Dispatchers.IO) {
        val token = prefs.getString(KEY_TOKEN, null)
        // Without a token, or with the server switch off, no request is made and the stored state
        // is returned as it is.
        if (token != null && BuildConfig.SUBSCRIPTION_SERVER_ENABLED) {
            val (payload, signature) = try {
                api.status(token, deviceId())
            } catch (e: Exception) {
                // On a failed request the saved payload, signature and check time stay untouched.
                return@withContext Result.failure(e)
            }
            prefs.edit()
                .putString(KEY_PAYLOAD, payload)
                .putString(KEY_SIGNATURE, signature)
                .putLong(KEY_CHECKED_AT, now())
                .apply()
        }
        Result.success(current())
    }

    suspend fun login(email: String, password: String): Result<SubscriptionState> =
        withContext(Dispatchers.IO) {
            try {
                val token = api.login(email, password)
                prefs.edit()
                    .putString(KEY_TOKEN, token)
                    .putLong(KEY_LINKED_AT, System.currentTimeMillis())
                    .apply()
            } catch (e: Throwable) {
                return@withContext Result.failure(e)
            }

            // A failed refresh still reports the locally known state.
            refresh().recover { current() }
        }

    private fun storedStatus(): SubscriptionApi.ServerStatus? {
        val payload = prefs.getString(KEY_PAYLOAD, null) ?: return null
        val signature = prefs.getString(KEY_SIGNATURE, null) ?: return null
        return SubscriptionApi.parseVerified(payload, signature)
    }

    // Never goes back in time: a clock set backwards yields the last seen time.
    private fun now(): Long {
        val real = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_SEEN, 0L)
        // current calls this too, so each read of the state can raise the stored minimum time.
        if (real < last) return last
        prefs.edit().putLong(KEY_LAST_SEEN, real).apply()
        return real
    }

    fun deviceId(): String = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    ) ?: "unknown"

    companion object {
        private const val PREFS = "subscription"
        private const val KEY_TOKEN = "token"
        private const val KEY_PAYLOAD = "payload"
        private const val KEY_SIGNATURE = "signature"
        private const val KEY_CHECKED_AT = "checked_at"
        private const val KEY_LINKED_AT = "linked_at"
        private const val KEY_LAST_SEEN = "last_seen"
    }
}
