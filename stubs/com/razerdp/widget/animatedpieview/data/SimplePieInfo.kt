// Stand-in for the AnimatedPieView library, which no registry here serves: one slice of the pie.
package com.razerdp.widget.animatedpieview.data

/** A slice: its value, of which the pie shows the share of all values' total, and its colour. */
class SimplePieInfo(val value: Double, val color: Int)
