package tetra.blocks.level.bio.shield

/**
 * Returns a new instance on every call.
 */
actual fun getPlatform(): Platform = JVMPlatform()
