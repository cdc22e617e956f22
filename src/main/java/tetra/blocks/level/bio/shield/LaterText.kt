/*
 * Draws the LATER label for the dismiss buttons of both App dialogs. It holds the colour State
 * rather than a colour, so the one remembered instance follows theme changes.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

internal class LaterText(
    private val contentColor: State<Color>,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(
    contentScope: RowScope,
  ) {
    // The label uses the content colour at 60% alpha, so it looks dimmer than full-strength text.
    Text(
        text = "LATER",
        color = contentColor.value.copy(alpha = 0.6f),
        fontFamily = FontFamily.Monospace,
    )
  }
}
