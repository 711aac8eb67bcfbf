/*
 * Checks what the app offers once a subscription ends. Setup adds the test's own signature to the
 * trusted fingerprints and builds a mix of packages: managed and installed, managed but not
 * installed, installed but not managed, managed but signed with another key, and the club app
 * itself. appsToRemove must pick only agenda and radio from this mix. The end screen is then
 * walked through its renew, remove and uninstall steps, with the phone reporting each removal.
 */
package com.zenvivel.club

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenvivel.club.catalog.ManagedPackages
import com.zenvivel.club.subscription.SubscriptionState
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EndOfSubscriptionTest : ScreenTest() {
    /**
     * The only signature treated as ours; its fingerprint is trusted in beforeStart.
     */
    private val ours = Signature(byteArrayOf(1, 2, 3))

    private fun signed(signature: Signature = ours) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signature)) }

    private fun install(packageName: String, signature: Signature = ours) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; signingInfo = signed(signature) })

    override fun beforeStart() {
        super.beforeStart()
        // The shipped fingerprints are the real certificates': the test trusts its own as well.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(ours.toByteArray()).joinToString("") { "%02x".format(it) }
        (ClubConfig.TRUSTED_CERTIFICATES as MutableSet<String>) += fingerprint
        // "com.zenvivel.gone" is listed but never installed, and the app's own package is listed
        // too.
        ManagedPackages(app).addAll(listOf("com.zenvivel.agenda", "com.zenvivel.radio", "com.zenvivel.photos", "com.zenvivel.gone", "com.example.other", app.packageName))
        // "com.zenvivel.unmanaged" is installed with our signature but is missing from the managed
        // list.
        listOf("com.zenvivel.agenda", "com.zenvivel.radio", "com.zenvivel.unmanaged", "com.example.other").forEach { install(it) }
        // The club app passes the signature check like the others, yet it must not appear among
        // the apps to remove.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signed()
        // Managed and installed, but signed with a key whose fingerprint is not trusted.
        install("com.zenvivel.photos", Signature(byteArrayOf(9)))
    }

    @Test
    fun appsToRemoveListsOnlyOurTrustedManagedApps() {
        // com.example.other is managed, installed and signed with ours, yet the expected list
        // holds only the two zenvivel apps, in this order.
        assertEquals(listOf("com.zenvivel.agenda", "com.zenvivel.radio"), compose.activity.installManager.appsToRemove())
    }

    @Test
    fun endScreenTakesThreeSteps() {
        // Setting the state directly drives the screen, with no subscription service involved.
        compose.activity.subscription.value = SubscriptionState(SubscriptionState.Kind.EXPIRED)
        waitFor("Your subscription has ended")
        compose.onNodeWithText("Renew now").performClick()
        assertEquals(Uri.parse(ClubConfig.RENEW_URL), shadowOf(compose.activity).nextStartedActivity.data)

        // The button's count matches the two apps that appsToRemove returns.
        compose.onNodeWithText("Remove 2 apps").performClick()
        // Each removal must be reported before the screen can move on to its last step.
        listOf("com.zenvivel.agenda", "com.zenvivel.radio").forEach(Phone::uninstalled)
        waitFor("The club's apps are removed.")

        compose.onNodeWithText("Uninstall Club").performClick()
        val uninstall = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        // The uninstall request targets the club app's own package.
        assertEquals(Uri.parse("package:com.zenvivel.club"), uninstall.data)
    }
}
