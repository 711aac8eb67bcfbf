package com.zenvivel.club.device

import android.content.Context
import android.os.Build

object OrdissimoDevice {

    /** Vrai sur les appareils du fabricant Ordissimo. */
    fun isOrdissimo(context: Context): Boolean = Build.MANUFACTURER.equals("Ordissimo", ignoreCase = true)
}
