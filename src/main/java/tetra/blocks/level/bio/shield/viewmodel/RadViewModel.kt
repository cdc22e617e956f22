/*
 * Keeps device readings, settings and firmware-update progress in state flows, and launches each
 * device request on a background scope. refreshData copies the device's reported settings into the
 * toggle flows, which the toggle methods flip before they send the new value. During an update,
 * refreshData is blocked until the status contains REBOOTING, and a successful load after that
 * clears the update state.
 */
package tetra.blocks.level.bio.shield.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tetra.blocks.level.bio.shield.model.RadiationData
import tetra.blocks.level.bio.shield.repository.RadRepository

class RadViewModel(private val repo: RadRepository) {
    /**
     * Launched work runs on the Default dispatcher, so the flows are written from background
     * threads rather than the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    private val _data = MutableStateFlow<RadiationData?>(null)
    val data: StateFlow<RadiationData?> = _data

    private val _buzzerState = MutableStateFlow(true)
    val buzzerState: StateFlow<Boolean> = _buzzerState

    private val _oledState = MutableStateFlow(true)
    val oledState: StateFlow<Boolean> = _oledState

    private val _isSieverts = MutableStateFlow(true)
    val isSieverts: StateFlow<Boolean> = _isSieverts

    /**
     * -1 means no update progress is shown; during an update it runs from 0 to 1 as reported
     * through onProgress.
     */
    private val _fwUpdateProgress = MutableStateFlow(-1f)
    val fwUpdateProgress: StateFlow<Float> = _fwUpdateProgress

    private val _fwUpdateStatus = MutableStateFlow("")
    val fwUpdateStatus: StateFlow<String> = _fwUpdateStatus

    private val _isUpdating = MutableStateFlow(false)
    val isUpdating: StateFlow<Boolean> = _isUpdating

    fun refreshData() {
        // While an update runs, only poll once the device is rebooting
        if (_isUpdating.value && !_fwUpdateStatus.value.contains("REBOOTING")) return

        scope.launch {
            // A thrown error or a null result leaves every flow unchanged, so a missed poll is
            // silent.
            runCatching { repo.loadData() }.onSuccess {
                it?.let {
                    _data.value = it
                    // Device-reported settings overwrite the toggle flows, so a toggle the device
                    // has not yet applied can be turned back by a poll that lands first.
                    _buzzerState.value = it.buzzer_enabled
                    _oledState.value = it.oled_enabled
                    _isSieverts.value = it.use_sieverts
                    // If the update says "REBOOTING..." and we get data, reset the update state
                    if (_isUpdating.value && _fwUpdateStatus.value.contains("REBOOTING")) {
                        println("OTA: Device is back online after update")
                        _isUpdating.value = false
                        _fwUpdateProgress.value = -1f
                        _fwUpdateStatus.value = ""
                    }
                }
            }
        }
    }

    fun toggleBuzzer() {
        // The flow flips before the request is sent, and the request's result is not checked here.
        val newState = !_buzzerState.value
        _buzzerState.value = newState
        scope.launch { repo.setBuzzerState(newState) }
    }

    fun toggleOled() {
        val newState = !_oledState.value
        _oledState.value = newState
        scope.launch { repo.setOledState(newState) }
    }

    fun toggleUnits() {
        val newState = !_isSieverts.value
        _isSieverts.value = newState
        scope.launch { repo.setUnits(newState) }
    }

    fun updateDeviceFirmware(url: String) {
        scope.launch {
            _isUpdating.value = true
            _fwUpdateProgress.value = 0f
            _fwUpdateStatus.value = "INITIALIZING..."
            println("OTA: Starting update from $url")
            // Suspends until the update finishes; meanwhile the callbacks write status and
            // progress, so a status containing ERROR set through onStatus survives the failure
            // branch.
            val success = repo.updateFirmware(
                url = url,
                onStatus = { _fwUpdateStatus.value = it; println("OTA Status: $it") },
                onProgress = { _fwUpdateProgress.value = it }
            )
            if (success) {
                _fwUpdateProgress.value = 1f
                _fwUpdateStatus.value = "STEP 3: REBOOTING DEVICE..."
                println("OTA: Success!")
            } else {
                if (!_fwUpdateStatus.value.contains("ERROR")) 
                    _fwUpdateStatus.value = "UPDATE FAILED"
                println("OTA: Failed with status ${_fwUpdateStatus.value}")
                _fwUpdateProgress.value = -1f
                _isUpdating.value = false
            }
        }
    }
}
