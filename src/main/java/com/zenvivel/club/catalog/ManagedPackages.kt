package com.zenvivel.club.catalog

import android.content.Context

/**
 * Registre persistant des packages gérés par Club. La liste grandit par
 * collecte en direct des packages publiés dans les catalogues et n’est jamais
 * purgée.
 */
class ManagedPackages(context: Context) {
    private val prefs =
        context.getSharedPreferences("managed_packages", Context.MODE_PRIVATE)

    fun all(): Set<String> = prefs.getStringSet(KEY, emptySet()) ?: emptySet()

    fun addAll(packages: Collection<String>) {
        // Stores the union of saved and new names, so duplicates collapse and nothing is ever
        // removed.
        prefs.edit().putStringSet(KEY, all() + packages).apply()
    }

    private companion object {
        const val KEY = "packages"
    }
}
