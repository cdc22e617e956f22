/*
 * Shows one bold monospace status line: the firmware version to update to when an update is
 * available, otherwise an up-to-date message.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Both inputs are fixed at construction, so showing a changed update state needs a new instance.
 */
internal class UpdateStatusText(
    private val isUpdateAvailable: Boolean,
    private val metadata: UpdateMetadata?,
) {
    @Composable
    operator fun invoke(contentScope: RowScope) {
        Text(
            if (isUpdateAvailable) "UPDATE DEVICE TO v${metadata?.firmwareVersion}"
            else "DEVICE IS UP TO DATE",
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace
        )
    }
}
