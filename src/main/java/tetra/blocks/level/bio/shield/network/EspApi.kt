/*
 * Controls a measuring device over HTTP at baseUrl: it fetches a RadiationData reading, switches
 * the buzzer, the OLED and the units through GET query parameters, and asks the device to pull
 * firmware from a given URL. One shared Ktor client with JSON support and timeouts serves every
 * call. Each suspend method returns null or false on an exception instead of throwing.
 */
package tetra.blocks.level.bio.shield.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import tetra.blocks.level.bio.shield.model.RadiationData

class EspApi(private val baseUrl: String) {
    /**
     * Unknown keys in the reply are skipped and relaxed JSON syntax is accepted.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Connecting may take 10 s, but a whole request or a silent socket may take 120 s.
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 10_000
            socketTimeoutMillis = 120_000
        }
    }

    /**
     * Any network or parse failure prints the stack trace and yields null.
     */
    suspend fun getData(): RadiationData? = try {
        // Запрос на /data вернет JSON RadiationData
        json.decodeFromString<RadiationData>(client.get("$baseUrl/data").body<String>())
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    suspend fun setBuzzer(enabled: Boolean): Boolean {
        val state = if (enabled) "on" else "off"
        return try {
            // The status code is not checked, so true means only that the request completed.
            client.get("$baseUrl/buzzer?state=$state")
            true
        } catch (e: Exception) { false }
    }

    suspend fun setOled(enabled: Boolean): Boolean {
        val state = if (enabled) "on" else "off"
        return try {
            client.get("$baseUrl/oled?state=$state")
            true
        } catch (e: Exception) { false }
    }

    suspend fun setUnits(useSieverts: Boolean): Boolean {
        // "sv" selects sieverts; false sends "r".
        val state = if (useSieverts) "sv" else "r"
        return try {
            client.get("$baseUrl/units?state=$state")
            true
        } catch (e: Exception) { false }
    }

    suspend fun updateFirmware(
        firmwareUrl: String,
        onStatus: (String) -> Unit,
        onProgress: (Float) -> Unit
    ): Boolean {
        return try {
            onStatus("STEP 1: COMMANDING DEVICE...")
            println("OTA: Sending Pull command with URL: $firmwareUrl")

            // parameter() URL-encodes the firmware URL.
            val response = client.get("$baseUrl/ota") {
                parameter("url", firmwareUrl)
            }

            // Only a 200 reply counts as acceptance.
            if (response.status == HttpStatusCode.OK) {
                onStatus("STEP 2: DEVICE DOWNLOADING...")
                println("OTA: Device accepted command")
                true
            } else {
                onStatus("ERROR: DEVICE REJECTED COMMAND")
                false
            }
        } catch (e: Exception) {
            println("OTA ERROR: ${e.message}")
            onStatus("ERROR: ${e.message}")
            false
        }
    }
}
