/*
 * Holds the version compared against remote metadata and the default metadata location.
 */
package tetra.blocks.level.bio.shield

object Config {
    const val APP_VERSION = "1.5.0"
    const val UPDATE_JSON_URL = "https://app-updates.example/update.json"
}
