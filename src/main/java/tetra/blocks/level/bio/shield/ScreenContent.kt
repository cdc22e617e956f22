/*
 * Draws the area above the navigation bar: a full-size box inset by the Scaffold's padding, with
 * faint scan lines painted behind it, holding SettingsScreen or MainScreen according to
 * currentScreen. App builds one instance and remembers it, so every input is a State holder that
 * invoke unwraps on each call before handing plain values to the screens.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import tetra.blocks.level.bio.shield.model.RadiationData
import tetra.blocks.level.bio.shield.viewmodel.RadViewModel

/**
 * The instance outlives recompositions, so plain values stored here would freeze at their first
 * reading. The theme flag is a MutableState so that the settings switch can write it back.
 */
internal class ScreenContent(
    private val isDarkTheme: MutableState<Boolean>,
    private val radiationHistory: SnapshotStateList<Double>,
    private val viewModel: RadViewModel,
    private val updateState: AppUpdateState,
    private val currentScreen: MutableState<Screen>,
    private val data: State<RadiationData>,
    private val buzzerEnabled: State<Boolean>,
    private val oledEnabled: State<Boolean>,
    private val isSieverts: State<Boolean>,
    private val bgColor: State<Color>,
    private val contentColor: State<Color>,
    private val accentColor: State<Color>,
) : @Composable (PaddingValues) -> Unit {
  @Composable
  override fun invoke(
    padding: PaddingValues,
  ) {
    // Padding is applied before drawBehind, so the scan lines cover only the area inside the
    // supplied padding.
    Box(modifier = Modifier
        .fillMaxSize()
        .padding(padding)
        .drawBehind {
          // The theme is read while drawing, so toggling it redraws the lines without changing the
          // content below.
          val color = if (isDarkTheme.value) {
            terminalGold.copy(alpha = 0.05f)
          } else {
            Color.Black.copy(alpha = 0.03f)
          }
          // Faint horizontal scan lines every 8 px over the whole height
          for (y in 0..size.height.toInt() step 8) {
            // For a height of 100 px this draws 13 lines, at y = 0, 8, …, 96.
            drawLine(
              color = color,
              start = Offset(0.0f, y.toFloat()),
              end = Offset(size.width, y.toFloat()),
              strokeWidth = 1.0f,
            )
          }
        }, contentAlignment = Alignment.TopStart) {
      // Any screen other than SETTINGS falls through to MainScreen.
      if (currentScreen.value == Screen.SETTINGS) {
        // The switch callback writes isDarkTheme, which App's derived colours read, so the palette
        // and the scan lines change together.
        SettingsScreen(
          updateState,
          viewModel,
          isDarkTheme.value,
          { isDarkTheme.value = it },
          bgColor.value,
          contentColor.value,
          accentColor.value,
        )
      } else {
        // data.value is never null here, since App supplies a zero-filled reading until the board
        // answers.
        MainScreen(
          data.value,
          radiationHistory,
          buzzerEnabled.value,
          oledEnabled.value,
          isSieverts.value,
          viewModel,
          bgColor.value,
          contentColor.value,
          accentColor.value,
        )
      }
    }
  }
}
