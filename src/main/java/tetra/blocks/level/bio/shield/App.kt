/*
 * Runs the radiation monitor's UI: App polls the board every second through RadViewModel, keeps
 * the last 60 dynamic readings for the graph, derives the theme colours and hands them as State
 * holders to one remembered ScreenContent, which shows MainScreen or SettingsScreen above the
 * bottom navigation bar. Update state comes from LocalUpdateState when a window provides one, and
 * from a local AppUpdateState otherwise. Its flags drive the four dialogs composed after the
 * Scaffold. An effect raises the device firmware prompt once isFirmwareUpdateAvailable turns true,
 * and accepting it starts the board's over-the-air update, whose progress SettingsScreen shows.
 */
package tetra.blocks.level.bio.shield

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import tetra.blocks.level.bio.shield.model.RadiationData
import tetra.blocks.level.bio.shield.network.EspApi
import tetra.blocks.level.bio.shield.repository.RadRepository
import tetra.blocks.level.bio.shield.viewmodel.RadViewModel
import zenrino.composeapp.generated.resources.Res
import zenrino.composeapp.generated.resources.compose_multiplatform

/** The dark theme's content colour, also used for the scan lines. */
val terminalGold = Color(0xFFFFC940)

/** A firmware update is offered when the metadata names one that is newer than the board's. */
internal fun isFirmwareUpdateAvailable(metadata: UpdateMetadata?, boardVersion: String?): Boolean =
    metadata?.firmwareVersion != null && metadata.firmwareUrl != null && boardVersion != null &&
        UpdateManager.isNewer(metadata.firmwareVersion, boardVersion)

@Composable
fun App() {
    val scope = rememberCoroutineScope()
    // With no provider, as when the first UI test composes App alone, a local AppUpdateState with
    // a null provider is remembered, so the dialogs below still have flags to read.
    val updateState = LocalUpdateState.current ?: remember { AppUpdateState(scope, null) }
    // Built once per composition of App, and esp.url is read only here, so the UI tests set that
    // property before composing; without it the app talks to 192.168.4.1.
    val viewModel = remember {
        RadViewModel(RadRepository(EspApi(System.getProperty("esp.url", "http://192.168.4.1"))))
    }
    val reading = viewModel.data.collectAsState()
    // Screens always get a non-null reading, since a zero-filled fallback stands in until the
    // board answers. The history below reads reading.value directly, so it never records that
    // fallback.
    val data = remember { derivedStateOf { reading.value ?: RadiationData(0.0, 0.0, 0.0, false, false) } }
    // A rolling window of dynamic readings, oldest first, capped at 60 below. MainScreen spaces
    // its graph points for exactly that many.
    val radiationHistory = remember { mutableStateListOf<Double>() }
    val buzzerEnabled = viewModel.buzzerState.collectAsState()
    val oledEnabled = viewModel.oledState.collectAsState()
    val isSieverts = viewModel.isSieverts.collectAsState()
    val isDarkTheme = remember { mutableStateOf(true) }
    val currentScreen = remember { mutableStateOf(Screen.MAIN) }
    // The colours are derived states, so a theme flip reaches the remembered ScreenContent and
    // LaterText that hold them, without rebuilding either.
    val bgColor = remember { derivedStateOf { if (isDarkTheme.value) Color(0xFF101010) else Color(0xFFF4F1E8) } }
    val contentColor = remember { derivedStateOf { if (isDarkTheme.value) terminalGold else Color(0xFF202020) } }
    val accentColor = remember { derivedStateOf { if (isDarkTheme.value) Color(0xFF4CFF6A) else Color(0xFF1E6B2E) } }

    // Keyed on the remembered view model, so the loop starts once and runs until App leaves
    // composition, which cancels it.
    LaunchedEffect(viewModel) {
        while (true) {
            viewModel.refreshData()
            delay(1000)
        }
    }
    // Relaunches whenever the reading changes by equals. A null value before the first reading
    // adds nothing, and neither does a reading equal to the previous one.
    LaunchedEffect(reading.value) {
        val latest = reading.value ?: return@LaunchedEffect
        radiationHistory.add(latest.radiation_dynamic)
        // Once 60 points are held, the 61st reading drops index 0, so the buffer never exceeds 60.
        if (radiationHistory.size > 60) radiationHistory.removeAt(0)
    }

    // False while any piece is missing, for example before the first reading, when the board's
    // firmware_version is null.
    val firmwareAvailable = isFirmwareUpdateAvailable(updateState.updateMetadata, data.value.firmware_version)
    // Runs only when the flag changes, so the prompt is raised once as availability turns true
    // rather than on every recomposition. A prompt the user already dismissed is not raised again
    // here.
    LaunchedEffect(firmwareAvailable) {
        if (firmwareAvailable && !updateState.firmwareUpdateDismissed) updateState.showFirmwareUpdatePrompt = true
    }

    // These classes are called directly: the Compose compiler gives them no plain Function3.invoke, so
    // they can't be handed on as lambdas.
    val screenContent = remember {
        ScreenContent(
            isDarkTheme, radiationHistory, viewModel, updateState, currentScreen, data,
            buzzerEnabled, oledEnabled, isSieverts, bgColor, contentColor, accentColor,
        )
    }
    val later = remember { LaterText(contentColor) }
    Scaffold(
        containerColor = bgColor.value,
        bottomBar = {
            NavigationBar(containerColor = bgColor.value) {
                // One item per Screen entry, in declaration order. A click only writes
                // currentScreen, which ScreenContent reads to choose the screen.
                Screen.entries.forEach { screen ->
                    NavigationBarItem(
                        selected = currentScreen.value == screen,
                        onClick = { currentScreen.value = screen },
                        icon = { Icon(screen.icon, contentDescription = screen.label, tint = contentColor.value) },
                        label = { Text(screen.label, color = contentColor.value, fontFamily = FontFamily.Monospace) },
                    )
                }
            }
        },
    ) { padding -> screenContent(padding) }

    // Copied to a local val so the null check below smart-casts it inside the dialog lambdas,
    // which the var property on updateState would not allow.
    val metadata = updateState.updateMetadata
    val buttonColors = accentButtonColors(bgColor.value, contentColor.value, accentColor.value)
    val okColors = ButtonDefaults.textButtonColors(contentColor = contentColor.value)
    // The app update dialog stays up for as long as metadata is set. LATER and outside taps go
    // through dismiss, which the tests show keeps the dialog while progress is 0.5 and clears it
    // after a failed install.
    if (metadata != null) {
        AlertDialog(
            containerColor = bgColor.value,
            titleContentColor = contentColor.value,
            textContentColor = contentColor.value,
            onDismissRequest = { updateState.dismiss() },
            title = { Text("UPDATE AVAILABLE: v${metadata.version}", fontFamily = FontFamily.Monospace) },
            text = {
                Column {
                    Text(metadata.changelog, fontFamily = FontFamily.Monospace)
                    if (updateState.updateStatus.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        // A negative progress hides the bar and also enables INSTALL below. At -1
                        // there is no bar and the button works; at 0.5 a half bar shows and
                        // INSTALL is disabled.
                        if (updateState.updateProgress >= 0f) LinearProgressIndicator(progress = { updateState.updateProgress }, Modifier.fillMaxWidth(), color = accentColor.value)
                        Text(updateState.updateStatus, fontFamily = FontFamily.Monospace)
                    }
                }
            },
            confirmButton = {
                Button(onClick = { updateState.install() }, enabled = updateState.updateProgress < 0f, colors = buttonColors) {
                    Text("INSTALL", fontFamily = FontFamily.Monospace)
                }
            },
            dismissButton = { TextButton(onClick = { updateState.dismiss() }) { later(this) } },
        )
    }
    // Raised by a manual check that finds nothing newer, as the settings UI test shows. OK and
    // outside taps only clear the flag.
    if (updateState.showNoUpdateDialog) {
        AlertDialog(
            containerColor = bgColor.value,
            titleContentColor = contentColor.value,
            textContentColor = contentColor.value,
            onDismissRequest = { updateState.showNoUpdateDialog = false },
            title = { Text("NO UPDATES", fontFamily = FontFamily.Monospace) },
            text = { Text("Bio Shield ${Config.APP_VERSION} is up to date.", fontFamily = FontFamily.Monospace) },
            confirmButton = { TextButton(onClick = { updateState.showNoUpdateDialog = false }, colors = okColors) { Text("OK") } },
        )
    }
    if (updateState.showAboutDialog) {
        AlertDialog(
            containerColor = bgColor.value,
            titleContentColor = contentColor.value,
            textContentColor = contentColor.value,
            onDismissRequest = { updateState.showAboutDialog = false },
            icon = { Image(painterResource(Res.drawable.compose_multiplatform), null, Modifier.size(64.dp)) },
            title = { Text("Bio Shield", fontFamily = FontFamily.Monospace) },
            text = {
                Column {
                    Text("Version ${Config.APP_VERSION}", fontFamily = FontFamily.Monospace)
                    Text("Platform: ${getPlatform().name}", fontFamily = FontFamily.Monospace)
                }
            },
            confirmButton = { TextButton(onClick = { updateState.showAboutDialog = false }, colors = okColors) { Text("OK") } },
        )
    }
    // Needs metadata as well as the flag, because the title and firmwareUrl come from it. The !!
    // relies on isFirmwareUpdateAvailable having seen a firmwareUrl before the effect above raised
    // the prompt. UPDATE DEVICE clears only showFirmwareUpdatePrompt, while LATER goes through
    // dismissFirmwarePrompt.
    if (updateState.showFirmwareUpdatePrompt && metadata != null) {
        AlertDialog(
            containerColor = bgColor.value,
            titleContentColor = contentColor.value,
            textContentColor = contentColor.value,
            onDismissRequest = { updateState.dismissFirmwarePrompt() },
            title = { Text("DEVICE FIRMWARE v${metadata.firmwareVersion}", fontFamily = FontFamily.Monospace) },
            text = {
                Text(
                    "The board runs v${data.value.firmware_version}. Update it over the air now?",
                    fontFamily = FontFamily.Monospace,
                )
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.updateDeviceFirmware(metadata.firmwareUrl!!)
                    updateState.showFirmwareUpdatePrompt = false
                }, colors = buttonColors) { Text("UPDATE DEVICE", fontFamily = FontFamily.Monospace) }
            },
            dismissButton = { TextButton(onClick = { updateState.dismissFirmwarePrompt() }) { later(this) } },
        )
    }
}

/**
 * Filled buttons use the accent as background and the page colour as text. When disabled they
 * switch to the content colour at 15% and 60% alpha, so they look faded in either theme.
 */
@Composable
private fun accentButtonColors(bgColor: Color, contentColor: Color, accentColor: Color) = ButtonDefaults.buttonColors(
    containerColor = accentColor,
    contentColor = bgColor,
    disabledContainerColor = contentColor.copy(alpha = 0.15f),
    disabledContentColor = contentColor.copy(alpha = 0.6f),
)

@Composable
private fun Heading(text: String, color: Color) {
    Text(text, color = color, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 18.sp)
}

@Composable
private fun Reading(label: String, value: String, color: Color, accentColor: Color) {
    Column(Modifier.border(1.dp, color.copy(alpha = 0.4f)).padding(8.dp)) {
        Text(label, color = color.copy(alpha = 0.7f), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        Text(value, color = accentColor, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, fontSize = 20.sp)
    }
}

@Composable
fun MainScreen(
    data: RadiationData,
    radiationHistory: SnapshotStateList<Double>,
    buzzerEnabled: Boolean,
    oledEnabled: Boolean,
    isSieverts: Boolean,
    viewModel: RadViewModel,
    bgColor: Color,
    contentColor: Color,
    accentColor: Color,
) {
    // The raw value is shown as µSv/h, and R mode multiplies it by 100. So dose(0.3) gives "30.00
    // µR/h" and the board's 0.42 gives "42.00 µR/h", while Sv mode shows "0.42 µSv/h", as the
    // first UI test expects.
    val factor = if (isSieverts) 1.0 else 100.0
    val unit = if (isSieverts) "µSv/h" else "µR/h"
    fun dose(value: Double) = "%.2f %s".format(value * factor, unit)
    // The zone limits 0.3, 0.6 and 1.2 are in the raw unit and pass through dose, so the legend
    // switches unit along with the readings. They only label the legend; nothing here colours a
    // reading by zone.
    val zones = listOf(
        ZoneItem("NORMAL", "< ${dose(0.3)}", Color(0xFF43A047)),
        ZoneItem("ELEVATED", "${dose(0.3)} – ${dose(0.6)}", Color(0xFFFDD835)),
        ZoneItem("HIGH", "${dose(0.6)} – ${dose(1.2)}", Color(0xFFFB8C00)),
        ZoneItem("DANGER", "> ${dose(1.2)}", Color(0xFFE53935)),
    )
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading("RADIATION MONITOR", contentColor)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Reading("DYNAMIC", dose(data.radiation_dynamic), contentColor, accentColor)
            Reading("STATIC", dose(data.radiation_static), contentColor, accentColor)
            Reading("BATTERY", "%.0f %%".format(data.battery), contentColor, accentColor)
            Reading("FIRMWARE", data.firmware_version ?: "-", contentColor, accentColor)
        }
        Canvas(Modifier.fillMaxWidth().height(140.dp).background(bgColor).border(1.dp, contentColor.copy(alpha = 0.4f))) {
            // A path needs two points, so the graph stays empty until the second reading.
            if (radiationHistory.size < 2) return@Canvas
            // The tallest point sets the scale, and the 0.01 floor keeps a history of all zeros
            // from dividing by zero.
            val max = radiationHistory.max().coerceAtLeast(0.01)
            // Spaces 60 points across the full width to match App's cap: index 0 sits at x = 0 and
            // index 59 at the right edge. A shorter history covers only the left part.
            val step = size.width / 59
            val path = Path()
            // Values map from the bottom edge up to 90% of the height. On a 100 px canvas with max
            // 0.5, a value of 0.25 lands at y = 100 × (1 − 0.5 × 0.9) = 55.
            radiationHistory.forEachIndexed { i, value ->
                val point = Offset(i * step, size.height * (1 - (value / max).toFloat() * 0.9f))
                if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
            }
            drawPath(path, accentColor, style = Stroke(width = 2f))
        }
        zones.forEach { zone ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.size(12.dp).background(zone.color))
                Text("  ${zone.name}: ${zone.range}", color = contentColor, fontFamily = FontFamily.Monospace)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val colors = ButtonDefaults.outlinedButtonColors(contentColor = contentColor)
            OutlinedButton(onClick = { viewModel.toggleBuzzer() }, colors = colors) {
                Text("BUZZER: ${if (buzzerEnabled) "ON" else "OFF"}", fontFamily = FontFamily.Monospace)
            }
            OutlinedButton(onClick = { viewModel.toggleOled() }, colors = colors) {
                Text("OLED: ${if (oledEnabled) "ON" else "OFF"}", fontFamily = FontFamily.Monospace)
            }
            OutlinedButton(onClick = { viewModel.toggleUnits() }, colors = colors) {
                Text("UNITS: ${if (isSieverts) "Sv" else "R"}", fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * Unlike MainScreen, it collects the view model's flows itself and loads update metadata apart
 * from the app update dialog. Its device button starts the same over-the-air update as App's
 * firmware prompt.
 */
@Composable
fun SettingsScreen(
    updateState: AppUpdateState,
    viewModel: RadViewModel,
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    bgColor: Color,
    contentColor: Color,
    accentColor: Color,
) {
    // Nullable here, unlike App's fallback reading, so before the first reading the firmware line
    // shows "-".
    val data by viewModel.data.collectAsState()
    val isUpdating by viewModel.isUpdating.collectAsState()
    val fwUpdateStatus by viewModel.fwUpdateStatus.collectAsState()
    val fwUpdateProgress by viewModel.fwUpdateProgress.collectAsState()
    // LATER on the app update clears updateMetadata, so without it the board section asks the server again.
    val metadata by produceState(updateState.updateMetadata, updateState.updateMetadata) {
        // Only a missing value triggers a check. With a null provider, as in App's fallback state,
        // it stays null and the device button stays disabled.
        if (value == null) value = updateState.updateProvider?.checkUpdate()
    }
    val firmwareAvailable = isFirmwareUpdateAvailable(metadata, data?.firmware_version)
    val colors = accentButtonColors(bgColor, contentColor, accentColor)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Heading("SETTINGS", contentColor)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("DARK THEME  ", color = contentColor, fontFamily = FontFamily.Monospace)
            Switch(checked = isDarkTheme, onCheckedChange = onThemeChange)
        }
        Text("APP VERSION: ${Config.APP_VERSION}", color = contentColor, fontFamily = FontFamily.Monospace)
        Button(onClick = { updateState.check(true) }, colors = colors) { CheckForUpdatesText(updateState)(this) }
        Heading("DEVICE", contentColor)
        Text("FIRMWARE: ${data?.firmware_version ?: "-"}", color = contentColor, fontFamily = FontFamily.Monospace)
        // Enabled only when newer firmware exists and no update is running. The !! on metadata and
        // firmwareUrl rely on this, since isFirmwareUpdateAvailable is true only when both are
        // present.
        Button(
            onClick = { viewModel.updateDeviceFirmware(metadata!!.firmwareUrl!!) },
            enabled = firmwareAvailable && !isUpdating,
            colors = colors,
        ) { UpdateStatusText(firmwareAvailable, metadata)(this) }
        // The progress flow rests at -1 when idle, as the view model test shows after a finished
        // update, so it is floored at 0 to draw an empty bar.
        if (isUpdating) {
            Text(fwUpdateStatus, color = contentColor, fontFamily = FontFamily.Monospace)
            LinearProgressIndicator(progress = { fwUpdateProgress.coerceAtLeast(0f) }, Modifier.fillMaxWidth(), color = accentColor)
        }
    }
}
