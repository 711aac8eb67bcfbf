package com.zenvivel.club.install

import android.content.Context
import com.zenvivel.club.catalog.CatalogApp
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Télécharge les APK dans le stockage de l'app et vérifie leur MD5. */
class ApkDownloader(private val context: Context) {

    private fun file(app: CatalogApp) = File(context.filesDir, "apks/${app.packageName}.apk")

    /** A non-200 answer or a wrong MD5 throws, and no file is left behind. */
    suspend fun download(app: CatalogApp, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val file = file(app)
        file.parentFile?.mkdirs()
        val connection = URL(app.apkUrl).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("APK HTTP ${connection.responseCode}")
            val total = connection.contentLengthLong
            val md5 = MessageDigest.getInstance("MD5")
            var done = 0L
            var percent = -1
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        md5.update(buffer, 0, n)
                        done += n
                        val now = if (total > 0) (done * 100 / total).toInt() else 0
                        if (now != percent) onProgress(now).also { percent = now }
                    }
                }
            }
            val sum = md5.digest().joinToString("") { "%02x".format(it) }
            if (sum != app.md5) throw IOException("MD5 ${app.packageName}: $sum")
            file
        } catch (e: Exception) {
            file.delete()
            throw e
        } finally {
            connection.disconnect()
        }
    }

    fun clear(app: CatalogApp) {
        file(app).delete()
    }
}
