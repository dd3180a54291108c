/*
 * Vertical scroll view with separate switches for scrolling and flinging.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

open class ALScrollView : ScrollView {

  var scrollEnabled: Boolean = true
  var flingEnabled: Boolean = true
  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  /**
   * With flinging off, a released drag stops without momentum.
   */
  override fun fling(velocityY: Int) {
    if (flingEnabled) {
      super.fling(velocityY)
    }
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    // Super is still called so it keeps tracking the gesture. With two or more pointers the event
    // is never intercepted, which leaves multi-touch gestures to the children.
    val multipleTouches = event.getPointerCount() > 1
    val touchHandled = super.onInterceptTouchEvent(event)

    return !multipleTouches && scrollEnabled && touchHandled
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    // Super always handles the event; scrollEnabled only changes what a move event reports back.
    return when (e.action) {
      MotionEvent.ACTION_MOVE -> {
        val touchHandled = super.onTouchEvent(e)
        scrollEnabled && touchHandled
      }
      else ->
        super.onTouchEvent(e)
    }
  }
}
