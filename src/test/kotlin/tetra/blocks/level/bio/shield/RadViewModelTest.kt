/*
 * Exercises RadViewModel through a real RadRepository and EspApi against a TestServer playing the
 * board. The server answers /ota with otaStatus and every other path with boardJson(), and records
 * each request so tests can assert on the queries sent.
 */
package tetra.blocks.level.bio.shield

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import tetra.blocks.level.bio.shield.network.EspApi
import tetra.blocks.level.bio.shield.repository.RadRepository
import tetra.blocks.level.bio.shield.viewmodel.RadViewModel

class RadViewModelTest {
    /**
     * The server reads this on every /ota request, so a test can make the board reject the update
     * by setting it before the call.
     */
    private var otaStatus = 200
    private val board = TestServer { path -> if (path == "/ota") otaStatus to "" else 200 to boardJson() }
    private val viewModel = RadViewModel(RadRepository(EspApi(board.url)))

    @AfterEach
    fun stop() = board.stop()

    @Test
    fun `a reading reaches the flows`() {
        viewModel.refreshData()
        await { viewModel.data.value != null }
        assertEquals(0.42, viewModel.data.value!!.radiation_dynamic)
        assertFalse(viewModel.buzzerState.value)
        assertTrue(viewModel.oledState.value)
    }

    @Test
    fun `each toggle flips its state and sends its query`() {
        viewModel.toggleBuzzer()
        viewModel.toggleOled()
        viewModel.toggleUnits()
        // No reading was fetched, so the toggles start from the view model's initial states, all
        // true, and each flow has already flipped when its call returns.
        assertFalse(viewModel.buzzerState.value)
        assertFalse(viewModel.oledState.value)
        assertFalse(viewModel.isSieverts.value)
        await { board.requests.containsAll(listOf("/buzzer?state=off", "/oled?state=off", "/units?state=r")) }
    }

    @Test
    fun `an unreachable board leaves the data as it was`() {
        viewModel.refreshData()
        await { viewModel.data.value != null }
        val before = viewModel.data.value
        board.stop()
        viewModel.refreshData()
        // A failed refresh gives no signal to wait for, so the test sleeps a fixed 1.5 s instead.
        Thread.sleep(1500)
        assertSame(before, viewModel.data.value)
    }

    @Test
    fun `an accepted firmware update reboots and ends with the next reading`() {
        viewModel.updateDeviceFirmware("http://127.0.0.1:9/fw.bin?v=2&x=1")
        await { viewModel.fwUpdateStatus.value == "STEP 3: REBOOTING DEVICE..." }
        assertTrue(viewModel.isUpdating.value)
        // The firmware URL travels as one query value, so its own :, /, ?, = and & are
        // percent-encoded and cannot split the board's query.
        assertTrue("/ota?url=http%3A%2F%2F127.0.0.1%3A9%2Ffw.bin%3Fv%3D2%26x%3D1" in board.requests)
        viewModel.refreshData()
        await { !viewModel.isUpdating.value }
        assertEquals(-1f, viewModel.fwUpdateProgress.value)
    }

    @Test
    fun `a rejected firmware update ends in an error`() {
        otaStatus = 500
        viewModel.updateDeviceFirmware("http://127.0.0.1:9/fw.bin")
        await { viewModel.fwUpdateStatus.value == "ERROR: DEVICE REJECTED COMMAND" }
        await { !viewModel.isUpdating.value }
    }
}
