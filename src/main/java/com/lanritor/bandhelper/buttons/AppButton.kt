/*
 * Builds a launcher control that starts other installed apps whose package names are stored in the
 * app database, shown either as one image button or as a scrollable list of named buttons. The
 * constructor chooses the app ids, nests the buttons inside vertical and horizontal scroll views,
 * tints them and sets a first size, and setLayoutParams later lays them out again for the real
 * size. Taps reach launchApp through openApp or openAdditionalApp, and launchApp opens the package
 * of apps[currentApp]. Selection changes clear the old button's tint before currentApp moves, and
 * on MainScreen they are copied to the paired button view.
 */
package com.lanritor.bandhelper.buttons

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.screens.MainScreen
import app.screens.SetListFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALHorizontalScrollView
import com.lanritor.bandhelper.subclasses.ALScrollView
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import kotlin.math.roundToInt

/**
 * A null specificApps, or an empty list, means every active app that has a package. A
 * multipleButtonsScale1 of zero or less falls back to 80.
 */
class AppButton(fragment1: ImportPickerFragment, multipleButtons1: Boolean, multipleButtonsScale1: Int, specificApps: ArrayList<String>?) : RelativeLayout(fragment1.context)
{
    /**
     * The hosting fragment supplies the activity for the child views, the popup menu for the
     * picker, and the screen type that decides the image, sizes and tint.
     */
    var fragment: ImportPickerFragment
    var multipleButtons = false
    /**
     * This is a percentage applied to every dp size in multiple-button mode, so 100 keeps the base
     * sizes and 80 turns the 25dp text into 20dp.
     */
    var multipleButtonsScale: Int
    /**
     * setLayoutParams sets this, and selectApp reads it to decide which scroll view to scroll.
     */
    var multipleButtonsHorizontal = false
    var apps: ArrayList<String> // contains id's of apps
    var cellId: String? = null
    /**
     * This is the index into apps, and in multiple mode also into buttons, of the selected app.
     * launchApp does nothing when the index is out of range.
     */
    var currentApp = 0
    /**
     * The setter gets a different JVM name so it does not clash with View.setEnabled(Boolean) in
     * the compiled class.
     */
    @set:JvmName("setEnabledJvm")
    var enabled = false
    /**
     * This is true only for a single button on MainScreen. It chooses the scaled drawable and the
     * tintImageView path.
     */
    var resizeableImage = false

    // views
    var verticalScrollView: ALScrollView // vertical scroller, used if using buttons and they will run off the screen vertically
    var horizontalScrollView: ALHorizontalScrollView // horizontal scroller, used if using buttons and they will run off the screen horizontally
    var innerView: RelativeLayout // holds the buttons inside both scroll views
    var buttons: ArrayList<View> // holds individual button views. may be imageButtons or buttons

    // records events while an automation is being recorded
    var automationButton: AutomationButton? = null

    /**
     * Each button is tinted again before the value is stored. Multiple mode casts to Button and
     * tints the left compound drawable and the text, so each view's type must match the mode.
     */
    var buttonTintColor = 0
        set(value) {
            for (view in buttons)
            {
                if (multipleButtons)
                {
                    val b = view as Button
                    b.compoundDrawables[0].setColorFilter(value, PorterDuff.Mode.SRC_ATOP)
                    b.setTextColor(value)
                }
                else
                {
                    if (resizeableImage && enabled)
                    {
                        utils.tintImageView(context, view as ImageButton, value)
                    }
                    else
                    {
                        (view as ImageButton).setColorFilter(value, PorterDuff.Mode.SRC_ATOP) // change image
                    }
                }
            }
            field = value
        }

    init
    {
        fragment = fragment1
        multipleButtons = multipleButtons1
        // For example, 0 or -5 becomes 80, and 120 stays 120.
        multipleButtonsScale = if (multipleButtonsScale1 <= 0) 80 else multipleButtonsScale1
        // A non-null specificApps is kept as the same list, so apps found below are added to the
        // caller's list.
        apps = specificApps ?: arrayListOf()

        // create member views
        verticalScrollView = ALScrollView(fragment.activity)
        horizontalScrollView = ALHorizontalScrollView(fragment.activity)
        innerView = RelativeLayout(fragment.activity)
        // The nesting is this view, then verticalScrollView, then horizontalScrollView, then
        // innerView, so innerView can scroll in both directions.
        addView(verticalScrollView)
        verticalScrollView.addView(horizontalScrollView)
        horizontalScrollView.addView(innerView)
        verticalScrollView.isVerticalScrollBarEnabled = false
        horizontalScrollView.isHorizontalScrollBarEnabled = false

        // pick the button image; this one is used for multiple buttons
        var buttonImage: Int = 2131099820
        // A single button on any other fragment keeps the default image, and resizeableImage stays
        // false.
        if (!multipleButtons)
        {
            // single button: main screen image is resized with the button, set list image depends on screen size
            if (fragment is MainScreen)
            {
                buttonImage = 2131099823
                resizeableImage = true
            }
            else if (fragment is SetListFragment)
            {
                buttonImage = if (App.instance.mainView.isLargeScreen()) 2131099821 else 2131099822
            }
        }

        // if no apps were given, use all active apps that have a package name
        if (apps.size == 0)
        {
            // Ids come in sortOrder order, and this order sets both the button order and the index
            // used by currentApp and the picker.
            val appIds = App.instance.database.listIds(BandDataStore.TableName.apps, "sortOrder", false, false)
            for (appId in appIds)
            {
                // Ids with no record are skipped.
                val appData = App.instance.database.getRecord(BandDataStore.TableName.apps, appId) ?: continue // get app record
                // An app is kept only if its active flag is truthy and its package is neither null
                // nor empty.
                if (TextHelper.isTruthy(appData["active"]))
                {
                    if (appData["package"] != null && appData["package"] != "")
                    {
                        apps.add(appId)
                    }
                }
            }
        }
        // When no app qualifies, enabled stays false. No click listeners are attached, scrolling
        // is turned off, and the open methods return at once.
        if (apps.size == 0)
        {
            enabled = false
            apps.clear()
        }
        else
        {
            enabled = true
        }

        // multiple buttons only scroll when there are apps
        if (multipleButtons)
        {
            horizontalScrollView.scrollEnabled = enabled
            verticalScrollView.scrollEnabled = enabled
        }

        // determine how many UI buttons to create
        // based on whether or not it's a multipleButtons case
        val numberToCreate = if (multipleButtons) { if (apps.size > 0) apps.size else 3 } else 1
        // numberToCreate is at least 1, since single mode always makes 1 and multiple mode with no
        // apps makes 3 blank placeholders, so buttons[0] below always exists.
        buttons = ArrayList()
        if (numberToCreate > 0)
        {
            for (i in 0 until numberToCreate)
            {
                // A name is looked up only for an index inside apps, and placeholders get empty
                // text.
                val appNameGet = if (multipleButtons && apps.size > i) App.instance.database.getRecordField(BandDataStore.TableName.apps, apps[i], "name") else ""
                var thisButton: View
                if (multipleButtons)
                {
                    thisButton = Button(fragment.activity) // Button shows the app name
                    val bitmap = BitmapFactory.decodeResource(resources, buttonImage)
                    val bitmapDrawable = BitmapDrawable(resources, bitmap)
                    // At scale 80 the icon is 24 x 20.8 dp, the padding is 12dp, the text is 20dp
                    // and the row is 48dp high.
                    bitmapDrawable.setBounds(0, 0, utils.floatDpToPx(context, 30f * multipleButtonsScale / 100f), utils.floatDpToPx(context, 26f * multipleButtonsScale / 100f))
                    thisButton.setCompoundDrawables(bitmapDrawable, null, null, null)
                    thisButton.compoundDrawablePadding = utils.floatDpToPx(context, 15f * multipleButtonsScale / 100f)
                    thisButton.setBackgroundColor(Color.TRANSPARENT)
                    thisButton.gravity = Gravity.FILL_HORIZONTAL
                    thisButton.ellipsize = TextUtils.TruncateAt.MIDDLE
                    thisButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPx(context, 25f * multipleButtonsScale / 100f).toFloat())
                    thisButton.text = appNameGet
                    thisButton.setLines(1)
                    utils.setSizeKeepingPosition(thisButton, ViewGroup.LayoutParams.WRAP_CONTENT, utils.floatDpToPx(context, 60f * multipleButtonsScale / 100f))
                    if (enabled)
                    {
                        // The listener passes the clicked button, and openAppAtButton turns it
                        // back into an index with buttons.indexOf.
                        thisButton.setOnClickListener(View.OnClickListener { openAppAtButton(it as Button) })
                    }
                }
                else
                {
                    thisButton = ImageButton(context)
                    thisButton.setBackgroundColor(Color.TRANSPARENT)
                    thisButton.setPadding(0, 0, 0, 0)
                    if (resizeableImage)
                    {
                        // A BitmapDrawable with CENTER_INSIDE scales with the button's bounds. The
                        // other branch uses CENTER, which keeps the image at its own size.
                        val bitmap = BitmapFactory.decodeResource(App.instance.resources, buttonImage)
                        val bitmapDrawable = BitmapDrawable(App.instance.resources, bitmap)
                        thisButton.setImageDrawable(bitmapDrawable)
                        thisButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    }
                    else
                    {
                        thisButton.setImageResource(buttonImage)
                        thisButton.scaleType = ImageView.ScaleType.CENTER
                    }
                    if (fragment !is SetListFragment)
                    {
                        // on other screens, 42 x 48
                        utils.setSizeKeepingPosition(thisButton, utils.dpToPx(context, 42), utils.dpToPx(context, 48))
                    }
                    else if (App.instance.mainView.isLargeScreen())
                    {
                        // set list on large screens, 55.2 x 48
                        utils.setSizeKeepingPosition(thisButton, utils.doubleDpToPx(context, 55.2), utils.dpToPx(context, 48))
                    }
                    else
                    {
                        // set list on other screens, 41.4 x 36
                        utils.setSizeKeepingPosition(thisButton, utils.doubleDpToPx(context, 41.4), utils.dpToPx(context, 36))
                    }
                    if (enabled)
                    {
                        // A tap opens the current app. A long press shows the picker, and
                        // returning true marks the long press as handled.
                        thisButton.setOnClickListener { v -> openApp(v) }
                        thisButton.setOnLongClickListener { v ->
                            showAppPicker(v)
                            true
                        }
                    }
                }
                buttons.add(thisButton)
                innerView.addView(thisButton)
            }
        }

        // set button tint color
        val getDefaultTint: Int = if (enabled)
        {
            // The tint is read from App.instance.pitchTextColumn for every enabled case except a
            // single button on MainScreen, which reads App.instance.songsPerSet. Disabled controls
            // read App.instance.paginationIndex.
            if (fragment !is MainScreen || multipleButtons)
            {
                App.instance.pitchTextColumn
            }
            else
            {
                App.instance.songsPerSet
            }
        }
        else
        {
            App.instance.paginationIndex // disabled
        }
        // Assigning through the property runs its setter, so every button created above is tinted
        // now.
        buttonTintColor = getDefaultTint
        // The first size comes from the first button's current size, and multiple mode adds 6px
        // per button. setLayoutParams later replaces it with the laid-out size.
        if (multipleButtons && buttons.size > 0)
        {
            utils.setSizeKeepingPosition(this, (buttons[0].width + 6) * numberToCreate, buttons[0].height)
        }
        else
        {
            utils.setSizeKeepingPosition(this, buttons[0].width, buttons[0].height)
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------
    // Open App
    // ------------------------------------------------------------------------------------------------------------------------------------------

    fun openAdditionalApp(appId: String)
    {
        // Unknown ids and disabled controls are ignored before anything is recorded or changed.
        if (!enabled || !apps.contains(appId))
        {
            return
        }
        // The event is recorded with the app id, so playback can call this method again with the
        // same id.
        automationButton?.let {
            if (it.automationIsRecording)
            {
                it.recordEvent("openAdditionalApp", appId)
            }
        }

        // update control appearances
        clearButtonSelection(currentApp)
        // The old button is cleared while currentApp still holds the previous index.
        currentApp = apps.indexOf(appId)

        // launch app
        launchApp(null, true)

        // select button in this view only
        if (multipleButtons)
        {
            // selectApp clears currentApp again, which is now the new index, and then scrolls that
            // button into view.
            selectApp(currentApp)
        }

        // select button in other view, if other view exists
        val mainScreen = fragment as? MainScreen ?: return
        // Only MainScreen has a paired view. A single button updates appButton2, a button list
        // updates appButton, and both receive the same index.
        if (!multipleButtons)
        {
            mainScreen.appButton2?.selectApp(currentApp)
        }
        else
        {
            mainScreen.appButton?.selectApp(currentApp)
        }
    }

    fun openAdditionalAppByIndex(number: Int)
    {
        // getOrNull also ignores negative numbers, such as the -1 from indexOf for a button not in
        // buttons.
        val appToOpen = apps.getOrNull(number) ?: return
        openAdditionalApp(appToOpen)
    }

    /**
     * The current app opens without changing the selection, and the recorded event has an empty
     * argument.
     */
    fun openApp(sender: Any?)
    {
        if (!enabled)
        {
            return
        }
        automationButton?.let {
            if (it.automationIsRecording)
            {
                it.recordEvent("openApp", "")
            }
        }

        // launch app
        launchApp(sender, false)
    }

    fun launchApp(sender: Any?, isPicker: Boolean)
    {
        // The package comes from the database record of apps[currentApp]. If
        // getLaunchIntentForPackage throws, the error is logged and nothing starts. A null intent,
        // meaning there is no launchable activity, does nothing either.
        val appId = apps.getOrNull(currentApp) ?: return
        val appPackageName = App.instance.database.getRecordField(BandDataStore.TableName.apps, appId, "package")
        val pm = App.instance.packageManager
        var intent: Intent? = null
        try
        {
            intent = pm.getLaunchIntentForPackage(appPackageName)
        }
        catch (e: Exception)
        {
            Log.d("openApp", "error creating intent for package $appPackageName")
            return
        }
        if (intent != null)
        {
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            App.instance.startActivity(intent)
        }
    }

    fun openAppAtButton(sender: Button)
    {
        openAdditionalAppByIndex(buttons.indexOf(sender))
    }

    /**
     * Entries follow the order of apps, so the index chosen in the popup goes straight to
     * openAdditionalAppByIndex. currentApp is passed as the item shown selected.
     */
    fun showAppPicker(sender: View)
    {
        val entries = ArrayList<String>()
        for (app in apps)
        {
            entries.add(App.instance.database.getRecordField(BandDataStore.TableName.apps, app, "name"))
        }
        val title = context.getString(TextHelper.localizeHeading(context, R.string.APPS))
        fragment.showSimplePopupMenu("appButton", title, entries, currentApp,
                ::openAdditionalAppByIndex, this, sender)
    }

    fun onSelectionChanged(tag: Int)
    {
    }

    /**
     * The button goes back to the normal tint and an empty tag. In single mode the index is
     * ignored and button 0 is used, and an index outside buttons returns without change.
     */
    fun clearButtonSelection(tag: Int)
    {
        val buttonNumber = if (!multipleButtons) 0 else tag // if single button, it's always button 0
        val button = buttons.getOrNull(buttonNumber) ?: return

        // set button tint color to text color
        if (multipleButtons)
        {
            (button as Button).compoundDrawables[0].setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
        }
        else
        {
            if (resizeableImage && enabled)
            {
                utils.tintImageView(context, button as ImageButton, buttonTintColor)
            }
            else
            {
                (button as ImageButton).setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP) // change image
            }
        }

        // reset tag to default
        button.tag = ""
    }

    /**
     * In multiple mode, tag must be a valid index into buttons, because buttons[tag] is read for
     * scrolling. In single mode only currentApp changes.
     */
    fun selectApp(tag: Int)
    {
        // in multipleButtons mode, clear the old button and scroll to make the new one visible
        if (multipleButtons)
        {
            clearButtonSelection(currentApp)
            onSelectionChanged(tag)

            // scroll button into view, unless an automation is being recorded
            if (automationButton?.automationIsRecording != true)
            {
                if (multipleButtonsHorizontal)
                {
                    horizontalScrollView.smoothScrollTo(buttons[tag].left, 0)
                }
                else
                {
                    verticalScrollView.smoothScrollTo(0, buttons[tag].top)
                }
            }
        }
        currentApp = tag // button index
    }

    /**
     * Each new set of layout params resizes both scroll views to match and lays the buttons out
     * again, so the real layout happens here and not in the constructor.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams)
    {
        super.setLayoutParams(params)
        utils.setSizeKeepingPosition(verticalScrollView, params.width, params.height)
        utils.setSizeKeepingPosition(horizontalScrollView, params.width, params.height)

        if (multipleButtons)
        {
            // get all scaled values at once
            val px34Scaled = utils.floatDpToPx(context, 34f * multipleButtonsScale / 100f).toFloat()
            val px18Scaled = utils.floatDpToPx(context, 18f * multipleButtonsScale / 100f).toFloat()
            val px25Scaled = utils.floatDpToPx(context, 25f * multipleButtonsScale / 100f).toFloat()
            val px30Scaled = utils.floatDpToPx(context, 30f * multipleButtonsScale / 100f).toFloat()
            val px26Scaled = utils.floatDpToPx(context, 26f * multipleButtonsScale / 100f).toFloat()
            val px12 = utils.dpToPx(context, 12).toFloat()

            // set text sizes
            for (button2 in buttons)
            {
                val button = button2 as Button
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px25Scaled)
            }

            // The row height is the scaled text size plus 34dp, so 59dp at scale 100.
            val buttonHeight = px25Scaled + px34Scaled

            // lay the buttons out in a row when there is no room for more than one, except on large screens narrower than 768dp
            val useHorizontal = params.height < px34Scaled + buttonHeight &&
                    (!App.instance.mainView.isLargeScreen() || (fragment.view?.width ?: 0) >= utils.dpToPx(context, 768))
            if (useHorizontal)
            {
                multipleButtonsHorizontal = true

                // horizontal scroll
                val px360 = utils.dpToPx(context, 360).toFloat()
                var x = 0f
                var parentWidth = 0f

                // width of each button follows its text, up to 360dp
                val defaultPaint = Paint()
                for (button2 in buttons)
                {
                    val button = button2 as Button
                    defaultPaint.textSize = button.textSize
                    defaultPaint.typeface = button.typeface
                    val px15 = utils.dpToPx(context, 15).toFloat()
                    // Width is the icon, 12dp, the measured text times 1.2 plus 15dp, and the
                    // scaled 18dp, capped at 360dp. At density 1 and scale 100, 100px of text
                    // gives 30 + 12 + 120 + 15 + 18 = 195px.
                    val buttonWidth = (px30Scaled + px12 + (defaultPaint.measureText(button.text, 0, button.text.length) * 1.2f + px15) + px18Scaled).coerceAtMost(px360)

                    // position and size
                    utils.setRelativeBounds(button, x.roundToInt(), 0f.roundToInt(), buttonWidth.roundToInt(), buttonHeight.roundToInt())
                    x += buttonWidth
                    parentWidth += buttonWidth
                }
                // innerView takes the total row width, so the horizontal scroller can move past
                // the visible width.
                utils.setSizeKeepingPosition(innerView, parentWidth.roundToInt(), params.height)
            }
            else
            {
                multipleButtonsHorizontal = false

                // vertical scroll
                var y = 0f
                var parentHeight = 0f
                for (button in buttons)
                {
                    // Each row fills the full width of the view.
                    utils.setRelativeBounds(button, 0f.roundToInt(), y.roundToInt(), params.width, buttonHeight.roundToInt())
                    // This advances by buttonHeight, so the buttons stack correctly even before
                    // the first layout pass.
                    y += buttonHeight
                    parentHeight += buttonHeight
                }

                // resize inner view
                utils.setSizeKeepingPosition(innerView, params.width, parentHeight.roundToInt())
            }

            // give each button its own tinted and sized icon
            for (button in buttons)
            {
                // Each button gets a new drawable with the current buttonTintColor and the scaled
                // bounds, not the buttonImage used in the constructor.
                val bitmap = BitmapFactory.decodeResource(resources, 2131099823)
                val bitmapDrawable = BitmapDrawable(resources, bitmap)
                bitmapDrawable.colorFilter = PorterDuffColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
                bitmapDrawable.setBounds(0, 0, px30Scaled.roundToInt(), px26Scaled.roundToInt())
                (button as Button).setCompoundDrawables(bitmapDrawable, null, null, null)
            }
        }
        else
        {
            // the single button takes the full size of this view
            val button = buttons[0]
            // The single button fills this whole view.
            utils.setRelativeBounds(button, 0, 0, params.width, params.height)
            if (resizeableImage)
            {
                // transparent if the parent has a background or the aspect ratio is moderate, else use a background color
                val moveResizeRotate = parent as? MoveResizeRotate
                val hasBackground = moveResizeRotate?.background != null
                // A 200 x 100 view has a ratio of 2.0, above 1.625, so it gets the
                // App.instance.columnCount background unless the MoveResizeRotate parent has a
                // background. A 100 x 100 view has a ratio of 1.0 and stays transparent. A height
                // of 0 gives an infinite ratio, which also takes the background.
                val widthHeightRatio = params.width / params.height.toDouble()
                if (!(widthHeightRatio > 1.625) && !(widthHeightRatio < 0.615) || hasBackground)
                {
                    button.setBackgroundColor(Color.TRANSPARENT)
                }
                else
                {
                    button.setBackgroundColor(App.instance.columnCount)
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------
    // End Class
    // ------------------------------------------------------------------------------------------------------------------------------------------
}
