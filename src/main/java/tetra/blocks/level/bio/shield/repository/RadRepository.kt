/*
 * Passes each device call straight through to EspApi, so the view model depends on this class
 * rather than on the network layer.
 */
package tetra.blocks.level.bio.shield.repository

import tetra.blocks.level.bio.shield.network.EspApi

class RadRepository(private val api: EspApi) {
    suspend fun loadData() = api.getData()
    suspend fun setBuzzerState(enabled: Boolean) = api.setBuzzer(enabled)
    suspend fun setOledState(enabled: Boolean) = api.setOled(enabled)
    suspend fun setUnits(useSieverts: Boolean) = api.setUnits(useSieverts)
    /**
     * Status and progress callbacks are handed on unchanged.
     */
    suspend fun updateFirmware(url: String, onStatus: (String) -> Unit, onProgress: (Float) -> Unit) = 
        api.updateFirmware(url, onStatus, onProgress)
}
