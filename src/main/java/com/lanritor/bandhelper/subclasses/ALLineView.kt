/*
 * Positions a single child view as a line of thickness lineWidth across the middle of this layout.
 * The line is recomputed from the current size whenever the thickness or the layout params change.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import app.util.LayoutUtils
import kotlin.math.roundToInt

/**
 * Draws a line centered in the view, horizontal when the view is wider than tall.
 */
class ALLineView : RelativeLayout {

  var line: View

  var lineWidth: Float = 0f
    set(value) {
      field = value
      updateLine()
    }
  var lineColor: Int = 0
    set(value) {
      field = value
      // A color change only repaints; the bounds stay as they are.
      line.setBackgroundColor(value)
    }

  constructor(context: Context) : super(context) {
    line = View(context)
    addView(line)
  }

  fun updateLine() {
    // Example: width 300, height 20 and lineWidth 2 give y1 = 9, x2 = 300, y2 = 2. width and
    // height come from the last layout, so both are 0 before the first one.
    if (width > height) {
      val x1 = 0
      val y1 = ((height - lineWidth) / 2f).roundToInt()
      val x2 = width
      val y2 = lineWidth.roundToInt()

      LayoutUtils.utils.setRelativeBounds(line, x1, y1, x2, y2)
    } else {
      val x1 = ((width - lineWidth) / 2f).roundToInt()
      val y1 = 0
      val x2 = lineWidth.roundToInt()
      val y2 = height

      LayoutUtils.utils.setRelativeBounds(line, x1, y1, x2, y2)
    }

  }

  override fun setLayoutParams(params: ViewGroup.LayoutParams) {
    super.setLayoutParams(params)
    updateLine()
  }
}
