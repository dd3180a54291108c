/*
 * Provides Android view helpers as companion functions: dp and px conversion through the display
 * density, view positioning, screen-size checks, colored edge bars, bitmap tinting, link
 * hit-testing and hiding the keyboard. The positioning helpers share one path. Each set*Bounds
 * function builds a Rect with makeRect and passes it to the apply*Layout function for the parent's
 * layout type. That function calls layout() so the view moves at once, and writes matching
 * LayoutParams so the next layout pass keeps the position. Each edge bar gets a fixed tag number
 * that removeBars later looks up. The narrow and wide checks all read getScreenRect and compare a
 * side against a dp threshold converted with floatDpToPx.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableString
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme

import kotlin.math.ceil
import kotlin.math.roundToInt

class ViewUtils
{
    companion object
    {
        // The companion object itself is exposed as a static field, so Java callers can write
        // ViewUtils.utils and reach the helpers without going through Companion.
        @JvmField
        val utils = this

        fun getResourceName(context: Context, resId: Int): String
        {
            // Returns only the entry part of the name, without package or type; an id that does
            // not exist makes the resources lookup throw rather than return a default.
            return context.resources.getResourceEntryName(resId)
        }

        fun removeFromParent(view: View?)
        {
            // A null view, or one without a parent, is left as it is.
            if(view != null)
            {
                val parent = view.parent as ViewGroup?
                parent?.removeView(view)
            }
        }

        fun removeAllChildren(parent: ViewGroup?)
        {
            if(parent != null)
            {
                // The children are first copied into a separate list, so removing them does not
                // shift the indices being walked; removing while indexing the live group would
                // skip every other child.
                for(child in getChildViews(parent))
                {
                    parent.removeView(child)
                }
            }
        }

        fun getResourceId(context: Context, name: String, resType: String): Int
        {
            try
            {
                // getIdentifier returns 0 when no resource of that name and type exists in the app
                // package, so callers get 0 both for a missing resource and for the caught
                // exception.
                return context.resources.getIdentifier(name, resType, context.packageName)
            }
            catch(e: Exception)
            {
                Log.e("resourceFromName", "error finding resource: $e")
                e.printStackTrace()
                return 0
            }
        }

        @JvmStatic
        fun floatDpToPx(context: Context, px: Float): Int
        {
            // The px argument is multiplied by the density, so it is a dp value; the result is
            // rounded to the nearest pixel, e.g. 10 at density 2.625 gives 26.25 and returns 26.
            return floatDpToPxRounding(context, px, false)
        }

        fun setClipToParents(view: View, clip: Boolean)
        {
            var parentView = view

            // Walks up every ancestor until the parent is no longer a ViewGroup, setting both
            // flags on each one; the view itself is not changed.
            while(parentView.parent != null && parentView.parent is ViewGroup)
            {
                val parent = parentView.parent as ViewGroup
                parentView = parent
                parent.clipChildren = clip
                parent.clipToPadding = clip
            }
        }

        fun doublePxToDpExact(context: Context, px: Double): Double
        {
            // No rounding, e.g. 300 px at density 2.0 gives 150.0 dp.
            return px / context.resources.displayMetrics.density
        }

        @Suppress("unused")
        @JvmStatic
        fun doubleDpToPx(context: Context, dp: Double): Int
        {
            return doubleDpToPxRounding(context, dp, false)
        }

        fun dpToPxDouble(context: Context, dp: Int): Double
        {
            return dp.toDouble() * context.resources.displayMetrics.density.toDouble()
        }

        fun doubleDpToPxRounding(context: Context, dp: Double, alwaysRoundUp: Boolean): Int
        {
            val px = dp * context.resources.displayMetrics.density
            // alwaysRoundUp chooses ceil over nearest: 10.0 dp at density 2.625 is 26.25 px, which
            // ceil makes 27 and roundToInt makes 26.
            return if(alwaysRoundUp) ceil(px).toInt() else px.roundToInt()
        }

        fun getViewRect(view: View?): Rect
        {
            if(view == null)
            {
                return Rect(0, 0, 0, 0)
            }
            // These are the view's last laid-out edges relative to its parent, not the screen;
            // getViewScreenRect gives screen coordinates.
            return Rect(view.left, view.top, view.right, view.bottom)
        }

        fun applyFrameLayout(view: View?, frame: Rect)
        {
            if(view == null)
            {
                return
            }

            // layout() moves the view now, and the margins written below make the parent keep that
            // position on its next layout pass, which would otherwise undo the layout() call.
            view.layout(frame.left, frame.top, frame.right, frame.bottom)

            // FrameLayout params already on the view are reused, so their other fields survive;
            // params of any other type are replaced. Example: Rect(10, 20, 110, 70) gives margins
            // 10 and 20, width 100 and height 50.
            val params = view.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.leftMargin = frame.left
            params.topMargin = frame.top
            params.width = frame.right - frame.left
            params.height = frame.bottom - frame.top

            view.layoutParams = params
        }

        fun intPxToDp(context: Context, px: Int): Int
        {
            // The Int is divided as a Float and rounded to the nearest dp, e.g. 25 px at density
            // 2.0 is 12.5 and becomes 13.
            return (px / context.resources.displayMetrics.density).roundToInt()
        }

        // arrangement examples: RelativeLayout.ALIGN_PARENT_RIGHT
        //                       RelativeLayout.BELOW
        fun setRelativeBoundsWithRules(view: View?, left: Int, top: Int, width: Int, height: Int,
                                       vararg arrangement: Int)
        {
            // makeRect turns width and height into right and bottom edges before the shared
            // relative path.
            applyRelativeLayout(view, ViewUtils.makeRect(left, top, width, height), *arrangement)
        }

        fun applyRelativeLayout(view: View?, frame: Rect, vararg arrangement: Int)
        {
            if(view == null)
            {
                return
            }
            view.layout(frame.left, frame.top, frame.right, frame.bottom)

            var params: RelativeLayout.LayoutParams? = null
            if(view.layoutParams is RelativeLayout.LayoutParams)
            {
                params = view.layoutParams as RelativeLayout.LayoutParams
            }
            if(params == null)
            {
                params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            params.leftMargin = frame.left
            params.topMargin = frame.top
            params.width = frame.width()
            params.height = frame.height()

            // Rules are added onto whatever params the view already had, so rules from earlier
            // calls stay in force; a call without rules only updates size and margins.
            arrangement.forEach { rule ->
                params.addRule(rule)

                // When the view is pinned to the parent's right edge, the right margin is set to
                // the left one, so a left of 16 also leaves 16 px to the right edge.
                if(rule == RelativeLayout.ALIGN_PARENT_RIGHT)
                {
                    params.rightMargin = params.leftMargin
                }
                // The same mirroring applies for the bottom edge: the top offset becomes the
                // bottom margin.
                if(rule == RelativeLayout.ALIGN_PARENT_BOTTOM)
                {
                    params.bottomMargin = params.topMargin
                }
            }
            view.layoutParams = params
        }

        fun intPxToDpDouble(context: Context, px: Int): Double
        {
            return px.toDouble() / context.resources.displayMetrics.density.toDouble()
        }

        fun applyBoundsLayout(view: View?, frame: Rect)
        {
            if(view == null)
            {
                return
            }

            view.layout(frame.left, frame.top, frame.right, frame.bottom)

            // This variant keeps params of any type and writes no margins. After layout(), the
            // parent's own rules decide where the view lands on the next pass.
            val params = view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.width = frame.width()
            params.height = frame.height()
            view.layoutParams = params
        }

        fun doubleDpToPxExact(context: Context, dp: Double): Double
        {
            // No rounding, e.g. 1.5 dp at density 3.0 gives 4.5 px.
            return dp * context.resources.displayMetrics.density
        }

        /**
         * Set bounds by using frame layout.
         */
        fun setFrameBounds(view: View, left: Int, top: Int, width: Int, height: Int)
        {
            applyFrameLayout(view, makeRect(left, top, width, height))
        }

        fun dpToPxRounding(context: Context, dp: Int, alwaysRoundUp: Boolean): Int
        {
            val px = dp * context.resources.displayMetrics.density
            // The Int dp times the Float density gives a Float: 7 dp at density 2.625 is 18.375,
            // which ceil makes 19 and roundToInt makes 18.
            return if(alwaysRoundUp) ceil(px).toInt() else px.roundToInt()
        }

        fun setRelativeLayout(view: View?, frame: Rect)
        {
            // No arrangement rules are passed, so only position and size change.
            applyRelativeLayout(view, frame)
        }

        @JvmStatic
        fun dpToPx(context: Context, dp: Int): Int
        {
            return dpToPxRounding(context, dp, false)
        }

        fun isNarrowScreen(activity: Activity): Boolean
        {
            val frame = getScreenRect(activity)
            val frameWidth = frame.width()
            val frameHeight = frame.height()
            val screenSizeDP = 640f
            // Portrait or square frames use a threshold of 640 - 47 = 593 dp, landscape frames 640
            // - 42 = 598 dp; at density 2.0 these become 1186 and 1196 px.
            val bars = if(frameWidth > frameHeight) 42 else 47 // 640x360
            val smallestSide = frameWidth.coerceAtMost(frameHeight)
            // Narrow means the shorter side is below the threshold, e.g. a 1080 x 2160 portrait
            // frame at density 3.0 compares 1080 with 1779 and returns true.
            return smallestSide < floatDpToPx(activity, screenSizeDP - bars)
        }

        fun setRelativeBounds(view: View?, left: Int, top: Int, width: Int, height: Int)
        {
            setRelativeBoundsWithRules(view, left, top, width, height)
        }

        fun addBottomBar(context: Context, layout: RelativeLayout, color: Int, px: Int)
        {
            val bar = View(context)
            bar.setBackgroundColor(color)
            // removeBars looks for this tag number; each bar helper uses its own (top 1001, right
            // 1002, bottom 1003, left 1004).
            val bottomBarSize = 1003
            val height = floatDpToPx(context, px.toFloat())
            // The bar is placed from the layout's current size, so the layout must already be laid
            // out; before that, width and height are 0 and the bar lands at y = -height with zero
            // width.
            val y = layout.height - height
            setRelativeBounds(bar, 0, y, layout.width, height)
            bar.tag = bottomBarSize
            layout.addView(bar)
        }

        fun addLeftBar(context: Context, layout: RelativeLayout, color: Int, px: Int)
        {
            val bar = View(context)
            bar.setBackgroundColor(color)
            val topBarSize = 1004
            val width = floatDpToPx(context, px.toFloat())
            setRelativeBounds(bar, 0, 0, width, layout.height)
            bar.tag = topBarSize
            layout.addView(bar)
        }

        fun addRightBar(context: Context, layout: RelativeLayout, color: Int, px: Int)
        {
            val bar = View(context)
            bar.setBackgroundColor(color)
            val topBarSize = 1002
            val width = floatDpToPx(context, px.toFloat())
            // x is computed from the current width instead of a RelativeLayout rule, so the bar
            // keeps this fixed left margin if the layout later changes width.
            val x = layout.width - width
            setRelativeBounds(bar, x, 0, width, layout.height)
            bar.tag = topBarSize
            layout.addView(bar)
        }

        fun setLinearBounds(view: View?, left: Int, top: Int, width: Int, height: Int)
        {
            // This uses the same makeRect path, but for views inside a LinearLayout.
            applyLinearLayout(view, makeRect(left, top, width, height))
        }

        fun addTopBar(context: Context, layout: RelativeLayout, color: Int, px: Int)
        {
            val bar = View(context)
            bar.setBackgroundColor(color)
            val topBarSize = 1001
            val height = floatDpToPx(context, px.toFloat())
            setRelativeBounds(bar, 0, 0, layout.width, height)
            bar.tag = topBarSize
            layout.addView(bar)
        }

        // removes the bars added by addTopBar, addBottomBar, addLeftBar and addRightBar
        fun removeBars(layout: RelativeLayout)
        {
            // Each tag is looked up once, so only the first view carrying it is removed; a missing
            // bar gives null, which removeFromParent ignores.
            removeFromParent(layout.findViewWithTag<View>(1001))
            removeFromParent(layout.findViewWithTag<View>(1003))
            removeFromParent(layout.findViewWithTag<View>(1004))
            removeFromParent(layout.findViewWithTag<View>(1002))
        }

        fun applyLinearLayout(view: View?, frame: Rect)
        {
            if(view == null)
            {
                return
            }

            // This follows the same pattern as applyFrameLayout, but with LinearLayout params; in
            // a LinearLayout the margins add to the position the parent computes from the
            // preceding children.
            view.layout(frame.left, frame.top, frame.right, frame.bottom)

            var params: LinearLayout.LayoutParams? = null
            if(view.layoutParams is LinearLayout.LayoutParams)
            {
                params = view.layoutParams as LinearLayout.LayoutParams
            }
            if(params == null)
            {
                params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            params.leftMargin = frame.left
            params.topMargin = frame.top
            params.width = frame.width()
            params.height = frame.height()

            view.layoutParams = params
        }

        fun makeRect(left: Int, top: Int, width: Int, height: Int): Rect
        {
            // Converts a size to edges: makeRect(10, 20, 100, 50) is Rect(10, 20, 110, 70).
            return Rect(left, top, left + width, top + height)
        }

        fun setMatchParentLayout(view: View?)
        {
            if(view == null)
            {
                return
            }

            val params = view.layoutParams
            // A view without params gets plain ViewGroup params; existing params keep their type
            // and other fields and only change both dimensions.
            if(params == null)
            {
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            else
            {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = params
            }
        }

        fun isTabletLayout(context: Context): Boolean
        {
            // Masking leaves only the size class; small and normal return false, while large,
            // xlarge and an undefined size all return true.
            val screenLayout = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            return when(screenLayout) {
                Configuration.SCREENLAYOUT_SIZE_SMALL -> false
                Configuration.SCREENLAYOUT_SIZE_NORMAL -> false
                else -> true
            }
        }

        fun setSizeKeepingPosition(view: View?, width: Int, height: Int)
        {
            if(view == null)
            {
                return
            }

            // view.x and view.y include any translation, so a translated view's offset becomes
            // part of the rect passed to layout().
            applyBoundsLayout(view, makeRect(view.x.roundToInt(), view.y.roundToInt(), width, height))
        }

        fun getDisplayRect(context: Context): Rect
        {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = wm.defaultDisplay
            val screenSize = Point()
            // getSize gives the area the app may use, which can leave out system bars; the rect
            // always starts at 0,0.
            dm.getSize(screenSize)
            return Rect(0, 0, screenSize.x, screenSize.y)
        }

        fun getRealDisplayRect(context: Context): Rect
        {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val dm = wm.defaultDisplay
            val screenSize = Point()

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                dm.getRealSize(screenSize)
            }
            else
            {
                // no real size before API 17, so add the navigation bar to the display size
                dm.getSize(screenSize)
                val navSize = getNavigationBarHeight(context)
                // On this path the navigation bar height is added to the height when the display
                // is wider than tall, otherwise to the width.
                if(screenSize.x > screenSize.y)
                {
                    screenSize.y += navSize
                }
                else
                {
                    screenSize.x += navSize
                }
            }
            return Rect(0, 0, screenSize.x, screenSize.y)
        }

        // in multi-window mode the content view's size is used instead of the display size
        @JvmStatic
        fun getScreenRect(activity: Activity): Rect
        {
            // isInMultiWindowMode exists only from API 24, so the version check comes first and &&
            // skips the call on older systems.
            return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.isInMultiWindowMode)
            {
                // A content view that has not been laid out yet reports 0 x 0, so an early call
                // can return an empty rect.
                val contentView = getContentChildView(activity)
                if(contentView != null)
                {
                    val screenSize = Point(contentView.width, contentView.height)
                    Rect(0, 0, screenSize.x, screenSize.y)
                }
                else
                {
                    getDisplayRect(activity)
                }
            }
            else
            {
                getDisplayRect(activity)
            }
        }

        fun getNavigationBarHeight(context: Context): Int
        {
            var result = 0
            val resources = context.resources

            // The framework resources are read by name; if the flag is missing or false, or the
            // height dimension is missing, the result stays 0.
            val resourceId = resources.getIdentifier(
                "config_showNavigationBar",
                "bool",
                "android"
            )
            if(resourceId > 0 && resources.getBoolean(resourceId))
            {
                val navBarHeightResourceId = resources.getIdentifier(
                    "navigation_bar_height",
                    "dimen",
                    "android"
                )

                if(navBarHeightResourceId > 0)
                {
                    result = resources.getDimensionPixelSize(navBarHeightResourceId)
                }
            }
            return result
        }

        fun getChildViews(view: ViewGroup?): ArrayList<View>
        {
            val subviews: ArrayList<View> = arrayListOf()
            if(view != null)
            {
                val count = view.childCount
                if(count > 0)
                {
                    var i = 0
                    while(true)
                    {
                        // Index 0 is added before i is advanced, and the loop stops once i reaches
                        // childCount, so every child is copied in order; a null or empty group
                        // gives an empty list.
                        subviews.add(view.getChildAt(i))

                        if(++i >= count)
                        {
                            break
                        }
                    }
                }
            }
            return subviews
        }

        fun getWindowRect(activity: Activity): Rect
        {
            // In multi-window mode on a landscape display, the difference between the real and app
            // display heights is added to the content height; outside multi-window mode the full
            // real display size is returned.
            return if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && activity.isInMultiWindowMode)
            {
                val contentView = getContentChildView(activity)
                if(contentView != null)
                {
                    val screenSize = Point(contentView.width, contentView.height)

                    val realWidth = getRealDisplayRect(activity).width()
                    val realHeight = getRealDisplayRect(activity).height()
                    if(realWidth > realHeight) // in landscape
                    {
                        val displayFrame = getDisplayRect(activity)
                        // For example, a real height of 1080 and a display height of 1020 add 60
                        // px.
                        val statusBarHeight = realHeight - displayFrame.height()
                        screenSize.y += statusBarHeight
                    }
                    Rect(0, 0, screenSize.x, screenSize.y)
                }
                else
                {
                    getDisplayRect(activity)
                }
            }
            else
            {
                getRealDisplayRect(activity)
            }
        }

        fun getContentChildView(activity: Activity): View?
        {
            // android.R.id.content holds the view set with setContentView, so its first child is
            // that view, or null if none was set.
            val contentFrame = activity.findViewById<View>(android.R.id.content) as ViewGroup
            val contentView = contentFrame.getChildAt(0)
            return contentView
        }

        fun isWideScreen(activity: Activity): Boolean
        {
            val frame = getScreenRect(activity)
            val frameWidth = frame.width()
            val frameHeight = frame.height()
            val screenSizeDP = 640f
            val bars = if(frameWidth > frameHeight) 42 else 47 // 640x360
            // Wide means the longer side reaches the same threshold isNarrowScreen uses, so at
            // density 2.0 a portrait frame needs at least 1186 px.
            val widestSide = frameWidth.coerceAtLeast(frameHeight)
            return widestSide >= floatDpToPx(activity, screenSizeDP - bars)
        }

        fun isWideWidth(activity: Activity): Boolean
        {
            val frame = getScreenRect(activity)
            val frameWidth = frame.width()
            val screenSizeDP = 640f
            val bars = if(frameWidth > frame.height()) 42 else 47 // 640x360
            // Only the width is compared, so one device can be wide in landscape and not in
            // portrait.
            return frameWidth >= floatDpToPx(activity, screenSizeDP - bars)
        }

        fun getOrientation(activity: Activity): Int
        {
            return activity.resources.configuration.orientation
        }

        fun tintMenuIcon(context: Context, item: MenuItem?, color: Int)
        {
            if(item == null)
            {
                return
            }
            val icon = item.icon
            if(icon != null)
            {
                // mutate() gives this icon its own state, so the filter does not spread to other
                // drawables from the same resource; SRC_ATOP colors only the existing pixels and
                // keeps their alpha.
                icon.mutate()
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }

        fun tintButton(context: Context, button: Button, color: Int)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                // The background must be a BitmapDrawable; it is replaced by the new tinted
                // drawable.
                val drawable = button.background as BitmapDrawable
                button.background = applyGradientTint(context, drawable, color)
            }
            else
            {
                button.background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }

        fun resetButtonStyle(button: Button)
        {
            // The theme's minimum button size is dropped, so the button is only as big as its
            // text and padding.
            button.minWidth = 0
            // TextView and View each keep their own minimum, so both pairs are zeroed.
            button.minimumWidth = 0
            button.minHeight = 0
            button.minimumHeight = 0
        }

        fun tintImageView(context: Context, imageView: ImageView, color: Int)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                // The current image must be a BitmapDrawable; the view gets the tinted copy, and
                // the original bitmap is left unchanged.
                val drawable = imageView.drawable as BitmapDrawable
                imageView.setImageDrawable(applyGradientTint(context, drawable, color))
            }
            else
            {
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        }

        fun applyGradientTint(context: Context, drawable: BitmapDrawable, color: Int): BitmapDrawable
        {
            return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                val bitmap = drawable.bitmap
                val width = bitmap.width
                val height = bitmap.height
                // Drawing into a new ARGB_8888 bitmap of the same size leaves the source bitmap
                // unmodified.
                val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(result)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                var delta = .3f
                var skipTop = .2f
                // The light theme uses a spread of 0.2 and starts the gradient 20% down; other
                // themes use 0.3 and start at the top.
                if(TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal)
                {
                    delta = .2f
                }
                else
                {
                    skipTop = 0f
                }
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                // Brightness goes up by half the spread at the top and down by half at the bottom;
                // with spread 0.3 and V 0.5, top is 0.65 and bottom 0.35.
                val ctop = hsv[2] + delta / 2
                val c55 = hsv[2] - delta / 2
                hsv[2] = ctop.coerceAtLeast(0f)
                val topColor = Color.HSVToColor(hsv)
                hsv[2] = c55.coerceAtMost(1f)
                val bottomColor = Color.HSVToColor(hsv)
                val paint = Paint()
                // CLAMP repeats the top color above the start, so with skipTop 0.2 on a 100 px
                // image, rows 0 to 20 are flat and the fade runs from 20 to 100.
                paint.shader = LinearGradient(
                    0f, height.toFloat() * skipTop, 0f, height.toFloat() * 1f, topColor, bottomColor,
                    Shader.TileMode.CLAMP
                )
                // SRC_IN draws the gradient only where the copy has pixels, scaled by their alpha,
                // so the image keeps its shape and transparency but takes the new colors.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
                BitmapDrawable(context.resources, result)
            }
            else
            {
                // Below API 16 the input drawable is returned unchanged.
                drawable
            }
        }

        fun handleLinkTouch(textView: TextView, event: MotionEvent): Boolean
        {
            var handled = false
            // Only a finger lift is tested; every other action returns false.
            if(event.action == MotionEvent.ACTION_UP)
            {
                val text = textView.text.toString()
                val buffer = SpannableString(text)
                // Links are found on a fresh copy of the plain text with all Linkify types, so
                // spans already on the TextView play no part.
                Linkify.addLinks(buffer, Linkify.ALL)
                val links = buffer.getSpans(0, text.length, URLSpan::class.java)
                // The offset is one past the touched character, which lets the word-end test below
                // count the word's last character as inside it.
                val offset = textView.getOffsetForPosition(event.x, event.y) + 1
                val words = text.split(" ".toRegex()).toTypedArray()
                var wordLocation = 0
                outerloop@ for(word in words)
                {
                    // wordLocation is the current word's start, advanced by its length plus one
                    // space; with words "ab" and "cdef", a touch on 'c' gives offset 4, "ab" is
                    // skipped (0 + 2 < 4) and "cdef" is tested (3 + 4 >= 4).
                    if(wordLocation + word.length < offset)
                    {
                        wordLocation += word.length + 1
                    }
                    else
                    {
                        for(link in links)
                        {
                            // The word matches a link when either string is a prefix of the other,
                            // not only when they are equal.
                            if(link.url.startsWith(word) || word.startsWith(link.url))
                            {
                                handled = true
                                break@outerloop
                            }
                        }
                        // The first word reaching the offset decides the result; a touch past the
                        // last word leaves handled false.
                        handled = false
                        break@outerloop
                    }
                }
            }
            return handled
        }

        fun floatPxToDpExact(context: Context, px: Float): Float
        {
            // No rounding, e.g. 45 px at density 3.0 gives 15.0 dp.
            return px / context.resources.displayMetrics.density
        }

        fun floatPxToDp(context: Context, px: Float): Int
        {
            return (px / context.resources.displayMetrics.density).roundToInt()
        }

        fun floatDpToPxExact(context: Context, px: Float): Float
        {
            // The argument is multiplied by the density, so it is a dp value; no rounding.
            return px * context.resources.displayMetrics.density
        }

        fun floatDpToPxRounding(context: Context, px: Float, alwaysRoundUp: Boolean): Int
        {
            val scaled = px * context.resources.displayMetrics.density
            // This makes the same choice between ceil and nearest as doubleDpToPxRounding, but in
            // Float.
            return if(alwaysRoundUp) ceil(scaled).toInt() else scaled.roundToInt()
        }

        fun getViewScreenRect(view: View?): Rect
        {
            if(view == null) return Rect(0, 0, 0, 0)
            val location = IntArray(2)
            // getLocationOnScreen fills the top-left corner in screen pixels; width and height
            // come from the last layout, so a view not yet laid out gives a zero-size rect.
            view.getLocationOnScreen(location)
            return Rect(
                location[0], location[1],
                location[0] + view.width, location[1] + view.height
            )
        }

        fun createTintedDrawable(context: Context, resourceId: Int, color: Int): Drawable
        {
            // resourceId must name a bitmap BitmapFactory can decode; the copy takes the solid
            // color wherever the source has pixels and keeps the source alpha.
            val source = BitmapFactory.decodeResource(context.resources, resourceId)
            val altered = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(altered)
            val paint = Paint()
            paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            canvas.drawBitmap(source, 0f, 0f, paint)
            return BitmapDrawable(context.resources, altered)
        }

        fun toUnsignedShort(value: Int): Int
        {
            // Keeps the low 16 bits: -1 becomes 65535 and 70000 becomes 4464.
            return value and 0xffff
        }

        fun hideKeyboard(view: View?)
        {
            // The view's window token identifies the window whose keyboard is hidden, so the view
            // must be attached to a window.
            if(view == null) return
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
