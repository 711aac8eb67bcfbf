package com.zenvivel.club

/**
 * Configuration de l'app.
 */
object ClubConfig {

    /**
     * Empreintes SHA-256 des certificats autorisés.
     */
    val TRUSTED_CERTIFICATES = setOf(
        "db7f330b2e01b00716a3a97bd2e4e786aecd110b866e68b1c2109f731e44dc71",
        "808a6020c7a67abbd39ad4ec4830babaa9e7b38e0917229c5d8e3db8f26884ed",
    )

    /**
     * Préfixes des packages qui font partie de notre écosystème.
     */
    val OUR_PACKAGE_PREFIXES = listOf("com.ordissimo.", "com.zenvivel.")

    /**
     * Packages exclus.
     */
    val EXCLUDED_PACKAGES = setOf("com.ordissimo.dpc")

    /** Autorité du fournisseur d'abonnement. */
    const val SUBSCRIPTION_AUTHORITY = "com.zenvivel.club.subscription"

    /** Page de renouvellement d'abonnement. */
    const val RENEW_URL = "https://renewal.example"

    /**
     * Prefix match only: the trailing dot in each prefix keeps names like com.zenvivelX
     * out. EXCLUDED_PACKAGES is not consulted here.
     */
    fun isOurPackage(packageName: String): Boolean =
        OUR_PACKAGE_PREFIXES.any { packageName.startsWith(it) }
}
