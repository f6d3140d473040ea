/*
 * Draws an animated on/off switch in Compose: a pill-shaped track whose colour fades between the
 * two given colours, and a white thumb that slides across it while briefly widening. A
 * LaunchedEffect keyed on checked runs the thumb's slide and stretch animations. The thumb's
 * offset and layout modifiers both read the same stretch value, so its measured width and its
 * position stay in step. With a change callback the track is toggleable and gives a haptic tick;
 * without one it only reports switch semantics.
 */
package io.github.jalvator.dtc.ui.coui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Track 38 × 24; thumb 18 × 18 stretches to 1.3× its width. Sequence:
 *  - thumb slides 383 ms,
 *  - track colour 0 → 450 ms,
 *  - thumb stretches 1 → 1.3 → 1 over 133/250 ms.
 */
@Composable
public fun CouiSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    checkedTrackColor: Color,
    uncheckedTrackColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Shared by the toggleable modifier and the pressed-state read, so a press on the track
    // darkens it through drawBehind even though indication is null.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val easing = remember { CubicBezierEasing(0.3f, 0f, 0.1f, 1f) }

    // Thumb positions come from the sizes: 38 dp track minus 18 dp thumb leaves 20 dp, split as a
    // 3 dp margin at each end, so the checked offset is 38 − 18 − 3 = 17 dp.
    val thumbOffset = remember { Animatable(if (checked) 17.dp else 3.dp, Dp.VectorConverter) }
    val thumbStretch = remember { Animatable(1f) }
    // Skips the first effect run, so a switch that starts checked appears already on instead of
    // animating in from off.
    var firstRun by remember { mutableStateOf(true) }
    val view = LocalView.current

    LaunchedEffect(checked) {
        if (firstRun) { firstRun = false; return@LaunchedEffect }
        // A key change cancels any running effect, so snapping to the opposite end first makes
        // each toggle play the full travel rather than continuing from a mid-way point.
        thumbOffset.snapTo(if (checked) 3.dp else 17.dp)
        thumbStretch.snapTo(1f)
        // Launched as a child so the slide runs alongside the stretch; the two stretch steps run
        // one after another, 133 + 250 = 383 ms, ending with the slide.
        launch { thumbOffset.animateTo(if (checked) 17.dp else 3.dp, tween(383, easing = easing)) }
        thumbStretch.animateTo(1.3f, tween(133, easing = easing))
        thumbStretch.animateTo(1f, tween(250, easing = easing))
    }

    val trackColor by animateColorAsState(
        targetValue = if (checked) checkedTrackColor else uncheckedTrackColor,
        animationSpec = tween(450, easing = easing), label = "coui-track",
    )

    val gestureMod = if (onCheckedChange != null) {
        Modifier.toggleable(
            value = checked, interactionSource = interactionSource,
            indication = null, enabled = enabled, role = Role.Switch,
            onValueChange = remember<(Boolean) -> Unit>(onCheckedChange, view) {
                { onCheckedChange(it); view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }
            },
        )
    } else {
        // Keyed on checked so the semantics modifier is rebuilt only when the reported state
        // changes.
        remember(checked) {
            Modifier.semantics(mergeDescendants = false) {
                role = Role.Switch
                toggleableState = ToggleableState(checked)
            }
        }
    }

    // wrapContentSize before size keeps the track at 38 × 24 dp, centred, even when the parent
    // forces a larger size.
    Box(
        modifier = modifier
            .wrapContentSize(Alignment.Center)
            .size(width = 38.dp, height = 24.dp)
            .clip(CircleShape)
            .drawBehind {
                // A disabled switch keeps its colour but draws it at 45% alpha.
                drawRect(color = trackColor.copy(alpha = if (enabled) 1f else 0.45f))
                if (isPressed) drawRect(Color.Black.copy(alpha = 0.12f))
            }
            .then(gestureMod),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset {
                    val base = 18.dp
                    val basePx = base.roundToPx()
                    val width = basePx * thumbStretch.value
                    val stretchPx = width.roundToInt()
                    // When checked, the thumb grows toward the start so its end edge stays in place.
                    val leftPad = if (checked) basePx - stretchPx else 0
                    // Example at density 1 while checked and stretched to 1.3: basePx 18,
                    // stretchPx 23, leftPad −5, so x = 17 − 5 = 12 and the right edge stays at 12
                    // + 23 = 35 = 17 + 18.
                    IntOffset(thumbOffset.value.roundToPx() + leftPad, 0)
                }
                .layout { measurable, _ ->
                    val base = 18.dp
                    val basePx = base.roundToPx()
                    val width = basePx * thumbStretch.value
                    val stretchPx = width.roundToInt()
                    // Fixed constraints ignore what the parent offers, so the thumb always takes
                    // the stretched width and the 18 dp height.
                    val placeable = measurable.measure(Constraints.fixed(
                        stretchPx,
                        basePx,
                    ))
                    layout(stretchPx, basePx) { placeable.place(0, 0) }
                }
                .shadow(elevation = if (enabled) 2.dp else 0.dp,
                        shape = CircleShape)
                .drawBehind {
                    // The radius is half the height, so the thumb stays a pill with round ends as
                    // it widens.
                    drawRoundRect(color = Color.White, cornerRadius = CornerRadius(size.height / 2))
                },
        )
    }
}
