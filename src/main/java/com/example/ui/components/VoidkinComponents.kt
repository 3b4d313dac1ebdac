/*
 * Stateless Compose building blocks shared across screens: a circular user avatar, a header strip
 * with a profile button and a wallet pill, a bordered card surface, a risk-level badge, a token
 * avatar, an empty-state card and a section header. All input comes from parameters, and each
 * click is passed back to the caller through a lambda, so nothing is kept between calls.
 * VoidkinTopHeader draws its avatar with VoidkinAvatar, and EmptyStateCard is laid out inside
 * VoidkinCard. RiskBadge uses the Quad holder to pick four styling values in one `when`, and
 * parseRiskLevel turns a stored name back into a RiskLevel, using MEDIUM when the name does not
 * match.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Dangerous
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.R
import com.example.data.model.RiskLevel
import com.example.data.model.UserProfile
import com.example.ui.theme.*
import com.example.util.Formatters

/**
 * Preset avatar gradients, used when the user has not uploaded or set a custom photo.
 * Preset index 0 uses the bundled default picture instead.
 */
val AvatarPresetGradients: List<List<Color>> =
    listOf(
        listOf(Color(0xFFDBEAFE), Color(0xFF93C5FD)),
        listOf(Color(0xFF2F7CF6), Color(0xFF0EA5E9)),
        listOf(Color(0xFF38BDF8), Color(0xFF818CF8)),
        listOf(Color(0xFF1D4ED8), Color(0xFF60A5FA)),
        listOf(Color(0xFF0284C7), Color(0xFF34D399)),
        listOf(Color(0xFF4F46E5), Color(0xFF3B82F6)),
    )

/**
 * Reusable avatar component: renders an uploaded photo, a bundled default asset (preset 0),
 * or a preset gradient with the user's initials.
 */
@Composable
fun VoidkinAvatar(
    name: String,
    avatarUri: String?,
    avatarPreset: Int,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    // Splits on single spaces, drops the empty pieces that repeated spaces leave, and keeps the
    // first letter of at most two words. For example, "  ada  lovelace king" gives "AL", while a
    // blank name gives "V".
    val initials =
        name.trim().split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .joinToString("") { it.first().uppercase() }
            .ifEmpty { "V" }

    // Clipping before the border and background keeps both inside the circle, and the container
    // color fills any area a loading or cropped image leaves uncovered.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .border(1.5.dp, SoftBlueContainer, CircleShape)
            .background(SoftBlueContainer),
        contentAlignment = Alignment.Center,
    ) {
        // A non-blank URI takes priority over every preset, including preset 0. An empty or
        // whitespace-only URI counts as no image.
        val hasCustomImage = !avatarUri.isNullOrBlank()
        if (hasCustomImage) {
            AsyncImage(
                model = avatarUri,
                contentDescription = "Profile avatar for $name",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else if (avatarPreset == 0) {
            // Preset 0 always shows the bundled picture, so the initials are never drawn for it.
            Image(
                painter = painterResource(id = R.drawable.img_avatar_default_1796542021581),
                contentDescription = "Profile avatar for $name",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Presets outside the valid range are clamped, never rejected: 9 maps to index 5 and
            // -3 maps to index 1. Index 0 is excluded because preset 0 was already handled above.
            val gradient = AvatarPresetGradients[avatarPreset.coerceIn(1, AvatarPresetGradients.lastIndex)]
            Box(
                Modifier.fillMaxSize().background(Brush.linearGradient(gradient)),
                contentAlignment = Alignment.Center,
            ) {
                // Avatars of 56dp and larger use the larger title style. The header's 42dp avatar
                // falls below that and gets labelLarge.
                Text(
                    initials,
                    color = PureWhite,
                    style = if (size >= 56.dp) MaterialTheme.typography.titleLarge else MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * The Voidkin "header strip": avatar + name on the left (opens Profile), wallet pill on the right.
 */
@Composable
fun VoidkinTopHeader(
    profile: UserProfile,
    onProfileClick: () -> Unit,
    onWalletClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This one flag sets the pill's color, shadow, border and content, so a blank address looks
    // the same as no address.
    val connected = !profile.walletAddress.isNullOrBlank()
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the profile block take the space the pill leaves over, so the pill keeps
        // its natural width at the end of the row. Clipping before clickable keeps the ripple
        // inside the rounded shape, and the test tag lets UI tests find the button.
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(24.dp))
                .clickable(onClick = onProfileClick)
                .minimumInteractiveComponentSize()
                .padding(end = 8.dp)
                .testTag("header_profile_button"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            VoidkinAvatar(profile.name, profile.avatarUri, profile.avatarPreset, size = 42.dp)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A single line with an ellipsis stops a long name from wrapping and growing the
                // header.
                Text(
                    profile.name,
                    color = InkPrimary,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text("VOIDKIN", color = SoftBluePrimary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            }
        }
        // A 999dp corner radius gives fully rounded ends at any pill height, and
        // minimumInteractiveComponentSize enlarges the touch target to Material's minimum when the
        // pill is smaller.
        Surface(
            onClick = onWalletClick,
            modifier = Modifier.minimumInteractiveComponentSize().testTag("header_wallet_pill"),
            shape = RoundedCornerShape(999.dp),
            color = if (connected) PureWhite else SoftBluePrimary,
            shadowElevation = if (connected) 1.dp else 2.dp,
            border = if (connected) BorderStroke(1.dp, SoftBorder) else null,
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (connected) {
                    // The small dot reuses the low-risk foreground color as a connected indicator.
                    Box(Modifier.size(8.dp).clip(CircleShape).background(RiskLowFg))
                    // The address is known to be non-blank here because `connected` checked it.
                    Text(
                        Formatters.shortenAddress(profile.walletAddress, 4, 4),
                        color = InkPrimary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium.copy(fontFamily = JetBrainsMono),
                    )
                } else {
                    // In the disconnected state the pill is filled with the primary color, so the
                    // icon and text are tinted white to stay readable.
                    Icon(Icons.Rounded.AccountBalanceWallet, contentDescription = "Connect wallet", modifier = Modifier.size(16.dp), tint = PureWhite)
                    Text("Connect", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold, color = PureWhite)
                }
            }
        }
    }
}

/** A polished card surface with consistent radius, border, and soft elevation. */
@Composable
fun VoidkinCard(
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 22.dp,
    containerColor: Color = PureWhite,
    borderColor: Color = SoftBorder,
    elevation: Dp = 2.dp,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(cornerRadius)
    // The shadow is added only for a positive elevation, so 0dp or less leaves the caller's
    // modifier unchanged. Low-alpha blue ambient and spot colors give a soft tinted shadow instead
    // of a grey one.
    val mod =
        if (elevation > 0.dp) {
            modifier.shadow(elevation, shape, ambientColor = SoftBluePrimary.copy(alpha = 0.08f), spotColor = SoftBluePrimary.copy(alpha = 0.12f))
        } else {
            modifier
        }
    // The clickable Surface overload is used only when a callback is given, so display-only cards
    // get no ripple and no click semantics.
    if (onClick != null) {
        Surface(modifier = mod, onClick = onClick, shape = shape, color = containerColor, border = BorderStroke(1.dp, borderColor), content = content)
    } else {
        Surface(modifier = mod, shape = shape, color = containerColor, border = BorderStroke(1.dp, borderColor), content = content)
    }
}

/** A pill risk badge: icon + label, tinted by risk level. */
@Composable
fun RiskBadge(level: RiskLevel, compact: Boolean = false, modifier: Modifier = Modifier) {
    // The data class's component functions take the Quad apart into four values. The `when` is an
    // exhaustive expression with no else, so any new RiskLevel entry needs a branch here before
    // this compiles.
    val (fg, bg, border, icon) =
        when (level) {
            RiskLevel.LOW -> Quad(RiskLowFg, RiskLowBg, RiskLowBorder, Icons.Rounded.CheckCircle)
            RiskLevel.MEDIUM -> Quad(RiskMedFg, RiskMedBg, RiskMedBorder, Icons.Rounded.WarningAmber)
            RiskLevel.HIGH -> Quad(RiskHighFg, RiskHighBg, RiskHighBorder, Icons.Rounded.Dangerous)
        }
    val shape = RoundedCornerShape(999.dp)
    Surface(modifier = modifier, shape = shape, color = bg, border = BorderStroke(1.dp, border)) {
        Row(
            Modifier.padding(horizontal = if (compact) 8.dp else 11.dp, vertical = if (compact) 3.dp else 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icon's content description is always the full label, even in compact mode where
            // the visible text is shorter.
            Icon(icon, contentDescription = level.label, modifier = Modifier.size(if (compact) 12.dp else 14.dp), tint = fg)
            // Compact mode shows the title-cased enum name, for example HIGH becomes "High".
            // Otherwise it shows the level's own label.
            Text(
                if (compact) level.name.lowercase().replaceFirstChar { it.uppercase() } else level.label,
                color = fg,
                style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Token avatar: a colored, symbol-themed gradient with the ticker, overlaid by the logo when present. */
@Composable
fun TokenAvatar(symbol: String, logoUrl: String?, size: Dp = 42.dp, modifier: Modifier = Modifier) {
    val symbolUpper = symbol.uppercase()
    // At most three characters are shown, so "bonk" becomes "BON" and "usdc" becomes "USD".
    // Shorter symbols are shown whole.
    val initials = symbol.take(3).uppercase()
    // The gradient is matched on the upper-cased symbol, so "sol" and "SOL" get the same colors.
    // Unknown symbols fall back to the primary blue gradient.
    val gradient =
        when (symbolUpper) {
            "SOL" -> listOf(Color(0xFF3B82F6), Color(0xFF06B6D4))
            "USDC" -> listOf(Color(0xFF2775CA), Color(0xFF4F9CF9))
            "BONK" -> listOf(Color(0xFFF59E0B), Color(0xFFFB923C))
            "JUP" -> listOf(Color(0xFF0EA5E9), Color(0xFF10B981))
            "SKR" -> listOf(SoftBlueDeep, SoftBlueLight)
            else -> listOf(SoftBluePrimary, Color(0xFF60A5FA))
        }
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.Center,
    ) {
        // The ticker is drawn first and the logo on top of it. A logo that loads covers the
        // ticker, and the ticker stays visible whenever the image draws nothing.
        Text(initials, color = PureWhite, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        // Only a non-blank logo URL starts an image request.
        if (!logoUrl.isNullOrBlank()) {
            AsyncImage(
                model = logoUrl,
                contentDescription = "$symbol logo",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** Empty-state card: icon badge + title + description + optional action. */
@Composable
fun EmptyStateCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    testTag: String = "empty_state_card",
    modifier: Modifier = Modifier,
) {
    // The width and test tag are appended after the caller's modifier. Screens that show more than
    // one empty state should pass distinct tags so tests can tell the cards apart.
    VoidkinCard(modifier = modifier.fillMaxWidth().testTag(testTag), elevation = 1.dp) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The icon is decorative (null description) because the title beside it carries the
            // meaning for accessibility.
            Box(
                Modifier.size(52.dp).clip(CircleShape).background(SoftBlueContainer),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = SoftBluePrimary) }
            Spacer(Modifier.height(12.dp))
            Text(title, color = InkPrimary, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = InkMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
            // The action button appears only when both a label and a callback are given. Passing
            // just one of them shows no button and throws no error.
            if (actionLabel != null && onAction != null) {
                Spacer(Modifier.height(14.dp))
                // The pill keeps at least the minimum touch size even though its padded text may
                // be smaller.
                Surface(
                    onClick = onAction,
                    modifier = Modifier.minimumInteractiveComponentSize(),
                    shape = RoundedCornerShape(999.dp),
                    color = SoftBlueContainer,
                ) {
                    Text(
                        actionLabel,
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
                        color = SoftBlueDeep,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

/** A section header: title + optional trailing clickable text action. */
@Composable
fun SectionHeader(
    title: String,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, color = InkPrimary, style = MaterialTheme.typography.titleMedium)
        // As in EmptyStateCard, the trailing action needs both the text and the callback.
        // SpaceBetween then pushes it to the far end of the row.
        if (actionText != null && onAction != null) {
            // Clipping before clickable bounds the ripple to the small rounded rectangle. The
            // padding sits inside the click area, which widens the tap target around the text.
            Text(
                actionText,
                color = SoftBluePrimary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onAction)
                    .padding(horizontal = 6.dp, vertical = 4.dp),
            )
        }
    }
}

/** Parses a stored risk level string back to [RiskLevel] safely. */
fun parseRiskLevel(raw: String): RiskLevel = runCatching { RiskLevel.valueOf(raw) }.getOrDefault(RiskLevel.MEDIUM)

/** Four values at once, for destructuring a `when` that picks several together. */
data class Quad<out A, out B, out C, out D>(val first: A, val second: B, val third: C, val fourth: D)
