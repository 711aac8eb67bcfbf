package com.zenvivel.club

import android.app.Application
import com.zenvivel.club.background.DailyJobService
import com.zenvivel.club.install.InstallManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ClubApplication : Application() {

    /** Scope de l'app : survit aux écrans et au job quotidien. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val installManager by lazy { InstallManager(this, scope) }

    override fun onCreate() {
        super.onCreate()
        DailyJobService.schedule(this)
    }

    companion object {
        /** Vrai tant que l'écran principal est visible. */
        @Volatile
        var isInForeground = false
    }
}
