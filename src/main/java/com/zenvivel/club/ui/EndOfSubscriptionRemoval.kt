/*
 * Asks the install manager to remove everything and publishes its returned list.
 */
package com.zenvivel.club.ui

import androidx.compose.runtime.MutableState

internal suspend fun MainActivity.removeSubscriptionItems(
    remaining: MutableState<List<String>>
) {
    remaining.value = installManager.removeAll()
}
