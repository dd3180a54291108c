/*
 * Horizontal scroll view whose scrolling can be switched off through scrollEnabled.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class ALHorizontalScrollView : HorizontalScrollView {

  var scrollEnabled: Boolean = true

  constructor(context: Context) : super(context)

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return scrollEnabled && super.onInterceptTouchEvent(event)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.action) { 
      // When disabled, false on the down event without calling super makes the view decline the
      // whole gesture; other actions always reach super.
      MotionEvent.ACTION_DOWN ->
        return scrollEnabled && super.onTouchEvent(event)
    }
    
    return super.onTouchEvent(event)
  }
}
