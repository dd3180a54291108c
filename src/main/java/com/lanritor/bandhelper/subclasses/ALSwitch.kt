/*
 * Switch that can recolor its track and thumb by checked state once manual tinting is on.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.os.Build
import android.widget.Switch
import com.lanritor.bandhelper.App

class ALSwitch : Switch {
  
  private var manualTint = false
  
  private fun applyTint(value: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // The color is App.instance.previewWidth when checked and previewHeight otherwise. Below
      // Lollipop no tint is applied.
      val color = if (value) App.instance.previewWidth else App.instance.previewHeight
      trackDrawable?.setTint(color)
      thumbDrawable?.setTint(color)
    }
  }
  
  constructor(context: Context) : super(context) {
    
  }
  
  override fun setChecked(checked: Boolean) {
    super.setChecked(checked)
    if (manualTint) applyTint(checked)
  }
  
  fun setManualTint(value: Boolean) {
    manualTint = value
    // Turning it on tints at once for the current state, and later setChecked calls keep the tint
    // in step.
    if (manualTint) applyTint(isChecked)
  }
}
