/*
 * Tests UpdateManager's version check and AppUpdateState's dialog flags against a TestServer whose
 * update.json offers whatever version holds when each request arrives. update.url is set per test,
 * since JUnit makes a new instance each time.
 */
package tetra.blocks.level.bio.shield

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UpdateManagerTest {
    private var version = "1.6.0"
    /**
     * Read on every request, so reassigning it changes what the next check sees.
     */
    private val server = TestServer { 200 to updateJson(version) }

    init {
        System.setProperty("update.url", "${server.url}/update.json")
    }

    @AfterEach
    fun stop() {
        server.stop()
        System.clearProperty("update.url")
    }

    @Test
    fun `a newer version is offered, the same or an older one is not`() = runBlocking {
        // Per the test's name, 1.5.0 is the running version: only 1.6.0 comes back, while the same
        // version and an older one give null.
        assertEquals("1.6.0", UpdateManager().checkUpdate()?.version)
        version = "1.5.0"
        assertNull(UpdateManager().checkUpdate())
        version = "1.4.9"
        assertNull(UpdateManager().checkUpdate())
    }

    @Test
    fun `an unreachable server offers nothing`() = runBlocking {
        server.stop()
        assertNull(UpdateManager().checkUpdate())
    }

    @Test
    fun `a manual check with nothing newer shows the no-update dialog`() {
        version = "1.5.0"
        lateinit var state: AppUpdateState
        // runBlocking returns only after the coroutines launched in its scope finish, so the check
        // has completed before the asserts run.
        runBlocking {
            state = AppUpdateState(this, UpdateManager())
            state.check(true)
        }
        assertTrue(state.showNoUpdateDialog)
        assertFalse(state.isCheckingManual)
    }

    @Test
    fun `the update dialog stays while a download runs`() {
        val state = AppUpdateState(kotlinx.coroutines.MainScope(), null)
        state.updateMetadata = UpdateMetadata(version = "1.6.0", url = "u", changelog = "c")
        state.updateProgress = 0.5f
        state.dismiss()
        assertNotNull(state.updateMetadata)
    }

    @Test
    fun `a failed install shows its error and lets the update dialog close`() {
        lateinit var state: AppUpdateState
        runBlocking {
            state = AppUpdateState(this, UpdateManager())
            state.updateMetadata = UpdateMetadata(version = "1.6.0", url = "${server.url}/app.zip", changelog = "c")
            state.install()
        }
        assertEquals("Error: Unsupported OS", state.updateStatus)
        state.dismiss()
        assertNull(state.updateMetadata)
    }
}
