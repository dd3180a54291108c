/*
 * Lays out the rows of a button-decorated table list. It installs a cell adapter over the
 * flattened table data. For each list-item row it places the item's icon buttons in a strip
 * measured from the right edge and stacks the item's wider multi-button panels in a second box.
 * getCellHeight adds the height of every panel to be stacked. getView empties a recycled row,
 * measures it with getCellHeight, then positions and attaches the buttons using slot indexes and
 * sizes read from the host, which it casts to ButtonTableFragment. Each panel's size comes in a
 * narrow and a wide form, chosen by whether the host view is narrower than 768 dp.
 */
package app.table

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.TextView
import app.screens.SetListFragment
import app.util.ViewUtils.Companion.dpToPx
import app.util.ViewUtils.Companion.dpToPxDouble
import app.util.ViewUtils.Companion.removeAllChildren
import app.util.ViewUtils.Companion.removeFromParent
import app.util.ViewUtils.Companion.setLinearBounds
import app.util.ViewUtils.Companion.setRelativeBounds
import app.util.ViewUtils.Companion.setSizeKeepingPosition
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.ListItem
import com.lanritor.bandhelper.superclasses.ListItem.ItemType
import kotlin.math.roundToInt

/**
 * Rows for plain, navigation and selection items use a dedicated buttons layout; every other row
 * comes from the parent adapter's cells.
 */
class ButtonTableList(parent: TableFragment) : TableListFragment(parent) {

    /**
     * The base class takes the data first because the adapter below is built from flatTableData
     * read after that call. The adapter is created only on the first call, and later calls keep
     * the existing one.
     */
    override fun setTableData(tableData: ArrayList<SectionData>) {
        super.setTableData(tableData)
        if (adapter == null) {
            // ArrayList(...) makes a shallow copy, so later replacement of the fragment's
            // flattened list does not reach this adapter.
            val cellAdapter = ButtonCellAdapter(this, R.layout.table_cell, ArrayList(this@ButtonTableList.flatTableData))
            adapter = cellAdapter
            attachCellAdapter(cellAdapter)
        }
    }

    /**
     * The owning list reaches CellAdapter both as the enclosing instance and as an explicit
     * constructor argument.
     */
    inner class ButtonCellAdapter internal constructor(
        buttonTableList: ButtonTableList,
        layoutRes: Int,
        flatTableData: ArrayList<Any>
    ) :
        CellAdapter(buttonTableList, layoutRes, flatTableData) {


        /**
         * Starts from the base height and adds extra height only for a ListItem shown in a
         * SetListFragment whose filter equals the item's filter. It adds the height of each
         * multi-button panel that has no parent yet. Hosts under 768 dp use each panel's full
         * stacked extent, wider hosts a single row's size. Example with padding 20: a document
         * panel of 100 adds 100 + 10 + 10, then a recording panel of 50 adds 50 + 10, so the row
         * is 180 over the base.
         */
        override fun getCellHeight(cellData: Any): Int {
            var cellHeight = super.getCellHeight(cellData)
            if (cellData !is ListItem)
                return cellHeight

            // Falls back to 1024 when the host is not a SetListFragment or its view does not exist
            // yet.
            val tWidth = if (tableHost is SetListFragment) tableHost.view?.width?.toFloat() ?: 1024f else 1024f
            var hasDetails = false
            // getView applies the same filter comparison before it stacks the panels, so both
            // methods agree on which rows carry panels.
            if (tableHost is SetListFragment && cellData.filter == tableHost.filter) {
                val multipleDocumentButton = cellData.multipleDocumentButton
                // A panel that still has a parent is skipped, so order matters in getView: it
                // empties the panel box before it calls this method.
                if (multipleDocumentButton != null && multipleDocumentButton.parent == null) {
                    // totalWidth and itemWidth serve as the panel's height in the vertical stack,
                    // and getView sizes the panel with the same pair.
                    val buttonHeight = if (tWidth < dpToPx(tableHost.getActivity(), 768)) multipleDocumentButton.totalWidth else multipleDocumentButton.itemWidth
                    hasDetails = true
                    // The document panel is always first when present, so it adds half the padding
                    // above and half below.
                    cellHeight += buttonHeight.toInt() +
                            tableHost.padding / 2 + tableHost.padding / 2
                }
                val multipleRecordingButton = cellData.multipleRecordingButton
                if (multipleRecordingButton != null && multipleRecordingButton.parent == null) {
                    cellHeight += (if (tWidth < dpToPx(tableHost.getActivity(), 768)) multipleRecordingButton.getButtonsWidth() else multipleRecordingButton.calculateButtonsExtent()).toInt()
                    // hasDetails makes sure the top half-padding is added once, by whichever panel
                    // comes first, while each panel still adds its own bottom half-padding.
                    if (!hasDetails) {
                        cellHeight += tableHost.padding / 2
                        hasDetails = true
                    }
                    cellHeight += tableHost.padding / 2
                }
                val multipleMidiButton = cellData.multipleMidiButton
                if (multipleMidiButton != null && multipleMidiButton.parent == null) {
                    cellHeight += (if (tWidth < dpToPx(tableHost.getActivity(), 768)) multipleMidiButton.getTotalButtonWidth() else multipleMidiButton.getSingleButtonWidth()).toInt()
                    if (!hasDetails) {
                        cellHeight += tableHost.padding / 2
                        hasDetails = true
                    }
                    cellHeight += tableHost.padding / 2
                }
                val markerButton = cellData.markerButton
                if (markerButton != null && markerButton.parent == null) {
                    cellHeight += (if (tWidth < dpToPx(tableHost.getActivity(), 768)) markerButton.totalWidth else markerButton.buttonWidth).toInt()
                    // A marker panel with no buttons adds only its measured size and no padding.
                    if (markerButton.buttons.size > 0) {
                        if (!hasDetails) {
                            cellHeight += tableHost.padding / 2
                        }
                        cellHeight += tableHost.padding / 2
                    }
                }
            }
            return cellHeight
        }

        /**
         * The base adapter binds the row first. For button rows only, this method then sizes the
         * label and the icon box, clears children left by a recycled view, sets the row height
         * from getCellHeight and attaches every button the item carries. Icon buttons go into the
         * icon box at offsets counted back from its right edge. Panels stack from top to bottom in
         * the multiple-buttons box.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The base getView uses position as the row index; after that call it is reused as the
            // x coordinate of each icon button.
            var position = position
            var isListItem = false
            // A position outside the items list yields a fresh placeholder item instead of
            // throwing.
            val obj = items.getOrNull(position) ?: ListItem("")
            var convertView = convertView

            // Any other item type, and any non-ListItem, gets a null convertView, so the base
            // adapter supplies its own cell.
            if (obj is ListItem) {
                isListItem = true
                val listItem = obj as ListItem?
                if (listItem!!.itemType == ItemType.plain || listItem.itemType == ItemType.navigation || listItem.itemType == ItemType.selection) {
                    // A recycled view with a different id belongs to another cell type and cannot
                    // be reused for a button row.
                    if (convertView == null || convertView.id != R.id.table_cell_buttons)
                        convertView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.table_cell_buttons, parent, false)
                } else
                    convertView = null
            } else
                convertView = null

            // The view returned here replaces convertView, and every check below uses it rather
            // than the view passed in.
            convertView = super.getView(position, convertView, parent)

            // Cells that the base adapter built with another layout need no button handling.
            if (convertView.id != R.id.table_cell_buttons)
                return convertView

            if (!isListItem)
                return convertView

            // Unlike getCellHeight, this reads the host's width whatever the host's type, and
            // still defaults to 1024 when the view is absent.
            val tWidth = tableHost.view?.width?.toFloat() ?: 1024f

            // Every button row requires a ButtonTableFragment host; the cast throws
            // ClassCastException otherwise.
            val buttonTableFragment = tableHost as ButtonTableFragment
            // Both boxes are looked up as nullable, and each placement below is skipped when its
            // box is missing. The icon box is then given totalHeight as width and the row's
            // cellHeight as height.
            val buttonBox = convertView.findViewById<View>(R.id.buttons) as ViewGroup?
            val multipleButtonBox = convertView.findViewById<View>(R.id.multiple_buttons) as ViewGroup?
            setLinearBounds(buttonBox, 0, 0, buttonTableFragment.totalHeight, tableHost.cellHeight)
            // The label and the detail share the width left after padding and the icon box, e.g.
            // 1080 - 32 - 300 = 748 px.
            val labelWidth = tWidth.roundToInt() - tableHost.padding - buttonTableFragment.totalHeight
            val label = convertView.findViewById<TextView>(R.id.label)
            label?.setWidth(labelWidth)
            val detail = convertView.findViewById<TextView>(R.id.detail)
            detail?.setWidth(labelWidth)
            // Recycled rows still hold the previous item's buttons, so both boxes are emptied
            // before new ones are added.
            removeAllChildren(buttonBox)
            removeAllChildren(multipleButtonBox)
            // The numbered wrapper starts hidden and empty and is shown again only when the item
            // has a layout to put in it.
            val numberedButtonWrapper = convertView.findViewById<View?>(R.id.numbered_button_wrapper) as ViewGroup?
            if (numberedButtonWrapper != null) {
                removeAllChildren(numberedButtonWrapper)
                numberedButtonWrapper.setVisibility(View.GONE)
            }
            // Measured after the boxes are emptied, so panels that were in this row's box count
            // again. The same value sizes the row and the numbered wrapper's content.
            val currentCellHeight = getCellHeight(obj)
            convertView.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, currentCellHeight))


            val buttonWidth = tWidth - tableHost.padding
            // -12 dp in pixels, so every stacked panel starts slightly left of its box's left edge
            // and spans the host width minus padding.
            val buttonLeft = context.run { dpToPxDouble(this, -12) }
            // Running y offset for stacked panels. It starts at half the padding to match the top
            // half-padding that getCellHeight adds.
            var sum = tableHost.padding.toDouble() / 2
            // Tracks the largest distance from the icon box's right edge to the left edge of any
            // placed icon. Zero means no icon was placed, and the final value decides how far the
            // box is shifted.
            var lastButtonLeft: Float = 0f

            // obj is a ListItem here because non-ListItem rows returned earlier, so the !! below
            // cannot fail.
            val listItem = obj as ListItem?
            val moreButton = listItem!!.moreButton
            val documentButton = listItem.documentButton
            // A button listed in the more button's linkedButtons stays out of the strip. The same
            // check guards the recording, MIDI, notes, tempo, pitch and automation buttons, but
            // not the phone, SMS, email, address, app, toggle or select buttons.
            if (documentButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(documentButton)) {
                    // don't add to the list!
                } else if (buttonBox != null) {
                    // x is counted from the box's right edge: slot documentRow lies (rowHeight +
                    // cellPadding) * documentRow back, then one cellPadding to the right. With box
                    // width 400, rowHeight 40, cellPadding 8 and row 2 this gives 400 - 96 + 8 =
                    // 312. buttonBox.width is the width from the last layout pass, not the size
                    // just set, so it is zero before the box is first laid out.
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.documentRow
                    position += buttonTableFragment.cellPadding
                    // Each icon is rowHeight wide and iconSize tall, centred vertically at
                    // (cellHeight - iconSize) / 2.
                    setRelativeBounds(documentButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    // Keeps the farthest-left icon: in the example, 400 - 312 = 88 is stored
                    // unless an earlier icon reached farther.
                    if (position.toFloat() < buttonBox.width - lastButtonLeft) lastButtonLeft = (buttonBox.width - position).toFloat()
                    // addView throws when a view still has a parent, and the same button object
                    // may sit in another recycled row, so it is detached first.
                    removeFromParent(documentButton)
                    buttonBox.addView(documentButton)
                }
            }


            val multipleDocumentButton = listItem.multipleDocumentButton
            // Panels are stacked only when the item's filter equals the host's and the box exists.
            // Unlike getCellHeight, an existing parent does not stop them, because
            // removeFromParent moves them here.
            if (multipleDocumentButton != null && listItem.filter == tableHost.filter && multipleButtonBox != null) {
                // Uses the same narrow or wide size as getCellHeight, which keeps the stacked
                // heights in line with the measured row height.
                val buttonHeight = (if (tWidth < dpToPx(tableHost.getActivity(), 768)) multipleDocumentButton.totalWidth else multipleDocumentButton.itemWidth).toDouble()
                setRelativeBounds(multipleDocumentButton, buttonLeft.roundToInt(), sum.roundToInt(), buttonWidth.roundToInt(), buttonHeight.roundToInt())
                // Advancing the offset places the next panel directly below this one.
                sum += buttonHeight
                removeFromParent(multipleDocumentButton)
                multipleButtonBox.addView(multipleDocumentButton)
            }

            val recordingButton = listItem.singleRecordingButton
            if (recordingButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(recordingButton)) {
                    // don't add
                } else if (buttonBox != null) {
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.recordingRow + buttonTableFragment.cellPadding
                    setRelativeBounds(recordingButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    if (position.toFloat() < buttonBox.width - lastButtonLeft) lastButtonLeft = (buttonBox.width - position).toFloat()
                    removeFromParent(recordingButton)
                    buttonBox.addView(recordingButton)
                }
            }
            val multipleRecordingButton = listItem.multipleRecordingButton
            if (multipleRecordingButton != null && listItem.filter == tableHost.filter && multipleButtonBox != null) {
                val buttonHeight = (if (tWidth < dpToPx(tableHost.getActivity(), 768)) multipleRecordingButton.getButtonsWidth() else multipleRecordingButton.calculateButtonsExtent()).toDouble()
                setRelativeBounds(multipleRecordingButton, buttonLeft.roundToInt(), sum.roundToInt(), buttonWidth.roundToInt(), buttonHeight.roundToInt())
                sum += buttonHeight
                removeFromParent(multipleRecordingButton)
                multipleButtonBox.addView(multipleRecordingButton)
            }

            val midiButton = listItem.singleMidiButton
            if (midiButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(midiButton)) {
                    // don't add
                } else if (buttonBox != null) {
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.midiRow + buttonTableFragment.cellPadding
                    setRelativeBounds(midiButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    if (position.toFloat() < buttonBox.width - lastButtonLeft) lastButtonLeft = (buttonBox.width - position).toFloat()
                    removeFromParent(midiButton)
                    buttonBox.addView(midiButton)
                }
            }
            // Panels stack in the same order that getCellHeight sums them: document, recording,
            // MIDI, then marker.
            val multipleSongSelectButton = listItem.multipleMidiButton
            if (multipleSongSelectButton != null && listItem.filter == tableHost.filter && multipleButtonBox != null) {
                val buttonHeight = (if (tWidth < dpToPx(tableHost.getActivity(), 768)) multipleSongSelectButton.getTotalButtonWidth() else multipleSongSelectButton.getSingleButtonWidth()).toDouble()
                setRelativeBounds(multipleSongSelectButton, buttonLeft.roundToInt(), sum.roundToInt(), buttonWidth.roundToInt(), buttonHeight.roundToInt())
                sum += buttonHeight
                removeFromParent(multipleSongSelectButton)
                multipleButtonBox.addView(multipleSongSelectButton)
            }

            val markerButton = listItem.markerButton
            // The marker panel is stacked last, so the offset is not advanced after it.
            if (markerButton != null && listItem.filter == tableHost.filter && multipleButtonBox != null) {
                val buttonHeight = (if (tWidth < dpToPx(tableHost.getActivity(), 768)) markerButton.totalWidth else markerButton.buttonWidth).toDouble()
                setRelativeBounds(markerButton, buttonLeft.roundToInt(), sum.roundToInt(), buttonWidth.roundToInt(), buttonHeight.roundToInt())
                removeFromParent(markerButton)
                multipleButtonBox.addView(markerButton)
            }

            val notesButton = listItem.notesButton
            if (notesButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(notesButton)) {
                    // don't add
                } else if (buttonBox != null) {
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.notesRow + buttonTableFragment.cellPadding
                    setRelativeBounds(notesButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    if (position.toFloat() < buttonBox.width - lastButtonLeft) lastButtonLeft = (buttonBox.width - position).toFloat()
                    removeFromParent(notesButton)
                    buttonBox.addView(notesButton)
                }
            }

            // From the phone button through the second select button, each icon is placed in its
            // slot whenever the icon box exists.
            val phoneButton = listItem.phoneButton
            if (phoneButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.phoneRow + buttonTableFragment.cellPadding
                setRelativeBounds(phoneButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(phoneButton)
                buttonBox.addView(phoneButton)
            }

            val smsButton = listItem.smsButton
            if (smsButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.smsRow + buttonTableFragment.cellPadding
                setRelativeBounds(smsButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(smsButton)
                buttonBox.addView(smsButton)
            }

            val emailButton = listItem.emailButton
            if (emailButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.emailRow + buttonTableFragment.cellPadding
                setRelativeBounds(emailButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(emailButton)
                buttonBox.addView(emailButton)
            }

            val addressButton = listItem.addressButton
            if (addressButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.addressRow + buttonTableFragment.cellPadding
                setRelativeBounds(addressButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(addressButton)
                buttonBox.addView(addressButton)
            }

            val appButton = listItem.appButton
            if (appButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.appRow + buttonTableFragment.cellPadding
                setRelativeBounds(appButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(appButton)
                buttonBox.addView(appButton)
            }

            val tempoButton = listItem.tempoButton
            if (tempoButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(tempoButton)) {
                    // don't add
                } else if (buttonBox != null) {
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.tempoRow + buttonTableFragment.cellPadding
                    setRelativeBounds(tempoButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    if (position.toFloat() < buttonBox.width - lastButtonLeft)
                        lastButtonLeft = (buttonBox.width - position).toFloat()
                    removeFromParent(tempoButton)
                    buttonBox.addView(tempoButton)
                }
            }

            val pitchButton = listItem.pitchButton
            if (pitchButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(pitchButton)) {
                    // don't add
                } else if (buttonBox != null) {
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.pitchRow + buttonTableFragment.cellPadding
                    setRelativeBounds(pitchButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    if (position.toFloat() < buttonBox.width - lastButtonLeft)
                        lastButtonLeft = (buttonBox.width - position).toFloat()
                    removeFromParent(pitchButton)
                    buttonBox.addView(pitchButton)
                }
            }

            val automationButton = listItem.automationButton
            if (automationButton != null) {
                if (moreButton != null && moreButton.linkedButtons.contains(automationButton)) {
                    // don't add
                } else if (buttonBox != null) {
                    position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.automationRow + buttonTableFragment.cellPadding
                    setRelativeBounds(automationButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                    if (position.toFloat() < buttonBox.width - lastButtonLeft)
                        lastButtonLeft = (buttonBox.width - position).toFloat()
                    removeFromParent(automationButton)
                    buttonBox.addView(automationButton)
                }
            }

            // The more button always takes its moreRow slot when present, even though some of its
            // linked buttons were left out above.
            if (moreButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.moreRow + buttonTableFragment.cellPadding
                setRelativeBounds(moreButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(moreButton)
                buttonBox.addView(moreButton)
            }

            // The toggle and select buttons use the favoriteRow, titleShortcutRow, colorRow and
            // ratingRow slots. Any two buttons given the same row index receive identical bounds
            // and overlap.
            val secondaryToggleButton = listItem.toggleButton
            if (secondaryToggleButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.favoriteRow + buttonTableFragment.cellPadding
                setRelativeBounds(secondaryToggleButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(secondaryToggleButton)
                buttonBox.addView(secondaryToggleButton)
            }

            val tertiaryToggleButton = listItem.secondToggleButton
            if (tertiaryToggleButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.titleShortcutRow + buttonTableFragment.cellPadding
                setRelativeBounds(tertiaryToggleButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(tertiaryToggleButton)
                buttonBox.addView(tertiaryToggleButton)
            }

            val songSelectButton = listItem.selectButton
            if (songSelectButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.colorRow + buttonTableFragment.cellPadding
                setRelativeBounds(songSelectButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(songSelectButton)
                buttonBox.addView(songSelectButton)
            }

            val recordingSelectButton = listItem.secondSelectButton
            if (recordingSelectButton != null && buttonBox != null) {
                position = buttonBox.width - (buttonTableFragment.rowHeight + buttonTableFragment.cellPadding) * buttonTableFragment.ratingRow + buttonTableFragment.cellPadding
                setRelativeBounds(recordingSelectButton, position, (buttonTableFragment.cellHeight - buttonTableFragment.iconSize) / 2, buttonTableFragment.rowHeight, buttonTableFragment.iconSize)
                if (position.toFloat() < buttonBox.width - lastButtonLeft)
                    lastButtonLeft = (buttonBox.width - position).toFloat()
                removeFromParent(recordingSelectButton)
                buttonBox.addView(recordingSelectButton)
            }

            // Leaves a cellPadding gap to the left of the farthest icon, while an empty strip
            // stays at zero.
            if (lastButtonLeft > 0)
                lastButtonLeft += buttonTableFragment.cellPadding.toFloat()
            if (buttonBox != null) {
                val params = LinearLayout.LayoutParams(buttonBox.width, buttonBox.height)
                // The negative left margin pulls the box left by its unused width. Continuing the
                // example, 88 + 8 = 96 gives -(400 - 96) = -304, and with no icons the margin is
                // -400, the box's full width.
                params.leftMargin = 0 - Math.round(buttonBox.width - lastButtonLeft)
                buttonBox.setLayoutParams(params)
            }

            if (numberedButtonWrapper != null) {

                // Uses the item's relativeLayout and falls back to fallbackRelativeLayout only
                // when that is null.
                val recursiveRelativeLayout = listItem.relativeLayout ?: listItem.fallbackRelativeLayout
                if (recursiveRelativeLayout != null) {
                    removeFromParent(recursiveRelativeLayout)
                    numberedButtonWrapper.addView(recursiveRelativeLayout)
                    val size = (tableHost as ButtonTableFragment).progressSize
                    // The attached layout is made progressSize plus 20 dp wide and as tall as the
                    // measured row.
                    setSizeKeepingPosition(recursiveRelativeLayout, size + dpToPx(context, 20), currentCellHeight)
                    numberedButtonWrapper.setVisibility(View.VISIBLE)
                }
            }

            return convertView
        }
    }

}
