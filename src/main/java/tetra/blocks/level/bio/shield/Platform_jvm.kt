/*
 * Supplies the JVM Platform implementation; each call creates a new instance.
 */
package tetra.blocks.level.bio.shield

fun getPlatform(): Platform = JVMPlatform()
