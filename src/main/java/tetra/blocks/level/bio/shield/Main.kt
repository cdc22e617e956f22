/*
 * Sets the macOS application-name system properties, then starts the Compose desktop application
 * with MainWindow's content.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.ui.window.application

fun main() {
    System.setProperty("apple.awt.application.name", "Bio Shield")
    System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Bio Shield")
    
    application(content = MainWindow.applicationContent)
}
