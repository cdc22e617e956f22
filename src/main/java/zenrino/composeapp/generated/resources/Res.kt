/*
 * Entry point for generated resources: readBytes and getUri resolve a path relative to this
 * package's resource directory, and the nested objects serve as receivers for per-kind resource
 * extensions.
 */
@file:OptIn(InternalResourceApi::class)

package zenrino.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

object Res {
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/zenrino.composeapp.generated.resources/$path")
  fun getUri(path: String): String = getResourceUri("composeResources/zenrino.composeapp.generated.resources/$path")

  object drawable
  object string
  object array
  object plurals
  object font
}
