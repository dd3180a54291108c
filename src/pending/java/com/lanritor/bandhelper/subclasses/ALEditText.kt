package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.EditText

/**
 * An edit text whose links can be made clickable and whose size can be read in dp.
 */
class ALEditText : EditText {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  /** The text size in dp. */
  val unscaledTextSize: Float
    get() = textSize / resources.displayMetrics.density

  /** Makes web addresses, e-mail addresses, phone numbers and map addresses clickable, or not. */
  fun applyHyperlinks(enabled: Boolean) {
    autoLinkMask = if (enabled) Linkify.ALL else 0
    if (enabled) Linkify.addLinks(this, Linkify.ALL)
  }
}
