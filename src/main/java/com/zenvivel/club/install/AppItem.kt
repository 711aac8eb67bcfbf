package com.zenvivel.club.install

import com.zenvivel.club.catalog.CatalogApp

/** Une ligne du catalogue : l'app, sa version installée (null si absente) et l'opération en cours. */
data class AppItem(
    val app: CatalogApp,
    val installedVersion: Long?,
    val task: Task? = null,
) {
    val isInstalled: Boolean get() = installedVersion != null

    val hasUpdate: Boolean get() = installedVersion != null && app.versionCode > installedVersion

    sealed interface Task {
        data class Downloading(val percent: Int) : Task
        data object Installing : Task
        data object Uninstalling : Task
        data class Error(val message: String) : Task
    }
}
