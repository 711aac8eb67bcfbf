/*
 * Starts the given confirmation intent, if there is one, after clearing the shared pending value;
 * null does nothing.
 */
package com.zenvivel.club.ui

import android.content.Intent
import com.zenvivel.club.install.PackageOps

/** Launches a pending install-confirmation activity. */
internal suspend fun MainActivity.launchPendingConfirmation(confirmation: Intent?) {
    confirmation?.let {
        PackageOps.pendingConfirmation.value = null
        startActivity(it)
    }
}
