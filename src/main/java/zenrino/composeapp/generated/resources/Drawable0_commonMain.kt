/*
 * Declares one lazily created drawable resource handle and a collector that registers it by key in
 * a caller-supplied map.
 */
@file:OptIn(InternalResourceApi::class)

package zenrino.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * This prefix matches the one Res uses, so the handle's file resolves to MD plus
 * drawable/compose-multiplatform.xml.
 */
private const val MD = "composeResources/zenrino.composeapp.generated.resources/"

internal val Res.drawable.compose_multiplatform: DrawableResource by lazy {
  DrawableResource("drawable:compose_multiplatform",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    )
  )
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The map key drops the drawable: prefix used in the resource's own id.
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
}
