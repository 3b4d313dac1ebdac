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
    val clipboard = LocalClipboardManager.current
    var name by remember(profile.name) { mutableStateOf(profile.name) }
    var avatarUri by remember(profile.avatarUri) { mutableStateOf(profile.avatarUri) }
    var preset by remember(profile.avatarPreset) { mutableStateOf(profile.avatarPreset) }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) avatarUri = uri.toString()
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp).testTag("profile_screen"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            VoidkinAvatar(name, avatarUri, preset, size = 64.dp)
            Column {
                Text(profile.name, color = InkPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("$recentScansSize recent scans · $watchlistSize watchlisted", color = InkMuted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("profile_counts"))
            }
        }
        VoidkinCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(name, { name = it }, label = { Text("Display name") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("profile_name_input"))
                Text("Avatar", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AvatarPresetGradients.indices.forEach { index ->
                        VoidkinAvatar(
                            name, null, index, size = 40.dp,
                            modifier = Modifier
                                .border(2.dp, if (index == preset && avatarUri == null) SoftBluePrimary else Color.Transparent, CircleShape)
                                .clickable { preset = index; avatarUri = null }
                                .testTag("avatar_preset_$index"),
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { photoPicker.launch("image/*") }) { Text("Choose photo") }
                    Button(onClick = { onUpdateProfile(name, avatarUri, preset) }, modifier = Modifier.testTag("save_profile_button")) { Text("Save profile") }
                }
            }
        }
        profile.walletAddress?.let { address ->
            VoidkinCard(Modifier.fillMaxWidth(), onClick = {
                clipboard.setText(AnnotatedString(address))
                onShowMessage("Address copied")
            }) {
                Column(Modifier.padding(16.dp)) {
                    Text(profile.walletProvider ?: "Wallet", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                    Text(Formatters.shortenAddress(address, 8, 8), color = InkPrimary, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = JetBrainsMono))
                }
            }
        }
        Text("Default currency", color = InkPrimary, style = MaterialTheme.typography.titleSmall)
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
        SettingSwitch("Prefer USDC settlement", "Requests and payments settle in USDC through Jupiter.", profile.preferUsdcSettlement, "setting_prefer_usdc", onSetPreferUsdcSettlement)
        SettingSwitch("Price & liquidity alerts", "Flag big moves on watchlisted tokens.", profile.priceLiquidityAlerts, "setting_alerts", onSetPriceLiquidityAlerts)
        SettingSwitch("Haptic feedback", "Vibrate on scans and confirmations.", profile.hapticFeedback, "setting_haptics", onSetHapticFeedback)
        OutlinedButton(onClick = onClearRecentScans, modifier = Modifier.fillMaxWidth().testTag("clear_recent_scans_button")) {
            Text("Clear recent scans", color = RiskHighFg)
        }
    }
}

@Composable
private fun SettingSwitch(title: String, subtitle: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}
