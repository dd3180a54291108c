/*
 * An EditText that passes each selection change to its format toolbar, and each focus change to
 * both the format toolbar and the transpose toolbar. Both toolbars are optional, and nothing is
 * told while they are unset. It also reports its text size in dp and switches automatic linking of
 * its text on or off.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.graphics.Rect
import android.text.util.Linkify
import android.util.AttributeSet
import android.widget.EditText
import com.lanritor.bandhelper.helpers.FormatToolbar
import com.lanritor.bandhelper.helpers.TransposeToolbar

/**
 * An edit text that keeps its format and transpose toolbars up to date with the cursor and the
 * focus, whose links can be made clickable and whose size can be read in dp.
 */
class ALEditText : EditText {

  var formatToolbar: FormatToolbar? = null
  var transposeToolbar: TransposeToolbar? = null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  /** The text size in dp. */
  val unscaledTextSize: Float
    get() = textSize / resources.displayMetrics.density

  /** Makes web addresses, e-mail addresses, phone numbers and map addresses clickable, or not. */
  fun applyHyperlinks(enabled: Boolean) {
    // The mask applies to text set later. addLinks also links the text that is already there.
    autoLinkMask = if (enabled) Linkify.ALL else 0
    if (enabled) Linkify.addLinks(this, Linkify.ALL)
  }

  override fun onSelectionChanged(selStart: Int, selEnd: Int) {
    super.onSelectionChanged(selStart, selEnd)
    // Runs after super, so the toolbar sees the updated selection.
    formatToolbar?.onCursorMoved(selStart, selEnd)
  }

  override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect)
    formatToolbar?.updateEditing(focused)
    transposeToolbar?.refreshState(focused)
  }
}
