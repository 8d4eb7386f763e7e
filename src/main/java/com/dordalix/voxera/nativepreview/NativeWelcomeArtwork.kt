/*
 * Draws an animated welcome illustration by stacking three layers in one Box: a Canvas of orbiting
 * network nodes and arcs, a rotating earth image, and a lock badge. One infinite transition drives
 * two clocks: a 12-second 0–1 orbit fraction that moves the nodes and arcs, and a 30-second 0–360
 * degree rotation applied to the image through a graphics layer.
 */
package com.dordalix.voxera.nativepreview

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dordalix.voxera.R
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
internal fun NativeAnimatedGlobe() {
    val transition = rememberInfiniteTransition(label = "voxera-network")
    // Restarting from 1 back to 0 causes no visible jump, because every angle derived from orbit
    // is a whole turn at 1.
    val orbit by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(12_000, easing = LinearEasing)),
        label = "network-orbit"
    )
    // At 360 the value snaps back to 0, which is the same orientation, so the spin looks
    // continuous.
    val earthRotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(30_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "earth-axis-rotation"
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(218.dp),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            val cx = size.width / 2f
            // The centre sits slightly below the vertical middle of the 218dp-tall box.
            val cy = size.height * 0.52f
            // The radius is capped by both dimensions, so the ellipses fit either way; e.g. width
            // 360 and height 218 give min(111.6, 93.74) = 93.74, so height wins.
            val radius = min(size.width * 0.31f, size.height * 0.43f)
            val secondaryModules = 8
            // Nodes orbit on an ellipse around the globe centre
            val nodes = buildList {
                repeat(secondaryModules) { index ->
                    val angle = (Math.PI * 2.0 * index / secondaryModules) + orbit * Math.PI * 2.0
                    add(Offset(cx + cos(angle).toFloat() * radius * 1.4f, cy + sin(angle).toFloat() * radius * 0.87f))
                }
            }
            nodes.forEach { node ->
                val path = Path().apply {
                    moveTo(cx, cy)
                    // The control point is midway in x and half a radius above the higher of
                    // centre and node, so every curve bows upward.
                    quadraticTo((cx + node.x) / 2f, min(cy, node.y) - radius * 0.5f, node.x, node.y)
                }
                drawPath(path, color = Color(0xFF2FE3DC).copy(alpha = 0.57f), style = Stroke(width = 1.6f))
                drawCircle(Color(0xFF79F5EE), radius = 3.6f, center = node)
                // The faint halo is drawn after the dot, so it overlays the dot.
                drawCircle(Color(0xFF2FE3DC).copy(alpha = 0.13f), radius = 8f, center = node)
            }
            // Three concentric elliptical arcs, each a little larger than the last, start 114.6°
            // apart and make one full turn per orbit cycle.
            repeat(3) { index ->
                drawArc(
                    color = Color(0xFF25C6F0).copy(alpha = 0.26f),
                    startAngle = orbit * 360f + 114.6f * index,
                    sweepAngle = 151.2f,
                    useCenter = false,
                    topLeft = Offset(cx - radius * (2.45f + 0.14f * index) / 2f, cy - radius * (1.42f + 0.12f * index) / 2f),
                    size = Size(radius * (2.45f + 0.14f * index), radius * (1.42f + 0.12f * index)),
                    style = Stroke(width = 1.2f)
                )
            }
        }
        // Drawn after the Canvas, the image covers the network lines that converge at the centre.
        Image(
            painter = painterResource(id = R.drawable.voxera_earth),
            contentDescription = NativeRuntimeUiText.text(LocalVoxeraLocale.current, "planet_earth"),
            modifier = Modifier
                .size(171.dp)
                .offset(y = 4.dp)
                .graphicsLayer { rotationZ = earthRotation },
            contentScale = ContentScale.Fit
        )
        // The badge uses the same 4dp offset as the image, so it stays centred on the globe.
        Box(
            modifier = Modifier
                .size(34.dp)
                .offset(y = 4.dp)
                .background(Color(0xFF061B34).copy(alpha = 0.33f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = NativeRuntimeUiText.text(LocalVoxeraLocale.current, "encrypted_protection"),
                modifier = Modifier.size(20.dp),
                tint = Color(0xFFE8FAFF).copy(alpha = 0.64f)
            )
        }
    }
}
