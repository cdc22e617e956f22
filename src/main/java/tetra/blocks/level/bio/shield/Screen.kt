/*
 * Enumerates the navigation destinations, pairing each with an uppercase label and a Material
 * icon; MAIN's label differs from its constant name.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Screen(val label: String, val icon: ImageVector) {
    MAIN("MONITOR", Icons.Default.Home),
    SETTINGS("SETTINGS", Icons.Default.Settings)
}
