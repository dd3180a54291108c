/*
 * A RelativeLayout that shows a document's markers either as one icon button or as a scrollable
 * list of labelled buttons, one per marker. updateMarkers takes the marker strings, drops blank
 * entries, enables markers only when two or more remain, rebuilds the buttons and picks a tint. It
 * then passes the same list on to the set-list view's marker button. setLayoutParams places the
 * buttons in a row or a column inside the nested scroll views. Taps go through
 * selectAdditionalMarkerByIndex, which pages the documentViewer and, in list mode, moves the
 * highlight through scrollToMarker. Each button's tag records whether it is highlighted
 * ("selected") or not ("").
 */
package com.lanritor.bandhelper.buttons

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout

import app.screens.MainScreen
import app.screens.SetListFragment
import app.table.TableFragment
import app.util.TextHelper
import app.util.utils

import app.base.ImportPickerFragment

import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.subclasses.ALHorizontalScrollView
import com.lanritor.bandhelper.subclasses.ALScrollView
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

import kotlin.math.roundToInt

/**
 * multipleButtons chooses between a list of text Buttons and a single ImageButton.
 * multipleButtonsScale is a percentage that every list-mode size below is multiplied by.
 */
class MarkerButton(fragment: ImportPickerFragment, documentViewer: DocumentViewer?, multipleButtons: Boolean, multipleButtonsScale: Int) : RelativeLayout(fragment.context)
{
    var fragment: ImportPickerFragment;
    var documentViewer: DocumentViewer?;
    /**
     * Each entry is a marker string whose label is the text after its first "|". updateMarkers
     * replaces this list.
     */
    var markers = arrayListOf<String>();
    /**
     * True only after updateMarkers has kept at least two non-blank markers. Highlighting, click
     * listeners and scrolling all depend on it.
     */
    @JvmField var markersEnabled = false;
    var currentMarker = 0;
    /**
     * When non-empty, updateMarkers asks a TableFragment owner to refresh its table after
     * rebuilding in list mode.
     */
    var cellId: String? = null;
    var multipleButtons = false;
    var multipleButtonsScale = 0;
    /**
     * Set by each list-mode layout pass; scrollToMarker reads it to decide which scroll view to
     * move.
     */
    var multipleButtonsHorizontal = false;
    var automationButton: AutomationButton? = null;
    var resizeableImage = false;
    /**
     * The setter tints every current button before storing the value. In list mode it tints the
     * left compound drawable and the text; in single mode it tints the ImageButton. It does not
     * change the tags, so a highlighted button loses its highlight colour but keeps the "selected"
     * tag.
     */
    var buttonTintColor: Int = 0
        set(value)
        {
            for (button in buttons)
            {
                if (multipleButtons)
                {
                    val buttonCast = button as Button;
                    // compoundDrawables[0] is the left drawable, the marker icon set in
                    // updateMarkers and setLayoutParams.
                    buttonCast.compoundDrawables[0].setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                    buttonCast.setTextColor(value);
                }
                else
                {
                    if (resizeableImage && markersEnabled)
                    {
                        utils.tintImageView(context, button as ImageButton, value) ;
                    }
                    else
                    {
                        (button as ImageButton).setColorFilter(value, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }

            field = value;
        }

    /**
     * The buttons live in innerView, which sits inside the horizontal scroll view, which in turn
     * sits inside the vertical one. The layout can therefore scroll whichever way setLayoutParams
     * arranges the buttons.
     */
    var verticalScrollView = ALScrollView(fragment.activity)
    var horizontalScrollView = ALHorizontalScrollView(fragment.activity)
    var innerView = RelativeLayout(fragment.activity)
    var imageResource = R.drawable.file_multiselection_ic_marker
    /**
     * Replaced as a whole by updateMarkers. In list mode, button i stands for markers[i]; single
     * mode holds at most one button.
     */
    var buttons = arrayListOf<View>()

    init
    {
        this.fragment = fragment;
        this.documentViewer = documentViewer;
        this.multipleButtons = multipleButtons;
        // A zero or negative scale falls back to 80.
        this.multipleButtonsScale = if (multipleButtonsScale > 0) multipleButtonsScale else 80;

        addView(verticalScrollView);
        verticalScrollView.addView(horizontalScrollView);
        horizontalScrollView.addView(innerView);
        verticalScrollView.isVerticalScrollBarEnabled = false;
        horizontalScrollView.isHorizontalScrollBarEnabled = false;
    }

    /**
     * The per-button size multiplied by the button count. The dp values use integer division, so a
     * scale of 80 gives 27 + 20 = 47 dp per button, and three buttons give 141 dp worth of pixels.
     */
    val totalWidth: Double get()
    {
        return ((utils.dpToPxDouble(context, multipleButtonsScale * 34 / 100) + utils.dpToPxDouble(context, multipleButtonsScale * 25 / 100)) * buttons.size.toDouble());
    }

    /**
     * The pipe is escaped because split takes a regex here. "3|Chorus" gives "Chorus", "a|b|c"
     * gives "b", and "Intro" with no pipe gives "".
     */
    fun markerLabel(marker: String): String
    {
        val components = marker.split("\\|".toRegex()).toTypedArray()

        return if (components.size > 1) components[1] else "";
    }

    fun showMarkerMenu(sender: View)
    {
        // Labels are built in marker order, so the index the menu reports is a marker index and
        // can go straight into selectAdditionalMarkerByIndex.
        var menuItems = arrayListOf<String>();
        for (marker in markers)
        {
            menuItems.add(markerLabel(marker));
        }

        fragment.showPopupMenu("markerButton", context.getString(TextHelper.localizeHeading(context, R.string.MARKERS)),
            menuItems, currentMarker, arrayListOf(), true, this::selectAdditionalMarkerByIndex, this, sender);
    }

    fun selectMarkerForButton(sender: Any?)
    {
        // indexOf returns -1 for a view that is not in buttons, and the range check in
        // selectAdditionalMarkerByIndex then ignores it.
        selectAdditionalMarkerByIndex(buttons.indexOf(sender));
    }

    fun reselectCurrentMarker(sender: Any?)
    {
        // In single mode a tap jumps back to the marker already current.
        selectAdditionalMarkerByIndex(currentMarker);
    }

    fun selectAdditionalMarkerByIndex(index: Int)
    {
        // Out-of-range indices, including -1 and any index when markers is empty, do nothing.
        if (index <= markers.size - 1 && index >= 0)
        {
            // The first argument is an offset from the viewer's pageIndex, which counts as 0 when
            // null. For example, pageIndex 2 and index 5 give an offset of 3.
            documentViewer?.scrollToPage(index - (documentViewer?.pageIndex?: 0), true, false, true);

            // The highlight must be cleared before currentMarker is overwritten, because
            // afterwards the old index is lost.
            clearButtonHighlight(currentMarker);

            currentMarker = index;
            if (multipleButtons)
            {
                // Only list mode scrolls and highlights. In single mode the one button stays as it
                // is.
                scrollToMarker(index);
            }

            // Mirrors the new position onto the marker button of the set-list view owned by the
            // hosting screen, if that view has one.
            val main = fragment as? MainScreen;
            val setList = fragment as? SetListFragment;

            if (main != null)
            {
                if (main.setListViewSongs.markerButton != null)
                {
                    main.setListViewSongs.markerButton?.scrollToMarker(currentMarker);
                }
            }
            else if (setList != null && setList.setListView.markerButton != null)
            {
                setList.setListView.markerButton?.scrollToMarker(currentMarker);
            }
        }
    }

    /**
     * In single mode every index maps to button 0. A tag of "" means the button is already
     * unhighlighted, so repeated calls skip the work.
     */
    fun clearButtonHighlight(index: Int)
    {
        var index = index;
        if (!multipleButtons)
        {
            index = 0;
        }

        val selectedButton = buttons.getOrNull(index);
        if (selectedButton == null) return;
        if (selectedButton.tag == "") return;

        if (multipleButtons)
        {
            (selectedButton as Button).compoundDrawables[0].setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP);
        }
        else if (resizeableImage && markersEnabled)
        {
            utils.tintImageView(context, selectedButton as ImageButton, buttonTintColor) ;
        }
        else
        {
            (selectedButton as ImageButton).setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP);
        }
        selectedButton.tag = "";
    }

    /**
     * Does nothing while markers are disabled. It uses App.instance.presetCount as the highlight
     * colour, and the "selected" tag stops a second tinting of the same button.
     */
    fun highlightButton(index: Int)
    {
        if (!markersEnabled) return;

        var index = index;
        if (!multipleButtons)
        {
            index = 0;
        }

        val selectedButton = buttons.getOrNull(index);
        if (selectedButton == null) return;
        if (selectedButton.tag == "selected") return;

        if (multipleButtons)
        {
            (selectedButton as Button).compoundDrawables[0].setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP);
        }
        else if (resizeableImage && markersEnabled)
        {
            utils.tintImageView(context, selectedButton as ImageButton, App.instance.presetCount);
        }
        else
        {
            (selectedButton as ImageButton).setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP);
        }
        selectedButton.tag = "selected";
    }

    /**
     * The same per-button value that totalWidth multiplies by the button count.
     */
    val buttonWidth: Double get()
    {
        return utils.dpToPxDouble(context, multipleButtonsScale * 34 / 100) + utils.dpToPxDouble(context, multipleButtonsScale * 25 / 100);
    }

    fun scrollToMarker(index: Int)
    {
        // In single mode only currentMarker changes. Here index must be a valid button index,
        // because buttons[index] is read directly.
        if (multipleButtons && markersEnabled)
        {
            // Clearing before highlighting means that, for the same index, the tag is reset and
            // the highlight is then applied again.
            clearButtonHighlight(currentMarker);
            highlightButton(index);

            // Don't scroll if we are recording an automation.
            val automationButton = this.automationButton;
            if (automationButton == null || !automationButton.automationIsRecording)
            {
                if (multipleButtonsHorizontal)
                {
                    // Scrolls so the button's left (or top, in a column) edge lines up with the
                    // scroll origin.
                    horizontalScrollView.smoothScrollTo(buttons[index].left, 0);
                }
                else
                {
                    verticalScrollView.smoothScrollTo(0, buttons[index].top);
                }
            }
        }
        // Updated even when the block above was skipped, so single mode and disabled markers still
        // track the position.
        currentMarker = index;
    }

    fun updateMarkers(markers: ArrayList<String>)
    {
        // The caller's list object is kept, not copied, so the blank-line removals and the clear
        // below change the caller's list as well.
        this.markers = markers;
        currentMarker = 0;

        // Look for blank lines and remove them.
        var blankLines = arrayListOf<Int>();
        for ((index, marker) in this.markers.withIndex())
        {
            if (marker == "")
            {
                blankLines.add(index);
            }
        }
        // Indices are collected first and then removed from the highest down, so no removal shifts
        // a later index. For blanks at 1 and 3, index 3 goes first, then index 1.
        for (i in blankLines.indices.reversed())
        {
            this.markers.removeAt(blankLines[i]);
        }

        // If there are no markers, or just one (because for one marker there's no point in
        // displaying the button), clear the markers so there's never any array of one marker.
        if (this.markers.count() <= 1)
        {
            this.markers.clear();
            markersEnabled = false;
        }
        else
        {
            markersEnabled = true;
        }

        if (multipleButtons)
        {
            // Scrolling is switched off when there are no markers to show.
            horizontalScrollView.scrollEnabled = markersEnabled;
            verticalScrollView.scrollEnabled = markersEnabled;
        }

        for (button in this.buttons)
        {
            // Old buttons are detached before the list is replaced, so innerView only ever holds
            // the current set.
            utils.removeFromParent(button);
        }

        // List mode makes one button per marker, or three unlabelled placeholders when markers is
        // empty; single mode always makes one. For example, a single marker is cleared above, so
        // list mode then shows three placeholders.
        val buttonNumbers = if (multipleButtons) { if (this.markers.count() > 0) this.markers.count() else 3 } else { 1 };
        this.buttons = ArrayList();

        // A SetListFragment without markers gets no buttons at all, while other fragments still
        // get the placeholders.
        if ((fragment !is SetListFragment || markersEnabled) && buttonNumbers > 0)
        {
            for (i in 0 until buttonNumbers)
            {
                val label = if (multipleButtons && this.markers.count() > i) markerLabel(this.markers[i]) else "";
                var button: View;

                if (multipleButtons)
                {
                    button = Button(fragment.activity);
                    val bitmap = BitmapFactory.decodeResource(resources, imageResource)
                    val bitmapDrawable = BitmapDrawable(resources, bitmap)
                    // The icon is 26% by 20% of the scale; at 80 that is 20.8 by 16 dp.
                    // setLayoutParams later replaces it with a resized drawable.
                    bitmapDrawable.setBounds(0, 0,
                        utils.floatDpToPx(context, 26.0F*multipleButtonsScale/100),
                        utils.floatDpToPx(context, 20.0F*multipleButtonsScale/100))
                    button.setCompoundDrawables(bitmapDrawable, null, null, null)

                    button.compoundDrawablePadding = utils.floatDpToPx(context, 15.0F * multipleButtonsScale / 100)

                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.gravity = Gravity.FILL_HORIZONTAL
                    button.ellipsize = TextUtils.TruncateAt.MIDDLE;
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPx(context, 25.0F * multipleButtonsScale / 100).toFloat())
                    button.text = label;
                    button.setLines(1);

                    // Width wraps the label, and height is 60% of the scale.
                    utils.setSizeKeepingPosition(button, ViewGroup.LayoutParams.WRAP_CONTENT,
                        utils.floatDpToPx(context, 60.0F * multipleButtonsScale / 100))

                    if (markersEnabled)
                    {
                        button.setOnClickListener { selectMarkerForButton(it as Button) };
                    }
                }
                else
                {
                    button = ImageButton(context);
                    button.setBackgroundColor(Color.TRANSPARENT);
                    button.setPadding(0, 0, 0, 0)

                    // The resizeable image is a bitmap drawn with CENTER_INSIDE, so it shrinks to
                    // fit the button. The other case draws the resource at its own size with
                    // CENTER.
                    if (resizeableImage)
                    {
                        val bitmap = BitmapFactory.decodeResource(App.instance.resources, imageResource)
                        button.setImageDrawable(BitmapDrawable(App.instance.resources, bitmap))
                        button.scaleType = ImageView.ScaleType.CENTER_INSIDE;
                    }
                    else
                    {
                        button.setImageResource(imageResource);
                        button.scaleType = ImageView.ScaleType.CENTER;
                    }

                    // Set-list buttons are 55.2 by 48 dp in the wide layout and 41.4 by 36 dp
                    // otherwise. Other fragments use 42 by 48 dp.
                    if (fragment is SetListFragment)
                    {
                        if (App.instance.mainView.isWideLayout)
                        {
                            utils.setSizeKeepingPosition(button, utils.doubleDpToPx(context, 55.2), utils.dpToPx(context, 48));
                        }
                        else
                        {
                            utils.setSizeKeepingPosition(button, utils.doubleDpToPx(context, 41.4), utils.dpToPx(context, 36));
                        }
                    }
                    else
                    {
                        utils.setSizeKeepingPosition(button, utils.dpToPx(context, 42), utils.dpToPx(context, 48));
                    }
                    if (markersEnabled)
                    {
                        // A tap re-applies the current marker, and a long press opens the marker
                        // menu; returning true consumes the long press.
                        button.setOnClickListener { reselectCurrentMarker(it) };
                        button.setOnLongClickListener { view ->
                            showMarkerMenu(view)
                            true;
                        }
                    }
                }
                // "" is the unhighlighted state that clearButtonHighlight and highlightButton test
                // against.
                button.setTag("");

                buttons.add(button);
                innerView.addView(button);
            }
        }

        // The tint is set only after the new buttons exist, because the setter applies it to
        // everything in buttons. Each case takes its colour from a different App.instance value.
        if (markersEnabled)
        {
            if (fragment is MainScreen && !multipleButtons)
            {
                // This line sets the color of the icon.
                buttonTintColor = App.instance.songsPerSet
            }
            else
            {
                buttonTintColor = App.instance.pitchTextColumn
            }
        }
        else
        {
            buttonTintColor = App.instance.paginationIndex;
        }

        if (multipleButtons)
        {
            if (fragment is SetListFragment)
            {
                // For a SetListFragment the second dimension comes from totalWidth, so it grows
                // with the button count. Other fragments keep their current width and height.
                utils.setSizeKeepingPosition(this, width, totalWidth.roundToInt());
            }
            else
            {
                utils.setSizeKeepingPosition(this, width, height);
            }

            if (!cellId.isNullOrEmpty())
            {
                // The markers have probably changed (and thus the number of buttons), so refresh the cell here.
                (fragment as? TableFragment)?.refreshTable(false);
            }
        }
        else
        {
            // Single mode takes the size of button 0, as measured at this moment. With no button,
            // the size is left unchanged.
            buttons.getOrNull(0)?.let { utils.setSizeKeepingPosition(this, it.width, it.height) };
        }

        val main = fragment as? MainScreen;
        val setList = fragment as? SetListFragment;

        if (main != null)
        {
            if (main.setListViewSongs.markerButton != null)
            {
                // == compares list contents, so the update stops once the other button already
                // holds an equal list. The call below hands it this same list object.
                if (main.setListViewSongs.markerButton?.markers != null && main.setListViewSongs.markerButton?.markers == this.markers) return;
                main.setListViewSongs.markerButton?.updateMarkers(this.markers);
            }
        }
        else if (setList != null && setList.setListView.markerButton != null)
        {
            if (setList.setListView.markerButton?.markers != null && setList.setListView.markerButton?.markers == this.markers) return;
            setList.setListView.markerButton?.updateMarkers(this.markers);
        }
    }

    /**
     * Runs on every layout-params change. It sizes both scroll views to the new frame and then
     * lays the buttons out again.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams)
    {
        super.setLayoutParams(params);

        utils.setSizeKeepingPosition(verticalScrollView, params.width, params.height);
        utils.setSizeKeepingPosition(horizontalScrollView, params.width, params.height);

        if (multipleButtons)
        {
            // All sizes scale with multipleButtonsScale. At 100 they are 34, 18, 25, 30 and 26 dp;
            // the left margin stays at a fixed 12 dp.
            val tiSize = utils.floatDpToPx(context, 34.0F*multipleButtonsScale/100).toFloat();
            val tiTextMargin = utils.floatDpToPx(context, 18.0F*multipleButtonsScale/100).toFloat();
            val subtitleTopSpacing = utils.floatDpToPx(context, 25.0F*multipleButtonsScale/100).toFloat();
            val imageSpacing = utils.floatDpToPx(context, 30.0F*multipleButtonsScale/100).toFloat();
            val heightOfFrame = utils.floatDpToPx(context, 26.0F*multipleButtonsScale/100).toFloat();
            val imageLeftMargin = utils.dpToPx(context, 12).toFloat()

            for (button in buttons)
            {
                (button as Button).setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPx(context, 25.0F*multipleButtonsScale/100).toFloat())
            }

            // At scale 100 this is 25 + 34 = 59 dp per button.
            val buttonHeight = subtitleTopSpacing + tiSize;

            // Lay the buttons out in a row when the frame is too short for a column, unless a wide layout has a narrow view.
            if (params.height.toFloat() < tiSize + buttonHeight && (!App.instance.mainView.isWideLayout || (fragment.view?.width?: 0) >= utils.dpToPx(context, 768)))
            {
                // With scale 100 the threshold is 34 + 59 = 93 dp, so a frame shorter than that
                // gets a row unless the wide-layout condition blocks it.
                multipleButtonsHorizontal = true;

                val maxWidth = utils.dpToPx(context, 360).toFloat();
                val sizingLabel = Paint();
                var width = 0.0F;
                var totalWidth = 0.0F;

                for (button in buttons)
                {
                    sizingLabel.textSize = (button as Button).textSize;
                    sizingLabel.typeface = button.typeface;

                    // Icon spacing, left margin, 15 dp, the measured text width enlarged by 20%,
                    // and the text margin, capped at 360 dp.
                    var newWidth = imageSpacing + imageLeftMargin + (utils.dpToPx(context, 15).toFloat() + (sizingLabel.measureText(button.text, 0, button.text.length)*1.2F)) + tiTextMargin;
                    newWidth = newWidth.coerceAtMost(maxWidth);
                    utils.setRelativeBounds(button,
                        width.roundToInt(),
                        0.0F.roundToInt(),
                        newWidth.roundToInt(),
                        buttonHeight.roundToInt());

                    // width serves as the next button's x offset, and totalWidth is the same
                    // running sum used to size innerView.
                    width += newWidth;
                    totalWidth += newWidth;
                }

                // innerView spans every button, so the horizontal scroll view can reach the last
                // one.
                utils.setSizeKeepingPosition(innerView, totalWidth.roundToInt(), params.height);
            }
            else
            {
                multipleButtonsHorizontal = false;

                var height = 0.0F;
                var totalHeight = 0.0F;

                for (button in buttons)
                {
                    // In a column, each button spans the full frame width and starts buttonHeight
                    // below the previous one.
                    utils.setRelativeBounds(button,
                        0.0F.roundToInt(),
                        (0.0F + height).roundToInt(),
                        params.width.toFloat().roundToInt(),
                        buttonHeight.roundToInt());

                    height += buttonHeight;
                    totalHeight += buttonHeight;
                }

                utils.setSizeKeepingPosition(innerView, params.width, totalHeight.roundToInt());
            }

            // Recreate the marker icons with the current tint color.
            for (button in buttons)
            {
                // The drawable is rebuilt at imageSpacing by heightOfFrame with the current tint
                // as its colour filter. This replaces the 26% by 20% icon set in updateMarkers.
                val bitmap = BitmapFactory.decodeResource(resources, imageResource)
                val bitmapDrawable = BitmapDrawable(resources, bitmap)
                bitmapDrawable.colorFilter = PorterDuffColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP);
                bitmapDrawable.setBounds(0, 0, imageSpacing.roundToInt(), heightOfFrame.roundToInt());
                (button as Button).setCompoundDrawables(bitmapDrawable, null, null, null)
            }
        }
        else
        {
            // Single mode with no button, such as a set list without markers, has nothing to lay
            // out.
            val button = buttons.getOrNull(0) ?: return
            utils.setRelativeBounds(button,
                0,
                0,
                params.width,
                params.height);

            if (resizeableImage)
            {
                // Accent mode means the parent is a MoveResizeRotate that already draws a
                // background.
                val parentPlate = parent as? MoveResizeRotate;
                val accentMode = parentPlate?.background != null;

                // Change background color if the button is very wide or very tall.
                if ((params.width.toDouble() / params.height.toDouble() > 1.625) || (params.width.toDouble() / params.height.toDouble() < 0.615))
                {
                    if (!accentMode)
                    {
                        // The fill colour comes from App.instance.columnCount; in accent mode the
                        // parent's background shows through instead.
                        button.setBackgroundColor(App.instance.columnCount);
                    }
                    else
                    {
                        button.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                else
                {
                    button.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }
}
