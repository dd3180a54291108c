/*
 * Shows the documents linked to a song or item as one image button or as a scrolling row or column
 * of text buttons, and opens the chosen one in a DocumentViewer or a DocumentFragment. The init
 * block picks the table and icons, then rebuildButtons filters the ids against the database and
 * the user's access and creates the buttons; setLayoutParams sizes and arranges them afterwards.
 * Each button's tag records whether it looks default, scrolling or selected. A selection flows
 * through viewAdditionalDocument into viewCurrent and is mirrored onto sibling buttons held by
 * MainScreen or SetListFragment. A missing file leads to a download prompt, MissingFileFragment
 * queues the sync, and onSyncFinished rebuilds.
 */
package com.lanritor.bandhelper.buttons

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.screens.DocumentFragment
import app.screens.DocumentListFragment
import app.screens.FilesListFragment
import app.screens.FilesMenuScreen
import app.screens.MainMenuFragment
import app.screens.MainScreen
import app.screens.ModuleListFragment
import app.screens.SetListFragment
import app.table.ItemEditFragment
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.SyncManager
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.DocumentViewer
import com.lanritor.bandhelper.subclasses.ALHorizontalScrollView
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.subclasses.ALScrollView
import com.lanritor.bandhelper.superclasses.MoveResizeRotate
import java.io.File
import kotlin.math.roundToInt

/**
 * documentsArg is a comma-separated list of ids and is split in init. A scaleArg of zero or less
 * becomes 80. As a SyncManager.SyncListener, the button rebuilds itself when a download it started
 * finishes.
 */
class DocumentButton(var fragment: ImportPickerFragment, documentsArg: String, songArg: String?, viewerArg: DocumentViewer?, multipleArg: Boolean, scaleArg: Int) : RelativeLayout(fragment.context), SyncManager.SyncListener {
    var timerDisplay: TextView? = null
    /**
     * Setting the tint repaints every current button, so buttons must already be built. Text
     * buttons get the colour on both their drawable and their text. A resizeable image with
     * documents goes through LayoutUtils.tintImageView. Any other image button gets a plain
     * SRC_ATOP filter.
     */
    var buttonTintColor: Int = 0
        set(textColor) {
            for (buttonView in buttons) {
                if (multipleButtons) {
                    val aButton = buttonView as Button
                    aButton.compoundDrawables[0].setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
                    aButton.setTextColor(textColor)
                } else if (resizeableImage && hasDocuments) {
                    val imageButton = buttonView as ImageButton
                    LayoutUtils.tintImageView(context, imageButton, textColor)
                } else {
                    val imageButton = buttonView as ImageButton
                    imageButton.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
                }
            }
            field = textColor
        }
    /**
     * Chosen once in init; every cast from View to Button or ImageButton in this class depends on
     * it.
     */
    var multipleButtons: Boolean = false
    /**
     * Percent factor for all sizes in multiple mode; at 80 the text size is 80 * 25 / 100 = 20 dp.
     */
    var multipleButtonsScale: Int = 0
    /**
     * Ids left after rebuildButtons filters them. The id "0" stands for the song's own lyrics and
     * chords.
     */
    var documents = ArrayList<String>()
    /**
     * Parallel to documents: the name at index i labels documents[i].
     */
    var displayNames = ArrayList<String>()
    /**
     * Names of the documents whose file was not found.
     */
    var missingNames = ArrayList<String>()
    var song: String? = null
    /**
     * Optional viewer that plays the document in place; when it is null, viewCurrent opens a
     * DocumentFragment instead.
     */
    var documentViewer: DocumentViewer?
    var innerView: RelativeLayout
    var automationButton: AutomationButton? = null
    var cellId: String? = null
    var hasDocuments: Boolean = false
    /**
     * Assigned only when text buttons are built, so only code running in multiple mode may read it
     * or scrollImage.
     */
    lateinit var defaultImage: BitmapDrawable
    lateinit var scrollImage: BitmapDrawable
    var multipleButtonsHorizontal: Boolean = false
    /**
     * Id stored by promptForMissingFile and read by MissingFileFragment once the user answers.
     */
    var fileDownloadRequest: String? = null
    /**
     * Index into documents; rebuildButtons clamps it to the last entry.
     */
    var currentDocument: Int = 0
    /**
     * Gates both the scroll icon and the switch from opening a document to restarting the viewer
     * in onImageClicked.
     */
    var allowAutoScroll: Boolean = false
    lateinit var buttons: ArrayList<View>
    /**
     * Records are read from this table; init switches it to files on file screens.
     */
    var table = BandDataStore.TableName.documents
    var defaultImageResource: Int = 0
    var scrollImageResource: Int = 0
    /**
     * True only for a single button on MainScreen; that button scales its icon and may fill its
     * background.
     */
    var resizeableImage: Boolean = false

    /**
     * Runs only for a single button, and not while the viewer auto-scrolls. It shows the scroll
     * icon when the viewer can auto-scroll and is visible enough, and the default icon otherwise.
     */
    fun onDocumentViewerChanged(docViewer: DocumentViewer) {
        if (multipleButtons) return
        if (docViewer.autoScrollDocumentsRunning) return
        if (docViewer.autoScrollAvailable && (documentViewer?.isVisibleEnough() ?: false)) {
            showScrollIcon(0)
        } else {
            if (documents.size > 1 && multipleButtons) {
                showDefault(0)
            } else {
                showDefault(0)
            }
        }
        // Only the button the viewer names as its owner forwards the change, so the copy in the
        // set list view follows it.
        if (documentViewer?.documentButton == this) {
            if (fragment is MainScreen) (fragment as MainScreen).setListViewSongs.documentButton?.onDocumentViewerChanged(docViewer)
            if (fragment is SetListFragment) (fragment as SetListFragment).setListView.documentButton?.onDocumentViewerChanged(docViewer)
        }
    }

    /**
     * When the formatter returns an empty string, the display shows "0:00", and the owning button
     * passes the same value to the set list copy.
     */
    fun updateTimerDisplay(elapsed: Int) {
        if (timerDisplay != null) {
            val duration = FormatHelper.formatDuration(elapsed)
            timerDisplay?.text = if (duration == "") "0:00" else duration
        }
        if (documentViewer?.documentButton == this) {
            if (fragment is MainScreen) (fragment as MainScreen).setListViewSongs.documentButton?.updateTimerDisplay(elapsed)
            if (fragment is SetListFragment) (fragment as SetListFragment).setListView.documentButton?.updateTimerDisplay(elapsed)
        }
    }

    /**
     * Both scroll views take the new size first, then the buttons are arranged inside innerView.
     * In multiple mode, all sizes derive from the scale. At scale 80: the image is 27.2 dp, the
     * padding 14.4 dp, the text 20 dp, and the icon 24 by 20.8 dp. The default button height is
     * text plus image, 47.2 dp, converted to pixels.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        val layoutUtils = LayoutUtils
        layoutUtils.setSizeKeepingPosition(verticalScrollView, params.width, params.height)
        layoutUtils.setSizeKeepingPosition(horizontalScrollView, params.width, params.height)
        if (multipleButtons) {
            val imageWidth = layoutUtils.floatDpToPx(context, multipleButtonsScale * 34 / 100f).toFloat()
            val paddingSize = layoutUtils.floatDpToPx(context, multipleButtonsScale * 18 / 100f).toFloat()
            val textSize = layoutUtils.floatDpToPx(context, multipleButtonsScale * 25 / 100f).toFloat()
            val imageModifier = layoutUtils.floatDpToPx(context, multipleButtonsScale * 30 / 100f).toFloat()
            val arrowModifier = layoutUtils.floatDpToPx(context, multipleButtonsScale * 26 / 100f).toFloat()
            val spacerSize = layoutUtils.dpToPx(context, 12).toFloat()
            val defaultButtonHeight = textSize + imageWidth
            for (buttonView in buttons) {
                val clickedButton = buttonView as Button
                clickedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutUtils.floatDpToPx(context, multipleButtonsScale * 25 / 100f).toFloat())
            }
            // A row is used when the given height is below image width plus button height (74.4 dp
            // at scale 80). The exception is a wide main view whose fragment is narrower than 768
            // dp.
            if (params.height < imageWidth + defaultButtonHeight && !(App.instance.mainView.isWideLayout && (fragment.view?.width ?: 0) < layoutUtils.dpToPx(context, 768))) {
                multipleButtonsHorizontal = true
                val maxTextWidth = layoutUtils.dpToPx(context, 360).toFloat()
                val paint = Paint()
                var newLayout = 0.0f
                var newHeight = 0.0f
                for (buttonView in buttons) {
                    val clickedButton = buttonView as Button
                    paint.textSize = clickedButton.textSize
                    paint.typeface = clickedButton.typeface
                    // Width per button is icon, 12 dp spacer, 1.2 times the measured text plus 15
                    // dp, and padding, capped at 360 dp. At one pixel per dp, text measuring 100
                    // px at scale 80 gives about 24 + 12 + 135 + 14 = 185 px.
                    val buttonTextPadding = layoutUtils.dpToPx(context, 15).toFloat()
                    val textWidth = paint.measureText(clickedButton.text, 0, clickedButton.text.length)
                    val buttonWidth = (imageModifier + spacerSize + (textWidth * 1.2f + buttonTextPadding) + paddingSize).coerceAtMost(maxTextWidth)
                    // newHeight carries the running x offset here, so each button starts where the
                    // previous one ended; innerView then becomes as wide as their sum.
                    layoutUtils.setRelativeBounds(buttonView, newHeight.roundToInt(), 0.0f.roundToInt(), buttonWidth.roundToInt(), defaultButtonHeight.roundToInt())
                    newHeight += buttonWidth
                    newLayout += buttonWidth
                }
                layoutUtils.setSizeKeepingPosition(innerView, newLayout.roundToInt(), params.height)
            } else {
                multipleButtonsHorizontal = false
                var newLayout = 0.0f
                var newHeight = 0.0f
                for (buttonView in buttons) {
                    // Vertical stacking uses the default button height for each offset and the
                    // given width, so it does not depend on a layout pass.
                    layoutUtils.setRelativeBounds(buttonView, 0.0f.roundToInt(), (0.0f + newLayout).roundToInt(), params.width, defaultButtonHeight.roundToInt())
                    newLayout += defaultButtonHeight
                    newHeight += defaultButtonHeight
                }
                // Three documents at scale 80 make innerView three times 47.2 dp tall, which lets
                // the vertical scroll view scroll.
                layoutUtils.setSizeKeepingPosition(innerView, params.width, newHeight.roundToInt())
            }
            // All buttons share the same defaultImage instance, so its bounds are reset to the
            // current scale before it is attached to each one.
            for (buttonView in buttons) {
                defaultImage.setBounds(0, 0, imageModifier.roundToInt(), arrowModifier.roundToInt())
                scrollImage.setBounds(0, 0, imageModifier.roundToInt(), arrowModifier.roundToInt())
                val clickedButton = buttonView as Button
                clickedButton.setCompoundDrawables(defaultImage, null, null, null)
            }
        } else {
            // A single button fills the whole view.
            val imageButton = buttons[0]
            layoutUtils.setRelativeBounds(imageButton, 0, 0, params.width, params.height)
            if (resizeableImage) {
                val layout = parent as? MoveResizeRotate
                val hasBackdrop = layout?.background != null
                // The background is filled only when the parent MoveResizeRotate has no background
                // of its own and the aspect ratio is wider than 1.625 or narrower than 0.615. For
                // example, 200 by 100 px gives 2.0 and is filled with App.instance.fontScale,
                // while 100 by 100 stays transparent.
                if ((params.width.toDouble() / params.height.toDouble() > 1.625 || params.width.toDouble() / params.height.toDouble() < 0.615) && !hasBackdrop) {
                    imageButton.setBackgroundColor(App.instance.fontScale)
                } else {
                    imageButton.setBackgroundColor(0)
                }
            }
        }
    }

    val itemWidth: Double
        get() {
            // Integer division truncates here. At scale 80 this is 27 dp plus 20 dp, converted to
            // pixels.
            return LayoutUtils.dpToPxDouble(context, multipleButtonsScale * 34 / 100) + LayoutUtils.dpToPxDouble(context, multipleButtonsScale * 25 / 100)
        }

    val totalWidth: Double
        get() {
            // Width of all buttons laid side by side at itemWidth each.
            return itemWidth * buttons.size
        }

    /**
     * documents takes the passed list itself, so the caller's list is filtered in place.
     * onSyncFinished relies on this by passing documents back in. Every call clears
     * documentsMissing, then rebuilds the names and the buttons from scratch.
     */
    fun rebuildButtons(docs: ArrayList<String>) {
        documents = docs
        documentsMissing.clear()
        val layoutUtils = LayoutUtils
        val removeItems = ArrayList<Int>()
        // On list and edit screens, inactive documents stay. Documents the user may edit also skip
        // the project, user and format checks.
        val uploadButton = fragment is DocumentListFragment || fragment is FilesListFragment || fragment is ItemEditFragment
        val fileExtensions = listOf("pdf", "txt", "jpg", "jpeg", "mov", "mp4", "m4v", "3gp")
        if (documents.size > 0) {
            for (location in 0 until documents.size) {
                val docId = documents[location]
                // The lyrics and chords entry has no record, so it skips every check and is never
                // marked missing.
                if (docId == "0") continue
                if (docId == "") {
                    removeItems.add(location)
                    continue
                }
                // Ids without a record in the current table are dropped.
                if (App.instance.database.getRecord(table, docId) == null) {
                    removeItems.add(location)
                    continue
                }
                val docName = App.instance.database.getRecordField(table, docId, "name")
                val docFormat = App.instance.database.getRecordField(table, docId, "format")
                // Records in the files table count as enabled without reading an active field.
                val isEnabled = if (table == BandDataStore.TableName.files) true else TextHelper.isTruthy(App.instance.database.getRecordField(table, docId, "active"))
                val allProjects = App.instance.database.getRecordField(table, docId, "projects")
                val allUsers = App.instance.database.getRecordField(table, docId, "users")
                val addedUser = App.instance.database.getRecordField(table, docId, "addedUser")
                // Editable when editAccess parses to EditAccess.all. It is also editable when
                // editAccess is addedOnly and addedUser equals the selected user. Any other
                // setting value makes it read-only.
                val editable = !(TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) != EditAccess.all.ordinal
                        && (TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) != EditAccess.addedOnly.ordinal || addedUser == null || addedUser != App.instance.selectedUser))
                if (!isEnabled && !uploadButton) {
                    removeItems.add(location)
                    continue
                }
                // projects is a comma list that must contain the selected project.
                if (!TextHelper.split(allProjects, ",").contains(App.instance.selectedProject) && !(uploadButton && editable)) {
                    removeItems.add(location)
                    continue
                }
                // An empty users field means every user may see the document.
                if (allUsers != "" && !TextHelper.split(allUsers, ",").contains(App.instance.selectedUser) && !(uploadButton && editable)) {
                    removeItems.add(location)
                    continue
                }
                if (!fileExtensions.contains(docFormat) && !(uploadButton && editable)) {
                    removeItems.add(location)
                    continue
                }
                // The name with the id comes first, then the plain name. For name Intro, id 42 and
                // format pdf, it tries "Intro - 42.pdf", then "Intro.pdf", in
                // fileDownloadDirectory.
                val filePath = "${App.instance.getSetting("fileDownloadDirectory")}${File.separator}"
                var documentFile = File("$filePath$docName - $docId.$docFormat")
                if (!documentFile.exists()) {
                    documentFile = File("$filePath$docName.$docFormat")
                }
                // With a format, a missing file marks the id missing. With an empty format, the id
                // is marked missing only when its annotations field is also empty. Missing ids
                // stay in documents.
                if (!documentFile.exists() && (if (docFormat == "") App.instance.database.getRecordField(table, docId, "annotations") else "") == "") documentsMissing.add(docId)
            }
        }
        // Remove documents that are missing or not available to this user and screen
        for (i in removeItems.indices.reversed()) {
            // Removing from the highest index down keeps the lower indices valid. Dropping 1 and 3
            // from [a, b, c, d] removes d first, then b, leaving [a, c].
            documents.removeAt(removeItems[i])
        }
        if (documents.size > 0) {
            // The saved documentPosition is reused. A value of 5 with three documents becomes 2.
            currentDocument = TextHelper.parseLeadingInt(App.instance.getSetting("documentPosition"))
            if (currentDocument > documents.size - 1) {
                currentDocument = documents.size - 1
            }
        } else {
            currentDocument = 0
        }
        if (documents.size == 0) {
            documents.clear()
            hasDocuments = false
        } else hasDocuments = true
        if (multipleButtons) {
            // With nothing to show, the placeholder buttons cannot be scrolled.
            horizontalScrollView.scrollEnabled = hasDocuments
            verticalScrollView.scrollEnabled = hasDocuments
        }
        displayNames.clear()
        missingNames.clear()
        for (docId in documents) {
            val setSong = song
            val docName: String
            // The label for "0" depends on the song's fields. If lyrics and chords are both
            // non-blank, it joins LYRIC and CHORDS; if only chords are non-blank, it is CHORDS; in
            // every other case, including neither, it is LYRIC.
            if (docId == "0" && setSong != null) {
                val lyricString = App.instance.database.getRecordField(BandDataStore.TableName.songs, setSong, "lyrics")
                val chordString = App.instance.database.getRecordField(BandDataStore.TableName.songs, setSong, "chords")
                val hasLyrics = lyricString.trim { it <= ' ' } != ""
                val hasChords = chordString.trim { it <= ' ' } != ""
                docName = if (hasLyrics && hasChords) {
                    String.format("%s & %s", context.getString(R.string.LYRIC), context.getString(R.string.CHORDS))
                } else if (hasChords) {
                    context.getString(R.string.CHORDS)
                } else {
                    context.getString(R.string.LYRIC)
                }
            } else {
                docName = App.instance.database.getRecordField(table, docId, "name")
            }
            displayNames.add(docName)
            if (documentsMissing.contains(docId)) {
                missingNames.add(docName)
            }
        }
        // The first call comes from init, before buttons has been assigned.
        if (::buttons.isInitialized) {
            for (buttonView in buttons) {
                layoutUtils.removeFromParent(buttonView)
            }
        }
        var rowCount = 1
        if (multipleButtons) {
            // In multiple mode, an empty list still gets three placeholder buttons with empty
            // labels; single mode always has one button.
            rowCount = if (documents.size > 0) {
                documents.size
            } else {
                3
            }
        }
        buttons = ArrayList()
        for (location in 0 until rowCount) {
            val buttonName = if (multipleButtons && displayNames.size > location) displayNames[location] else ""
            val aButton: View
            if (multipleButtons) {
                val clickedButton = Button(fragment.activity)
                aButton = clickedButton
                // Each text button decodes fresh bitmaps and reassigns defaultImage and
                // scrollImage, so after the loop they hold the last button's drawables. Their
                // bounds are 30 % and 26 % of the scale.
                val image = BitmapFactory.decodeResource(resources, defaultImageResource)
                val scrollImageBitmap = BitmapFactory.decodeResource(resources, scrollImageResource)
                defaultImage = BitmapDrawable(resources, image)
                scrollImage = BitmapDrawable(resources, scrollImageBitmap)
                defaultImage.setBounds(0, 0, layoutUtils.floatDpToPx(context, multipleButtonsScale * 30 / 100f), layoutUtils.floatDpToPx(context, multipleButtonsScale * 26 / 100f))
                scrollImage.setBounds(0, 0, layoutUtils.floatDpToPx(context, multipleButtonsScale * 30 / 100f), layoutUtils.floatDpToPx(context, multipleButtonsScale * 26 / 100f))
                clickedButton.setCompoundDrawables(defaultImage, null, null, null)
                clickedButton.compoundDrawablePadding = layoutUtils.floatDpToPx(context, multipleButtonsScale * 15 / 100f)
                clickedButton.compoundDrawables[0].setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
                clickedButton.setBackgroundColor(0)
                clickedButton.gravity = Gravity.FILL_HORIZONTAL
                clickedButton.ellipsize = TextUtils.TruncateAt.MIDDLE
                clickedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutUtils.floatDpToPx(context, multipleButtonsScale * 25 / 100f).toFloat())
                clickedButton.text = buttonName
                clickedButton.setLines(1)
                // Height is 60 % of the scale, 48 dp at scale 80; the width wraps the text until
                // setLayoutParams sets it.
                layoutUtils.setSizeKeepingPosition(aButton, ViewGroup.LayoutParams.WRAP_CONTENT, layoutUtils.floatDpToPx(context, multipleButtonsScale * 60 / 100f))
                clickedButton.setOnClickListener { view -> this.onButtonClick(view as Button) }
            } else {
                val imageButton = ImageButton(context)
                aButton = imageButton
                imageButton.setBackgroundColor(0)
                imageButton.setPadding(0, 0, 0, 0)
                if (resizeableImage) {
                    val image = BitmapFactory.decodeResource(App.instance.resources, defaultImageResource)
                    imageButton.setImageDrawable(BitmapDrawable(App.instance.resources, image))
                    imageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
                } else {
                    imageButton.setImageResource(defaultImageResource)
                    imageButton.scaleType = ImageView.ScaleType.CENTER
                }
                // Single button sizes are 55.2 by 48 dp in a wide set list, 41.4 by 36 dp in a
                // narrow one, and 42 by 48 dp on every other screen.
                if (fragment is SetListFragment) {
                    if (App.instance.mainView.isWideLayout) layoutUtils.setSizeKeepingPosition(aButton, layoutUtils.doubleDpToPx(context, 55.2), layoutUtils.dpToPx(context, 48))
                    else layoutUtils.setSizeKeepingPosition(aButton, layoutUtils.doubleDpToPx(context, 41.4), layoutUtils.dpToPx(context, 36))
                } else layoutUtils.setSizeKeepingPosition(aButton, layoutUtils.dpToPx(context, 42), layoutUtils.dpToPx(context, 48))
                imageButton.setOnClickListener { view -> this.onImageClicked(view) }
                if (hasDocuments) {
                    // The document menu is offered only when there is something to list.
                    imageButton.setOnLongClickListener { showMenu(it); true }
                }
            }
            // An empty tag marks the default look, so showDefault leaves new buttons alone until
            // another state is applied.
            aButton.tag = ""
            buttons.add(aButton)
            innerView.addView(aButton)
        }
        // Assigning the property runs its setter, which tints the buttons just created. No
        // documents gives App.instance.paginationIndex; a single button on MainScreen gives
        // App.instance.songsPerSet; any other case gives App.instance.pitchTextColumn.
        if (!hasDocuments) buttonTintColor = App.instance.paginationIndex
        else if (fragment is MainScreen && !multipleButtons) buttonTintColor = App.instance.songsPerSet
        else buttonTintColor = App.instance.pitchTextColumn
        if (multipleButtons) {
            // This view's size is taken from the first button's current size; in multiple mode
            // each button adds 6 px.
            layoutUtils.setSizeKeepingPosition(this, (buttons[0].width + 6) * rowCount, buttons[0].height)
        } else {
            layoutUtils.setSizeKeepingPosition(this, buttons[0].width, buttons[0].height)
        }
    }

    fun onButtonClick(button: Button) {
        // For a placeholder button the index has no document, so viewAdditionalDocumentByIndex
        // does nothing.
        var buttonIndex = buttons.indexOf(button)
        viewAdditionalDocumentByIndex(buttonIndex)
    }

    fun onImageClicked(sender: Any?) {
        if (fragment is SetListFragment) {
            val setList = fragment as SetListFragment
            // In a set list, tapping the button of a row that is not selected first updates the
            // buttons for that row; cellId is compared as an integer.
            if (cellId != null && setList.selectedIndex != TextHelper.parseLeadingInt(cellId!!)) {
                setList.updateButtonsForCell(cellId!!, true)
            }
        }
        (documentViewer?.fragment as? MainScreen)?.showPanel("documentViewer", true)
        // An index beyond the list yields the empty id.
        val docId = documents.getOrNull(currentDocument) ?: ""
        // All of these must hold for a tap to restart the viewer rather than reload the document.
        // The viewer must be attached, visible enough, already showing this document and able to
        // auto-scroll. Auto-scroll must also be allowed here.
        if (documentViewer?.parent != null
                && (documentViewer?.isVisibleEnough() ?: false)
                && documentViewer?.documentId != null
                && documentViewer!!.documentId == docId
                && (documentViewer?.autoScrollAvailable ?: false)
                && allowAutoScroll) {
            openDocumentViewer()
        } else {
            viewCurrent(sender, false)
        }
    }

    // Opens the current document, or offers to download it when its file is missing
    fun viewCurrent(sender: Any?, ignoreIfRecording: Boolean = false) {
        // An empty list gives the empty id.
        var docId = documents.getOrNull(currentDocument) ?: ""
        // A user tap on a missing file prompts only when the user is listed, the users field is
        // empty, or the user may edit. With manual distribution, only an OK message is shown;
        // otherwise the download prompt appears. Without a sender, the empty id is loaded instead.
        if (documentsMissing.contains(docId)) {
            if (sender != null) {
                val allUsers = App.instance.database.getRecordField(table, docId, "users")
                val addedUser = App.instance.database.getRecordField(table, docId, "addedUser")
                val editable = !(TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) != EditAccess.all.ordinal
                        && (TextHelper.parseLeadingInt(App.instance.getSetting("editAccess")) != EditAccess.addedOnly.ordinal || addedUser == null || addedUser != App.instance.selectedUser))
                if (allUsers == "" || TextHelper.split(allUsers, ",").contains(App.instance.selectedUser) || editable) {
                    val hasDistribution = TextHelper.isTruthy(App.instance.database.getRecordField(table, docId, "manualDistribution"))
                    if (hasDistribution) {
                        val errorPopup = InputDialogFragment()
                        val errorPopupArguments = Bundle()
                        errorPopupArguments.putString("title", "")
                        errorPopupArguments.putString("message", context.getString(R.string.ERROR_SYNC_DOWNLOAD_MANUAL_DISTRIBUTION))
                        errorPopupArguments.putString("button1Text", context.getString(R.string.BUTTON_OK))
                        errorPopup.arguments = errorPopupArguments
                        errorPopup.setTargetFragment(fragment, 0)
                        errorPopup.show(fragment.fragmentManager, "validateName")
                    } else {
                        promptForMissingFile(docId)
                    }
                }
                return
            }
            docId = ""
        }
        val myAutomationButton = automationButton
        // Kotlin binds ?: tighter than &&, so a null automation button counts as not recording.
        // viewAdditionalDocument passes true because it records its own event.
        if (myAutomationButton?.automationIsRecording ?: false && !ignoreIfRecording) {
            myAutomationButton?.recordEvent("viewDocument", "")
        }
        // There are three targets. A DocumentFragment already on screen is reused when the host is
        // not busy. Otherwise an embedded viewer outside a DocumentFragment loads the document.
        // Failing both, a new DocumentFragment opens as the detail pane in split mode or as a new
        // screen.
        if (App.instance.getCurrentFragment() is DocumentFragment && !fragment.busy) {
            val docScreen = App.instance.getCurrentFragment() as DocumentFragment
            docScreen.setDocumentButton(this)
            docScreen.setDocument(docId)
            docScreen.setDocumentKey(song)
            if (docScreen.documentViewer != null) {
                docScreen.documentViewer?.documentButton = this
                docScreen.documentViewer?.loadDocument(docId, song)
            }
        }
        else if (documentViewer != null && documentViewer?.fragment !is DocumentFragment) {
            if (documentViewer != null) {
                documentViewer?.documentButton = this
                documentViewer?.loadDocument(docId, song)
            }
        }
        else {
            val docScreen = DocumentFragment()
            docScreen.setDocumentButton(this)
            docScreen.setDocument(docId)
            docScreen.setDocumentKey(song)
            if (App.instance.mainView.isSplitMode()) App.instance.mainView.setDetailController(docScreen)
            else App.instance.showFragment(fragment.activity, docScreen, false)
        }
        // A busy edit screen hosted in an ALPopup closes with a null result once the document is
        // shown.
        if (fragment.busy && fragment is ItemEditFragment) {
            (fragment.activity as? ALPopup)?.finishWithResult(null)
        }
    }

    fun refreshState() {
        val layoutUtils = LayoutUtils
        // The timer is removed first; showScrollIcon returns early while the timer is still a
        // child.
        layoutUtils.removeFromParent(timerDisplay)
        if (documentViewer?.isVisibleEnough() ?: false) showScrollIcon(0)
        else showDefault(0)
        if (documentViewer?.documentButton == this) {
            if (fragment is MainScreen) (fragment as MainScreen).setListViewSongs.documentButton?.refreshState()
            if (fragment is SetListFragment) (fragment as SetListFragment).setListView.documentButton?.refreshState()
        }
    }

    fun showMenu(view: View) {
        // The menu marks the current index and the missing ids, and a choice goes back through
        // viewAdditionalDocumentByIndex.
        fragment.showPopupMenu("documentButton",
                context.getString(TextHelper.localizeHeading(context, R.string.DOCUMENTS)),
                displayNames,
                currentDocument,
                documentsMissing,
                true,
                this::viewAdditionalDocumentByIndex, this, view)
    }

    /**
     * Moves wrap at either end. With three documents, step +1 from index 2 goes to 0, and step -1
     * from 0 goes to 2. A step of +5 from 0 gives 5, which also becomes 0.
     */
    fun moveSelection(steps: Int) {
        if (documents.size <= 1) return
        var newPosition = currentDocument + steps
        if (newPosition < 0) newPosition = documents.size - 1
        if (newPosition > documents.size - 1) newPosition = 0
        val docId = documents[newPosition]
        viewAdditionalDocument(docId, newPosition)
    }

    fun viewAdditionalDocument(document: String, position: Int) {
        App.instance.pitchTextColumn
        buttons[0].alpha
        // A missing document prompts for download only when the user is listed or the users field
        // is empty, and only without manual distribution. In every case the selection stays where
        // it was.
        if (documentsMissing.contains(document)) {
            val allUsers = App.instance.database.getRecordField(table, document, "users")
            if (allUsers == "" || TextHelper.split(allUsers, ",").contains(App.instance.selectedUser)) {
                val hasDistribution = TextHelper.isTruthy(App.instance.database.getRecordField(table, document, "manualDistribution"))
                if (!hasDistribution) {
                    promptForMissingFile(document)
                }
            }
            return
        }
        // Ids not in the current list are ignored.
        if (!hasDocuments || !documents.contains(document)) {
            return
        }
        val myAutomationButton = automationButton
        if (myAutomationButton?.automationIsRecording ?: false) {
            myAutomationButton?.recordEvent("viewAdditionalDocument", document)
        }
        (documentViewer?.fragment as? MainScreen)?.showPanel("documentViewer", true)
        // The old button is repainted before the index changes. A negative position means the
        // index is looked up from the id.
        showDefault(currentDocument)
        currentDocument = if (position < 0) documents.indexOf(document) else position
        // ignoreIfRecording is true, so only the viewAdditionalDocument event is recorded, not
        // viewDocument as well.
        viewCurrent(null, true)
        if (multipleButtons) {
            selectPosition(currentDocument)
        }
        // Sibling buttons showing the same documents move to the same index. selectPosition does
        // not call back here, so the mirroring cannot loop. On MainScreen, a single button updates
        // documentButton2 and a multiple one updates documentButton, and the set list view's
        // button follows in both cases.
        val fragmentLocal = fragment
        if (fragmentLocal is MainScreen) {
            if (fragmentLocal.documentButton2 != null && !multipleButtons) {
                (fragmentLocal.documentButton2)?.selectPosition(currentDocument)
            } else if (fragmentLocal.documentButton != null && multipleButtons) {
                (fragmentLocal.documentButton)?.selectPosition(currentDocument)
            }
            if (fragmentLocal.setListViewSongs.documentButton != null)
                fragmentLocal.setListViewSongs.documentButton?.selectPosition(currentDocument)
        } else if (fragmentLocal is SetListFragment) {
            if (fragmentLocal.setListView.documentButton != null)
                fragmentLocal.setListView.documentButton?.selectPosition(currentDocument)
            if (fragmentLocal.setListView.documentButton2 != null)
                fragmentLocal.setListView.documentButton2?.selectPosition(currentDocument)
        }
    }

    fun viewAdditionalDocumentByIndex(index: Int) {
        val docId = documents.getOrNull(index) ?: return
        viewAdditionalDocument(docId, index)
    }

    /**
     * buttonIndex must be a valid button index in multiple mode, since the scroll reads
     * buttons[buttonIndex]. The old button goes back to default, and the new one is highlighted
     * and scrolled into view, except while automation is recording. currentDocument is set in both
     * modes.
     */
    fun selectPosition(buttonIndex: Int) {
        if (multipleButtons) {
            showDefault(currentDocument)
            showSelected(buttonIndex)
            val myAutomationButton = automationButton
            if (!(myAutomationButton?.automationIsRecording ?: false)) {
                if (multipleButtonsHorizontal) {
                    horizontalScrollView.smoothScrollTo(buttons[buttonIndex].left, 0)
                } else {
                    verticalScrollView.smoothScrollTo(0, buttons[buttonIndex].top)
                }
            }
        }
        currentDocument = buttonIndex
    }

    fun clearSelection() {
        if (multipleButtons) {
            showDefault(currentDocument)
        }
        // Only the index resets; a single button keeps its current look.
        currentDocument = 0
    }

    /**
     * A single button always uses index 0, and an index out of range does nothing. An empty tag
     * means the button already shows the default, so nothing is redrawn.
     */
    fun showDefault(buttonIndex: Int) {
        var myIndex = buttonIndex
        if (!multipleButtons) myIndex = 0
        val selectedButton = buttons.getOrNull(myIndex) ?: return
        if (selectedButton.tag == "") return
        if (multipleButtons) {
            // A separate drawable wraps the shared bitmap, so this button's colour filter does not
            // affect the other buttons.
            val backgroundImage = BitmapDrawable(resources, (defaultImage.bitmap))
            backgroundImage.bounds = defaultImage.bounds
            backgroundImage.gravity = defaultImage.gravity
            val clickedButton = selectedButton as Button
            clickedButton.setCompoundDrawables(backgroundImage, null, null, null)
            clickedButton.compoundDrawables[0].setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            // A resizeable image is decoded again and tinted through LayoutUtils while documents
            // exist; any other image uses the resource with a plain filter.
            if (resizeableImage) {
                val defaultImageBitmapDrawable = BitmapFactory.decodeResource(App.instance.resources, defaultImageResource)
                val defaultImageDrawable = BitmapDrawable(App.instance.resources, defaultImageBitmapDrawable)
                (selectedButton as ImageView).setImageDrawable(defaultImageDrawable)
            } else (selectedButton as ImageView).setImageResource(defaultImageResource)
            if (resizeableImage && hasDocuments) {
                LayoutUtils.tintImageView(context, selectedButton as ImageButton, buttonTintColor)
            } else {
                (selectedButton as ImageButton).setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        selectedButton.tag = ""
    }

    fun showScrollIcon(buttonIndex: Int) {
        // Only a single button shows the scroll icon, and only when auto-scroll is allowed. It is
        // also skipped while the timer display is one of LayoutUtils.getChildViews(this).
        if (multipleButtons) return
        if (!allowAutoScroll) return
        if (timerDisplay != null) {
            val children = LayoutUtils.getChildViews(this)
            if (timerDisplay != null && children.contains(timerDisplay as View)) return
        }
        val selectedButton = buttons.getOrNull(buttonIndex) ?: return
        if (selectedButton.tag == "scroll") return
        if (multipleButtons) {
            val backgroundImage = BitmapDrawable(resources, scrollImage.bitmap)
            backgroundImage.bounds = scrollImage.bounds
            backgroundImage.gravity = scrollImage.gravity
            val aButton = selectedButton as Button
            aButton.setCompoundDrawables(backgroundImage, null, null, null)
            aButton.compoundDrawables[0].setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
        } else {
            if (resizeableImage) {
                val scrollImageBitmapDrawable = BitmapFactory.decodeResource(App.instance.resources, scrollImageResource)
                val scrollImageDrawable = BitmapDrawable(App.instance.resources, scrollImageBitmapDrawable)
                (selectedButton as ImageView).setImageDrawable(scrollImageDrawable)
            } else (selectedButton as ImageView).setImageResource(scrollImageResource)
            if (resizeableImage && hasDocuments) {
                LayoutUtils.tintImageView(context, selectedButton as ImageButton, buttonTintColor)
            } else {
                (selectedButton as ImageButton).setColorFilter(buttonTintColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        // The tag stops the icon from being reloaded on repeated calls.
        selectedButton.tag = "scroll"
    }

    /**
     * Draws the same icon as the default look, but tinted with App.instance.presetCount instead of
     * buttonTintColor. The "selected" tag prevents a redraw.
     */
    fun showSelected(buttonIndex: Int) {
        var myIndex = buttonIndex
        if (!multipleButtons) myIndex = 0
        val selectedButton = buttons.getOrNull(myIndex) ?: return
        if (selectedButton.tag == "selected") return
        if (multipleButtons) {
            val backgroundImage = BitmapDrawable(resources, (defaultImage.bitmap))
            backgroundImage.bounds = defaultImage.bounds
            backgroundImage.gravity = defaultImage.gravity
            val aButton = selectedButton as Button
            aButton.setCompoundDrawables(backgroundImage, null, null, null)
            aButton.compoundDrawables[0].setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
        } else {
            if (resizeableImage) {
                val defaultImageBitmapDrawable = BitmapFactory.decodeResource(App.instance.resources, defaultImageResource)
                val defaultImageDrawable = BitmapDrawable(App.instance.resources, defaultImageBitmapDrawable)
                (selectedButton as ImageView).setImageDrawable(defaultImageDrawable)
            } else (selectedButton as ImageView).setImageResource(defaultImageResource)
            if (resizeableImage && hasDocuments) {
                LayoutUtils.tintImageView(context, selectedButton as ImageButton, App.instance.presetCount)
            } else {
                (selectedButton as ImageButton).setColorFilter(App.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
            }
        }
        selectedButton.tag = "selected"
    }

    /**
     * Needs documents and a viewer. While recording, it logs a start when auto-scroll is idle and
     * a stop when it is running. It then claims the viewer and resets its position.
     */
    fun openDocumentViewer() {
        if (!hasDocuments) return
        val docViewer = documentViewer ?: return
        val myAutomationButton = automationButton
        if (myAutomationButton?.automationIsRecording ?: false) {
            if (!docViewer.autoScrollDocumentsRunning)
                myAutomationButton?.recordEvent("autoScrollDocument", "")
            else myAutomationButton?.recordEvent("stopAutoScroll", "")
        }
        docViewer.documentButton = this
        docViewer.resetPosition()
    }

    /**
     * Only a single button gets a timer; sizes come from the view's current size. A 100 by 120 px
     * view gives 100 as the shorter side and a 70 by 24.5 px timer, placed at x 15 and y 60. The
     * text size is the timer height in dp, and the padding is -0.56 of it at top and bottom.
     */
    fun createTimerDisplay() {
        if (multipleButtons) return
        val layoutUtils = LayoutUtils
        val allowableSize = width.coerceAtMost(height)
        val timerWidth = allowableSize * 0.7f
        val timerHeight = timerWidth * 0.35f
        val x = (width - timerWidth) / 2
        val y = height * 0.5f
        val textSize = layoutUtils.floatPxToDp(context, timerHeight)
        val offet = (0 - textSize * 0.56).roundToInt()
        val paddingTop = offet
        val paddingBottom = offet
        var aView = timerDisplay
        // An existing TextView is reused, so repeated calls never create a second timer.
        if (aView == null) {
            aView = TextView(fragment.activity)
            (aView as TextView).setTextColor(App.instance.selectedIndex)
            aView.setBackgroundColor(0)
            aView.gravity = Gravity.CENTER
            aView.setPadding(0, paddingTop, 0, paddingBottom)
        }
        // The timer is placed and sized only when it is not already inside innerView.
        if (aView.parent !== innerView) {
            layoutUtils.setRelativeBounds(aView, x.roundToInt(), y.roundToInt(), timerWidth.roundToInt(), timerHeight.roundToInt())
            (aView as TextView).setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutUtils.floatDpToPx(context, textSize.toFloat()).toFloat())
            innerView.addView(aView)
        }
        timerDisplay = aView
        // Once the timer is shown, the button takes the selected look.
        showSelected(0)
        if (documentViewer?.documentButton == this) {
            if (fragment is MainScreen) (fragment as MainScreen).setListViewSongs.documentButton?.createTimerDisplay()
            if (fragment is SetListFragment) (fragment as SetListFragment).setListView.documentButton?.createTimerDisplay()
        }
    }

    // Receives the answer to the prompt shown by promptForMissingFile and queues the download
    @SuppressLint("ValidFragment")
    class MissingFileFragment(private val button: DocumentButton? = null) : ImportPickerFragment() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
            // Only resultCode 1 starts the download; the cancel button and other results are
            // ignored, as is an answer to a prompt restored by the system without its button.
            if (button != null && requestCode == LayoutUtils.toUnsignedShort(R.id.promptForMissingFile) && resultCode == 1) {
                // The id stored by promptForMissingFile is downloaded using the record's
                // dateUpdated. Sync starts with the button as listener, so onSyncFinished rebuilds
                // it and the file is no longer missing.
                val fileDownloadRequest = button.fileDownloadRequest
                if (fileDownloadRequest != null) {
                    val dateUpdateString = App.instance.database.getRecordField(button.table, fileDownloadRequest, "dateUpdated")
                    App.instance.sync.queueFileDownload(fileDownloadRequest, App.instance.database.toDbTableName(button.table), dateUpdateString, true)
                    App.instance.sync.startSync(App.instance.accountId, button)
                }
            }
        }
    }

    /**
     * Ids still in documents whose file was not found; rebuildButtons clears it on every call.
     */
    var documentsMissing = ArrayList<String>()

    /**
     * Property initializers and init blocks run in declaration order, so these scroll views and
     * documentsMissing must stay above the init block that uses them.
     */
    var verticalScrollView: ALScrollView = ALScrollView(fragment.activity)
    var horizontalScrollView: ALHorizontalScrollView = ALHorizontalScrollView(fragment.activity)

    override fun onSyncFinished() {
        // Passing documents back in re-checks every file; ids removed earlier are not restored.
        rebuildButtons(documents)
    }

    /**
     * The answer returns through a MissingFileFragment added as the dialog's target. The same
     * LayoutUtils.toUnsignedShort request code is used on both sides so the answer can be matched.
     * Without a fragment manager the method returns before showing anything and stores no id.
     */
    fun promptForMissingFile(id: String) {
        val errorPopup = InputDialogFragment()
        val errorPopupArguments = Bundle()
        errorPopupArguments.putString("title", context.getString(R.string.DOWNLOAD_MISSING_FILE))
        errorPopupArguments.putString("message", context.getString(R.string.CONFIRM_DOWNLOAD_MISSING_FILE))
        errorPopupArguments.putString("button1Text", context.getString(R.string.DOWNLOAD))
        errorPopupArguments.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        errorPopup.arguments = errorPopupArguments
        val errorCallback = MissingFileFragment(this)
        val childFragmentManager = fragment.fragmentManager ?: return
        childFragmentManager.beginTransaction().add(errorCallback, "promptForMissingFile").commit()
        errorPopup.setTargetFragment(errorCallback, LayoutUtils.toUnsignedShort(R.id.promptForMissingFile))
        errorPopup.show(childFragmentManager, "promptForMissingFile")
        fileDownloadRequest = id
    }

    init {

        // The arguments are copied first; rebuildButtons at the end reads all of them.
        this.multipleButtons = multipleArg
        this.multipleButtonsScale = if (scaleArg <= 0) 80 else scaleArg
        this.documents = TextHelper.split(documentsArg, ",")
        this.song = songArg
        this.documentViewer = viewerArg

        // The nesting is vertical scroll view, then horizontal scroll view, then innerView, so the
        // buttons can scroll on either axis; both scroll bars are hidden.
        innerView = RelativeLayout(fragment.activity)
        addView(verticalScrollView)
        verticalScrollView.addView(horizontalScrollView)
        horizontalScrollView.addView(innerView)
        verticalScrollView.setVerticalScrollBarEnabled(false)
        horizontalScrollView.setHorizontalScrollBarEnabled(false)

        // File screens read the files table. Main menu and module list screens switch to it when
        // the first id exists only there.
        table = if (fragment is FilesListFragment || fragment is FilesMenuScreen) BandDataStore.TableName.files else BandDataStore.TableName.documents
        if ((fragment is MainMenuFragment || fragment is ModuleListFragment) && documents.size > 0) {
            val documentId = documents[0]
            if (App.instance.database.getRecord(table, documentId) == null && App.instance.database.getRecord(BandDataStore.TableName.files, documentId) != null) {
                table = BandDataStore.TableName.files
            }
        }

        // A single button on MainScreen uses the white icons and becomes resizeable. A set list
        // uses small or mini icons depending on the main view's layout. Multiple mode always uses
        // the white icons.
        defaultImageResource = R.drawable.document
        scrollImageResource = R.drawable.scrolling_document
        if (!multipleButtons) {
            if (fragment is MainScreen) {
                defaultImageResource = R.drawable.document_white
                scrollImageResource = R.drawable.scrolling_document_white
                resizeableImage = true
            } else if (fragment is SetListFragment) {
                if (App.instance.mainView.isWideLayout) {
                    defaultImageResource = R.drawable.document_small
                    scrollImageResource = R.drawable.document_small_scroll
                } else {
                    defaultImageResource = R.drawable.document_mini
                    scrollImageResource = R.drawable.document_mini_scroll
                }
            }
        } else {
            defaultImageResource = R.drawable.document_white
            scrollImageResource = R.drawable.scrolling_document_white
        }

        rebuildButtons(documents)
    }
}
