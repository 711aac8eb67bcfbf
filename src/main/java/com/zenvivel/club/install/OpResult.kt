package com.zenvivel.club.install

/** Issue d'une installation ou d'une désinstallation. */
sealed interface OpResult {
    data object Success : OpResult
    data object Cancelled : OpResult
    data object NeedsUserAction : OpResult
    data class Failure(val message: String) : OpResult
}
