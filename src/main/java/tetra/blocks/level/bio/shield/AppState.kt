/*
 * Declares a composition local for the shared AppUpdateState; it is null wherever no ancestor
 * provides one.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.runtime.compositionLocalOf

val LocalUpdateState = compositionLocalOf<AppUpdateState?> { null }
