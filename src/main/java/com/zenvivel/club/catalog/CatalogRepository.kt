package com.zenvivel.club.catalog

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.zenvivel.club.BuildConfig
import com.zenvivel.club.ClubConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Catalogue applicatif : télécharge le catalogue statique, sélectionne l’APK
 * selon l’ABI supportée par l’appareil, le type d’appareil (tablette ou
 * téléphone) et la version d’Android, résout les métadonnées localisées. Les
 * URL en http:// sont converties en HTTPS.
 */
class CatalogRepository(private val context: Context) {

    /**
     * A missing versionCode, "apks" object, url or md5 throws and fails the whole fetch, not only
     * that entry.
     */
    suspend fun fetch(): List<CatalogApp> = withContext(Dispatchers.IO) {
        // The club.catalog.url system property points the app at another host (the start and the tests).
        val json = download(System.getProperty("club.catalog.url") ?: BuildConfig.CATALOG_URL)
        val apps = json.getJSONArray("apps")
        val isTablet =
            context.resources.configuration.smallestScreenWidthDp >= 600
        val language = Locale.getDefault().language

        (0 until apps.length()).mapNotNull { i ->
            val entry = apps.getJSONObject(i)
            val packageName = entry.getString("package")
            // Les packages exclus par la configuration sont ignorés.
            if (packageName in ClubConfig.EXCLUDED_PACKAGES) return@mapNotNull null

            // Filtrage selon l’appareil.
            val devices = entry.optJSONArray("devices")?.let { a ->
                (0 until a.length()).map { a.getString(it) }
            } ?: emptyList()
            // An entry without a "devices" array matches neither tablet nor phone and is dropped.
            val deviceOk = if (isTablet) "tablet" in devices else "phone" in devices
            val minSdk = entry.optInt("minSdkVersion", 0)
            // Absent bounds default to 0 and 99.
            val maxSdk = entry.optInt("maxSdkVersion", 99)
            val sdk = Build.VERSION.SDK_INT
            if (!deviceOk || sdk < minSdk || sdk > maxSdk) return@mapNotNull null

            // Sélection de l’APK selon l’ABI. Exclu, jamais approximé.
            val apks = entry.getJSONObject("apks")
            // SUPPORTED_ABIS lists the device's ABIs in order of preference, so the first one the
            // entry provides wins; if none matches, the app is left out.
            val abi = Build.SUPPORTED_ABIS.firstOrNull { apks.has(it) } ?: return@mapNotNull null
            val apk = apks.getJSONObject(abi)

            // Métadonnées localisées : langue de l’appareil, sinon en, sinon la première disponible.
            val details = entry.optJSONObject("details")
            // With no "details" object, or nothing usable in it, detail stays null and the label
            // falls back to the package name.
            val detail = details?.optJSONObject(language)
                ?: details?.optJSONObject("en")
                ?: details?.keys()?.asSequence()?.firstOrNull()
                    ?.let { details.optJSONObject(it) }

            CatalogApp(
                packageName = packageName,
                label = detail?.optString("label").orEmpty().ifEmpty { packageName },
                description = detail?.optString("description").orEmpty(),
                iconUrl = https(entry.optString("icon")),
                versionCode = entry.getLong("versionCode"),
                versionName = entry.optString("versionName"),
                apkUrl = https(apk.getString("url")),
                md5 = apk.getString("md5").lowercase(Locale.ROOT),
            )
        }.also { catalog ->
            // Collecte en direct des apps Club. Ajout uniquement : une app
            // disparue du catalogue reste gérée.
            ManagedPackages(context).addAll(catalog.map { it.packageName })
        }
    }

    private fun download(url: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Any status other than 200 throws, so an error body is never parsed as a catalogue.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("Catalogue HTTP ${connection.responseCode}")
            }
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(text)
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect()
        }
    }

    companion object {
        /** Conversion en HTTPS des URL en http://. */
        fun https(url: String): String =
            if (url.startsWith("http://")) "https://" + url.removePrefix("http://") else url

        /**
         * Version installée d’un package, ou null si absent.
         */
        fun installedVersion(context: Context, packageName: String): Long? =
            try {
                // Suppresses the deprecation of getPackageInfo(String, int) on newer API levels.
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0).longVersionCode
            } catch (_: PackageManager.NameNotFoundException) {
                null
            }
    }
}
