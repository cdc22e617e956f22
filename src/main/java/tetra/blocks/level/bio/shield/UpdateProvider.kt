/*
 * Contract for checking for a release and installing it, reporting status text and progress
 * through callbacks.
 */
package tetra.blocks.level.bio.shield

interface UpdateProvider {
    suspend fun checkUpdate(): UpdateMetadata?
    suspend fun downloadAndInstall(metadata: UpdateMetadata, onStatus: (String) -> Unit, onProgress: (Float) -> Unit)
}
