package com.zenvivel.club

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.zenvivel.club.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start (README): the stand-in hosts, then ClubApplication and MainActivity from the
 * manifest; prints what the screen shows once the catalogue has loaded. -Dstart.catalog=down
 * leaves the catalogue host out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(Hosts.rule).around(compose)

    @Test
    fun start() {
        compose.waitUntil(20_000) { compose.activity.installManager.state.value.let { !it.loading && (it.items.isNotEmpty() || it.loadError != null) } }
        compose.waitForIdle()
        println("---- screen ----")
        print(compose.onRoot().fetchSemanticsNode())
    }

    private fun print(node: SemanticsNode) {
        val c = node.config
        val text = (c.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }.orEmpty() + c.getOrNull(SemanticsProperties.Text).orEmpty())
            .joinToString(" ") { it.text }
        when {
            SemanticsActions.OnClick in c -> println("[ $text ]" + if (SemanticsProperties.Disabled in c) " (disabled)" else "")
            c.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null -> println("(loading)")
            text.isNotEmpty() -> println(text)
        }
        node.children.forEach(::print)
    }
}
