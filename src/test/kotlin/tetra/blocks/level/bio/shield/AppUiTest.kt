/*
 * Drives App on the Compose test clock against two local TestServers: a board that always returns
 * the standard reading, and an update server that offers the running version, so nothing is ever
 * newer. System properties point App and the update check at them, and each test waits for some
 * text to appear. JUnit makes a new instance for each test, so every test gets fresh servers and
 * properties, which stop() tears down.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class AppUiTest {
    private val board = TestServer { 200 to boardJson() }
    private val updates = TestServer { 200 to updateJson(Config.APP_VERSION) }

    init {
        System.setProperty("esp.url", board.url)
        System.setProperty("update.url", "${updates.url}/update.json")
    }

    @AfterEach
    fun stop() {
        board.stop()
        updates.stop()
        System.clearProperty("esp.url")
        System.clearProperty("update.url")
    }

    // App polls the board for as long as it is shown, so the test clock never idles: it is moved
    // a frame at a time here instead.
    private fun ComposeUiTest.showApp(content: @Composable () -> Unit) {
        mainClock.autoAdvance = false
        setContent(content)
    }

    // waitUntil's own timeout builds its message but never throws it, so the deadline is kept here.
    private fun ComposeUiTest.waitForText(text: String) {
        val end = System.currentTimeMillis() + 10_000
        waitUntil {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown in time" }
            mainClock.advanceTimeByFrame()
            // Each poll moves the clock one frame so effects and recompositions can progress, then
            // looks for any node with the text, tolerating several matches.
            onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun `the monitor shows the board's reading`() = runComposeUiTest {
        showApp { App() }
        waitForText("0.42 µSv/h")
    }

    @Test
    fun `the settings check with nothing newer says the app is up to date`() = runComposeUiTest {
        showApp {
            val scope = rememberCoroutineScope()
            CompositionLocalProvider(LocalUpdateState provides remember { AppUpdateState(scope, UpdateManager()) }) { App() }
        }
        // Before the settings screen opens, only the navigation label carries this text, so
        // onNodeWithText finds exactly one node.
        onNodeWithText("SETTINGS").performClick()
        waitForText("CHECK FOR UPDATES")
        onNodeWithText("CHECK FOR UPDATES").performClick()
        waitForText("NO UPDATES")
    }
}
