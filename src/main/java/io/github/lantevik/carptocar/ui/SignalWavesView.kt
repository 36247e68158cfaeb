/*
 * Draws a status graphic: a spinning dashed circle and three concentric arcs over the top whose
 * opacity pulses as a wave. Setting state restarts a single looping ValueAnimator, whose updates
 * write arcPhase and orbitRotation and then invalidate; onDraw reads those fields to rotate the
 * circle and to set each arc's alpha. In IDLE no animator runs, and the arcs are drawn fully
 * opaque with no rotation. The animation starts on attach and is cancelled on detach.
 */
package io.github.lantevik.carptocar.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import io.github.lantevik.carptocar.R
import kotlin.math.sin

class SignalWavesView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class State { IDLE, CONNECTING, CONNECTED }

    var state: State = State.IDLE
        set(value) {
            // Setting the same state again is ignored, so a running animation is not restarted.
            if (field == value) return
            field = value
            startAnimation()
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private var arcPhase = 0f
    private var orbitRotation = 0f
    private var animator: ValueAnimator? = null

    private val orbitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(getContext(), R.color.m3_orbit)
        strokeWidth = 1.6f * density
        // Dashes are 3 dp long with 9 dp gaps, scaled by the screen density.
        pathEffect = DashPathEffect(floatArrayOf(3f * density, 9f * density), 0f)
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Geometry is given in design units and scaled to the view in onDraw.
     */
    private val designWidth = 210f
    private val designHeight = 176f
    private val cx = 105f
    private val cy = 88f
    /**
     * Ring radii from inner to outer; the last one also sizes the orbit circle.
     */
    private val radii = floatArrayOf(50f, 68f, 86f)
    private val arcWidths = floatArrayOf(2.6f, 2.4f, 2.4f)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private fun startAnimation() {
        animator?.cancel()
        animator = null
        // Reset so that IDLE draws the circle unrotated.
        orbitRotation = 0f
        if (state == State.IDLE) {
            invalidate()
            return
        }
        // One pulse cycle takes 1.5 s while connecting and 2.8 s while connected.
        val duration = if (state == State.CONNECTING) 1500L else 2800L
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            this.duration = duration
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val fraction = it.animatedValue as Float
                // One animator loop covers one full sine period of 2π.
                arcPhase = fraction * 2f * Math.PI.toFloat()
                val playTime = it.currentPlayTime
                val rotDuration = if (state == State.CONNECTING) 2600L else 9000L
                // While connecting, a playTime of 3900 ms gives 1300 of 2600, which is 180°.
                orbitRotation = (playTime % rotDuration) * 360f / rotDuration
                invalidate()
            }
        }
        animator = anim
        // A newer call or a detach may have replaced the animator before this runs.
        post { if (animator === anim) anim.start() }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Fits the design box inside the view; a 420×264 view gives min(2.0, 1.5) = 1.5, and the
        // drawing is centered on the view.
        val scale = minOf(width / designWidth, height / designHeight)
        val centerX = width / 2f
        val centerY = height / 2f

        canvas.save()
        canvas.rotate(orbitRotation, centerX, centerY)
        val orbitRadius = radii[2] * scale
        canvas.drawCircle(centerX, centerY, orbitRadius, orbitPaint)
        canvas.restore()

        val color = when (state) {
            State.IDLE -> ContextCompat.getColor(context, R.color.m3_wave_idle)
            State.CONNECTING -> ContextCompat.getColor(context, R.color.m3_wave_connecting)
            State.CONNECTED -> ContextCompat.getColor(context, R.color.m3_wave_connected)
        }

        val rings = radii.size
        for (i in 0 until rings) {
            // Each ring lags the one inside it: 0.25 of a cycle (90°) while connecting and 0.4
            // (144°) while connected, so the pulse moves outward.
            val lag = i * (if (state == State.CONNECTING) 0.25f else 0.4f)
            val phase = lag * 2f * Math.PI.toFloat()
            val pulse = if (state == State.IDLE) {
                1f
            } else {
                // The pulse ranges from 0.25 to 1.0; at 0.25 the alpha is 63.
                0.625f + 0.375f * sin((arcPhase - phase).toDouble()).toFloat()
            }

            val radiusPx = radii[i] * scale
            arcPaint.color = color
            arcPaint.alpha = ((pulse.coerceIn(0.15f, 1f)) * 255).toInt()
            arcPaint.strokeWidth = arcWidths[i] * scale
            val left = centerX - radiusPx
            val top = centerY - radiusPx
            val right = centerX + radiusPx
            val bottom = centerY + radiusPx
            // Android measures angles clockwise from 3 o'clock, so −135° to −45° is the top
            // quarter, centered on straight up.
            canvas.drawArc(left, top, right, bottom, -135f, 90f, false, arcPaint)
        }
    }
}
