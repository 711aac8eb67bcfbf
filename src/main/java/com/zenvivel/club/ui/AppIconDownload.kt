/*
 * Fetches and decodes an image URL into a bitmap; any failure yields null.
 */
package com.zenvivel.club.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

internal suspend fun downloadAppIcon(url: String): Bitmap? = runCatching {
    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
}.getOrNull()
