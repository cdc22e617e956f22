/*
 * One AppUpdateState, remembered with getUpdateProvider() as its provider, is shared by the menu
 * bar and by App, which receives it through LocalUpdateState wrapped around appContent. A silent
 * check runs once the content composes, the menu opens the about dialog or starts a manual check,
 * and closing the window ends the application.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window

object MainWindow {
    /**
     * Kept in a val so every recomposition reuses one lambda instance.
     */
    internal val appContent: @Composable () -> Unit = {
        App()
    }

    // Application content: the main window with its menu bar and the update state provided to the app
    internal val applicationContent: @Composable ApplicationScope.() -> Unit = {
        val scope = rememberCoroutineScope()
        val updateState = remember { AppUpdateState(scope, getUpdateProvider()) }

        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs once when the content enters composition, not on
            // recomposition; the menu item passes true instead.
            updateState.check(false)
        }

        Window(
            onCloseRequest = ::exitApplication,
            title = "Bio Shield",
        ) {
            MenuBar {
                Menu("Bio Shield") {
                    // Only sets a flag. App draws the about dialog from it, so the item shows
                    // something only while App is composed under the provider below.
                    Item("About Bio Shield", onClick = { updateState.showAboutDialog = true })
                    Separator()
                    Item("Check for Updates...", onClick = { updateState.check(true) })
                }
            }
            // App reads the same remembered instance the menu mutates.
            CompositionLocalProvider(LocalUpdateState provides updateState, appContent)
        }
    }
}
