/*
 * Serializable record of radiation readings, battery level and device settings.
 */
package tetra.blocks.level.bio.shield.model

import kotlinx.serialization.Serializable

@Serializable
data class RadiationData(
  val radiation_dynamic: Double,
  val radiation_static: Double,
  val battery: Double,
  val buzzer_enabled: Boolean,
  val oled_enabled: Boolean,
  val use_sieverts: Boolean = true,
  val firmware_version: String? = null
)
