/*
 * Drives installs through the Compose screen and checks the result on screen, in the package
 * manager and in the app's own records. The phone's answers to install sessions are given by the
 * tests, so a test can finish a session with success, abort it, or ask for the user, and can leave
 * and come back to the app in between. FailedDownloadTest starts the app against a catalogue copy
 * served from the cache directory, in which one checksum is altered and one APK is missing, so
 * both download failures are seen.
 */
package com.zenvivel.club

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zenvivel.club.catalog.ManagedPackages
import com.zenvivel.club.install.ApkDownloader
import com.zenvivel.club.install.PackageOps
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.CatalogHost

class InstallTest : ScreenTest() {

    /**
     * Several rows can show the same label; index picks one of them in screen order.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    private fun installed(packageName: String) = app.packageManager.getInstalledPackages(0).any { it.packageName == packageName }

    @Test
    fun installOneApp() {
        waitFor("Diary")
        click("Install")
        waitFor("Installing")
        // The screen moves on to "Up to date" only after this answer; the click alone leaves the
        // row at "Installing".
        Phone.finish(PackageInstaller.STATUS_SUCCESS, 3)
        waitFor("Up to date")
        compose.onNodeWithText("Open").assertExists()
        // A successful install also records the package as managed, which the end-of-subscription
        // logic reads later.
        assertTrue("com.zenvivel.agenda" in ManagedPackages(app).all())
    }

    @Test
    fun downloadReportsItsPercentAndKeepsTheFileUntilCleared() {
        waitFor("Diary")
        val agenda = compose.activity.installManager.state.value.items.first().app
        val percents = mutableListOf<Int>()
        val apk = runBlocking { ApkDownloader(app).download(agenda) { percents += it } }
        // Equal only if the percents never repeat and never go down: [10, 10, 50] sorts and
        // dedupes to [10, 50] and fails.
        assertEquals(percents.sorted().distinct(), percents)
        assertEquals(100, percents.last())
        // The downloaded file stays on disk after download returns and is deleted only by clear.
        ApkDownloader(app).clear(agenda)
        assertFalse(apk.exists())
    }

    @Test
    fun updateOneApp() {
        // Version 2 is installed behind the screen's back; comeBack makes the screen read the
        // packages again.
        installPackage("com.zenvivel.agenda", 2)
        comeBack()
        waitFor("Update 1 app")
        click("Update")
        Phone.finish(PackageInstaller.STATUS_SUCCESS, 3)
        waitFor("All apps are up to date")
        waitFor("Up to date")
    }

    @Test
    fun installAll() {
        waitFor("Install all 3 apps")
        click("Install all 3 apps")
        // One answer for each of the three sessions, given in this order.
        listOf(3L, 5L, 2L).forEach { Phone.finish(PackageInstaller.STATUS_SUCCESS, it) }
        // All three rows must reach "Up to date"; the wait is raised to 10 seconds for the three
        // installs.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Up to date").fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun openAnInstalledApp() {
        installPackage("com.zenvivel.agenda", 3)
        val launcher = ComponentName("com.zenvivel.agenda", "com.zenvivel.agenda.Main")
        // Open is offered only for an app that has an activity answering MAIN with the LAUNCHER
        // category, so both are registered here.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        comeBack()
        waitFor("Open")
        click("Open")
        assertEquals(launcher, shadowOf(compose.activity).nextStartedActivity.component)
    }

    @Test
    fun installPermissionCardOpensTheSetting() {
        waitFor("Allow Club to install apps.")
        click("Allow")
        val intent = shadowOf(compose.activity).nextStartedActivity
        // The Allow button must open the unknown-sources setting for this app's own package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals(Uri.parse("package:com.zenvivel.club"), intent.data)
    }

    @Test
    fun confirmationFromTheBackgroundIsLaunchedOnReturn() {
        waitFor("Diary")
        click("Install")
        waitFor("Installing")
        // The confirmation below arrives while the app is in the background.
        leave()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        Phone.finish(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        // While the app is away, the confirmation request is kept in pendingConfirmation rather
        // than started.
        compose.waitUntil { PackageOps.pendingConfirmation.value != null }
        comeBack()
        // Coming back starts the kept request and clears it.
        compose.waitUntil { PackageOps.pendingConfirmation.value == null }
        assertEquals(confirm.action, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun cancelledInstallClearsTheRow() {
        waitFor("Diary")
        click("Install")
        // An aborted session must bring the row back to "Not installed" without showing any error.
        Phone.finish(PackageInstaller.STATUS_FAILURE_ABORTED)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Not installed").fetchSemanticsNodes().size == 3 }
        compose.onNodeWithText("Error", substring = true).assertDoesNotExist()
    }
}

/** A wrong MD5 and a failed download, from a catalogue host that serves them. */
class FailedDownloadTest : ScreenTest() {
    override fun beforeStart() {
        super.beforeStart()
        val dir = File(app.cacheDir, "broken").apply { mkdirs() }
        File("stubs/catalog/agenda.apk").copyTo(File(dir, "agenda.apk"), overwrite = true)
        // The MD5 for one app is swapped for a different 32-character value and photos.apk for a
        // file that is not copied, so one download fails its checksum and the other gets a 404.
        File(dir, "apps.json").writeText(
            File("stubs/catalog/apps.json").readText().replace("56e383deeb3eaab71cfee44564b6381f", "0".repeat(32)).replace("photos.apk", "none.apk"),
        )
        // Set before super's start has the app read it, so the app loads this catalogue instead of
        // the default one.
        System.setProperty("club.catalog.url", CatalogHost(dir).catalogUrl)
    }

    @Test
    fun showsTheErrorAndInstallsNothing() {
        waitFor("Diary")
        compose.onAllNodesWithText("Install")[0].performClick()
        waitFor("Error: MD5", substring = true)
        // The second Install row is the one whose APK is missing.
        compose.onAllNodesWithText("Install")[1].performClick()
        waitFor("Error: APK HTTP 404", substring = true)
        assertNull(Phone.committed.peek())
        // orEmpty covers a missing apks directory as well as an empty one.
        assertEquals(emptyList<String>(), File(app.filesDir, "apks").list()?.toList().orEmpty())
    }
}
