/*
 * Applies one typeface in both the draw and the measure callbacks, so the widths used for line
 * breaking match the glyphs that are painted.
 */
package app.base

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws and measures the text it covers in the given typeface, keeping the paint's size and color.
 */
class CustomFontSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) {
        paint.typeface = typeface
    }

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}
