package com.zenvivel.club

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.zenvivel.club.install.PackageOps
import com.zenvivel.club.subscription.SubscriptionManager
import com.zenvivel.club.ui.MainActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers
import stubs.CatalogHost
import stubs.SubscriptionService

val app: ClubApplication get() = ApplicationProvider.getApplicationContext()

/** Starts the stand-in hosts once and points the app's settings at them. */
object Hosts {
    val catalog by lazy { CatalogHost() }
    val subscription by lazy { SubscriptionService() }

    val rule = object : ExternalResource() {
        override fun before() {
            System.setProperty("club.catalog.url", if (System.getProperty("start.catalog") == "down") "https://localhost:1/apps.json" else catalog.catalogUrl)
            System.setProperty("club.subscription.api", subscription.apiBase)
        }
    }
}

/** Registers a package as the system would after an install. */
fun installPackage(packageName: String, versionCode: Long) =
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; longVersionCode = versionCode })

/** Runs the main looper until [value] gives a result, for up to ten seconds. */
fun <T : Any> idleUntil(value: () -> T?): T = (1..1000).firstNotNullOf {
    shadowOf(Looper.getMainLooper()).idle()
    value() ?: null.also { Thread.sleep(10) }
}

/**
 * The phone's part of PackageInstaller, which Robolectric leaves to its caller: a committed session
 * waits here until a test ends it.
 */
@Implements(PackageInstaller.Session::class)
class Phone : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed.add(ReflectionHelpers.getField<Int>(this, "sessionId") to statusReceiver)
    }

    companion object {
        val committed = LinkedBlockingQueue<Pair<Int, IntentSender>>()

        /** Ends the next committed session with [status]; on success the package is installed at [versionCode]. */
        fun finish(status: Int, versionCode: Long = 0, extras: Intent.() -> Unit = {}): Int {
            val (sessionId, receiver) = committed.poll(10, TimeUnit.SECONDS)!!
            if (status == PackageInstaller.STATUS_SUCCESS) {
                installPackage(app.packageManager.packageInstaller.getSessionInfo(sessionId)!!.appPackageName!!, versionCode)
            }
            answer(receiver, status, extras)
            return sessionId
        }

        private fun answer(receiver: IntentSender, status: Int, extras: Intent.() -> Unit = {}) {
            receiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras), null, null)
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Ends the uninstall of [packageName] as the system would. */
        fun uninstalled(packageName: String) {
            // Asked anew each time: the installer the app used may be another instance.
            val receiver = idleUntil { shadowOf(app.packageManager.packageInstaller).getLastUninstalledStatusReceiver(packageName) }
            shadowOf(app.packageManager).deletePackage(packageName)
            answer(receiver, PackageInstaller.STATUS_SUCCESS)
        }
    }
}

/** MainActivity started as the README's start does, with the stand-in hosts and the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone::class])
abstract class ScreenTest {
    val compose = createAndroidComposeRule<MainActivity>()

    /** Runs before MainActivity starts. */
    open fun beforeStart() {
        runBlocking { SubscriptionManager(app).login("marie@example.org", "jardin2026").getOrThrow() }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Hosts.rule).around(object : ExternalResource() {
        override fun before() {
            Phone.committed.clear()
            PackageOps.pendingConfirmation.value = null
            beforeStart()
        }
    }).around(compose)

    /** The screen goes to the background, and comes back. */
    fun leave() = compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

    fun comeBack() {
        leave()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
