/*
 * Runs app installs and uninstalls through the platform PackageInstaller and turns its
 * asynchronous broadcast results into suspending calls. install and uninstall each take a fresh
 * operation id and register a deferred result under it in a shared map. They then hand the
 * platform a broadcast PendingIntent tagged with that id and suspend until onResult completes the
 * deferred. Each caller removes its entry in finally, so onResult can act only while that caller
 * is still awaiting. Confirmation requests are either launched at once or parked in
 * pendingConfirmation for the UI.
 */
package com.zenvivel.club.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.zenvivel.club.ClubApplication
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Drives PackageInstaller install and uninstall sessions. Each result broadcast
 * resumes the coroutine waiting on that operation. A STATUS_PENDING_USER_ACTION
 * result carries a confirmation activity, which is launched from the foreground.
 */
object PackageOps {

    private const val TAG = "PackageOps"
    private const val ACTION_RESULT = "com.zenvivel.club.PACKAGE_OP_RESULT"
    private const val EXTRA_OP_ID = "op_id"

    /**
     * sessionId is null for uninstalls, so onResult has no session to abandon for them.
     */
    private class Pending(
        val result: CompletableDeferred<OpResult>,
        val sessionId: Int?,
        /** Whether a confirmation dialog may be launched for this operation. */
        val interactive: Boolean,
    )

    /**
     * Ids start at 1, so the -1 that onResult reads when the extra is missing never matches a
     * registered operation.
     */
    private val nextId = AtomicInteger(1)
    /**
     * A concurrent map, because entries are added and removed on IO threads while onResult reads
     * them on the thread that delivers the broadcast.
     */
    private val pending = ConcurrentHashMap<Int, Pending>()

    /**
     * Non-null while an operation is waiting on a confirmation dialog that could
     * not be shown because the app was in the background.
     */
    val pendingConfirmation = MutableStateFlow<Intent?>(null)

    suspend fun install(
        context: Context,
        packageName: String,
        apk: File,
        interactive: Boolean,
    ): OpResult = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            setSize(apk.length())
            setInstallReason(PackageManager.INSTALL_REASON_USER)
            // On API 31 and later the session asks to skip the prompt, but the platform may still
            // answer STATUS_PENDING_USER_ACTION, which onResult handles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_STORE)
            }
        }

        /**
         * -1 marks that no session exists yet, so the catch abandons only a session that was
         * really created.
         */
        var sessionId = -1
        val opId = nextId.getAndIncrement()
        try {
            sessionId = installer.createSession(params)
            val deferred = CompletableDeferred<OpResult>()
            // The entry is registered before commit, so a result broadcast that arrives right
            // after commit finds it.
            pending[opId] = Pending(deferred, sessionId, interactive)

            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                session.commit(resultIntent(context, opId).intentSender)
            }
            // The call suspends until onResult completes the deferred. After a confirmation is
            // shown, that waits for the later broadcast carrying the final status.
            deferred.await()
        } catch (e: Exception) {
            Log.e(TAG, "install $packageName", e)
            // Errors from abandoning are swallowed, so the original exception's message is the one
            // returned.
            if (sessionId != -1) runCatching { installer.abandonSession(sessionId) }
            OpResult.Failure(e.message ?: e.javaClass.simpleName)
        } finally {
            // Once removed, any late broadcast for this operation is dropped by onResult.
            pending.remove(opId)
        }
    }

    suspend fun uninstall(context: Context, packageName: String): OpResult = withContext(Dispatchers.IO) {
        val opId = nextId.getAndIncrement()
        val deferred = CompletableDeferred<OpResult>()
        // Uninstalls are always interactive, so a confirmation request is shown or parked instead
        // of ending in NeedsUserAction.
        pending[opId] = Pending(deferred, sessionId = null, interactive = true)
        try {
            context.packageManager.packageInstaller
                .uninstall(packageName, resultIntent(context, opId).intentSender)
            deferred.await()
        } catch (e: Exception) {
            Log.e(TAG, "uninstall $packageName", e)
            OpResult.Failure(e.message ?: e.javaClass.simpleName)
        } finally {
            pending.remove(opId)
        }
    }

    /**
     * Using the op id as the request code gives each operation its own PendingIntent, so
     * FLAG_UPDATE_CURRENT cannot overwrite another operation's extras. FLAG_MUTABLE lets the
     * platform add status extras.
     */
    private fun resultIntent(context: Context, opId: Int): PendingIntent {
        val intent = Intent(context, PackageOpReceiver::class.java)
            .setAction(ACTION_RESULT)
            .putExtra(EXTRA_OP_ID, opId)
        return PendingIntent.getBroadcast(
            context, opId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    /** Resolves the waiting coroutine for the status in a PackageInstaller result broadcast. */
    internal fun onResult(context: Context, intent: Intent) {
        val opId = intent.getIntExtra(EXTRA_OP_ID, -1)
        val op = pending[opId] ?: return
        // A missing status counts as STATUS_FAILURE and falls to the else branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        Log.i(TAG, "op $opId status=$status $message")

        when (status) {
            PackageInstaller.STATUS_SUCCESS -> op.result.complete(OpResult.Success)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT) as? Intent
                }
                // Example: a non-interactive install whose commit still needs confirmation
                // abandons its session and returns NeedsUserAction.
                if (confirm != null && op.interactive) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // In both branches the deferred stays incomplete, and the caller keeps waiting
                    // for the broadcast sent after the user answers.
                    if (ClubApplication.isInForeground) {
                        // Foreground: launch it now.
                        context.startActivity(confirm)
                    } else {
                        // Background: surface it for the UI to launch once it is
                        // in the foreground again.
                        pendingConfirmation.value = confirm
                    }
                } else {
                    // No confirmation can be shown here: abandon the session and
                    // report that user action is needed.
                    op.sessionId?.let {
                        runCatching { context.packageManager.packageInstaller.abandonSession(it) }
                    }
                    op.result.complete(OpResult.NeedsUserAction)
                }
            }
            // An aborted operation is reported as Cancelled, not as a failure.
            PackageInstaller.STATUS_FAILURE_ABORTED -> op.result.complete(OpResult.Cancelled)
            else -> op.result.complete(OpResult.Failure(message ?: "status $status"))
        }
    }
}
