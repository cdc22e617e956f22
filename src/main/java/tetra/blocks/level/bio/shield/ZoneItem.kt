/*
 * Holds one zone's name, range text and Compose display color together.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.ui.graphics.Color

data class ZoneItem(
  val name: String,
  val range: String,
  val color: Color
)
