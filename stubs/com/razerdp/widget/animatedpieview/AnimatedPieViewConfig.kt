// Stand-in for the AnimatedPieView library, which no registry here serves: only the members that
// AnalyzerActivity calls.
package com.razerdp.widget.animatedpieview

import com.razerdp.widget.animatedpieview.data.SimplePieInfo

/** What the pie draws: its slices, the angle the first starts at and how long drawing takes. */
class AnimatedPieViewConfig {
    var startAngle = 0f
        private set
    var duration = 0L
        private set
    val data = ArrayList<SimplePieInfo>()

    /** Degrees, clockwise from three o'clock; -90 starts at twelve. */
    fun startAngle(angle: Int) = apply { startAngle = angle.toFloat() }

    fun addData(info: SimplePieInfo) = apply { data.add(info) }

    /** Milliseconds that start() takes to sweep the whole pie. */
    fun duration(millis: Long) = apply { duration = millis }
}
