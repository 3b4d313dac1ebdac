/*
 * Renders a modal sheet where the user can start a wallet authorization, tap a wallet detected on
 * the device, paste and sync a public address, copy the connected address, or disconnect. Every
 * action leaves through a callback, so the caller owns the profile and connection state and
 * recomposes the sheet with new values. The only local state is the address text field. The
 * profile's address decides whether the status card and disconnect button appear. isConnecting
 * disables both the authorize button and the detected-wallet rows. SolanaPayParser's address check
 * enables the sync button.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.InstalledWalletInfo
import com.example.data.model.UserProfile
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.PureWhite
import com.example.ui.theme.InkMuted
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.RiskHighFg
import com.example.ui.theme.RiskLowBg
import com.example.ui.theme.RiskLowFg
import com.example.ui.theme.SoftBorder
import com.example.ui.theme.SoftBlueContainer
import com.example.ui.theme.SoftBlueDeep
import com.example.ui.theme.SoftBluePrimary
import com.example.util.Formatters
import com.example.util.SolanaPayParser

/**
 * Bottom-sheet wallet connection.
 * Offers Mobile Wallet Adapter (MWA) authorization, with Seed Vault on Seeker,
 * and syncing of a Solana public address.
 */
@Composable
fun WalletConnectSheet(
    profile: UserProfile,
    isConnecting: Boolean,
    isSeekerDevice: Boolean,
    installedWallets: List<InstalledWalletInfo>,
    onDismiss: () -> Unit,
    onConnectMwa: () -> Unit,
    onConnectAddress: (address: String, label: String, isWatchOnly: Boolean) -> Unit,
    onDisconnect: () -> Unit,
    onCopied: (String) -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height with no half-open stop,
    // so the lower sync and disconnect controls are not hidden on first show.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The same clipboard handle serves two uses: copying the connected address out and pasting
    // text into the address field.
    val clipboard = LocalClipboardManager.current
    // remember has no key, so profile.walletAddress is read only on first composition. A later
    // profile update does not overwrite what the user has typed. A null address starts the field
    // empty.
    var addressInput by remember { mutableStateOf(profile.walletAddress ?: "") }
    // Null, empty and whitespace-only addresses all count as not connected. For example, "   "
    // gives false. This flag picks the header title and decides whether the status card and
    // disconnect button are shown.
    val isConnected = !profile.walletAddress.isNullOrBlank()

    // A dismiss request is only forwarded to onDismiss. Whether the sheet stops being composed is
    // up to the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = PureWhite,
    ) {
        // navigationBarsPadding keeps the bottom buttons above the system navigation bar.
        // spacedBy(14.dp) spaces every section, including the conditional ones, without separate
        // spacers.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // 44 dp circular badge that holds the wallet icon. The icon is decorative, so it
                // has no content description.
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(SoftBlueContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Rounded.AccountBalanceWallet, contentDescription = null, tint = SoftBluePrimary)
                }
                Column {
                    Text(
                        text = if (isConnected) "Wallet Connected" else "Connect Solana Wallet",
                        color = InkPrimary,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The subtitle depends only on isSeekerDevice, not on the connection state.
                    Text(
                        text = if (isSeekerDevice) "Solana Seeker hardware detected" else "Mobile Wallet Adapter & Seeker Connect",
                        color = InkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The status card appears only when isConnected is true. Inside it, walletAddress is
            // known to be non-blank.
            if (isConnected) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = RiskLowBg,
                    border = BorderStroke(1.dp, RiskLowFg.copy(alpha = 0.25f)),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // weight(1f) gives the text column all the width the copy button does not
                        // use, which keeps the button at the row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            // A null walletProvider falls back to the generic label.
                            Text(
                                text = profile.walletProvider ?: "Solana Wallet",
                                color = RiskLowFg,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The shortened form is display-only. The copy button below puts the
                            // full address on the clipboard.
                            Text(
                                text = Formatters.shortenAddress(profile.walletAddress, 8, 8),
                                color = InkPrimary,
                                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = JetBrainsMono),
                            )
                        }
                        // let skips the copy when the address is null. onCopied receives a status
                        // message, not the address.
                        IconButton(onClick = {
                            profile.walletAddress?.let {
                                clipboard.setText(AnnotatedString(it))
                                onCopied("Address copied")
                            }
                        }) {
                            Icon(Icons.Rounded.ContentCopy, contentDescription = "Copy", tint = RiskLowFg, modifier = Modifier.size(18.dp))
                        }
                    }
                }
            }

            // Seeker and non-Seeker devices use the same onConnectMwa callback; only the label
            // differs. While isConnecting is true, the button is disabled, so taps cannot start
            // another request until the caller clears the flag.
            Button(
                onClick = onConnectMwa,
                enabled = !isConnecting,
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("mwa_connect_button"),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = SoftBluePrimary),
            ) {
                // The pending state swaps the icon and label for a spinner and a waiting message
                // inside the same button.
                if (isConnecting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = PureWhite, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Waiting for wallet approval…", style = MaterialTheme.typography.labelLarge)
                } else {
                    Icon(Icons.Rounded.PhoneAndroid, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (isSeekerDevice) "Connect with Seeker Seed Vault" else "Authorize via Mobile Wallet Adapter",
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }

            // The whole "Detected on this device" section, heading included, is omitted when the
            // list is empty.
            if (installedWallets.isNotEmpty()) {
                Text("Detected on this device", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                // Each row calls the same onConnectMwa callback with no argument, so the caller is
                // not told which wallet was tapped. Rows share the isConnecting guard with the
                // main button.
                installedWallets.forEach { info ->
                    Surface(
                        onClick = onConnectMwa,
                        enabled = !isConnecting,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = PureWhite,
                        border = BorderStroke(1.dp, SoftBorder),
                    ) {
                        // SpaceBetween pushes the name group to the start and the badge to the
                        // end.
                        Row(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.VerifiedUser, contentDescription = null, modifier = Modifier.size(20.dp), tint = SoftBluePrimary)
                                Spacer(Modifier.width(10.dp))
                                Text(info.name, color = InkPrimary, style = MaterialTheme.typography.titleSmall)
                            }
                            // The badge text comes only from isSeekerNative. Any wallet without
                            // that flag is labelled "MWA 2.0".
                            Text(
                                text = if (info.isSeekerNative) "Seeker" else "MWA 2.0",
                                style = MaterialTheme.typography.labelSmall,
                                color = SoftBlueDeep,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(SoftBlueContainer)
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                            )
                        }
                    }
                }
            }

            // The divider separates the wallet-adapter options above from the manual address sync
            // below.
            HorizontalDivider(color = SoftBorder)

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Sync Solana Public Address", color = InkPrimary, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Paste your public address to load live SOL & SPL balances from Solana Mainnet and receive Solana Pay requests.",
                    color = InkMuted, style = MaterialTheme.typography.bodySmall,
                )
                // Both edit paths trim the text. onValueChange strips leading and trailing
                // whitespace on every keystroke, so a trailing space is dropped as soon as it is
                // typed. The paste button trims clipboard text and leaves the field unchanged when
                // the clipboard has no text.
                OutlinedTextField(
                    value = addressInput,
                    onValueChange = { addressInput = it.trim() },
                    placeholder = { Text("Your Solana public address", color = InkMuted) },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SoftBluePrimary, unfocusedBorderColor = SoftBorder),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = JetBrainsMono),
                    modifier = Modifier.fillMaxWidth().testTag("wallet_address_input"),
                    trailingIcon = {
                        IconButton(onClick = { clipboard.getText()?.text?.trim()?.let { addressInput = it } }) {
                            // The "Paste" content description is what tells accessibility services
                            // that this trailing button pastes.
                            Icon(Icons.Rounded.PhoneAndroid, contentDescription = "Paste", tint = InkMuted, modifier = Modifier.size(18.dp))
                        }
                    },
                )
                // Validity is recomputed from the current field text on every recomposition. It
                // controls the sync button's enabled state, its border colour and its label
                // colour.
                val validAddress = SolanaPayParser.isValidSolanaAddress(addressInput)
                // The label depends only on isSeekerDevice. The isWatchOnly argument is always true
                // from this button.
                OutlinedButton(
                    onClick = { onConnectAddress(addressInput, if (isSeekerDevice) "Seeker Wallet" else "Mainnet Address", true) },
                    enabled = validAddress,
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("sync_address_button"),
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, if (validAddress) SoftBluePrimary else SoftBorder),
                ) {
                    // The label colour uses the same validAddress flag as the border, so an
                    // invalid address shows the whole button in muted colours.
                    Text("Sync Live Balance", color = if (validAddress) SoftBluePrimary else InkMuted, style = MaterialTheme.typography.labelLarge)
                }
            }

            // The disconnect button appears under the same condition as the status card. The
            // address field keeps its text after onDisconnect, because that state is local to the
            // sheet.
            if (isConnected) {
                OutlinedButton(
                    onClick = onDisconnect,
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("disconnect_wallet_button"),
                    shape = RoundedCornerShape(16.dp),
                    border = BorderStroke(1.dp, RiskHighFg.copy(alpha = 0.35f)),
                ) {
                    Icon(Icons.Rounded.LinkOff, contentDescription = null, tint = RiskHighFg, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // Both the icon and the text use RiskHighFg to mark the action as destructive,
                    // matching the translucent border.
                    Text("Disconnect Wallet", color = RiskHighFg, style = MaterialTheme.typography.labelLarge)
                }
            }

            // The trailing spacer adds room below the last control, on top of the column's
            // vertical padding.
            Spacer(Modifier.height(10.dp))
        }
    }
}
