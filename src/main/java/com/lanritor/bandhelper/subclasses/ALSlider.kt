/*
 * Seek bar that works in float values: the integer progress and max equal the value minus min,
 * times 10000. Value changes from any source reach a ValueChangeListener as converted floats.
 * Setting defaultValue turns on a gesture detector, and a double tap then restores that default.
 * tintColor and trackThickness restyle the drawables; trackThickness loads a track drawable for
 * the current color theme.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.os.Build
import android.os.Handler
import android.support.v7.widget.AppCompatSeekBar
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.SeekBar
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import kotlin.math.roundToInt

class ALSlider : AppCompatSeekBar, SeekBar.OnSeekBarChangeListener {

  /**
   * Example: min 2 and maximumValue 5 store max 30000, and progress 15000 then reads as 3.5.
   */
  private val scale = 10000f
  private var gestureDetector: GestureDetector? = null
  /**
   * Set min before maximumValue and currentValue, since those setters subtract the min current at
   * that moment and the getters add whatever min is now.
   */
  var min: Float = 0f
  var maximumValue: Float
    get() = this.max / scale + min
    set(value) { this.max = ((value - min) * scale).roundToInt() }
  var minimumValue: Float 
    get() = min
    set(value) { min = value }
  var defaultValue: Float = 0f
    set(value) {
      // The detector is built only on the first assignment; later ones only change the value.
      if (!withDefaultValue) {
        gestureDetector = GestureDetector(this.context, SliderGestureListener())
        withDefaultValue = true
      }
      field = value
    }
  var withDefaultValue: Boolean = false
  var tintColor: Int = 0
    set(value) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // The cast throws if the current progress drawable is not a LayerDrawable. Only a
        // ScaleDrawable progress layer is tinted, while the thumb always is.
        val colorLayer = this.progressDrawable.current as LayerDrawable

        if (colorLayer.findDrawableByLayerId(android.R.id.progress) is ScaleDrawable) {
          val scaleDrawable = colorLayer.findDrawableByLayerId(android.R.id.progress) as ScaleDrawable
          scaleDrawable.setColorFilter(value, PorterDuff.Mode.SRC_IN)
        }

        this.thumb.setColorFilter(value, PorterDuff.Mode.SRC_IN)
      }
      field = value
    }
  var trackThickness: Int = 0
    set(value) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        val drawableId = when (TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme"))) {
          ColorTheme.light.ordinal ->
            R.drawable.seekbar_track_light
          else -> R.drawable.seekbar_track_dark
        }
        // The value itself is only stored. The drawable is newly loaded, so set this before
        // tintColor or the progress layer's tint is lost.
        this.progressDrawable = this.context.resources.getDrawable(drawableId) as LayerDrawable
      }
      field = value
    }
  var currentValue: Float
    get() = this.progress / scale + this.min
    set(value) { this.progress = ((value - this.min) * scale).roundToInt() }
  var listener: ValueChangeListener? = null

  constructor(context: Context) : super(context) {
    setOnSeekBarChangeListener(this)
  }

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    setOnSeekBarChangeListener(this)
  }

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    setOnSeekBarChangeListener(this)
  }

  interface ValueChangeListener {
    fun onValueChanged(slider: ALSlider, value: Float)
  }

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // Fires for user drags and programmatic changes alike, including a double-tap reset.
    listener?.onValueChanged(this, currentValue)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {

  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {

  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // The detector sees each event first, and the seek bar still handles every event, including
    // both taps of a double tap.
    gestureDetector?.onTouchEvent(event)
    return super.onTouchEvent(event)
  }

  // A double tap resets the slider to its default value
  inner class SliderGestureListener : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true on down lets the detector go on to recognise the double tap.
     */
    override fun onDown(e: MotionEvent): Boolean {
      return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
      if (withDefaultValue) {
        // The 300 ms delay lets the reset land after the seek bar has moved the thumb to the
        // tapped point, so the default wins. Handler() binds to the looper of the thread
        // delivering touches.
        Handler().postDelayed({ resetToDefault(this@ALSlider) }, 300)
      }
      return true
    }

    private fun resetToDefault(slider: ALSlider) {
      slider.currentValue = slider.defaultValue
    }
  }
}
