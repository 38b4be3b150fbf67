/*
 * Shared Compose building blocks for the glass look, used by the screens. Each one reads its
 * colours from the composition locals LocalAppTheme, LocalIsDarkTheme and LocalGlassColors when it
 * is composed, so it follows whichever theme provides those locals. Most of them chain modifiers
 * in the same order: a shadow with clip = false, then clip, then backgrounds and border. The glow
 * can then spread past the shape, while fills, border and click ripple stay inside it. Larger
 * pieces are built from smaller ones: ScreenTitle puts a GlowBar before its text, and EmptyState
 * stacks an IconOrb, two texts and an optional GradientButton.
 */
package com.zentanor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zentanor.app.ui.theme.LocalAppTheme
import com.zentanor.app.ui.theme.LocalGlassColors
import com.zentanor.app.ui.theme.LocalIsDarkTheme
import com.zentanor.app.ui.theme.primaryColor
import com.zentanor.app.ui.theme.secondaryColor

/**
 * Стеклянная карточка: вертикальный градиент поверхности из [LocalGlassColors], градиентная
 * рамка, блик сверху и свечение цвета [accent] (по умолчанию основной цвет темы) под карточкой.
 * С [onClick] карточка нажимается целиком.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    accent: Color? = null,
    shape: Shape = RoundedCornerShape(24.dp),
    contentPadding: PaddingValues = PaddingValues(18.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Surface colours for the card: top and bottom feed the body gradient, sheen feeds the
    // highlight that fades out by 35% of the height, and borderStart/borderEnd feed the 1 dp
    // frame.
    val glass = LocalGlassColors.current
    val isDark = LocalIsDarkTheme.current
    // The accent, or the theme's primary colour for the current light or dark mode, tints both
    // shadow colours and the faint corner wash. A StatCard passing AuroraRose therefore glows rose
    // whatever the theme is.
    val glow = accent ?: primaryColor(LocalAppTheme.current, isDark)
    // Тень без обрезки стоит до clip, поэтому свечение выходит за форму.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (isDark) 18.dp else 10.dp,
                shape = shape,
                clip = false,
                ambientColor = glow.copy(alpha = 0.35f),
                spotColor = glow.copy(alpha = 0.45f),
            )
            .clip(shape)
            .background(Brush.verticalGradient(listOf(glass.top, glass.bottom)))
            // Лёгкий акцентный отсвет из верхнего левого угла.
            .background(
                Brush.linearGradient(
                    listOf(glow.copy(alpha = if (isDark) 0.14f else 0.08f), Color.Transparent),
                ),
            )
            .background(Brush.verticalGradient(0f to glass.sheen, 0.35f to Color.Transparent))
            .border(1.dp, Brush.linearGradient(listOf(glass.borderStart, glass.borderEnd)), shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** Круглая «сфера» с иконкой: радиальное свечение цвета [tint] и тонкая рамка того же цвета. */
@Composable
fun IconOrb(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    contentDescription: String? = null,
) {
    // The shadow uses the full-strength tint, while the fill is a radial gradient from 34% alpha
    // at the centre to 10% at the rim. The 45% border keeps the edge of the circle readable on
    // light backgrounds.
    Box(
        modifier = modifier
            .size(size)
            .shadow(elevation = 10.dp, shape = CircleShape, clip = false, ambientColor = tint, spotColor = tint)
            .clip(CircleShape)
            .background(
                Brush.radialGradient(listOf(tint.copy(alpha = 0.34f), tint.copy(alpha = 0.10f))),
            )
            .border(1.dp, tint.copy(alpha = 0.45f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the orb's diameter: the default 44 dp gives a 22 dp icon, and the 72 dp
        // orb in EmptyState gives 36 dp.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(size * 0.5f),
        )
    }
}

/** Маленькая светящаяся плашка с текстом цвета [color]. */
@Composable
fun GlowPill(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Padding comes after clip, background and border, so the text sits inside the pill. maxLines
    // = 1 keeps it on one line; with no overflow set, longer text is cut at the edge.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(
                Brush.horizontalGradient(listOf(color.copy(alpha = 0.28f), color.copy(alpha = 0.12f))),
            )
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
    )
}

/** Заголовок экрана в верхней панели: светящаяся полоска и текст. */
@Composable
fun ScreenTitle(text: String) {
    // The bar and the title are centred on each other vertically, so the 22 dp bar lines up with
    // the titleLarge text.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // No Spacer is needed here because GlowBar carries its own end padding.
        GlowBar()
        Text(text = text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    }
}

/** Вертикальная светящаяся полоска перед заголовком экрана (основной → вторичный цвет темы). */
@Composable
fun GlowBar(modifier: Modifier = Modifier) {
    // Both colours are read on every composition, so the bar changes with the theme mode and
    // design.
    val theme = LocalAppTheme.current
    val isDark = LocalIsDarkTheme.current
    val primary = primaryColor(theme, isDark)
    val secondary = secondaryColor(theme, isDark)
    // Padding is applied before size, so the Box takes 14 by 22 dp while the shadow, clip and
    // gradient cover only the inner 4 by 22 dp. The gradient runs from primary at the top to
    // secondary at the bottom.
    val shape = RoundedCornerShape(2.dp)
    // Отступ справа отделяет полоску от заголовка, который идёт следом в той же строке.
    Box(
        modifier = modifier
            .padding(end = 10.dp)
            .size(width = 4.dp, height = 22.dp)
            .shadow(elevation = 8.dp, shape = shape, clip = false, ambientColor = primary, spotColor = primary)
            .clip(shape)
            .background(Brush.verticalGradient(listOf(primary, secondary))),
    )
}

/** Тонкий разделитель внутри стеклянной карточки, гаснущий к краям. */
@Composable
fun GlassDivider(modifier: Modifier = Modifier) {
    // Only borderStart is used. Listed twice between two transparents, it puts stops at 0, 1/3,
    // 2/3 and 1, giving a solid middle third that fades across the outer thirds.
    val glass = LocalGlassColors.current
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, glass.borderStart, glass.borderStart, Color.Transparent),
                ),
            ),
    )
}

/** Плавающая кнопка действия с градиентом темы и аврора-свечением. */
@Composable
fun AuroraFab(
    icon: ImageVector,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme colours for the button: primary goes to the ambient shadow and the gradient start,
    // secondary to the spot shadow and the gradient end.
    val theme = LocalAppTheme.current
    val isDark = LocalIsDarkTheme.current
    val primary = primaryColor(theme, isDark)
    val secondary = secondaryColor(theme, isDark)
    val shape = RoundedCornerShape(20.dp)
    // A 60 dp square with 20 dp corners. clickable comes after clip, so the ripple stays inside
    // the rounded shape. The icon is always white at 26 dp, whatever the theme.
    Box(
        modifier = modifier
            .size(60.dp)
            .shadow(elevation = 20.dp, shape = shape, clip = false, ambientColor = primary, spotColor = secondary)
            .clip(shape)
            .background(Brush.linearGradient(listOf(primary, secondary)))
            .border(1.dp, Color.White.copy(alpha = 0.25f), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = Color.White,
            modifier = Modifier.size(26.dp),
        )
    }
}

/**
 * Пустое состояние: сфера с иконкой, заголовок, пояснение и необязательная кнопка.
 * [isSearchResult] — пусто из-за фильтров/поиска (иконка поиска), иначе данных ещё нет.
 */
@Composable
fun EmptyState(
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    isSearchResult: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // Search results use the secondary colour with the SearchOff icon; plain "no data yet" uses
    // the primary colour with the Groups icon. This keeps the two kinds of empty screen apart.
    val theme = LocalAppTheme.current
    val isDark = LocalIsDarkTheme.current
    val accent = if (isSearchResult) secondaryColor(theme, isDark) else primaryColor(theme, isDark)
    Column(
        modifier = modifier.padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        IconOrb(
            icon = if (isSearchResult) Icons.Outlined.SearchOff else Icons.Outlined.Groups,
            tint = accent,
            size = 72.dp,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The button needs both a label and a callback. If either is missing, neither the spacer
        // nor the button is drawn.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(20.dp))
            GradientButton(text = actionLabel, onClick = onAction)
        }
    }
}

/** Подпись раздела: мелкий заглавный текст цвета темы с короткой светящейся чертой. */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The primary colour is resolved once and used for both the dash and the text. The dash fades
    // from full primary on the left to fully transparent on the right.
    val primary = primaryColor(LocalAppTheme.current, LocalIsDarkTheme.current)
    Row(
        modifier = modifier.padding(top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(width = 14.dp, height = 2.dp)
                .clip(CircleShape)
                .background(Brush.horizontalGradient(listOf(primary, primary.copy(alpha = 0f)))),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text.uppercase(),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = primary,
        )
    }
}

/**
 * Главная кнопка с градиентом основного и вторичного цветов темы. Пока [loading], вместо текста
 * крутится индикатор, а нажатие не срабатывает; выключенная кнопка бледнеет.
 */
@Composable
fun GradientButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val theme = LocalAppTheme.current
    val isDark = LocalIsDarkTheme.current
    val primary = primaryColor(theme, isDark)
    val secondary = secondaryColor(theme, isDark)
    val shape = RoundedCornerShape(18.dp)
    // active only gates clicks, while the faded alpha and the removed shadow follow enabled alone.
    // So enabled = true, loading = true keeps the full-colour look but ignores taps, and enabled =
    // false fades the button to 45% with no shadow.
    val active = enabled && !loading
    Box(
        modifier = modifier
            .height(52.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .shadow(
                elevation = if (enabled) 16.dp else 0.dp,
                shape = shape,
                clip = false,
                ambientColor = primary,
                spotColor = secondary,
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(primary, secondary)))
            .border(1.dp, Color.White.copy(alpha = 0.22f), shape)
            .clickable(enabled = active, onClick = onClick)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 22 dp spinner replaces the text inside the fixed 52 dp height, so the button keeps
        // its height while loading.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                strokeWidth = 2.dp,
                color = Color.White,
            )
        } else {
            Text(
                text = text,
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
