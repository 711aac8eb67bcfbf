/*
 * Holds the computed outcome: isUsable accepts every kind except EXPIRED and NO_ACCOUNT, so
 * NOT_VERIFIED counts as usable, and canInstall also excludes ORDISSIMO_DEVICE.
 */
package com.zenvivel.club.subscription

data class SubscriptionState(
    val kind: Kind,
    val validUntil: Long? = null,
    val graceUntil: Long? = null,
    val checkedAt: Long? = null
) {
    enum class Kind {
        ORDISSIMO_DEVICE,
        NOT_VERIFIED,
        NO_ACCOUNT,
        ACTIVE,
        GRACE,
        EXPIRED
    }

    val isUsable: Boolean get() = kind != Kind.EXPIRED && kind != Kind.NO_ACCOUNT

    val canInstall: Boolean get() = isUsable && kind != Kind.ORDISSIMO_DEVICE
}
