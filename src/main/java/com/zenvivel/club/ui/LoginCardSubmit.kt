/*
 * Sends the trimmed email and untrimmed password to the subscription manager, then stores the
 * subscription on success or a localized error on failure, and clears the busy flag in both cases.
 */
package com.zenvivel.club.ui

import androidx.compose.runtime.MutableState
import com.zenvivel.club.R

/** The email/password login submit flow. */
internal suspend fun MainActivity.submitLogin(
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    subscriptionManager.login(email.value.trim(), password.value)
        .onSuccess { subscription.value = it }
        .onFailure { error.value = getString(R.string.login_error) }
    busy.value = false
}
