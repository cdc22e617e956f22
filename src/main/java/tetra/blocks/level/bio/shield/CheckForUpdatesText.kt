/*
 * Supplies the check-for-updates button label as an object of the composable function type, so
 * SettingsScreen can build it and call it with its RowScope. The label switches to the checking
 * text while a manual check runs.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

internal class CheckForUpdatesText(
    private val updateState: AppUpdateState?,
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(
    contentScope: RowScope,
  ) {
    // A null updateState counts as not checking, so the label falls back to "CHECK FOR UPDATES".
    Text(
        text = if (updateState?.isCheckingManual == true) "CHECKING_FOR_UPDATES..." else "CHECK FOR UPDATES",
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
    )
  }
}
