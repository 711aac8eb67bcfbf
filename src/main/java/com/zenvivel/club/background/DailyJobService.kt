package com.zenvivel.club.background

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.zenvivel.club.ClubApplication
import com.zenvivel.club.R
import com.zenvivel.club.subscription.SubscriptionManager
import com.zenvivel.club.subscription.SubscriptionState
import com.zenvivel.club.ui.MainActivity
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

/**
 * Job quotidien : il réveille l'app environ une fois par jour (réseau disponible) pour
 * rafraîchir l'abonnement, mettre les applications à jour si l'abonnement le permet, et
 * signaler les passages en grâce ou en fin d'abonnement.
 */
class DailyJobService : JobService() {

    companion object {
        private const val TAG = "DailyJobService"
        private const val JOB_ID = 1
        private const val CHANNEL_ID = "club"

        // Une notification par état d'abonnement, et pas de répétition d'un jour sur l'autre.
        private const val PREFS = "daily_job"
        private const val KEY_LAST_NOTIFIED = "last_notified_state"

        /**
         * Grace and expiry share one id, so the expiry notice replaces a still-visible grace
         * notice.
         */
        private const val NOTIF_SUBSCRIPTION = 1
        private const val NOTIF_UPDATES = 2

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java)
            // An already pending job is left alone, so calling this on every start does not
            // restart the 24-hour period.
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, DailyJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(TimeUnit.HOURS.toMillis(24))
                // Le job survit à un redémarrage.
                .setPersisted(true)
                .build()
            scheduler.schedule(job)
        }

        /**
         * Affiche une notification. Ne plante jamais si l'affichage échoue.
         */
        private fun notify(context: Context, id: Int, title: String, text: String) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
            // The notification id doubles as request code, giving each notification its own
            // PendingIntent.
            val intent = PendingIntent.getActivity(
                context, id, Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build()
            runCatching { manager.notify(id, notification) }
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val app = application as ClubApplication
        // Coroutine liée au scope de l'application plutôt qu'à ce service.
        app.scope.launch {
            try {
                run(app)
            } catch (e: Exception) {
                Log.e(TAG, "daily job", e)
            }
            // Reached after success or a caught exception. No retry is asked for, since the
            // periodic job runs again next day.
            jobFinished(params, false)
        }
        // The work continues in the coroutine, so jobFinished must be called there.
        return true
    }

    private suspend fun run(app: ClubApplication) {
        val manager = SubscriptionManager(app)
        manager.refresh()
        val state = manager.current()
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastNotified = prefs.getString(KEY_LAST_NOTIFIED, null)

        // On ne signale un nouvel état qu'une fois par changement.
        when (state.kind) {
            // Rien à faire sur un appareil Ordissimo.
            SubscriptionState.Kind.ORDISSIMO_DEVICE -> return
            SubscriptionState.Kind.GRACE -> if (lastNotified != "GRACE") {
                notify(
                    app, NOTIF_SUBSCRIPTION,
                    app.getString(R.string.notif_grace_title),
                    app.getString(R.string.notif_grace_text, DateFormat.getDateInstance(DateFormat.LONG).format(Date(state.graceUntil ?: 0L)))
                )
            }
            SubscriptionState.Kind.EXPIRED -> if (lastNotified != "EXPIRED") {
                notify(app, NOTIF_SUBSCRIPTION, app.getString(R.string.notif_expired_title), app.getString(R.string.notif_expired_text))
            }
            else -> {}
        }
        // The current state is stored on every run, so leaving a state re-arms its notice.
        // Example: GRACE, GRACE, ACTIVE, GRACE notifies on the first and fourth runs.
        prefs.edit().putString(KEY_LAST_NOTIFIED, state.kind.name).apply()

        // The state is recorded before this exit, so it is kept even when installing is not
        // allowed.
        if (!state.canInstall) return

        // Mises à jour silencieuses des applications.
        val updated = app.installManager.updateInBackground()

        // The count is passed twice: once to pick the plural form and once as the format argument.
        if (updated > 0) notify(app, NOTIF_UPDATES, app.getString(R.string.notif_updates_title), app.resources.getQuantityString(R.plurals.notif_updates_text, updated, updated))
    }

    // Demande de reprogrammer le job s'il est interrompu.
    override fun onStopJob(params: JobParameters): Boolean = true
}
