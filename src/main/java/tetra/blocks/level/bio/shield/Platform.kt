/*
 * Abstraction that exposes a single human-readable platform name.
 */
package tetra.blocks.level.bio.shield

interface Platform {
    val name: String
}
