/*
 * Publishes an icon bitmap into produced state, taking it from the shared cache when present and
 * otherwise downloading it on the IO dispatcher; a null result is published but never cached.
 */
package com.zenvivel.club.ui

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.loadAppIcon(url: String) {
    MainActivity.iconCache[url]?.let { value = it; return }
    val bmp = withContext(Dispatchers.IO) { downloadAppIcon(url) }
    if (bmp != null) MainActivity.iconCache.put(url, bmp)
    value = bmp
}
