package com.zenvivel.club.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Reçoit les résultats de PackageInstaller et les remet à [PackageOps]. */
class PackageOpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = PackageOps.onResult(context, intent)
}
