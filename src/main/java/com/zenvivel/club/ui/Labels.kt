/*
 * Holds reusable composable lambdas that each render one string resource as Text, so screens can
 * pass them straight into composable slots. Each lambda's receiver type decides where it can be
 * passed: LazyItemScope for lazy list items, RowScope for Row-based slots, and none for plain `()
 * -> Unit` slots. The strings are looked up at composition time.
 */
package com.zenvivel.club.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.zenvivel.club.R

object Labels {
    /**
     * This is the only styled label. Its LazyItemScope receiver means it can only be called from a
     * lazy list item.
     */
    val titleLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The RowScope receiver matches slots whose content runs inside a Row, such as Material3
     * Button content.
     */
    val subscriptionRenewLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.subscription_renew))
    }

    /**
     * Without a receiver, this label and the password label cannot be passed where a RowScope
     * lambda is expected.
     */
    val loginEmailLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.login_email))
    }

    val loginPasswordLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.login_password))
    }

    val loginButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.login_button))
    }

    val permissionInstallButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.permission_install_button))
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    val actionInstallLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_install))
    }

    val actionUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_update))
    }

    val actionOpenLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.action_open))
    }

    val endStep1ButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.end_step1_button))
    }

    val endStep3ButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.end_step3_button))
    }
}
