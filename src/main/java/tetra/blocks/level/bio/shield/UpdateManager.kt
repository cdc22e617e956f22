package tetra.blocks.level.bio.shield

/**
 * Never returns null on this target, so update checks always run.
 */
actual fun getUpdateProvider(): UpdateProvider? = UpdateManager()
