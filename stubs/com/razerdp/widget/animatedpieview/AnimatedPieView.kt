// Stand-in for the AnimatedPieView library, which no registry here serves: only the members that
// AnalyzerActivity calls. It draws the pie for real, one arc a slice, swept in over the duration.
package com.razerdp.widget.animatedpieview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class AnimatedPieView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var config = AnimatedPieViewConfig()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    /** Share of the pie drawn so far, from 0 to 1. */
    private var progress = 0f

    fun applyConfig(config: AnimatedPieViewConfig) {
        this.config = config
        invalidate()
    }

    fun start() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = config.duration
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val total = config.data.sumOf { it.value }
        if (total <= 0) return
        val size = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        oval.set(paddingLeft.toFloat(), paddingTop.toFloat(), paddingLeft + size, paddingTop + size)
        var angle = config.startAngle
        for (info in config.data) {
            val sweep = (360 * info.value / total).toFloat() * progress
            paint.color = info.color
            canvas.drawArc(oval, angle, sweep, true, paint)
            angle += sweep
        }
    }
}
