/*
 * Holds Compose-observable update UI state and drives an UpdateProvider on the supplied coroutine
 * scope. check stores any newer metadata in updateMetadata, and install reuses that stored value,
 * so install does nothing until a check has found an update. During install, the provider reports
 * status text and progress through callbacks that write into these fields.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppUpdateState(
    private val scope: CoroutineScope,
    internal val updateProvider: UpdateProvider?
) {
    var updateMetadata by mutableStateOf<UpdateMetadata?>(null)
    /**
     * -1 means no download is in progress; dismiss clears metadata only while this value stays
     * negative.
     */
    var updateProgress by mutableStateOf(-1f)
    var updateStatus by mutableStateOf("")
    var isCheckingManual by mutableStateOf(false)
    var showNoUpdateDialog by mutableStateOf(false)
    var showAboutDialog by mutableStateOf(false)
    
    // Firmware Prompt State
    var showFirmwareUpdatePrompt by mutableStateOf(false)
    var firmwareUpdateDismissed by mutableStateOf(false)

    fun check(manual: Boolean) {
        // Without a provider, a manual check neither sets the spinner nor shows the no-update
        // dialog.
        if (updateProvider == null) return
        scope.launch {
            if (manual) isCheckingManual = true
            val meta = updateProvider.checkUpdate()
            if (meta != null) {
                updateMetadata = meta
            } else if (manual) {
                showNoUpdateDialog = true
            }
            if (manual) isCheckingManual = false
        }
    }

    fun install() {
        val meta = updateMetadata ?: return
        scope.launch {
            updateProvider?.downloadAndInstall(meta, { updateStatus = it }, { updateProgress = it })
            // A successful install exits the app, so coming back here means it failed.
            updateProgress = -1f
        }
    }
    
    fun dismiss() {
        // Allow dismissing update dialog if not currently downloading/installing
        if (updateProgress < 0f) {
            updateMetadata = null
        }
    }

    fun dismissFirmwarePrompt() {
        showFirmwareUpdatePrompt = false
        firmwareUpdateDismissed = true
    }
}
