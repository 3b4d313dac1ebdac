package com.example.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.local.PaymentRecordEntity
import com.example.data.model.PaymentDirection
import com.example.data.model.PaymentStatus
import com.example.data.model.ParsedSolanaPayRequest
import com.example.data.model.SolanaTokens
import com.example.data.model.UserProfile
import com.example.ui.ActivePaymentRequest
import com.example.ui.PaySubTab
import com.example.ui.SwapQuoteState
import com.example.ui.VoidkinTab
import com.example.ui.VoidkinUiState
import com.example.ui.components.EmptyStateCard
import com.example.ui.components.VoidkinCard
import com.example.ui.components.VoidkinTopHeader
import com.example.ui.theme.InkMuted
import com.example.ui.theme.InkPrimary
import com.example.ui.theme.JetBrainsMono
import com.example.ui.theme.RiskHighFg
import com.example.ui.theme.RiskLowFg
import com.example.util.Formatters
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Pay: make a Solana Pay request, pay an incoming one, and the payment history. */
@Composable
fun PayScreen(
    state: VoidkinUiState,
    profile: UserProfile,
    paymentsHistory: List<PaymentRecordEntity>,
    onSelectPaySubTab: (PaySubTab) -> Unit,
    onSelectTab: (VoidkinTab) -> Unit,
    onGenerateRequest: (Double, String, String, String?, String?) -> Unit,
    onComputeUsdcSettlement: (Double, String) -> Double,
    onRefreshFiatRates: () -> Unit,
    onToggleNfcArmed: () -> Unit,
    onDismissRequest: () -> Unit,
    onReopenRequest: (PaymentRecordEntity) -> Unit,
    onMarkConfirmed: (Long) -> Unit,
    onClearIncomingRequest: () -> Unit,
    onLoadPayTokenPrice: (String) -> Unit,
    onRequestSettlementQuote: (String, Int, Double?) -> Unit,
    onSendPayment: (String, Double, String, Int, String, Double, String?, String?) -> Unit,
    onOpenWalletSheet: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    // The header and the tabs stay fixed above the scrolling content.
    Column(Modifier.fillMaxSize().testTag("pay_screen")) {
        VoidkinTopHeader(
            profile,
            onProfileClick = { onSelectTab(VoidkinTab.PROFILE) },
            onWalletClick = onOpenWalletSheet,
        )
        // The sub-tab lives in the view model, so a scanned link or an NFC tap can open Pay
        // directly and Back can close an open request first.
        // The tabs are drawn in PaySubTab's order, so its ordinal is the selected index.
        TabRow(selectedTabIndex = state.paySubTab.ordinal) {
            PaySubTab.entries.forEach { tab ->
                Tab(
                    selected = tab == state.paySubTab,
                    onClick = { onSelectPaySubTab(tab) },
                    text = { Text(tab.label) },
                    modifier = Modifier.testTag("pay_tab_${tab.name.lowercase()}"),
                )
            }
        }
        // Only the content below the tabs scrolls, so the tabs stay in reach.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (state.paySubTab) {
                // Request: the open request while there is one, otherwise the form for a new one.
                PaySubTab.REQUEST -> state.activeRequest?.let {
                    ActiveRequestCard(it, onToggleNfcArmed, onDismissRequest, onShowMessage)
                } ?: RequestForm(
                    state = state,
                    profile = profile,
                    onGenerateRequest = onGenerateRequest,
                    onComputeUsdcSettlement = onComputeUsdcSettlement,
                    onRefreshFiatRates = onRefreshFiatRates,
                )
                // Pay: the loaded request, or how to load one.
                PaySubTab.PAY -> state.incomingPayRequest?.let {
                    IncomingRequestCard(
                        state = state,
                        request = it,
                        onLoadPayTokenPrice = onLoadPayTokenPrice,
                        onRequestSettlementQuote = onRequestSettlementQuote,
                        onSendPayment = onSendPayment,
                        onClearIncomingRequest = onClearIncomingRequest,
                    )
                } ?: EmptyStateCard(
                    icon = Icons.Rounded.QrCodeScanner,
                    title = "No payment request loaded",
                    subtitle = "Scan a Solana Pay QR code, paste a link on Scan & Buy, or hold an NFC tag to the phone.",
                    actionLabel = "Scan a request",
                    onAction = { onSelectTab(VoidkinTab.SCAN_BUY) },
                    testTag = "pay_empty",
                )
                // History: every request made and payment sent, newest first.
                PaySubTab.HISTORY -> if (paymentsHistory.isEmpty()) {
                    EmptyStateCard(
                        icon = Icons.Rounded.ReceiptLong,
                        title = "No payments yet",
                        subtitle = "Requests and payments you make appear here.",
                        testTag = "history_empty",
                    )
                } else {
                    paymentsHistory.forEach { HistoryRow(it, onReopenRequest, onMarkConfirmed) }
                }
            }
        }
    }
}

/** A new request: amount and currency, the USDC it settles as, recipient, label and memo. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RequestForm(
    state: VoidkinUiState,
    profile: UserProfile,
    onGenerateRequest: (Double, String, String, String?, String?) -> Unit,
    onComputeUsdcSettlement: (Double, String) -> Double,
    onRefreshFiatRates: () -> Unit,
) {
    // Kept as text, so a half-typed number such as "12." stays editable.
    var amountText by remember { mutableStateOf("") }
    // Currency and recipient start from the profile and follow it when it changes; the recipient
    // defaults to the connected wallet, the usual payee.
    var currency by remember(profile.defaultCurrency) { mutableStateOf(profile.defaultCurrency) }
    var recipient by remember(profile.walletAddress) { mutableStateOf(profile.walletAddress.orEmpty()) }
    // Label and memo start empty for every new request.
    var label by remember { mutableStateOf("") }
    var memo by remember { mutableStateOf("") }
    // An unparsable amount counts as 0, which the preview shows and generatePaymentRequest refuses.
    val amountValue = amountText.toDoubleOrNull() ?: 0.0
    Text("Request a payment", color = InkPrimary, style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(
        value = amountText,
        onValueChange = { amountText = it },
        label = { Text("Amount ($currency)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth().testTag("request_amount_input"),
    )
    // The request keeps the amount in the currency chosen here; the link carries its USDC value,
    // or that value's worth in SOL without USDC settlement.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SolanaTokens.supportedFiatCurrencies.forEach { option ->
            FilterChip(
                selected = currency == option.code,
                onClick = { currency = option.code },
                label = { Text(option.code) },
                modifier = Modifier.testTag("currency_${option.code}"),
            )
        }
    }

    // The settlement preview is recomputed on every change, at the last loaded fiat rates.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = "≈ ${Formatters.formatAmount(onComputeUsdcSettlement(amountValue, currency))} USDC settlement",
            color = InkMuted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f).testTag("settlement_preview"),
        )
        // Off while rates load, so one refresh runs at a time.
        TextButton(
            onClick = onRefreshFiatRates,
            enabled = !state.isLoadingFiat,
            modifier = Modifier.testTag("refresh_rates_button"),
        ) { Text(if (state.isLoadingFiat) "Updating…" else "Refresh rates") }
    }
    // When the rates last loaded, so a stale conversion can be seen and refreshed.
    state.fiatRatesUpdatedAt?.let {
        Text(
            text = "Rates updated ${DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US).format(Date(it))}",
            color = InkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Who is paid, and what the payer sees: the label names the shop or person, the memo goes
    // on chain with the payment.
    OutlinedTextField(
        value = recipient,
        onValueChange = { recipient = it.trim() },
        label = { Text("Recipient address") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("request_recipient_input"),
    )
    OutlinedTextField(
        value = label,
        onValueChange = { label = it },
        label = { Text("Label (shop or your name)") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("request_label_input"),
    )
    OutlinedTextField(
        value = memo,
        onValueChange = { memo = it },
        label = { Text("Memo") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("request_memo_input"),
    )
    // Blank label and memo are left out of the link rather than sent empty.
    Button(
        onClick = { onGenerateRequest(amountValue, currency, recipient, label.ifBlank { null }, memo.ifBlank { null }) },
        modifier = Modifier.fillMaxWidth().testTag("generate_request_button"),
    ) { Text("Generate QR & arm NFC") }
}

/** The open request: its amount, the QR code and link to pay it, and the NFC switch. */
@Composable
private fun ActiveRequestCard(
    request: ActivePaymentRequest,
    onToggleNfcArmed: () -> Unit,
    onDismissRequest: () -> Unit,
    onShowMessage: (String) -> Unit,
) {
    // For Copy link below.
    val clipboard = LocalClipboardManager.current
    // The QR bitmap is drawn once per link, not on every recomposition, at 512 pixels: enough
    // for a scanner at arm's length, and scaled down on screen.
    val qr = remember(request.solanaPayUri) { qrBitmap(request.solanaPayUri, 512).asImageBitmap() }
    VoidkinCard(Modifier.fillMaxWidth().testTag("active_request")) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The amount as asked for, then its USDC value: the link carries that, or its worth in SOL.
            Text(
                text = "${Formatters.formatAmount(request.amountDisplay)} ${request.currencyDisplay}",
                color = InkPrimary,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Settles as ${Formatters.formatAmount(request.usdcSettlementAmount)} USDC",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("active_request_settlement"),
            )
            // Label and memo show only when the request has them.
            request.merchantLabel?.let { Text(it, color = InkPrimary) }
            request.memo?.let { Text("Memo: $it", color = InkMuted, style = MaterialTheme.typography.bodySmall) }

            // The code to scan, and the same link as text for wallets that take a paste.
            Image(qr, contentDescription = "Solana Pay QR code", modifier = Modifier.size(220.dp).testTag("request_qr"))
            Text(
                text = request.solanaPayUri,
                color = InkPrimary,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = JetBrainsMono),
                modifier = Modifier.testTag("request_uri"),
            )

            // While armed, a tag held to the phone is written with this request's link.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (request.nfcArmed) "NFC armed: tap a tag to write" else "NFC off",
                    color = InkMuted,
                    modifier = Modifier.weight(1f),
                )
                Switch(
                    checked = request.nfcArmed,
                    onCheckedChange = { onToggleNfcArmed() },
                    modifier = Modifier.testTag("nfc_switch"),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The message confirms the copy, as the clipboard gives no sign of its own.
                OutlinedButton(onClick = {
                    clipboard.setText(AnnotatedString(request.solanaPayUri))
                    onShowMessage("Solana Pay link copied")
                }) { Text("Copy link") }
                // Closing keeps the request in History, where it can be reopened.
                OutlinedButton(onClick = onDismissRequest, modifier = Modifier.testTag("close_request_button")) {
                    Text("Close")
                }
            }
        }
    }
}

/** A loaded request to pay: the amount, the token to pay with, its price and quote, and Send. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun IncomingRequestCard(
    state: VoidkinUiState,
    request: ParsedSolanaPayRequest,
    onLoadPayTokenPrice: (String) -> Unit,
    onRequestSettlementQuote: (String, Int, Double?) -> Unit,
    onSendPayment: (String, Double, String, Int, String, Double, String?, String?) -> Unit,
    onClearIncomingRequest: () -> Unit,
) {
    // The request names its token (none means native SOL) and is paid in it. A USDC request may
    // instead be paid with any of the quick-select tokens, converted at the token's USD price.
    val requestedMint = request.splTokenMint ?: SolanaTokens.SOL_MINT
    val usdcRequest = requestedMint == SolanaTokens.USDC_MINT
    var payMint by remember(request.rawUri) { mutableStateOf(requestedMint) }
    // A request without an amount takes it from the payer.
    var amountText by remember(request.rawUri) { mutableStateOf("") }
    val requestedAmount = request.amount ?: amountText.toDoubleOrNull()
    // A token outside the quick-select list shows as its shortened mint and is paid with the
    // decimals that loadPayTokenPrice reads from the chain.
    fun symbolOf(mint: String) = SolanaTokens.byMint[mint]?.symbol ?: Formatters.shortenAddress(mint)
    val payDecimals = SolanaTokens.byMint[payMint]?.decimals ?: state.payTokenDecimals[payMint]
    // The view model keeps the last price when a load fails, so the price counts only once it is
    // this token's own.
    val price = state.payTokenPrice.takeIf { state.payTokenPriceMint == payMint }
    val tokenAmount = if (payMint == requestedMint) requestedAmount else price?.let { requestedAmount?.div(it) }
    val usdcEquivalent = if (usdcRequest) requestedAmount else price?.let { tokenAmount?.times(it) }
    // Send needs all that sendPayment takes: an amount, its USD value and the token's decimals.
    val canSend = tokenAmount != null && tokenAmount > 0.0 && usdcEquivalent != null && payDecimals != null
    // Each token's price is loaded when it is chosen, once per request.
    LaunchedEffect(payMint, request.rawUri) { onLoadPayTokenPrice(payMint) }
    // Asked again once the price, and with it the amount, is known; the view model debounces.
    LaunchedEffect(payMint, tokenAmount, payDecimals) {
        onRequestSettlementQuote(payMint, payDecimals ?: 0, tokenAmount.takeIf { payDecimals != null })
    }
    VoidkinCard(Modifier.fillMaxWidth().testTag("incoming_request")) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // What is asked: the label, the amount or a field for it, the payee and any message.
            Text(request.label ?: "Solana Pay request", color = InkPrimary, style = MaterialTheme.typography.titleMedium)
            if (request.amount != null) {
                Text(
                    text = "${Formatters.formatAmount(request.amount)} ${symbolOf(requestedMint)}",
                    color = InkPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            } else {
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { amountText = it },
                    label = { Text("Amount (${symbolOf(requestedMint)})") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag("pay_amount_input"),
                )
            }
            // Six characters each side are enough to check the payee against the one expected.
            Text(
                text = "To ${Formatters.shortenAddress(request.recipient, 6, 6)}",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = JetBrainsMono),
            )
            // The link's message and memo, when it has them.
            request.message?.let { Text(it, color = InkMuted, style = MaterialTheme.typography.bodySmall) }
            request.memo?.let { Text("Memo: $it", color = InkMuted, style = MaterialTheme.typography.bodySmall) }

            // Only a USDC request offers other tokens: any other request is paid in its own token.
            if (usdcRequest) {
                Text("Pay with", color = InkMuted, style = MaterialTheme.typography.labelMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SolanaTokens.quickSelectTokens.forEach { token ->
                        // Choosing a token loads its price, and with it the amount to pay.
                        FilterChip(
                            selected = token.mintAddress == payMint,
                            onClick = { payMint = token.mintAddress },
                            label = { Text(token.symbol) },
                            modifier = Modifier.testTag("pay_token_${token.symbol}"),
                        )
                    }
                }
            }
            // A dash stands for a price or an amount not known yet.
            val priceText = price?.let { Formatters.formatUsd(it) } ?: "—"
            val payText = tokenAmount?.let { Formatters.formatAmount(it) } ?: "—"
            Text(
                text = "${symbolOf(payMint)} price $priceText · you pay $payText ${symbolOf(payMint)}",
                color = InkPrimary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.testTag("pay_token_price"),
            )

            // The USDC the recipient would get when the payment is swapped on the way.
            when (val quote = state.payQuoteState) {
                SwapQuoteState.Idle -> {}
                SwapQuoteState.Loading -> Text("Fetching USDC settlement quote…", color = InkMuted)
                // Send still works after a failed quote: the payment then goes as a direct transfer.
                is SwapQuoteState.Error -> Text(quote.message, color = RiskHighFg)
                is SwapQuoteState.Ready -> Text(
                    text = "Settles as ≈ ${Formatters.formatAmount(quote.quote.outAmountUi)} USDC via ${quote.quote.routeLabel}",
                    color = RiskLowFg,
                    modifier = Modifier.testTag("pay_settlement_quote"),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The symbol shown here is the one History records for the payment.
                Button(
                    onClick = {
                        onSendPayment(
                            request.recipient, tokenAmount!!, payMint, payDecimals!!, symbolOf(payMint), usdcEquivalent!!,
                            request.memo, request.label,
                        )
                    },
                    enabled = canSend && !state.isSendingPayment,
                    modifier = Modifier.testTag("send_payment_button"),
                ) { Text(if (state.isSendingPayment) "Sending…" else "Send payment") }
                // Cancel drops the request unpaid; nothing was stored for it.
                OutlinedButton(onClick = onClearIncomingRequest, modifier = Modifier.testTag("cancel_payment_button")) {
                    Text("Cancel")
                }
            }
        }
    }
}

/** One history entry: direction, amount, status, the settlement and when; requests reopen. */
@Composable
private fun HistoryRow(record: PaymentRecordEntity, onReopenRequest: (PaymentRecordEntity) -> Unit, onMarkConfirmed: (Long) -> Unit) {
    // Stored as strings; a value from an older version that no longer parses is shown as it is.
    val direction = runCatching { PaymentDirection.valueOf(record.direction).label }.getOrDefault(record.direction)
    val status = runCatching { PaymentStatus.valueOf(record.status) }.getOrNull()
    val isRequest = record.direction == PaymentDirection.REQUESTED.name
    // Only requests made here reopen, to show their QR code and arm NFC again.
    VoidkinCard(
        modifier = Modifier.fillMaxWidth().testTag("history_row_${record.id}"),
        elevation = 1.dp,
        onClick = if (isRequest) ({ onReopenRequest(record) }) else null,
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row {
                Text(
                    text = "$direction · ${Formatters.formatAmount(record.amountDisplay)} ${record.currency}",
                    color = InkPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                )
                // Confirmed reads green; pending and submitted payments stay muted.
                Text(
                    text = status?.label ?: record.status,
                    color = if (status == PaymentStatus.CONFIRMED) RiskLowFg else InkMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The settled value, the payee and when, on one muted line under the headline.
            val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.US).format(Date(record.timestamp))
            Text(
                text = "≈ ${Formatters.formatAmount(record.usdcSettlementAmount)} ${record.payTokenSymbol} · " +
                    "${Formatters.shortenAddress(record.recipientAddress)} · $time",
                color = InkMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            record.merchantLabel?.let { Text(it, color = InkMuted, style = MaterialTheme.typography.bodySmall) }
            // Confirmation is by hand, since a wallet app that takes the link reports nothing back.
            if (status != PaymentStatus.CONFIRMED) {
                TextButton(
                    onClick = { onMarkConfirmed(record.id) },
                    modifier = Modifier.testTag("mark_confirmed_${record.id}"),
                ) { Text("Mark confirmed") }
            }
        }
    }
}

/** The link as a black-on-white QR code, drawn with ZXing's encoder. */
internal fun qrBitmap(content: String, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
    // Row-major pixels: index i is column i % size of row i / size.
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
