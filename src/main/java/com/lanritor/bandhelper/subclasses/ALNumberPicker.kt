/*
 * Number picker that can restyle the text field among its children as they are attached. Every
 * addView overload first lets the base class add the child, then passes it to applyCustomFont,
 * which checks the app's current fragment.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import app.table.FormFragment
import com.lanritor.bandhelper.App

class ALNumberPicker : NumberPicker {

  constructor(context: Context) :super(context)

  constructor(context: Context, attrs: AttributeSet) :super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :super(context, attrs, defStyleAttr)

  override fun addView(child: View?) {
    super.addView(child)
    if (child != null) applyCustomFont(child)
  }

  override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
    super.addView(child, index, params)
    if (child != null) applyCustomFont(child)
  }

  override fun addView(child: View?, params: ViewGroup.LayoutParams?) {
    super.addView(child, params)
    if (child != null) applyCustomFont(child)
  }

  // While the lyrics font field is being edited, the picker's text field uses typeface 4
  private fun applyCustomFont(child: View) {
    // Any fragment other than a FormFragment gives a null field id, and the child is left as it
    // is. The font is chosen only when a child is added, so children already attached keep theirs
    // when the active field changes.
    val currentFragment = App.instance.getCurrentFragment()
    val fragment: FormFragment? = if (currentFragment is FormFragment) currentFragment else null
    val fieldId = fragment?.activeFieldId
    
    if (fieldId == "lyricsFont") {
      // Only EditText children are affected.
      if (child is EditText) {
        child.typeface = App.instance.typefaceForIndex(4)
      }
    }
  }
}
