/*
 * Serializable description of a release: versions, download URLs and a changelog.
 */
package tetra.blocks.level.bio.shield

import kotlinx.serialization.Serializable

/**
 * Keys with null defaults may be absent when decoded; version, url and changelog may not.
 */
@Serializable
data class UpdateMetadata(
    val version: String,
    val androidVersion: String? = null,
    val macVersion: String? = null,
    val windowsVersion: String? = null,
    val firmwareVersion: String? = null,
    val url: String,
    val androidUrl: String? = null,
    val windowsUrl: String? = null,
    val firmwareUrl: String? = null,
    val changelog: String
)
