/*
 * Runs the background daily job under Robolectric against the helpers of the test package. Before
 * each test the recorded commits are cleared, the agenda app is installed at an older version 2
 * and a test account is logged in, so the job always has one update to act on. runJob starts the
 * service as the system would, lets the caller answer the install session while the job runs, then
 * idles until the shadow service reports the job finished. The tests check that scheduling leaves
 * one pending job, that an update needing the user ends in a notification and a stored state, and
 * that an Ordissimo device makes the job do nothing.
 */
package com.zenvivel.club

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.zenvivel.club.background.DailyJobService
import com.zenvivel.club.subscription.SubscriptionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Phone::class])
class DailyJobTest {
    @get:Rule
    val hosts = Hosts.rule

    /**
     * A getter, so each read fetches the notifications posted so far rather than a list taken when
     * the test was built.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Null until the job has stored a state in the "daily_job" preferences, which is what the
     * Ordissimo test relies on.
     */
    private val lastNotified get() = app.getSharedPreferences("daily_job", Context.MODE_PRIVATE).getString("last_notified_state", null)

    @Before
    fun outdatedAppAndAccount() {
        Phone.committed.clear()
        installPackage("com.zenvivel.agenda", 2)
        // getOrThrow makes a failed login fail the setup, instead of letting the tests run with no
        // account.
        runBlocking { SubscriptionManager(app).login("marie@example.org", "jardin2026").getOrThrow() }
    }

    /** Runs the job as the system would, with the phone's answer to its installs. */
    private fun runJob(phone: () -> Unit = {}) {
        val service = Robolectric.setupService(DailyJobService::class.java)
        // Job id 1 is the same id that schedulingTwiceKeepsOnePendingJob looks up.
        service.onStartJob(JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null))
        // Called after onStartJob has returned, so the answer reaches a job that is already
        // running.
        phone()
        // takeIf turns false into null, so the condition yields a value only once the job has
        // reported itself finished.
        idleUntil { shadowOf(service).isJobFinished.takeIf { it } }
    }

    @Test
    fun schedulingTwiceKeepsOnePendingJob() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // The job is read before schedule is called, so it must already be pending from the app's
        // own start; the list stays equal to it only if the second call replaces rather than adds.
        val scheduledAtStart = scheduler.getPendingJob(1)
        DailyJobService.schedule(app)
        assertEquals(listOf(scheduledAtStart), scheduler.allPendingJobs)
    }

    @Test
    fun updatesInstalledAppsAndNotifiesWhatNeedsTheUser() {
        var session = 0
        runJob {
            session = Phone.finish(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("confirm")) }
        }
        // Not interactive: the session is abandoned and the update counted for the user.
        assertNull(app.packageManager.packageInstaller.getSessionInfo(session))
        assertEquals("1 update needs your OK", notifications.single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals("NOT_VERIFIED", lastNotified)
    }

    @Test
    fun doesNothingOnAnOrdissimoDevice() {
        // Set before the job starts, since the job reads the manufacturer while it runs.
        ShadowBuild.setManufacturer("Ordissimo")
        runJob()
        assertNull(Phone.committed.peek())
        assertEquals(emptyList<Notification>(), notifications)
        assertNull(lastNotified)
    }
}
