/*
 * Reports the platform name as Java followed by the running JVM's version.
 */
package tetra.blocks.level.bio.shield

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
