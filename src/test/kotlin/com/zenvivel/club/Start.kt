package com.zenvivel.club

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * The app's start (README): the stand-in hosts, then ClubApplication and MainActivity from the
 * manifest, as a new user finds them; prints what the screen shows once the catalogue has loaded.
 * -Dstart.catalog=down leaves the catalogue host out.
 */
class Start : ScreenTest() {
    override fun beforeStart() {}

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
