package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.SolanaTokens
import com.example.data.model.UserProfile
import com.example.ui.components.AvatarPresetGradients
import com.example.ui.components.VoidkinAvatar
import com.example.ui.components.VoidkinCard
import com.example.ui.theme.InkMuted
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.RiskHighFg
import com.example.ui.theme.SoftBluePrimary
import com.example.util.Formatters

/** Profile and settings. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(
    profile: UserProfile,
    recentScansSize: Int,
    watchlistSize: Int,
    onUpdateProfile: (String, String?, Int) -> Unit,
    onSetDefaultCurrency: (String) -> Unit,
    onSetPreferUsdcSettlement: (Boolean) -> Unit,
    onSetPriceLiquidityAlerts: (Boolean) -> Unit,
    onSetHapticFeedback: (Boolean) -> Unit,
    onClearRecentScans: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    // For copying the wallet address from its card below.
    val clipboard = LocalClipboardManager.current
    // Name and avatar are edited locally and saved together with "Save profile". Each is keyed on
    // its stored value, so a save, or a change made elsewhere, reseeds the field.
    var name by remember(profile.name) { mutableStateOf(profile.name) }
    var avatarUri by remember(profile.avatarUri) { mutableStateOf(profile.avatarUri) }
    var preset by remember(profile.avatarPreset) { mutableStateOf(profile.avatarPreset) }
    // A picked photo replaces the preset in the preview; cancelling the picker changes nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) avatarUri = uri.toString()
    }
    // One scrolling column: on a small screen the settings fall below the fold.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
            .testTag("profile_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header: the avatar previews unsaved edits, while the name beside it is the saved one.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            VoidkinAvatar(name, avatarUri, preset, size = 64.dp)
            Column {
                Text(
                    text = profile.name,
                    color = InkPrimary,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The counts come from the stored lists, so clearing recent scans shows here at once.
                Text(
                    text = "$recentScansSize recent scans · $watchlistSize watchlisted",
                    color = InkMuted,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("profile_counts"),
                )
            }
        }

        // Editing: the display name, a preset avatar or a photo from the device.
        // Nothing here is stored until "Save profile", so a half-made change can be left behind.
        VoidkinCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Saved as typed, together with the avatar, in one preferences edit.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Display name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("profile_name_input"),
                )
                Text("Avatar", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                // A preset is ringed only while no photo is chosen, since a photo takes precedence
                // over the preset wherever the avatar is drawn.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AvatarPresetGradients.indices.forEach { index ->
                        val ringColor = if (index == preset && avatarUri == null) SoftBluePrimary else Color.Transparent
                        VoidkinAvatar(
                            name = name,
                            avatarUri = null,
                            avatarPreset = index,
                            size = 40.dp,
                            modifier = Modifier
                                .border(2.dp, ringColor, CircleShape)
                                .clickable {
                                    preset = index
                                    avatarUri = null
                                }
                                .testTag("avatar_preset_$index"),
                        )
                    }
                }
                // The picker accepts any image type; the chosen photo only previews until saved.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("Choose photo") }
                    // The view model confirms the save with a message.
                    Button(
                        onClick = { onUpdateProfile(name, avatarUri, preset) },
                        modifier = Modifier.testTag("save_profile_button"),
                    ) { Text("Save profile") }
                }
            }
        }

        // The connected wallet, shown only when there is one; tapping the card copies the full
        // address, as the card itself shows it shortened.
        profile.walletAddress?.let { address ->
            VoidkinCard(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    clipboard.setText(AnnotatedString(address))
                    onShowMessage("Address copied")
                },
            ) {
                Column(Modifier.padding(16.dp)) {
                    // The provider is the wallet app's name, or the label given to a pasted address.
                    Text(
                        text = profile.walletProvider ?: "Wallet",
                        color = InkMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Eight characters each side, enough to check against the wallet app.
                    Text(
                        text = Formatters.shortenAddress(address, 8, 8),
                        color = InkPrimary,
                        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = JetBrainsMono),
                    )
                }
            }
        }

        // Settings take effect at once, unlike the profile fields above: each chip or switch
        // stores its value when it changes.
        Text("Default currency", color = InkPrimary, style = MaterialTheme.typography.titleSmall)
        // The default currency is the one a new payment request starts in.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SolanaTokens.supportedFiatCurrencies.forEach { option ->
                FilterChip(
                    selected = profile.defaultCurrency == option.code,
                    onClick = { onSetDefaultCurrency(option.code) },
                    label = { Text("${option.symbol} ${option.code}") },
                    modifier = Modifier.testTag("default_currency_${option.code}"),
                )
            }
        }
        // With USDC settlement on, new requests ask for USDC and payments in other tokens are
        // swapped to USDC on the way to the recipient.
        SettingSwitch(
            title = "Prefer USDC settlement",
            subtitle = "Requests and payments settle in USDC through Jupiter.",
            checked = profile.preferUsdcSettlement,
            tag = "setting_prefer_usdc",
            onChange = onSetPreferUsdcSettlement,
        )
        SettingSwitch(
            title = "Price & liquidity alerts",
            subtitle = "Flag big moves on watchlisted tokens.",
            checked = profile.priceLiquidityAlerts,
            tag = "setting_alerts",
            onChange = onSetPriceLiquidityAlerts,
        )
        SettingSwitch(
            title = "Haptic feedback",
            subtitle = "Vibrate on scans and confirmations.",
            checked = profile.hapticFeedback,
            tag = "setting_haptics",
            onChange = onSetHapticFeedback,
        )

        // Clearing removes the recent-scan history only; the watchlist stays.
        OutlinedButton(
            onClick = onClearRecentScans,
            modifier = Modifier.fillMaxWidth().testTag("clear_recent_scans_button"),
        ) { Text("Clear recent scans", color = RiskHighFg) }
    }
}

/** A setting's title and explanation, with its switch at the right edge. */
@Composable
private fun SettingSwitch(title: String, subtitle: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    // Weight gives the texts the free width and leaves the switch its natural size at the edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodySmall)
        }
        // The test tag names the setting, since every row has the same layout.
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
