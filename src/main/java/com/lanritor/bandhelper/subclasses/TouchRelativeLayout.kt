/*
 * Lets one optional listener look at every touch before the children do: dispatchTouchEvent hands
 * each event to onTouchSwipe first, and onInterceptTouchEvent lets onInterceptTouchEvent2 decide
 * whether the layout takes the gesture from its children.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * A relative layout that lets a listener watch its touches for swipes and decide whether it takes
 * touches away from its children.
 */
class TouchRelativeLayout : RelativeLayout {

  interface TouchLayoutListener {
    /**
     * Both defaults return false, so a listener that overrides neither takes nothing from the
     * children and claims no swipe.
     */
    fun onInterceptTouchEvent2(view: ViewGroup, event: MotionEvent): Boolean {
      return false
    }

    fun onTouchSwipe(v: ViewGroup, e: MotionEvent): Boolean {
      return false
    }
  }

  private var listener: TouchLayoutListener? = null

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  fun setListener(listener: TouchLayoutListener?) {
    this.listener = listener
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    // With no listener the layout intercepts as a plain RelativeLayout does; with one, the
    // listener's answer replaces that default entirely.
    return listener?.onInterceptTouchEvent2(this, event) ?: super.onInterceptTouchEvent(event)
  }

  // The listener sees every touch, also those a child handles, and a swipe it follows keeps the
  // rest of the gesture coming here.
  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    val swipe = listener?.onTouchSwipe(this, event) ?: false
    return super.dispatchTouchEvent(event) || swipe
  }
}
