/*
 * Checks for and installs desktop updates on macOS and Windows. checkUpdate fetches JSON metadata,
 * picks the per-OS version string (falling back to the generic one), and returns the metadata only
 * when isNewer says it beats Config.APP_VERSION. downloadAndInstall streams the chosen archive
 * into a temp zip while reporting progress. installUpdate then dispatches by OS: each path finds
 * the running install through getRunningAppPath, extracts with an external tool, writes a restart
 * script that swaps files after a short sleep, launches it and exits the JVM. Failures are
 * reported through onStatus instead of being thrown.
 */
package tetra.blocks.level.bio.shield

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Returns a new UpdateManager; the nullable return type matches AppUpdateState, which skips all
 * update work when given null.
 */
fun getUpdateProvider(): UpdateProvider? = UpdateManager()

class UpdateManager : UpdateProvider {
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(Json {
                // Unknown keys in the metadata JSON are ignored, so extra server fields do not
                // break deserialization.
                ignoreUnknownKeys = true
            })
        }
    }

    // Both flags are computed once per instance from os.name; on any other system both are false,
    // and installUpdate reports an unsupported OS.
    private val isMac = System.getProperty("os.name").lowercase().contains("mac")
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")

    override suspend fun checkUpdate(): UpdateMetadata? {
        return withContext(Dispatchers.IO) {
            try {
                // If the update.url system property is set, it replaces the built-in endpoint.
                val response = client.prepareGet(System.getProperty("update.url", Config.UPDATE_JSON_URL)).execute()
                val meta: UpdateMetadata = response.body()
                // Windows and macOS prefer their own version fields; a null per-OS field, or any
                // other OS, falls back to meta.version.
                val latest = (if (isWindows) meta.windowsVersion else if (isMac) meta.macVersion else null) ?: meta.version
                // Null here means up to date, which check turns into the no-update dialog only for
                // manual checks.
                if (isNewer(latest, Config.APP_VERSION)) meta else null
            } catch (e: Exception) {
                println("Update check failed: ${e.message}")
                null
            }
        }
    }

    internal companion object {
        /**
         * Compares dotted versions numerically, segment by segment, padding the shorter one with
         * zeros; non-numeric segments count as 0. For example, new 1.10 against current 1.5.0
         * gives 1=1, then 10>5, so true. 1.5 against 1.5.0 matches on every segment and returns
         * false, because equal versions are not newer.
         */
        fun isNewer(new: String, current: String): Boolean {
            val newParts = new.split(".").map { it.toIntOrNull() ?: 0 }
            val curParts = current.split(".").map { it.toIntOrNull() ?: 0 }
            val maxLen = maxOf(newParts.size, curParts.size)
            for (i in 0 until maxLen) {
                val n = newParts.getOrElse(i) { 0 }
                val c = curParts.getOrElse(i) { 0 }
                if (n > c) return true
                if (n < c) return false
            }
            return false
        }
    }

    override suspend fun downloadAndInstall(metadata: UpdateMetadata, onStatus: (String) -> Unit, onProgress: (Float) -> Unit) = withContext(Dispatchers.IO) {
        try {
            onStatus("Downloading...")
            
            // Select URL based on platform
            val downloadUrl = if (isWindows) metadata.windowsUrl ?: metadata.url else metadata.url
            
            val tempFile = File.createTempFile("zenrino_update", ".zip")

            val response = client.prepareGet(downloadUrl).execute()
            // Divisor for progress; with a Content-Length of 4,096,000, a first read of 8,192
            // bytes reports 0.002.
            val contentLength = response.headers[HttpHeaders.ContentLength]?.toLongOrNull() ?: 1L
            val channel = response.bodyAsChannel()

            // use closes the stream before installUpdate reads the archive, so every written byte
            // is flushed to disk.
            FileOutputStream(tempFile).use { fos ->
                val buffer = ByteArray(8192)
                var totalBytesRead = 0L
                
                // Copies whatever bytes are available into the 8 KiB buffer until the channel
                // closes or readAvailable signals the end with -1, reporting cumulative progress
                // after each write.
                while (!channel.isClosedForRead) {
                    val bytesRead = channel.readAvailable(buffer, 0, buffer.size)
                    if (bytesRead == -1) break
                    
                    fos.write(buffer, 0, bytesRead)
                    totalBytesRead += bytesRead
                    onProgress(totalBytesRead.toFloat() / contentLength)
                }
            }

            // Installation Step
            installUpdate(tempFile, onStatus)

        } catch (e: Exception) {
            // Any download or install failure lands here; the function then returns normally to
            // its caller.
            onStatus("Error: ${e.message}")
            e.printStackTrace()
        }
    }

    // The mac check comes first, and only mac and Windows have an installer path.
    private fun installUpdate(zipFile: File, onStatus: (String) -> Unit) {
        if (isMac) {
            installMacUpdate(zipFile, onStatus)
        } else if (isWindows) {
            installWindowsUpdate(zipFile, onStatus)
        } else {
            onStatus("Error: Unsupported OS")
        }
    }

    private fun installMacUpdate(zipFile: File, onStatus: (String) -> Unit) {
        onStatus("Determining app path...")
        val currentAppPath = getRunningAppPath()
        
        if (currentAppPath == null) {
            onStatus("Error: Could not find .app path")
            return
        }
        
        // A path under /Volumes/ means a mounted disk image, which cannot be replaced in place, so
        // the update stops before extracting.
        if (currentAppPath.startsWith("/Volumes/")) {
            onStatus("Error: App is running from DMG. Please move it to Applications first.")
            return
        }

        onStatus("Extracting...")
        val tempDir = Files.createTempDirectory("zenrino_extract").toFile()
        try {
            // -o overwrites without prompting and -q suppresses listing output; waitFor blocks
            // until extraction finishes, so exitCode reflects the whole unzip.
            val process = ProcessBuilder("unzip", "-o", "-q", zipFile.absolutePath, "-d", tempDir.absolutePath).start()
            val exitCode = process.waitFor()
            
            if (exitCode != 0) {
                onStatus("Error: Unzip failed with code $exitCode")
                return
            }
        } catch (e: Exception) {
            onStatus("Error: Extraction failed - ${e.message}")
            return
        }

        onStatus("Preparing restart...")
        // The bundle may sit at any depth inside the archive, so a recursive search finds it.
        val newApp = findAppBundle(tempDir)
        if (newApp == null) {
            onStatus("Error: No .app in update")
            return
        }

        val restartScript = File(tempDir, "restart.sh")
        val logFile = "/tmp/zenrino_update.log"
        
        // The script sleeps so this JVM has exited before the old bundle is deleted. If a plain rm
        // and cp leave no target directory, it retries the swap through osascript with an
        // administrator prompt. It then clears the quarantine attribute, marks
        // Contents/MacOS/<bundle name> executable and reopens the app, logging everything to
        // logFile. ${'$'} emits a literal shell $, while $currentAppPath and newApp are
        // interpolated by Kotlin.
        restartScript.writeText("""
            #!/bin/bash
            exec > $logFile 2>&1
            echo "Waiting for main app to exit..."
            sleep 2
            
            TARGET_APP="$currentAppPath"
            NEW_APP="${newApp.absolutePath}"
            
            echo "Replacing app at: ${'$'}TARGET_APP"
            
            rm -rf "${'$'}TARGET_APP" 2>/dev/null
            cp -a "${'$'}NEW_APP" "${'$'}TARGET_APP" 2>/dev/null
            
            if [ ! -d "${'$'}TARGET_APP" ]; then
                echo "Normal update failed, requesting elevation..."
                osascript -e "do shell script \"rm -rf '${'$'}TARGET_APP' && cp -a '${'$'}NEW_APP' '${'$'}TARGET_APP'\" with administrator privileges"
            fi
            
            xattr -rd com.apple.quarantine "${'$'}TARGET_APP" 2>/dev/null || true
            
            BINARY_NAME=${'$'}(basename "${'$'}TARGET_APP" .app)
            chmod +x "${'$'}TARGET_APP/Contents/MacOS/${'$'}BINARY_NAME" 2>/dev/null || true
            
            echo "Restarting..."
            open "${'$'}TARGET_APP"
        """.trimIndent())
        
        restartScript.setExecutable(true)
        
        onStatus("Restarting application...")
        // The script runs as a separate process and keeps going after exitProcess terminates this
        // JVM, so on success downloadAndInstall never returns.
        ProcessBuilder("sh", restartScript.absolutePath).start()
        exitProcess(0)
    }

    private fun installWindowsUpdate(zipFile: File, onStatus: (String) -> Unit) {
        onStatus("Determining app path...")
        // Unlike macOS, there is no disk-image check here; any directory found is used as the copy
        // target.
        val currentAppPath = getRunningAppPath() // Returns the install dir on Windows
        
        if (currentAppPath == null) {
            onStatus("Error: Could not find app path")
            return
        }

        onStatus("Extracting...")
        val tempDir = Files.createTempDirectory("zenrino_extract").toFile()
        
        // Use PowerShell to unzip; single quotes are doubled to escape them inside PowerShell literals
        try {
            // For example, a path containing it's becomes it''s inside the quoted PowerShell
            // literal.
            val zipPath = zipFile.absolutePath.replace("'", "''")
            val destPath = tempDir.absolutePath.replace("'", "''")
            val psCommand = "Expand-Archive -Path '$zipPath' -DestinationPath '$destPath' -Force"
            // -Force lets Expand-Archive overwrite files, and waitFor blocks until it finishes so
            // the exit code is final.
            val process = ProcessBuilder("powershell", "-command", psCommand).start()
            val exitCode = process.waitFor()
            
            if (exitCode != 0) {
                onStatus("Error: Extraction failed with code $exitCode")
                return
            }
        } catch (e: Exception) {
            onStatus("Error: Extraction failed - ${e.message}")
            return
        }

        // The batch waits two seconds, then xcopy copies the extracted tree recursively (/E),
        // including hidden files (/H), overwriting without prompts (/Y) and keeping attributes
        // (/K). Any errorlevel of 1 or higher pauses and exits without restarting. Only on success
        // does it start the executable from the target directory.
        onStatus("Preparing restart...")
        // Batch script to swap files
        val restartBat = File(tempDir, "restart.bat")
        // This executable name must match the one getRunningAppPath searches for, or the restart
        // launches nothing.
        val exeName = "ZenriNo.exe"
        
        // This script waits for the app to close, then copies files and restarts.
        // The zip contents are assumed to be at its root.
        
        restartBat.writeText("""
            @echo off
            timeout /t 2 /nobreak > nul
            echo Updating ZenriNo...
            
            set "TARGET_DIR=$currentAppPath"
            set "NEW_DIR=${tempDir.absolutePath}"
            
            echo Replacing files in "%TARGET_DIR%"...
            
            xcopy "%NEW_DIR%\*" "%TARGET_DIR%\" /E /Y /H /K
            
            if errorlevel 1 (
                echo Failed to update files. Try running as administrator.
                pause
                exit /b 1
            )
            
            echo Restarting...
            start "" "%TARGET_DIR%\$exeName"
            exit
        """.trimIndent())

        onStatus("Restarting application...")
        // cmd /c start /min runs the batch in its own minimized window, so it outlives this
        // process, which exits immediately afterwards.
        ProcessBuilder("cmd", "/c", "start", "/min", restartBat.absolutePath).start()
        exitProcess(0)
    }

    // Depth-first search that returns the first directory whose name ends in .app, including dir
    // itself. listFiles returns null for plain files, which ends that branch, and a found bundle's
    // contents are never searched further.
    private fun findAppBundle(dir: File): File? {
        if (dir.name.endsWith(".app")) return dir
        dir.listFiles()?.forEach { 
            val res = findAppBundle(it)
            if (res != null) return res
        }
        return null
    }

    // Starts from the JAR or class directory that holds this class. On macOS it walks up the
    // parents to the nearest .app; on Windows it walks up to the first directory containing the
    // executable. Any exception is printed and falls through to the fallback.
    private fun getRunningAppPath(): String? {
        try {
            val protectionDomain = UpdateManager::class.java.protectionDomain
            val codeSource = protectionDomain.codeSource
            val jarPath = File(codeSource.location.toURI().path)
            
            var current = jarPath
            if (isMac) {
                // Climb up until we find .app
                while (current.parentFile != null) {
                    if (current.name.endsWith(".app")) return current.absolutePath
                    current = current.parentFile
                }
            } else if (isWindows) {
                // We want the root of the installation (containing ZenriNo.exe)
                // Traverse up until we find a folder containing ZenriNo.exe
                while (current.parentFile != null) {
                    if (File(current, "ZenriNo.exe").exists()) return current.absolutePath
                    current = current.parentFile
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // Fallback: Use current working directory
        val userDir = System.getProperty("user.dir")
        val cwd = File(userDir)
        if (isWindows && File(cwd, "ZenriNo.exe").exists()) return cwd.absolutePath
        
        return null // Failed to locate
    }
}
