/*
 * Covers sign-in and the subscription state. The screen test signs in with a wrong password, then
 * with the right one, and expects an account whose payment cannot be verified. The other tests
 * call SubscriptionManager and SubscriptionApi directly, writing the "subscription" preferences by
 * hand: a stored token, payload and signature give NOT_VERIFIED, an Ordissimo manufacturer wins
 * over any stored state, and a stored last_seen later than the clock becomes the manager's current
 * time.
 */
package com.zenvivel.club

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenvivel.club.subscription.SubscriptionApi
import com.zenvivel.club.subscription.SubscriptionManager
import com.zenvivel.club.subscription.SubscriptionState.Kind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowBuild

class SubscriptionTest : ScreenTest() {
    /**
     * An empty body, so none of ScreenTest's own beforeStart runs here.
     */
    override fun beforeStart() {}

    private val prefs get() = app.getSharedPreferences("subscription", Context.MODE_PRIVATE)

    @Test
    fun logInFromTheScreen() {
        waitFor("Diary")
        compose.onNodeWithText("No account linked").assertExists()
        // The spaces stay in the field; the later successful sign-in depends on them being
        // ignored.
        compose.onNodeWithText("Email").performTextInput(" marie@example.org ")
        compose.onNodeWithText("Password").performTextInput("wrong")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Sign-in failed. Check your email and password.")
        compose.onNodeWithText("No account linked").assertExists()

        // The wrong password must not be shown as plain text, even in the unmerged tree.
        compose.onNodeWithText("wrong", useUnmergedTree = true).assertDoesNotExist()
        compose.onNodeWithText("Password").performTextReplacement("jardin2026")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Subscription not verified yet")
        compose.onNodeWithText("Sign in to your club account").assertDoesNotExist()
        compose.onAllNodesWithText("Install")[0].assertIsEnabled()
    }

    @Test
    fun currentFollowsDeviceTokenAndStatus() {
        val manager = SubscriptionManager(app)
        assertEquals(Kind.NO_ACCOUNT, manager.current().kind)
        // The stored signature does not verify, so a far-future paidUntil alone still gives
        // NOT_VERIFIED.
        prefs.edit().putString("token", "t").putString("payload", """{"paidUntil":9999999999999}""").putString("signature", "c2ln").commit()
        assertEquals(Kind.NOT_VERIFIED, manager.current().kind)
        ShadowBuild.setManufacturer("Ordissimo")
        assertEquals(Kind.ORDISSIMO_DEVICE, manager.current().kind)
        // refresh keeps the Ordissimo answer as well, even with a stored token.
        assertEquals(Kind.ORDISSIMO_DEVICE, runBlocking { manager.refresh() }.getOrThrow().kind)
    }

    @Test
    fun parseVerifiedRefusesWithTheShippedKey() {
        assertNull(SubscriptionApi.parseVerified("""{"paidUntil":9999999999999}""", "c2ln"))
    }

    @Test
    fun nowNeverGoesBack() {
        // 86,400,000 ms is one day past the clock.
        val later = System.currentTimeMillis() + 86_400_000
        prefs.edit().putLong("last_seen", later).commit()
        // now is private, so it is reached by reflection.
        val now = SubscriptionManager::class.java.getDeclaredMethod("now").apply { isAccessible = true }
        // The stored time is returned instead of the earlier clock time.
        assertEquals(later, now.invoke(SubscriptionManager(app)))
    }
}
