/*
 * A TextView whose bold and italic flags rebuild the typeface as soon as either is set.
 * setFontSize scales the text by a percentage and stores the factor in fontScale. Because of that,
 * unscaledTextSize and later setFontSize calls first divide the current size back to the base
 * size, so percentages never compound. contentHeight measures the text at the view's width or its
 * layout width.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.graphics.Typeface
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView

/**
 * A text view with bold and italic flags, a font size given as a percentage, and links that can
 * be made clickable.
 */
open class ALTextView : TextView {

  var isBold: Boolean = false
    set(value) {
      field = value
      applyStyle()
    }
  var isItalic: Boolean = false
    set(value) {
      field = value
      applyStyle()
    }
  /**
   * The factor of the last setFontSize, which stays 1 until that is first called.
   */
  private var fontScale = 1f

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  private fun applyStyle() {
    // Combines the flags, so setting both gives BOLD | ITALIC, which is bold italic.
    setTypeface(Typeface.create(typeface, (if (isBold) Typeface.BOLD else 0) or (if (isItalic) Typeface.ITALIC else 0)))
  }

  /** The height the text needs at the view's width. */
  val contentHeight: Int
    get() {
      // A view not yet laid out uses its layout width. MATCH_PARENT or a missing width measures
      // without a width limit.
      val width = if (width > 0) width else layoutParams?.width ?: 0
      // This measure call replaces the view's current measured size.
      measure(if (width > 0) MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY) else MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
      return measuredHeight
    }

  /** The text size in dp, without the percentage set by setFontSize. */
  val unscaledTextSize: Float
    get() = textSize / fontScale / resources.displayMetrics.density

  /** Shows the text at pct percent of its unscaled size. */
  fun setFontSize(pct: Float) {
    // For example, 48 px at scale 1 with pct 150 gives 72 px. A later pct of 100 divides back to
    // 48 px.
    val size = textSize / fontScale
    fontScale = pct / 100f
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size * fontScale)
  }

  /** Makes web addresses, e-mail addresses, phone numbers and map addresses clickable, or not. */
  fun applyHyperlinks(enabled: Boolean) {
    autoLinkMask = if (enabled) Linkify.ALL else 0
    if (enabled) Linkify.addLinks(this, Linkify.ALL)
  }
}
