/*
 * Draws a round on/off button and turns touches on it into a tap, a three-second hold or a drag,
 * for use either inside a window or as a floating overlay. Touch handling records the hold start
 * in began and the completion time in completed. onDraw reads both timestamps to draw the hold
 * ring and its fade-out. Each frame layers a cached surface, an animated pattern clipped to the
 * face, the hold ring and cached status text. The recorded style, color and on/off state decide
 * when cached shaders, the clip path and both display lists are rebuilt. Colors, transparency,
 * style and motion come from the "appearance" preferences unless a preview setter overrides them.
 */
package app.calvofen.ets

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * With overlay set, drags are reported through onDrag and window focus does not gate motion. With
 * appearancePreview set, a static frame can be faded as a compositing layer instead of a save
 * layer.
 */
class FocusButton(context: Context, private val overlay: Boolean, private val appearancePreview: Boolean = false) : View(context) {
    var onHold: () -> Unit = {}
    var onTap: () -> Unit = {}
    var onDrag: (Float, Float) -> Unit = { _, _ -> }
    var onDrop: () -> Unit = {}
    private var previewAdjusting = false
    private var previewTransparency: Int? = null
    private var previewColor: Int? = null
    /**
     * The early return fires only when the value is unchanged and a description already exists, so
     * the first assignment in init still sets the description even though the field already holds
     * false.
     */
    var live = false
        set(value) {
            if (field == value && contentDescription != null) return
            field = value
            contentDescription = if (value) "Фокус включён" else "Фокус выключен"
            invalidate()
        }
    private val settings = context.getSharedPreferences("appearance", 0)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val surfaceNode = RenderNode("EtS button surface")
    private val statusNode = RenderNode("EtS button status")
    private val completionEasing = PathInterpolator(0.4f, 0f, 0.35f, 1f)
    private var began = -1L
    private var completed = -1L
    private var dragging = false
    private var originX = 0f
    private var originY = 0f
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Runs HOLD_MS after a press unless cancelHold removed it. began is reset first so the ring
     * stops showing progress and a later ACTION_UP cannot run the hold a second time. The long
     * click goes through performLongClick, which calls onHold.
     */
    private val complete = Runnable { if (began >= 0) { began = -1; showCompletion(); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); performLongClick() } }

    /**
     * Assigning live here runs the setter, which gives the view its initial content description.
     */
    init { isClickable = true; isLongClickable = true; isFocusable = true; live = false }
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Accessibility services are told this view is a button.
        info.className = "android.widget.Button"
    }

    /**
     * super still notifies click listeners and accessibility before onTap runs.
     */
    override fun performClick(): Boolean {
        super.performClick()
        onTap()
        return true
    }

    /**
     * super is not called, so only onHold runs and the result is always true.
     */
    override fun performLongClick(): Boolean {
        onHold()
        return true
    }
    fun setPreviewScale(scale: Float) { scaleX = scale; scaleY = scale }
    fun setPreviewAdjusting(adjusting: Boolean) { if (previewAdjusting != adjusting) { previewAdjusting = adjusting; invalidate() } }
    fun setPreviewColor(color: Int?) { if (previewColor != color) { previewColor = color; invalidate() } }
    fun setPreviewTransparency(percent: Int?) { if (previewTransparency != percent) { previewTransparency = percent; invalidate() } }
    /**
     * Hiding cancels a pending hold and ends an ongoing drag with onDrop. INVISIBLE keeps the
     * view's layout space.
     */
    fun setOverlayVisible(visible: Boolean) { if (!visible) {
            cancelHold()
            if (dragging) onDrop()
            dragging = false
        }; visibility = if (visible) VISIBLE else INVISIBLE }
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEnabled && visibility == VISIBLE) {
            when (event.actionMasked) {
                // Raw screen coordinates are used so that moving the overlay during a drag does
                // not shift the origin. Each press clears any fading completion ring and schedules
                // the hold.
                MotionEvent.ACTION_DOWN -> { originX = event.rawX; originY = event.rawY; dragging = false; completed = -1L; began = SystemClock.elapsedRealtime(); postDelayed(complete, HOLD_MS) }
                // A drag begins only while a hold is pending and the pointer has left the slop
                // circle. Once begun, it continues until up or cancel. For example, with a slop of
                // 24 px, dx = dy = 18 gives hypot ≈ 25.5, so a drag starts. onDrag always receives
                // the total offset from the press.
                MotionEvent.ACTION_MOVE -> { val dx = event.rawX - originX; val dy = event.rawY - originY; if (dragging || (began >= 0 && hypot(dx, dy) > slop)) { dragging = true; cancelHold(); if (overlay) onDrag(dx, dy) } }
                // A second finger or a cancelled gesture aborts both the hold and the drag.
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> { cancelHold(); if (dragging) onDrop(); dragging = false }
                // If the hold time has passed but the delayed runnable has not run yet, it runs
                // here. A click needs a release before the long-press timeout. A release between
                // that timeout and HOLD_MS triggers neither action.
                MotionEvent.ACTION_UP -> { val tap = began >= 0 && !dragging; val elapsed = SystemClock.elapsedRealtime() - began; if (tap && elapsed >= HOLD_MS) complete.run(); cancelHold(); if (dragging) onDrop() else if (tap && elapsed < ViewConfiguration.getLongPressTimeout()) performClick() }
            }
            // Every handled event redraws, so the hold ring starts or stops at once.
            invalidate()
        }
        // Events are consumed even while the view is disabled or invisible.
        return true
    }
    /**
     * began = -1 means no hold is pending. onDraw stops drawing hold progress when it sees this.
     */
    private fun cancelHold() { removeCallbacks(complete); began = -1L }
    companion object {
        /**
         * A hold completes after 3 s. The completion fade lasts 455 ms, which is the 55 ms pause
         * plus the 400 ms fade.
         */
        const val HOLD_MS = 3_000L
        const val COMPLETION_FADE_MS = 455L
        private const val COMPLETION_PAUSE_MS = 55L
        private const val FADE_MS = 400L
    }

    /**
     * With system animations off, completed is left unchanged, so no fading ring is drawn.
     */
    fun showCompletion() {
        if (ValueAnimator.areAnimatorsEnabled()) completed = SystemClock.elapsedRealtime()
        invalidate()
    }

    /**
     * Removes the pending hold runnable so it cannot fire after the view leaves its window.
     */
    override fun onDetachedFromWindow() { cancelHold(); super.onDetachedFromWindow() }
    /**
     * Inside a window, motion depends on hasWindowFocus, so a focus change must trigger a redraw.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { super.onWindowFocusChanged(hasWindowFocus); if (!overlay) invalidate() }

    /**
     * Both render nodes are resized to the view. Setting recordedStyle to -1 makes the next onDraw
     * rebuild the clip path, the cached shaders and both display lists, all of which depend on the
     * size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        surfaceNode.setPosition(0, 0, w, h)
        statusNode.setPosition(0, 0, w, h)
        recordedStyle = -1
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val radiusLimit = min(cx, cy)
        // The surface uses 80% of half the shorter side, which leaves room for the enlarged hold
        // ring. For example, a 200×160 view gives radiusLimit 80 and radius 64. The style 0 ring
        // then reaches 64 × 1.225 = 78.4, still within the limit.
        val radius = radiusLimit * 0.80f
        if (radius <= 0f) return

        val now = SystemClock.elapsedRealtime()
        val base = previewColor ?: ButtonAppearance.color(settings)
        val transparency = previewTransparency ?: ButtonAppearance.transparency(settings)
        // Integer math turns a percentage into alpha. For example, a transparency of 25 gives 255
        // × 75 / 100 = 191.
        val alpha = (255 * (100 - transparency)) / 100
        // The style is clamped to the indices of faces, so every per-style array lookup stays
        // within bounds.
        val styleId = settings.getInt("style", 0)
            .coerceIn(faces.indices)
        val contentScale = when (styleId) { 0 -> 0.95f; 1 -> 0.92f; 2 -> 0.88f; else -> 0.80f }
        val contentRadius = radius * contentScale
        // Motion needs the button to be on and not under preview adjustment. Inside a window it
        // also needs window focus. The "motion" preference and system animations must both be
        // enabled.
        val motionEnabled = live && !previewAdjusting && (overlay || hasWindowFocus()) &&
            settings.getBoolean("motion", true) && ValueAnimator.areAnimatorsEnabled()
        // The ring shows while a hold is pending, and for COMPLETION_FADE_MS after a completion.
        val completionVisible = if (began >= 0) true else {
            val elapsed = now - completed
            completed >= 0 && elapsed < COMPLETION_FADE_MS
        }
        // A style change rebuilds the clip circle and all pearl auras. A color change alone resets
        // only aura 0, the only aura built from base.
        if (styleId != recordedStyle) {
            motionClip.rewind()
            motionClip.addCircle(cx, cy, contentRadius, Path.Direction.CW)
            pearlAuras.fill(null)
        } else if (base != recordedBase) {
            pearlAuras[0] = null
        }
        // The radar sweep is built from base, so it depends on style and color only.
        if (styleId != recordedStyle || base != recordedBase) radar = null
        // The status text depends only on style and state, while the surface and hold material
        // also depend on color. Clearing these caches forces a re-record at the next use.
        if (styleId != recordedStyle || base != recordedBase || live != recordedLive) {
            if (styleId != recordedStyle || live != recordedLive) statusNode.discardDisplayList()
            recordedStyle = styleId
            recordedBase = base
            recordedLive = live
            cachedHoldMaterial = null
            surfaceNode.discardDisplayList()
        }
        // While nothing animates, the cached surface is faded as its own compositing layer
        // instead of inside a save layer.
        val staticCompositing = appearancePreview && canvas.isHardwareAccelerated &&
            !motionEnabled && !completionVisible
        if (!staticCompositing) {
            // The layer covers the hold ring while it shows, otherwise the surface plus one pixel.
            val layerRadius = if (completionVisible) radiusLimit else radius + 1f
            // The save layer applies the transparency once to the surface, the motion and the ring
            // together, so overlapping layers do not add up their alpha.
            canvas.saveLayerAlpha(cx - layerRadius, cy - layerRadius, cx + layerRadius, cy + layerRadius, alpha)
        }
        if (canvas.isHardwareAccelerated) {
            // In static mode the node's alpha carries the transparency. Otherwise the save layer
            // already applies it, so the node alpha stays at 1.
            surfaceNode.setUseCompositingLayer(staticCompositing, null)
            surfaceNode.alpha = if (staticCompositing) alpha / 255f else 1f
            // The surface is recorded only after it has been discarded. Between those points the
            // same display list is replayed every frame.
            if (!surfaceNode.hasDisplayList()) {
                val recording = surfaceNode.beginRecording()
                try { drawSurface(recording, cx, cy, radius, contentRadius, styleId, base, blend(base, Color.WHITE, 0.48f)) }
                finally { surfaceNode.endRecording() }
            }
            canvas.drawRenderNode(surfaceNode)
        } else drawSurface(canvas, cx, cy, radius, contentRadius, styleId, base, blend(base, Color.WHITE, 0.48f))
        if (motionEnabled) drawMotion(canvas, cx, cy, contentRadius, styleId, base, now)
        if (completionVisible) {
            // Progress is measured in degrees. For example, 1.5 s into a hold gives 1500 × 360 /
            // 3000 = 180°.
            val progress = if (began >= 0L)
                ((now - began) * 360f / HOLD_MS).coerceIn(0f, 360f)
            else 360f
            // After a completion the ring stays fully opaque for 55 ms, then eases out over 400
            // ms. For example, 255 ms after completion the raw input is (255 − 55) / 400 = 0.5.
            val fade = if (began >= 0L) 1f
            else 1f - completionEasing.getInterpolation(
                ((now - completed - COMPLETION_PAUSE_MS).toFloat() / FADE_MS).coerceIn(0f, 1f))
            drawHold(canvas, cx, cy, radius, contentRadius, styleId, base, progress, fade)
        }
        if (!staticCompositing) canvas.restore()
        // The status text is drawn after the layer is restored, so the transparency never fades
        // it.
        if (canvas.isHardwareAccelerated) {
            if (!statusNode.hasDisplayList()) {
                val recording = statusNode.beginRecording()
                try { drawStatus(recording, cx, cy, radius, styleId) } finally { statusNode.endRecording() }
            }
            canvas.drawRenderNode(statusNode)
        } else drawStatus(canvas, cx, cy, radius, styleId)
        // Redraws are scheduled for the next frame only while something animates and the view is
        // shown. This animation loop ends on its own when the motion stops and the ring's fade
        // finishes.
        if ((motionEnabled || completionVisible) && windowVisibility == VISIBLE && isShown) {
            postInvalidateOnAnimation()
        }
    }

    /**
     * The rim shader fills the full radius. The face fills contentRadius over it, and style 0 or 1
     * then adds a highlight. white is base blended 48% toward white.
     */
    private fun drawSurface(canvas: Canvas, cx: Float, cy: Float, radius: Float, contentRadius: Float, styleId: Int, base: Int, white: Int) {
        val mid = blend(base, 0x26313B, 0.88f)
        val low = blend(base, 0x0E1720, 0.63f)
        val shader: Shader = when (styleId) {
            0 -> {
                val background = if (live) white else rgb(0x9DA7B0)
                // A zero color is transparent black, so two sectors of the sweep fade out toward
                // it. Off colors are fixed greys that ignore base.
                sweep(cx, cy, -72f, intArrayOf(background, 0, if (live) base else rgb(0x7D8996), if (live) white else rgb(0xDDE2E6), 0, if (live) base else rgb(0xA9B5BC), background), if (live) floatArrayOf(0f, 0.28f, 0.40f, 0.50f, 0.78f, 0.90f, 1f) else floatArrayOf(0f, 0.21f, 0.42f, 0.50f, 0.73f, 0.90f, 1f))
            }
            // When off, style 1 uses a radial gradient whose center lies up and to the left, in
            // place of the colored sweep.
            1 -> if (live) sweep(
                cx,
                cy,
                38f,
                intArrayOf(white, low, base, rgb(0xDFF7FF), low, white),
                floatArrayOf(0f, 0.27f, 0.42f, 0.62f, 0.85f, 1f)
            ) else RadialGradient(
                cx - radius * 0.26f,
                cy - radius * 0.64f,
                radius * 1.85f,
                intArrayOf(rgb(0x899DAD), rgb(0x304455), rgb(0x132233), rgb(0x89A4B7)),
                floatArrayOf(0f, 0.56f, 0.74f, 0.86f),
                Shader.TileMode.CLAMP
            )
            2 -> sweep(cx, cy, -62f, if (live) graphiteRimOn else graphiteRimOff, floatArrayOf(0f, 0.28f, 0.49f, 0.71f, 0.95f, 1f))
            else -> if (live) pearlRim(cx, cy, base, white) else sweep(cx, cy, -58f, pearlRimOff, floatArrayOf(0f, 0.25f, 0.55f, 0.81f, 1f))
        }
        drawShader(canvas, cx, cy, radius, shader)

        var glass: Shader = when (styleId) {
            0 -> faceGradient(cx, cy, contentRadius, 0.40f, 0.31f, if (live) intArrayOf(rgb(0x222B37), low, blend(base, 0x121B26, 0.50f)) else intArrayOf(rgb(0x2E3643), rgb(0x242B36), mid), if (live) 0.78f else 0.56f)
            1 -> LinearGradient(cx, cy - contentRadius, cx, cy + contentRadius, if (live) intArrayOf(white, low, base) else intArrayOf(rgb(0xAABFCE), mid, rgb(0x5E7487)), floatArrayOf(0f, 0.47f, 1f), Shader.TileMode.CLAMP)
            2 -> faceGradient(cx, cy, contentRadius, 0.40f, 0.28f, if (live) intArrayOf(rgb(0xB4C0C3), blend(base, 0x84949A, 0.79f), rgb(0x283638)) else intArrayOf(rgb(0x9BA8AD), rgb(0x738187), mid), if (live) 0.42f else 0.31f)
            else -> if (live) faceGradient(cx, cy, contentRadius, 0.34f, 0.09f, intArrayOf(Color.WHITE, blend(base, 0xF9FAFF, 0.83f), blend(base, 0xB5BBC8, 0.58f)), 0.57f)
                    else faceGradient(cx, cy, contentRadius, 0.34f, 0.09f, intArrayOf(rgb(0xFBFCFF), blend(base, 0xE7EAF2, 0.89f), rgb(0xBDC5D4)), 0.62f)
        }
        // Style 2 overlays a faint diagonal stripe that repeats every 2.6 dp, stronger when on.
        if (styleId == 2) {
            val density = resources.displayMetrics.density
            val spacing = 2.6f * density
            val grain = LinearGradient(0f, 0f, spacing * 0.19f, spacing * 0.98f, intArrayOf(if (live) 0x10D8E7EC else 0x09D8E7EC, 0, 0), floatArrayOf(0f, 0.34f, 1f), Shader.TileMode.REPEAT)
            glass = ComposeShader(glass, grain, PorterDuff.Mode.SRC_OVER)
        }
        // DST_IN keeps the face opaque inside 86% of its radius and fades it to zero at the edge,
        // letting the rim blend into an off face.
        if (!live && styleId >= 2) {
            val falloff = RadialGradient(cx, cy, contentRadius, intArrayOf(Color.WHITE, 0xEEFFFFFF.toInt(), 0x77FFFFFF, 0), floatArrayOf(0.86f, 0.92f, 0.97f, 1f), Shader.TileMode.CLAMP)
            glass = ComposeShader(glass, falloff, PorterDuff.Mode.DST_IN)
        }
        drawShader(canvas, cx, cy, contentRadius, glass)

        when (styleId) {
            // Style 0 adds a thin pale ring at 92% of the face radius.
            0 -> {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = radius * 0.017f
                paint.color = 0x4DD2DEEB; canvas.drawCircle(cx, cy, contentRadius * 0.92f, paint)
            }
            1 -> {
                // Style 1 adds a soft highlight near the top of the face, squashed to 32% of its
                // height.
                canvas.save(); canvas.translate(cx, cy - contentRadius * .53f); canvas.scale(1f, .32f)
                drawShader(canvas, 0f, 0f, contentRadius * .78f, RadialGradient(0f, 0f, contentRadius * .78f, 0x68FCFFFF, 0, Shader.TileMode.CLAMP)); canvas.restore()
            }
        }
    }

    /**
     * x and y place the gradient center as fractions of the face, where 0.5 is the middle. For
     * example, x = 0.40 moves it 0.2 × radius to the left. The gradient reaches 1.68 × radius, and
     * stop sets the position of the middle color.
     */
    private fun faceGradient(
        cx: Float,
        cy: Float,
        radius: Float,
        x: Float,
        y: Float,
        colors: IntArray,
        stop: Float
    ) = RadialGradient(
        cx + (x * 2f - 1f) * radius,
        cy + (y * 2f - 1f) * radius,
        radius * 1.68f,
        colors,
        floatArrayOf(0f, stop, 1f),
        Shader.TileMode.CLAMP
    )

    private fun pearlRim(cx: Float, cy: Float, base: Int, white: Int) = sweep(cx, cy, -67f, intArrayOf(white, base, blend(base, 0xFFB7E1, 0.5f), rgb(0xFAFFFF), blend(base, 0x8CE0DD, 0.65f), white), floatArrayOf(0f, 0.18f, 0.39f, 0.58f, 0.80f, 1f))

    /**
     * The text is drawn twice with the same layout: first as a rounded stroke in the edge color,
     * then filled. The fill covers the inner half of the stroke, leaving a thin outline.
     */
    private fun drawStatus(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        radius: Float,
        styleId: Int
    ) {
        val text = if (live) "ON" else "OFF"
        val tracking = when (styleId) {
            0 -> 0.18f
            1 -> 0.025f
            2 -> 0.105f
            else -> 0.05f
        }
        paint.typeface = faces[styleId]
        paint.textSize = radius * .48f
        paint.textAlign = Paint.Align.LEFT
        val gap = paint.textSize * tracking
        // ascent is negative, so this centers the glyphs vertically. For example, an ascent of −40
        // and a descent of 10 put the baseline at cy + 15.
        val baseline = cy - (paint.ascent() + paint.descent()) / 2f
        // The width counts one gap between each pair of letters, so "ON" has one gap and "OFF" has
        // two.
        val start = cx - (paint.measureText(text) + gap * (text.length - 1)) / 2f
        paint.strokeWidth = (radius * 0.026f).coerceAtLeast(0.65f)
        paint.strokeJoin = Paint.Join.ROUND
        paint.style = Paint.Style.STROKE
        paint.color = textEdges[styleId]
        drawLetters(canvas, text, start, baseline, gap)
        paint.style = Paint.Style.FILL
        paint.color = if (live) textOn[styleId] else textOff[styleId]
        drawLetters(canvas, text, start, baseline, gap)
    }

    /**
     * Each letter is drawn and measured on its own, so the extra spacing falls only between
     * letters.
     */
    private fun drawLetters(canvas: Canvas, text: String, start: Float, baseline: Float, gap: Float) {
        var x = start
        for (i in text.indices) {
            canvas.drawText(text, i, i + 1, x, baseline, paint)
            x += paint.measureText(text, i, i + 1) + gap
        }
    }

    /**
     * −1 never matches a clamped style, so the first frame always builds the caches.
     */
    private var recordedStyle = -1
    private var recordedBase = 0
    /**
     * One lazily built shader for each of the three orbiting pearl auras.
     */
    private val pearlAuras = arrayOfNulls<Shader>(3)

    private fun drawMotion(canvas: Canvas, cx: Float, cy: Float, radius: Float, styleId: Int, base: Int, now: Long) {
        // Every pattern is clipped to the face circle. paint.color sets the base hue, and the
        // later alpha writes change only its opacity.
        canvas.save(); canvas.clipPath(motionClip)
        paint.color = base
        when (styleId) {
            0 -> {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = radius * .023f
                repeat(2) { i ->
                    val phase = ((now + i * 2900L) % 5800L) / 5800f
                    val pulse = .80f + .43f * (.5f - .5f * cos(phase * PI.toFloat()))
                    val fade = if (phase < .36f) phase / .36f else (1f - phase) / .64f
                    canvas.save(); canvas.rotate(-13f + phase * 21f, cx, cy)
                    for (layer in 1..4) { val rx = radius * (.15f + layer * .16f) * pulse; paint.alpha = (112 * fade).toInt(); canvas.drawOval(cx - rx, cy - rx * .86f, cx + rx, cy + rx * .86f, paint) }
                    canvas.restore()
                }
            }
            1 -> {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = radius * .031f
                repeat(2) { i ->
                    val phase = ((now + i * 3100L) % 6200L) / 6200f
                    val scale = .16f + phase * 1.36f
                    val fade = minOf(1f, minOf(phase / .28f, (1f - phase) / .31f))
                    for (ring in 1..3) { paint.alpha = (fade * ring * 45f).toInt(); canvas.drawCircle(cx, cy, radius * (.41f + ring * .18f) * scale, paint) }
                }
            }
            2 -> {
                paint.style = Paint.Style.STROKE; paint.strokeWidth = radius * .014f; paint.alpha = 34
                for (ring in 1..3) canvas.drawCircle(cx, cy, radius * ring * .26f, paint)
                // The beam turns once every 8 s, starting at −92°. The beam occupies the first
                // quarter turn of the sweep and is brightest just before its leading edge. The
                // rest of the sweep is transparent.
                val angle = ((now % 8000L) * 360f / 8000f) - 92f
                val sweep = radar ?: SweepGradient(cx, cy, intArrayOf(Color.TRANSPARENT, alpha(base, 30), alpha(base, 108), alpha(blend(base, Color.WHITE, 0.48f), 170), Color.TRANSPARENT, Color.TRANSPARENT), floatArrayOf(0f, 0.10555556f, .225f, 0.24166666f, .25f, 1f)).also { radar = it }
                canvas.rotate(angle, cx, cy); drawShader(canvas, cx, cy, radius, sweep)
            }
            else -> {
                val angle = ((now % 8600L) / 8600f) * PI.toFloat() * 2f
                // Three auras orbit at 49% of the radius, 120° apart, completing a turn every 8.6
                // s. Each shader is centered at the origin and the canvas is translated, so one
                // cached shader serves every position.
                repeat(pearlAuras.size) { index ->
                    val theta = angle + index * 2f * PI.toFloat() / pearlAuras.size
                    val x = cx + radius * .49f * cos(theta)
                    val y = cy + radius * .49f * sin(theta)
                    val aura = radius * if (index == 2) .57f else .95f
                    val shader = pearlAuras[index] ?: RadialGradient(
                        0f,
                        0f,
                        aura,
                        when (index) {
                            0 -> alpha(blend(base, 0xA28FDF, 0.23f), 180)
                            1 -> 0xB86BBFC5.toInt()
                            else -> 0xAAFFD9F1.toInt()
                        },
                        Color.TRANSPARENT,
                        Shader.TileMode.CLAMP
                    ).also { pearlAuras[index] = it }
                    canvas.save()
                    canvas.translate(x, y)
                    drawShader(canvas, 0f, 0f, aura, shader)
                    canvas.restore()
                }
            }
        }
        canvas.restore()
    }

    private var recordedLive = false
    /**
     * Built once per change of style, color, state or size, and reused for every frame of a hold.
     */
    private var cachedHoldMaterial: Shader? = null

    private fun drawHold(canvas: Canvas, cx: Float, cy: Float, radius: Float, contentRadius: Float, styleId: Int, base: Int, progress: Float, fade: Float) {
        if (progress <= 0f) return
        // Styles 0 and 1 draw the ring outside the rim. Styles 2 and 3 keep it at the surface
        // radius.
        val scale = when (styleId) { 0 -> 1.225f; 1 -> 1.154f; else -> 1f }
        val arcRadius = radius * scale
        val material = cachedHoldMaterial ?: run {
            // The gradient is transparent at inner and at the outer edge, dark just past inner,
            // then base, then brighter toward the edge. For styles 2 and 3, inner is the face
            // edge, so the ring covers the rim.
            val inner = if (styleId >= 2) contentRadius else radius - radius * .012f; val depth = arcRadius - inner
            val beam = blend(base, Color.WHITE, .48f)
            val edge = RadialGradient(cx, cy, arcRadius, intArrayOf(0, blend(base, 0x142028, .52f), base, beam, 0), floatArrayOf(inner / arcRadius, (inner + depth * .09f) / arcRadius, (inner + depth * .44f) / arcRadius, (inner + depth * .83f) / arcRadius, 1f), Shader.TileMode.CLAMP)
            (if (styleId == 3) ComposeShader(pearlRim(cx, cy, base, beam), edge, PorterDuff.Mode.DST_IN) else edge).also { cachedHoldMaterial = it }
        }
        // Below a full turn, the material is masked by progress. At 360° it is drawn whole.
        val progressShader = if (progress < 360f) ComposeShader(material, holdMask(cx, cy, progress, styleId), PorterDuff.Mode.DST_IN) else material
        // The paint is shared, so the blend mode is cleared right after drawing.
        if (styleId != 3) paint.blendMode = BlendMode.SCREEN
        drawShader(canvas, cx, cy, arcRadius, progressShader, ((if (styleId == 2) 209f else 225f) * fade).toInt()); paint.blendMode = null
    }

    // Alpha mask revealing the ring up to [progress] degrees, with soft ends that close the seam near a full turn.
    private fun holdMask(centerX: Float, centerY: Float, progress: Float, styleId: Int): Shader {
        // For example, style 0 at 180° gives tail 12 and end 180, with stops at 0, 12, 171, 180
        // and 360. The ring fades in over 0–12°, is solid to 171° and fades out by 180°.
        val feather = when (styleId) { 0 -> 9f; 1 -> 15f; 2 -> 7f; else -> 13f }
        val tail = minOf(12f, progress * .30f)
        val nativeSeam = 12f + feather
        // Above 300°, the end moves gradually past progress. For example, at 330° style 0 ends at
        // 330 + 21 × 0.5 = 340.5°.
        val mix = ((progress - 300f) / (360f - 300f)).coerceIn(0f, 1f)
        val end = progress + nativeSeam * mix
        val softTail = maxOf(tail, end - feather)
        // Any part past 360° reappears at the start of the turn, fading out over feather degrees.
        val wrappedStart = (end - 360f).coerceAtLeast(0f)
        val wrappedEnd = (wrappedStart - feather).coerceAtLeast(0f)
        // Clamping can make stops equal, so duplicates are dropped and the rest sorted, as
        // gradient positions must increase.
        val stops = listOf(0f, tail, softTail, end, wrappedEnd, wrappedStart, 360f).map { it.coerceIn(0f, 360f) }.distinct().sorted()
        val positions = FloatArray(stops.size) { stops[it] / 360f }
        val colors = IntArray(stops.size) { index ->
            val angle = stops[index]
            // front falls from 1 at softTail to 0 at end.
            val front = ((end - angle) / (end - softTail)).coerceIn(0f, 1f)
            // leading rises from 0 at 0° to 1 at tail. drawHold returns early when progress ≤ 0,
            // so tail is never zero here.
            val leading = (angle / tail).coerceIn(0f, 1f)
            val wrapped = minOf((wrappedStart - angle).coerceAtLeast(0f) / feather, 1f)
            // Combines the main arc and the wrapped part as a union of their coverages.
            val visible = 1f - (1f - front * leading) * (1f - wrapped)
            alpha(Color.WHITE, (visible * 255f).toInt())
        }
        // −90° moves the sweep's start from the right-hand side to the top.
        return sweep(centerX, centerY, -90f, colors, positions)
    }

    /**
     * Fills a circle with the shader, then removes the shader but leaves alpha and style set.
     * Later drawing sets its own color or alpha.
     */
    private fun drawShader(canvas: Canvas, cx: Float, cy: Float, radius: Float, shader: Shader, alpha: Int = 255) { paint.shader = shader; paint.alpha = alpha.coerceIn(0, 255); paint.style = Paint.Style.FILL; canvas.drawCircle(cx, cy, radius, paint); paint.shader = null }
    /**
     * Rotates the sweep about its center through the local matrix, so stop 0 starts at the given
     * angle.
     */
    private fun sweep(cx: Float, cy: Float, angle: Float, colors: IntArray, stops: FloatArray) = SweepGradient(cx, cy, colors, stops).apply { setLocalMatrix(Matrix().apply { setRotate(angle, cx, cy) }) }
    /**
     * Interpolates each channel linearly and returns an opaque color. For example, red going from
     * 0 to 255 at 0.48 gives 122.
     */
    private fun blend(a: Int,b:Int,f:Float)=Color.rgb((Color.red(a)+(Color.red(b)-Color.red(a))*f).toInt(),(Color.green(a)+(Color.green(b)-Color.green(a))*f).toInt(),(Color.blue(a)+(Color.blue(b)-Color.blue(a))*f).toInt())
    /**
     * Replaces the alpha byte and keeps the RGB bits.
     */
    private fun alpha(color: Int, value: Int) = (color and 0xFFFFFF) or (value shl 24)
    /**
     * Makes a 24-bit color opaque.
     */
    private fun rgb(color: Int) = 0xFF000000.toInt() or color
    private val motionClip = Path()
    private var radar: Shader? = null
    /**
     * textOn, textOff and textEdges are indexed by styleId.
     */
    private val textOn = intArrayOf(rgb(0xF8F3FF), rgb(0xF4FBFF), rgb(0x131D23), rgb(0x25203B))
    private val textOff = intArrayOf(rgb(0xC6D1E0), rgb(0xD5E5F2), rgb(0x1B232A), rgb(0x343B4D))
    private val textEdges = intArrayOf(0xDC212937.toInt(), 0xAB101C2B.toInt(), 0xADE3EDF1.toInt(), 0xE8FAF6FF.toInt())
    /**
     * The number of faces sets the range of valid styles, 0 to 3.
     */
    private val faces = arrayOf(Typeface.create(Typeface.MONOSPACE, 600, false), Typeface.create(Typeface.DEFAULT, 800, false), Typeface.create(Typeface.create("sans-serif-condensed",0),700,false), Typeface.create(Typeface.SERIF,700,false))
    private val graphiteRimOn = intArrayOf(rgb(0x657174), rgb(0x14191D), rgb(0x4B5155), rgb(0x131719), rgb(0x7C8689), rgb(0x657174))
    private val graphiteRimOff = intArrayOf(rgb(0x657174), rgb(0x222E34), rgb(0x4C545A), rgb(0x222A31), rgb(0x6F7C81), rgb(0x657174))
    private val pearlRimOff = intArrayOf(rgb(0xE7E9EF), rgb(0xA2A8B5), rgb(0xD2D7E2), rgb(0xF5F6FA), rgb(0xE7E9EF))
}
