package com.lanritor.bandhelper.superclasses

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import app.table.TableListFragment

/**
 * ListView that feeds touches to the owning TableListFragment so rows can be dragged to reorder.
 */
class TableListView: ListView, View.OnTouchListener {

    /**
     * parent is lateinit: it must be set before the first draw or touch, or access throws.
     */
    @get:JvmName("getParentFragment")
    lateinit var parent: TableListFragment

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)


    /**
     * Drawn after the children so the dragged row's image sits above every row.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // draw the dragged row on top of the list
        val dragDrawable = parent.dragDrawable
        if (dragDrawable != null) {
            dragDrawable.draw(canvas)
        }
    }

    /**
     * These expose the protected scroll metrics under property names for callers outside the view.
     */
    val computeVerticalScrollExtent: Int
        get() {
            return computeVerticalScrollExtent()
        }
    val computeVerticalScrollOffset: Int
        get() {
            return computeVerticalScrollOffset()
        }
    val computeVerticalScrollRange: Int
        get() {
            return computeVerticalScrollRange()
        }

    //when intercepting the touch event forward it to our onTouch handler
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // While reordering, every touch is also sent to the drag handler, since child rows would
        // otherwise consume moves.
        if (parent.dragging) {
            onTouch(this, event)
        }
        // never intercept, so the list keeps handling the touch itself
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        //check the what kind of event we have
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> { //start drag, remember position and pointer
                parent.onDragStep(event.x.toInt())
                // get the touch position
                parent.previousY = event.y.toInt()
                // get the pointer id
                parent.activePosition = event.getPointerId(0)
            }
            MotionEvent.ACTION_MOVE -> {
                // noPosition marks that no pointer owns the drag, so moves are ignored until the
                // next down.
                if (parent.activePosition == parent.noPosition) {
                    // no active pointer
                    return false
                } else {
                    // get the index by active id
                    val pointerIndex = event.findPointerIndex(parent.activePosition)
                    // get the y coord
                    parent.currentY = event.getY(pointerIndex).toInt()
                    // get the change from previous y
                    val offset = parent.currentY - parent.previousY
                    // check the dragging status
                    if (parent.dragging) {
                        // get the list and dragged view
                        val ourList = parent.listView
                        if(ourList != null) {
                            val list = ourList
                            val dragBounds = parent.endBounds
                            if (dragBounds != null) {
                                val dragRect = dragBounds
                                val startBounds = parent.startBounds
                                if(startBounds != null) {
                                    val start = startBounds
                                    val dragDrawable = parent.dragDrawable
                                    if (dragDrawable != null) {
                                        // apply offset and invalidate
                                        dragRect.offsetTo(
                                            start.left,
                                            start.top + offset + parent.dragOffset
                                        )
                                        dragDrawable.bounds = dragRect
                                        list.invalidate()
                                        // check for drag swap
                                        parent.checkDragSwap()
                                        // Resets the flag before updateAutoScroll so that call
                                        // decides afresh whether to scroll near the list edges.
                                        parent.autoScrolling = false
                                        parent.updateAutoScroll()
                                        // Only a handled drag move consumes the event; every other
                                        // path returns false.
                                        return true
                                    }
                                }
                            }
                        }
                    } // end if dragging
                }
            }
            MotionEvent.ACTION_UP -> // animate to final location
                parent.animateMove()
            MotionEvent.ACTION_CANCEL -> parent.resetDrag()
            MotionEvent.ACTION_POINTER_UP -> {
                //get pointer index from the event object
                val pointerIndex = event.action and MotionEvent.ACTION_POINTER_INDEX_MASK shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
                //get pointer id from the event object
                val pointerId = event.getPointerId(pointerIndex)
                //check if the pointer has gone up is the active
                if (pointerId == parent.activePosition) {
                    // animate to final location
                    parent.animateMove()
                }
            }
        }

        return false
    }

}
