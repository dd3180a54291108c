/*
 * Wraps one ALTextView inside a vertically scrolling ALScrollView so long text can be scrolled and
 * flung. Nearly every property and method passes straight through to the inner text view, which
 * holds the real text state. This class adds only sizing. setLayoutParams is where the two views
 * meet: the scroll view takes the given size, and the text view is resized to the given width (or
 * a very wide one when wrapLines is off) and to at least the given height.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.text.method.MovementMethod
import android.view.ViewGroup
import app.util.LayoutUtils

class ALFlingableTextView : ALScrollView {

  var textView: ALTextView = ALTextView(context)
  set(value) {
    field = value
  }
  var singleLine: Boolean
    get() {
      return textView.isSingleLine
    }
    set(value) {
      textView.isSingleLine = value
    }
  var lineHeight: Int
    get() {
      return textView.lineHeight
    }
    set(value) {
      textView.lineHeight = value
    }
  var isBold: Boolean = false
    set(value) {
      textView.isBold = value
    }
  var isItalic: Boolean = false
    set(value) {
      textView.isItalic = value
    }
  var sideMargin: Int = -1
  /**
   * Read only in setLayoutParams, so a change takes effect on the next layout-params update.
   */
  var wrapLines: Boolean = true
  var typeface: Typeface?
    get() {
      return textView.typeface
    }
    set(value) {
      textView.typeface = value
    }

  constructor(context: Context) : super(context) {
    addView(textView)
    // Fill viewport stretches the text view to the scroll view's height when its content is
    // shorter.
    isFillViewport = true
    setBackgroundColor(Color.TRANSPARENT)
  }

  override fun setLayoutParams(params: ViewGroup.LayoutParams) {
    super.setLayoutParams(params)
    
    // With wrapping off the text view gets 10000 pixels of width, so lines stay unbroken. For
    // height, params.height 400 with a text view last laid out at 250 gives 400, while 600 keeps
    // 600. textView.height is 0 before the first layout.
    val width: Int = if (wrapLines) params.width else 10000

    // The text view is at least as tall as the given height
    if (textView.height < params.height) LayoutUtils.utils.setSizeKeepingPosition(textView, width, params.height)
    else LayoutUtils.utils.setSizeKeepingPosition(textView, width, textView.height)
  }

  override fun setPadding(paddingLeft: Int, paddingTop: Int, paddingRight: Int, paddingBottom: Int) {
    // Padding goes only to the inner text view; this call never pads the scroll view itself.
    textView?.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
  }

  fun setTextColor(textColor: Int) {
    textView.setTextColor(textColor)
  }

  val contentHeight: Int
    get() = textView.contentHeight

  fun setTextSizeWithUnit(unit: Int, textSize: Float) {
    textView.setTextSize(unit, textSize)
  }

  fun getTextSize(): Float {
    return textView.textSize
  }

  fun setTextSize(size: Float) {
    textView.textSize = size
  }

  fun getUnscaledTextSize(): Float {
    return textView.unscaledTextSize
  }

  fun setFontSize(pct: Float) {
    textView.setFontSize(pct)
  }

  var lineCount: Int
    get() {
      return textView.lineCount
    }
    set(value) {

    }

  fun getText(): CharSequence? {
    return textView.text
  }

  var gravity: Int
    get() {
      return textView.gravity
    }
    set(value) {
      textView.gravity = value
    }

  fun setText(value: CharSequence?) {
    return textView.setText(value)
  }

  var ellipsize: TextUtils.TruncateAt?
    get() {
      return textView.ellipsize
    }
    set(value) {
      textView.ellipsize = value
    }

  fun setTextIsSelectable(value: Boolean) {
    textView.setTextIsSelectable(value)
  }

  var movementMethod: MovementMethod
    get() {
      return textView.movementMethod
    }
    set(value) {
      textView.movementMethod = value
    }
}
