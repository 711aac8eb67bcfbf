package com.zenvivel.club.security

import android.content.Context
import android.content.pm.PackageManager
import com.zenvivel.club.ClubConfig
import java.security.MessageDigest

object Certificates {

    /**
     * Vrai pour un de nos packages installé dont un certificat de signature a une empreinte
     * SHA-256 de [ClubConfig.TRUSTED_CERTIFICATES].
     */
    fun isTrustedPackage(context: Context, packageName: String): Boolean {
        if (!ClubConfig.isOurPackage(packageName)) return false
        val info = try {
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } catch (_: PackageManager.NameNotFoundException) {
            return false
        }
        val signing = info.signingInfo ?: return false
        val signatures = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        return signatures.orEmpty().any { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) } in ClubConfig.TRUSTED_CERTIFICATES
        }
    }
}
