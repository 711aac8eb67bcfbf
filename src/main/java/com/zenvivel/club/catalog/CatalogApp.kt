package com.zenvivel.club.catalog

/**
 * Application résolue pour l’appareil courant : métadonnées localisées et fichier
 * APK adapté à l’ABI du terminal.
 */
data class CatalogApp(
    val packageName: String,
    val label: String,
    val description: String,
    val iconUrl: String,
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    /** MD5 en minuscules. */
    val md5: String,
)
