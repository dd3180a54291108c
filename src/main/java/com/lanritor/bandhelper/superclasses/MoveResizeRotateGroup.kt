/*
 * Groups several MoveResizeRotate views under one parent view and keeps their positions consistent
 * while they are grouped. setMembers sizes the group to the box around its members, moves them in
 * as children and stores their positions relative to the group's top-left corner. ungroup reverses
 * this and also applies any group rotation. The alignment, spacing and size operations work on the
 * members list. The color, label and resize handlers pass each change on to every member.
 */
package com.lanritor.bandhelper.superclasses

import android.graphics.PointF
import android.graphics.Rect
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import app.base.ImportPickerFragment
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import app.util.utils

class MoveResizeRotateGroup : MoveResizeRotate {

    /**
     * Renaming the property setter keeps it from clashing on the JVM with the setMembers function
     * below, whose nullable list parameter erases to the same signature.
     */
    @set:JvmName("setMembersJvm")
    var members: ArrayList<MoveResizeRotate> = arrayListOf<MoveResizeRotate>()

    /**
     * The group starts with empty bounds; setMembers gives it a real size.
     */
    constructor(fragment: ImportPickerFragment, parentView: ViewGroup, name: String) : super(
        fragment,
        parentView,
        name,
        Rect(0, 0, 0, 0)
    )

    /**
     * Moves the given views into this group and sizes the group to enclose them;
     * passing null ungroups the current members
     * @param values the new members, or null
     */
    fun setMembers(values: ArrayList<MoveResizeRotate>?) {
        if (values != null) {
            // regroup
            var bottom = parentView.top.toFloat()
            var right = parentView.left.toFloat()
            var top = parentView.bottom.toFloat()
            var left = parentView.right.toFloat()
            for (value in values) {
                val x = value.position.x - value.width / 2.toFloat()
                val y = value.position.y - value.height / 2.toFloat()
                val x2 = x + value.width
                val y2 = value.height + y
                if (x < left)
                    left = x
                if (x2 > right)
                    right = x2
                if (y < top)
                    top = y
                if (y2 > bottom)
                    bottom = y2
            }
            utils.setRelativeBounds(this, left.roundToInt(), top.roundToInt(), (right - left).roundToInt(), (bottom - top).roundToInt())
            this.buttonSize = buttonSize
            for (value in values) {
                utils.removeFromParent(value)
                // Index 0 puts each member at the start of the child list, behind the children
                // already added.
                addView(value, 0)
                // Positions become relative to the group's top-left corner. In the example above,
                // the member at (100,50) becomes (20,10).
                value.position = PointF(value.position.x - left, value.position.y - top)
                value.group = this
            }
            members = values
        } else {
            ungroup()
        }
    }

    /**
     * Puts all member centers on one line across the longer spread. If the centers span more
     * height than width, every x becomes the middle of the x range; otherwise every y becomes the
     * middle of the y range. Equal spans take the y branch. Example: (10,0) and (30,100) both get
     * x 20.
     */
    fun alignToCenter() {
        if (members.size < 2)
            return
        var left = parentView.width.toFloat()
        var top = parentView.height.toFloat()
        var right = 0.toFloat()
        var bottom = 0.toFloat()
        for (member in members) {
            if (member.position.x < left)
                left = member.position.x
            if (member.position.x > right)
                right = member.position.x
            if (member.position.y < top)
                top = member.position.y
            if (member.position.y > bottom)
                bottom = member.position.y
        }
        val width = right - left
        val height = bottom - top
        var alignX = -1.toFloat()
        var alignY = -1.toFloat()
        if (width < height) {
            alignX = left + width / 2
        } else {
            alignY = top + height / 2
        }
        for (member in members) {
            val location = member.position
            if (width < height)
                location.x = alignX
            else
                location.y = alignY
            member.position = location
        }
    }

    /**
     * Spreads members along the longer spread of their centers so the gaps between them are equal.
     * The first and last members keep their outer edges.
     */
    fun distributeEvenly() {
        if (members.size < 2) return
        var left = parentView.width.toFloat()
        var top = parentView.height.toFloat()
        var right = 0.toFloat()
        var bottom = 0.toFloat()
        var minX = parentView.width.toFloat()
        var maxX = 0.toFloat()
        var minY = parentView.height.toFloat()
        var maxY = 0.toFloat()
        var totalWidth = 0.toFloat()
        var totalHeight = 0.toFloat()
        for (member in members) {
            if (member.position.x < left) {
                left = member.position.x
                // The extremes come from the member whose center is extreme, not the one whose
                // edge reaches furthest. The halves use integer division.
                minX = member.position.x - member.size.width() / 2
            }
            if (member.position.x > right) {
                right = member.position.x
                maxX = member.position.x + member.size.width() / 2
            }
            if (member.position.y < top) {
                top = member.position.y
                minY = member.position.y - member.size.height() / 2
            }
            if (member.position.y > bottom) {
                bottom = member.position.y
                maxY = member.position.y + member.size.height() / 2
            }
            totalWidth += member.size.width().toFloat()
            totalHeight += member.size.height().toFloat()
        }
        // sort members by their position along the group's longer side
        val orderedMembers =
            HashMap<MoveResizeRotate, Float>().apply {
                for (member in members)
                    // Members are keyed by y when the vertical spread is larger, otherwise by x.
                    // toMap keeps the sorted order, so keys iterates from the lowest value to the
                    // highest.
                    put(member, (if (right - left < bottom - top) member.position.y else member.position.x))
            }
                .toList()
                .sortedBy { it.second }
                .toMap()
                .keys
        if (right - left < bottom - top) {
            var currentY = minY
            // The gap is the span minus the members' total height, shared over n-1 gaps. If it is
            // zero or negative, as when members overlap, nothing moves.
            val horizontalSpacing =
                (maxY - totalHeight - minY) / (members.size - 1)
            // distribute members vertically
            if (horizontalSpacing > 0) {
                for (member in orderedMembers) {
                    member.position =
                        PointF(member.position.x, currentY + member.size.height() / 2)
                    currentY =
                        member.position.y + member.size.height() / 2 + horizontalSpacing
                }
            }
        } else {
            var currentX = minX
            // Example: widths of 20 at centers x 10, 50, 110 give minX 0, maxX 120, total 60 and a
            // gap of 30. The centers are placed at 10, 60 and 110.
            val verticalSpacing =
                (maxX - totalWidth - minX) / (members.size - 1)
            // distribute members horizontally
            if (verticalSpacing > 0) {
                for (member in orderedMembers) {
                    member.position =
                        PointF(currentX + member.size.width() / 2, member.position.y)
                    currentX =
                        member.position.x + member.size.width() / 2 + verticalSpacing
                }
            }
        }
    }

    /**
     * Gives every member the mean width and height, rounded with roundToInt. Example: widths 10
     * and 15 average to 12.5, which becomes 13.
     */
    fun equalizeSizes() {
        if (members.size < 2)
            return
        var totalWidth = 0
        var totalHeight = 0
        for (member in members) {
            totalWidth += member.size.width()
            totalHeight += member.size.height()
        }
        val averageWidth = (totalWidth.toDouble() / members.size.toDouble()).roundToInt()
        val averageHeight = (totalHeight.toDouble() / members.size.toDouble()).roundToInt()
        val averageSize = Rect(0, 0, averageWidth, averageHeight)
        for (member in members)
            member.size = averageSize
    }

    /**
     * Setting changes the colors of all group members
     */
    override var color: String?
        get() = super.color
        set(value) {
            for (member in members)
                member.color = value
        }

    /**
     * Setting gives all group members the same label
     */
    override var label: String?
        get() = super.label
        set(value) {
            for (member in members)
                member.label = value
        }

    override fun handleResize(event: MotionEvent) {
        // Resizing only works while editing. previousSize is read before super.handleResize
        // updates size, so the ratio compares the old and new sizes.
        if (!editing)
            return
        val previousSize = size
        super.handleResize(event)
        if (event.action != MotionEvent.ACTION_DOWN && resizePreviousPosition != null) {
            if (resizePreviousPosition != null && event.action == MotionEvent.ACTION_MOVE) {
                // find proportion changed
                val proportionX = size.width().toDouble() / previousSize.width().toDouble()
                // The two axis ratios are averaged, so members keep their aspect ratio. Example:
                // 100x50 growing to 120x55 gives 1.2 and 1.1, so 1.15. A 40x20 member becomes
                // 46x23.
                val proportionY = size.height().toDouble() / previousSize.height().toDouble()
                val proportion = (proportionX + proportionY) / 2.toDouble()
                // multiply all sizes by proportion
                for (moveResizeRotate in members) {
                    // The lock is cleared so the new size can be applied, then locked again until
                    // the next move step.
                    moveResizeRotate.clearLockedSize()
                    val widthX = moveResizeRotate.size.width().toDouble() * proportion
                    val heightY = moveResizeRotate.size.height().toDouble() * proportion
                    moveResizeRotate.size = Rect(0, 0, widthX.roundToInt(), heightY.roundToInt())
                    if (moveResizeRotate.name == "nextSongButton")
                        Log.e("resize", "setting " + moveResizeRotate.name + " to " + widthX + " x " + heightY + " with " + proportion)
                    moveResizeRotate.lockSizeToContent()
                }
            } else if (resizePreviousPosition != null && event.action == MotionEvent.ACTION_UP) {
                // unlock size of all moveResizeRotates
                for (moveResizeRotate in members)
                    // The gesture has ended, so members may size freely again.
                    moveResizeRotate.clearLockedSize()
            }
        } else {
            // lock each member's size
            for (moveResizeRotate in members)
                // A new gesture, or one with no previous position, starts by locking each member's
                // size.
                moveResizeRotate.lockSizeToContent()
        }
    }

    /**
     * Passes the removal to each member first, then collapses the group. Unlike ungroup, it does
     * not move members back to parentView.
     */
    override fun onRemove() {
        for (value in members)
            value.onRemove()
        utils.setRelativeBounds(this, 0, 0, 0, 0)
        angle = 0.0
        members.clear()
    }

    /**
     * Turns member positions back into parentView coordinates. The group's position is treated as
     * its center, so the top-left corner is the center minus half the size.
     */
    fun ungroup() {
        val centerX = position.x
        val centerY = position.y
        val centerWidth = size.width().toFloat()
        val centerHeight = size.height().toFloat()
        val left = centerX - centerWidth / 2.toFloat()
        val top = centerY - centerHeight / 2.toFloat()
        val costheta = cos(angle)
        val sintheta = sin(angle)
        for (value in members) {
            utils.removeFromParent(value)
            // addView with no index appends, so each member is drawn above the views already in
            // parentView.
            parentView.addView(value)
            value.position = PointF(value.position.x + left, value.position.y + top)
            value.group = null
            // With rotation, the member takes on the group's angle and its offset from the
            // group's center is rotated by that angle.
            if (angle != 0.0) {
                // The offset from the group center is rotated by angle, as radians for cos and
                // sin. Example: center (100,100), offset (50,0) and angle π/2 give (100,150).
                value.angle += angle
                val dx = value.position.x - centerX
                val dy = value.position.y - centerY
                value.position = PointF(
                    (centerX + dx * costheta - dy * sintheta).toFloat(),
                    (centerY + dx * sintheta + dy * costheta).toFloat()
                )
            }
        }
        // Empty bounds, zero angle and an empty list leave the group ready for the next setMembers
        // call.
        utils.setRelativeBounds(this, 0, 0, 0, 0)
        angle = 0.0
        members.clear()
    }

}
