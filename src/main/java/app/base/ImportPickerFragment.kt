/*
 * Serves as a base fragment that lets screens pick files, copy or read them, and show popup choice
 * menus. startFilePicker launches either the system content picker or an in-app file browser.
 * onActivityResult then either copies the picked files into the download directory or reads their
 * text. Copying pauses the queue whenever a replace prompt is open. Reading runs on a background
 * thread and hands the text to onImportFileRead on the UI thread. Popup menus store the shown
 * list, callbacks and category data in fields that onMenuItemClick and selectItem read later, and
 * subclasses override the open hooks to react to finishing, stopping, dismissal and read text.
 */
package app.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import app.screens.DocumentFragment
import app.screens.FileBrowserFragment
import app.screens.MainScreen
import app.util.DisplayUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALActivity
import com.lanritor.bandhelper.subclasses.ALPopup
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader

@Suppress("BlockingMethodInNonBlockingContext")
open class ImportPickerFragment : Fragment(), PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    /**
     * The popup currently shown, or null once it is dismissed; selectItem acts on a choice only
     * while this is set or a category has been tapped.
     */
    private var popupMenu: PopupMenu? = null
    lateinit var activity: ALActivity
    private var optionsMenu: Menu? = null
    /**
     * True only during a showCategorizedMenu call, so that showPopupMenu keeps the category map
     * instead of clearing it.
     */
    private var keepCategories: Boolean = false
    /**
     * Key of the last menu shown; "import" turns off check marks and "documentTools" makes
     * dismissal hide the tools button.
     */
    private var menuId: String? = null
    /**
     * Callback for plain menus, called with the tapped item's index.
     */
    private var singleChoiceAction: ((Int) -> Unit)? = null
    /**
     * Callback for categorized menus, called with the category index and the index inside that
     * category.
     */
    private var categoryChoiceAction: ((Int, Int) -> Unit)? = null
    private lateinit var target: Any
    private lateinit var anchorView: View
    /**
     * Path picked through the in-app browser; when set it supplies the display name in
     * copyPendingFile.
     */
    private var pendingFilePath: String? = null
    /**
     * Path of the file written by saveTempFile, cleared when deleteSavedTempFile removes it.
     */
    var savedTempPath: String? = null
    /**
     * Work to run once picking completes; completePicking posts it and clears it.
     */
    var pendingAction: Runnable? = null
    /**
     * Content URI of the file being copied or read; copyPendingFile copies from it in preference
     * to pendingFilePath.
     */
    var pendingUri: Uri? = null
    // Picked files still to copy, held while a replace prompt waits for its answer
    private val queuedUris = ArrayList<Uri>()
    /**
     * Number of files in the current copy batch after null URIs are dropped; it picks the single
     * or plural success message.
     */
    var pendingCount: Int = 0
    /**
     * Files of the batch not yet attempted; copyPendingFile lowers it on each finished attempt,
     * and the summary dialog shows when it reaches zero.
     */
    var remainingCount: Int = 0
    /**
     * Set by startFilePicker; true means picked files are copied, false means their text is read.
     */
    private var allowMultiple: Boolean = false
    /**
     * Keeps a second unexpected-null dialog from opening until the first one's result clears this
     * flag.
     */
    private var unexpectedNullShown: Boolean = false
    /**
     * Maps a top-level menu title to its sub-items; titles found here become submenus.
     */
    private var categorizedData: HashMap<String, List<String>> = hashMapOf()
    /**
     * Index of the category tapped in a categorized menu, or -1 when none has been tapped.
     */
    private var selectedCategoryId: Int = -1
    /**
     * Top-level titles of the last menu shown; onMenuItemClick uses them to tell a category tap
     * from a sub-item tap.
     */
    var menuItems: List<String> = listOf()
        private set

    /**
     * Cleared by completePicking; while false, onPause and dismissPickerIfDone run their finishing
     * hooks.
     */
    var active = true
    var busy = false
    val isBusy get() = busy

    init {
        System.nanoTime()
        System.nanoTime()
    }

    /**
     * Popup activities get only the title, while other activities also refresh the shared utility
     * toolbar so it shows the new title.
     */
    fun setPickerTitle(title: String) {
        this.activity.title = title
        if (this.activity !is ALPopup) App.instance.utilityToolbar.updateTitle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before super.onCreate so that getContext, which returns this field, works from
        // here on; reading it earlier throws because the field is lateinit.
        activity = super.getActivity() as ALActivity
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        optionsMenu = menu
        val itemCount = menu.size()
        if (itemCount > 0) {
            for (m in 0 until itemCount) {
                val menuItem = menu.getItem(m)

                val title = menuItem.title
                // Every item's title is restyled with the regular font and a size of 16; the true
                // argument to AbsoluteSizeSpan makes that size density-independent.
                val spannableTitle = SpannableStringBuilder(title)
                spannableTitle.setSpan(CustomFontSpan(App.instance.regularFont), 0, title.length, 0)
                spannableTitle.setSpan(AbsoluteSizeSpan(16, true), 0, title.length, 0)

                menuItem.title = spannableTitle
            }
        }
    }

    fun showUnexpectedNullDialog(description: String) {
        // At most one such dialog is shown at a time; the flag is set after showing and cleared in
        // onActivityResult when the dialog reports back under the unexpectedNull request code.
        if (unexpectedNullShown) return

        val unexpectedNullMessage = "Unexpected Null"
        val unexpectedNullDialog = InputDialogFragment()
        val unexpectedNullArgs = Bundle()
        unexpectedNullArgs.putString("title", unexpectedNullMessage)
        unexpectedNullArgs.putString("message", description)
        unexpectedNullArgs.putString("button1Text", context.getString(R.string.BUTTON_OK))
        unexpectedNullDialog.arguments = unexpectedNullArgs
        // Request codes pass through toUnsignedShort because a support Fragment accepts only codes
        // that fit in the lower 16 bits.
        unexpectedNullDialog.setTargetFragment(this, DisplayUtils.utils.toUnsignedShort(R.id.unexpectedNull))
        unexpectedNullDialog.show(fragmentManager, "unexpectedNull")
        unexpectedNullShown = true
    }

    /**
     * The context is always the hosting activity captured in onCreate.
     */
    override fun getContext(): Context {
        return this.activity
    }

    override fun onPause() {
        super.onPause()

        // Once picking has completed, each later pause calls onPickerFinished again, so that hook
        // can run more than once per pick.
        if (!active) {
            onPickerFinished()
        }
    }

    /**
     * Hook run by completePicking and by onPause after completion; empty here.
     */
    open fun onPickerFinished() {

    }

    open fun onPickerStopped() {

    }

    override fun onResume() {
        super.onResume()

        val view = this.view
        // Posting defers the call until the view's message queue runs, so picking is completed on
        // every resume; with no view nothing is posted.
        view?.post {
            completePicking()
        }
    }

    open fun onPickerHidden() {

    }

    override fun onStop() {
        super.onStop()

        onPickerStopped()
    }

    /**
     * allowMultiple decides what happens to the results (copy or read), while multi only asks the
     * system picker to allow several selections; the in-app browser ignores multi.
     */
    fun startFilePicker(fileExtensions: List<String>, mimeType: String, allowMultiple: Boolean, multi: Boolean) {
        // The system picker needs KitKat or later and is skipped when the useOldFilePicker setting
        // is truthy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = mimeType
            if (multi) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            startActivityForResult(intent, DisplayUtils.utils.toUnsignedShort(R.id.importFilePicker))
        } else {
            // Returns when requestPermissionIfNeeded reports false, so allowMultiple keeps its
            // earlier value.
            if (!activity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE, DisplayUtils.utils.toUnsignedShort(R.id.permissionsReadFiles))) return

            val importFilePopup = FileBrowserFragment()
            importFilePopup.windowTitle = R.string.BUTTON_IMPORT_FILE
            // The browser opens at the last import directory, which onActivityResult saves after
            // an old-style pick.
            importFilePopup.currentPath = App.instance.getSetting("importDirectory")
            importFilePopup.allowedFormats = fileExtensions
            importFilePopup.directoriesOnly = false
            App.instance.openPopup(this, importFilePopup, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.importFilePicker))
        }

        // Stored after launching; onActivityResult reads it when the result arrives.
        this.allowMultiple = allowMultiple
    }

    /**
     * Hook called after a pick with the number of items the picker returned.
     */
    open fun onFilesPicked(fileCount: Int) {

    }

    /** Copies the queued files in turn, and stops while a replace prompt waits for its answer. */
    private fun copyQueuedFiles() {
        while (queuedUris.isNotEmpty()) {
            val remainingBefore = remainingCount
            // The URI is removed before copying, so a file waiting on the replace prompt is
            // tracked only by pendingUri.
            this.pendingUri = queuedUris.removeAt(0)
            copyPendingFile(-1)
            // copyPendingFile lowers remainingCount only when it finishes an attempt, so an
            // unchanged count means it opened the replace prompt; the loop stops and
            // onActivityResult resumes it after the answer. For example, with three queued URIs
            // where the second already exists, the first copies (3 to 2), then the second prompts
            // and the loop returns with one URI still queued.
            if (remainingCount == remainingBefore) return
        }
    }

    /**
     * confirmReplace is -1 to ask the user when the destination exists, 0 to overwrite it, and 1
     * to save under a numbered name.
     */
    fun copyPendingFile(confirmReplace: Int) {
        val filePath = this.pendingFilePath
        val uri = this.pendingUri
        val displayName: String
        if (filePath != null) {
            // The display name comes from pendingFilePath when it is set, otherwise from the
            // provider's DISPLAY_NAME column, and is empty when neither is available.
            displayName = TextHelper.stripFirstSegment(filePath)
        } else if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val cursor: Cursor? = activity.contentResolver.query(uri, null, null, null, null, null)
            displayName = if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    } else ""
                } finally {
                    cursor.close()
                }
            } else ""
        } else {
            displayName = ""
        }
        // baseFileName keeps only the last segment of the name, so the copy lands directly in
        // fileDownloadDirectory.
        var destinationFile = App.instance.getSetting("fileDownloadDirectory") + File.separator + baseFileName(displayName)

        val destination = File(destinationFile)
        if (destination.exists()) {
            if (confirmReplace == -1) {
                val replaceConfirmDialog = InputDialogFragment()
                val replaceSlmConfirmArgs = Bundle()
                replaceSlmConfirmArgs.putString("title", "")
                val replaceDialogMessage = String.format(context.getString(R.string.CONFIRM_FILE_REPLACE_SLM), displayName)
                replaceSlmConfirmArgs.putString("message", replaceDialogMessage)
                replaceSlmConfirmArgs.putString("button1Text", context.getString(R.string.CONFIRM_FILE_REPLACE_YES))
                replaceSlmConfirmArgs.putString("button2Text", context.getString(R.string.CONFIRM_FILE_REPLACE_ADD))
                replaceSlmConfirmArgs.putString("button3Text", context.getString(R.string.CONFIRM_FILE_REPLACE_NO))
                replaceConfirmDialog.arguments = replaceSlmConfirmArgs
                replaceConfirmDialog.setTargetFragment(this, DisplayUtils.utils.toUnsignedShort(R.id.confirmReplace))
                replaceConfirmDialog.show(fragmentManager?.beginTransaction(), "confirmReplace")
                return
            }
            // With 0 the path is left as it is and the copy writes over the existing file.
            if (confirmReplace == 1) {
                val strippedFile = TextHelper.stripExtension(destinationFile)
                val fileExtension = TextHelper.getFileExtension(destinationFile)
                var n = 2
                while (File(destinationFile).exists()) {
                    // With a base of song and an extension of txt, this tries song 2.txt, then
                    // song 3.txt, until a name is free.
                    destinationFile = "$strippedFile $n." + fileExtension
                    n += 1
                }
            }
        }
        // The URI wins over pendingFilePath as the source; with neither set, the attempt counts as
        // failed.
        val complete =
            if (uri != null) {
                App.instance.copyFromContentUri(uri, destinationFile)
            } else if (filePath != null) {
                App.instance.copyFile(filePath, destinationFile)
            } else false
        // Failures are counted down as well, so a failed file still lets the batch reach zero.
        remainingCount--
        if (complete) {
            // A file browser subclass is told about each copied file and gets no summary dialog.
            val browser = this as? FileBrowserFragment
            if (browser != null) {
                browser.onFileCopied(destinationFile)
            } else if (remainingCount == 0) {
                // A pendingCount above 1 shows the count; otherwise the single file's name is
                // shown.
                val message = if (pendingCount > 1) String.format(context.getString(R.string.CONFIRM_FILE_COPIED_MULTIPLE), pendingCount)
                else String.format(context.getString(R.string.CONFIRM_FILE_COPIED), TextHelper.stripFirstSegment(destinationFile))
                val successDialog = InputDialogFragment()
                val successArgs = Bundle()
                successArgs.putString("title", "")
                successArgs.putString("message", message)
                successArgs.putString("button1Text", context.getString(R.string.BUTTON_OK))
                successDialog.arguments = successArgs
                successDialog.setTargetFragment(this, 0)
                successDialog.show(fragmentManager?.beginTransaction(), "copySuccess")
            }
        } else {
            // Failures are reported per file as they happen, naming the intended destination.
            val messageIdReplace = R.string.ERROR_FILE_REPLACE_SLM
            val messageReplace = context.getString(messageIdReplace)
            val messageTextReplace = String.format(messageReplace, TextHelper.stripFirstSegment(destinationFile), "")
            val failedDialog = InputDialogFragment()
            val failedArgs = Bundle()
            failedArgs.putString("title", "")
            failedArgs.putString("message", messageTextReplace)
            failedArgs.putString("button1Text", context.getString(R.string.BUTTON_OK))
            failedDialog.arguments = failedArgs
            failedDialog.setTargetFragment(this, 0)
            failedDialog.show(fragmentManager?.beginTransaction(), "copyFailure")
        }
    }

    /**
     * For example, a/b/c.txt gives c.txt, while . and .. give an empty name, as does an empty
     * input.
     */
    private fun baseFileName(name: String): String {
        val baseName = File(name).name
        return if (baseName == "." || baseName == "..") "" else baseName
    }

    /**
     * By default this removes any temp file saved by saveTempFile; an override that skips super
     * leaves that file on disk.
     */
    open fun onPickerDismissed(fragment: Fragment) {
        // override in subclasses
        deleteSavedTempFile()
    }

    fun dismissPickerIfDone(fragment: Fragment) {
        // Only a finished picker reacts to a dismissed child fragment.
        if (!active) onPickerDismissed(fragment)
    }

    /**
     * Cancelling runs the same completion, so a pending action still runs.
     */
    open fun cancelPicking() {
        completePicking()
    }

    /**
     * Any pending action is posted once to the timer handler and then cleared, so it cannot run
     * twice. Setting active to false is what lets onPause and dismissPickerIfDone treat the picker as
     * finished.
     */
    open fun completePicking() {
        onPickerFinished()
        pendingAction?.let { action ->
            App.instance.timerHandler.post(action)
            pendingAction = null
        }
        // Resetting the category means a later selectItem is ignored unless a popup is showing.
        selectedCategoryId = -1
        active = false
    }

    /** Called when the app shows another fragment; screens stop work they no longer need. */
    open fun onFragmentChanged(fragment: Fragment?) {}

    /** Applies the colour theme to this screen's views. */
    open fun applyTheme() {
        // Only text sizes are reapplied here; the cast gives null when the root view is not a
        // ViewGroup.
        view?.let { App.instance.applyTextSizes(it as? android.view.ViewGroup) }
    }

    /**
     * keepCategories is set for the duration of showPopupMenu so the category map survives, then
     * cleared; singleChoiceAction becomes null because no single-choice callback is passed.
     */
    fun showCategorizedMenu(id: String, title: String, categories: List<String>, categorizedData: HashMap<String, List<String>>, index: Int, fadedItems: List<String>, fadeTap: Boolean, action: (Int, Int) -> Unit, target: Any, fromView: View) {
        this.categorizedData = categorizedData
        keepCategories = true
        categoryChoiceAction = action
        showPopupMenu(id, title, categories, index, fadedItems, fadeTap, null, target, fromView)
        keepCategories = false
    }

    /**
     * Passes no faded items and fadeTap false, so every item stays enabled.
     */
    fun showCategorizedMenuFaded(id: String, title: String, categories: List<String>, categorizedData: HashMap<String, List<String>>, index: Int, action: (Int, Int) -> Unit, target: Any, fromView: View) {
        showCategorizedMenu(id, title, categories, categorizedData, index, listOf(), false, action, target, fromView)
    }

    /**
     * Top-level item ids are their index in data; a title with an entry in categorizedData becomes
     * a submenu whose items use group m and their own index as id, so a tap reports either a
     * top-level index or a sub index.
     */
    fun showPopupMenu(id: String, title: String, data: List<String>, index: Int, fadedItems: List<String>, fadeTap: Boolean, action: ((Int) -> Unit)?, target: Any, fromView: View) {
        this.menuId = id
        this.menuItems = data
        this.singleChoiceAction = action
        this.target = target
        this.anchorView = fromView
        // A plain menu drops category data left from an earlier categorized menu, so
        // onMenuItemClick treats its taps as single choices.
        if (!keepCategories) categorizedData.clear()
        selectedCategoryId = -1

        val thisPopup = PopupMenu(context, fromView)
        var m = 0
        data.forEach { menuItem ->
            val subMenuItems = categorizedData[menuItem]
            // selectedCategoryId was just reset, so submenus are chosen only by whether the title
            // has sub-items.
            if (this.selectedCategoryId == -1 && subMenuItems != null) {
                val subMenu = thisPopup.menu.addSubMenu(0, m, 0, menuItem)
                subMenuItems.forEachIndexed { n, subMenuItem ->
                    val enabled = !fadedItems.contains(subMenuItem)
                    val spannableTitle = SpannableString(subMenuItem)
                    // Sub-item colours come from App.instance: maxZoom for the light theme,
                    // selectedIndex otherwise, and fontSize for faded items.
                    val itemColor = if (TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal)
                        App.instance.maxZoom else App.instance.selectedIndex
                    val fadedColor = App.instance.fontSize
                    val color = if (!enabled) fadedColor else itemColor
                    spannableTitle.setSpan(ForegroundColorSpan(color), 0, spannableTitle.length, 0)

                    val subItem = subMenu.add(m, n, 0, spannableTitle)

                    // With fadeTap true a faded sub-item keeps its faded colour but stays
                    // tappable; otherwise it is disabled.
                    if (!enabled && !fadeTap) {
                        subItem.isEnabled = false
                    }
                }
            } else {
                val newItem = thisPopup.menu.add(0, m, 0, menuItem)

                // Faded top-level items are disabled the same way but keep the default colour.
                if (fadedItems.contains(menuItem) && !fadeTap) {
                    newItem.isEnabled = false
                }
            }
            m++
        }

        // Every menu except the import menu makes group 0 exclusively checkable.
        if (this.menuId != "import") thisPopup.menu.setGroupCheckable(0, true, true)
        // index must fall inside data; getItem counts top-level items in the same order as data.
        if (index > -1 && index < data.size) {
            val selectedItem = thisPopup.menu.getItem(index)
            selectedItem.isChecked = true
        }

        thisPopup.setOnMenuItemClickListener(this)
        thisPopup.setOnDismissListener(this)

        thisPopup.show()
        // Stored after show so that selectItem and onDismiss can tell whether a popup is open.
        this.popupMenu = thisPopup
    }

    fun showSimplePopupMenu(id: String, title: String, data: List<String>, index: Int, action: ((Int) -> Unit)?, target: Any, fromView: View) {
        showPopupMenu(id, title, data, index, listOf(), false, action, target, fromView)
    }

    /**
     * Runs in the background and, only when the text was read, calls onImportFileRead on the UI
     * thread with the display name and the text; errors are logged and no callback follows.
     */
    fun readFileAsync(filePath: String?, fileUri: Uri?) {
        App.instance.runInBackground(Runnable {
            var displayName = ""
            if (filePath != null) {
                displayName = TextHelper.stripFirstSegment(filePath)
            } else if (fileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val cursor: Cursor? = activity.contentResolver.query(fileUri, null, null, null, null, null)
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } finally {
                    cursor?.close()
                }
            }

            var fileText: String? = null
            val stringBuilder = StringBuffer("")
            var inputStream: InputStream? = null
            if (filePath != null) {
                try {
                    val file = File(filePath)
                    inputStream = FileInputStream(file)
                } catch (e: Exception) {
                    Log.d("importLayoutPicker", "Error opening import file: $e")
                    e.printStackTrace()
                }
            } else if (fileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    inputStream = activity.contentResolver.openInputStream(fileUri)
                } catch (e: Exception) {
                    Log.d("importLayoutPicker", "Error opening import file: $e")
                    e.printStackTrace()
                }
            }
            if (inputStream == null) return@Runnable

            try {
                // peek at the first two bytes for a byte order mark
                val buffer = ByteArray(2)
                inputStream.read(buffer)
                // The stream is closed here and reopened below, so the full read starts again at
                // the first byte.
                inputStream.close()
                // Bytes are signed, so -1 and -2 compare equal to 0xFF and 0xFE; a file shorter
                // than two bytes leaves zeros and is read in the default charset.
                val testBuffer1 = buffer[0].toInt()
                val testBuffer2 = buffer[1].toInt()

                var isUnicodeFile = false
                if (testBuffer1 == -1 && testBuffer2 == -2) isUnicodeFile = true
                else if (testBuffer1 == -1 && testBuffer2 == 0) isUnicodeFile = true

                if (filePath != null) {
                    val file = File(filePath)
                    inputStream = FileInputStream(file)
                } else if (fileUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    inputStream = activity.contentResolver.openInputStream(fileUri)
                }
                if (inputStream == null) return@Runnable

                // UTF_16 decoding uses the byte order mark itself to pick the byte order; other
                // files use the platform default charset.
                val reader = BufferedReader(if (isUnicodeFile) InputStreamReader(inputStream, Charsets.UTF_16) else InputStreamReader(inputStream))
                var currentLine: String? = reader.readLine()

                while (currentLine != null) {
                    // readLine strips each line ending, so lines are joined again with \r\n here.
                    stringBuilder.append(currentLine + "\r\n")
                    currentLine = reader.readLine()
                }

                fileText = stringBuilder.toString()
                inputStream.close()
            } catch (e: Exception) {
                Log.e("LayoutList", "error reading file: $e")
                e.printStackTrace()
            }

            val fullText = fileText ?: run {
                Log.e("LayoutList", "no file text")
                return@Runnable
            }

            // All line endings become \n: a\r\nb\rc becomes a\nb\nc, and a non-empty file always
            // ends with \n because every line got a \r\n.
            val fullTextLines = fullText.replace("\r\n", "\n").replace("\r", "\n")
            // onImportFileRead runs on the UI thread of the host activity.
            App.instance.runOnUiThread(activity, Runnable {
                onImportFileRead(displayName, fullTextLines)
            })

        })
    }

    open fun onImportFileRead(fileName: String, fileText: String) {
        // override in subclasses
    }

    override fun onDismiss(popupMenu: PopupMenu) {
        this.popupMenu = null

        // Only the documentTools menu has extra dismissal work: MainScreen and DocumentFragment
        // each hide their viewer's tools button.
        if (this.menuId == "documentTools") {
            if (this is MainScreen) {
                documentViewer?.hideToolsButton()
            } else if (this is DocumentFragment) {
                documentViewer?.hideToolsButton()
            }
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // Separator entries are consumed without making a selection.
        if (menuItem.title == "---") return true

        val selectedItemIndex = menuItem.itemId

        // In a categorized menu, a tap on a top-level title records it as the category; if that
        // title has no sub-items the choice is complete and reported as sub index 0. For example,
        // with categories A and B and sub-items only for A, tapping B calls the category callback
        // with (1, 0).
        if (categorizedData.size > 0 && menuItems.contains(menuItem.title)) {
            selectedCategoryId = selectedItemIndex
            val title = menuItem.title
            if (!categorizedData.containsKey(title)) {
                selectItem(0)
            }
        } else {
            // Otherwise the item id is the index: a plain menu item's position, or a sub-item's
            // index inside its category.
            selectItem(selectedItemIndex)
        }

        return true
    }

    fun deleteSavedTempFile() {
        // Does nothing when no temp file was saved; the path is cleared whether or not the delete
        // succeeded.
        val tempPath = savedTempPath ?: return

        val tempFile = File(tempPath)
        tempFile.delete()
        savedTempPath = null
    }

    fun saveTempFile(content: ByteArray, name: String, extension: String) {
        var tempDirPath = App.instance.getSetting("fileDownloadDirectory") + File.separator + "tmp" + File.separator
        if (TextHelper.isTruthy(App.instance.getSetting("useRemovableStorage"))) {
            // With removable storage, the part from storage/ up to the last /Android is rewritten
            // to the emulated internal volume, so the temp folder moves to internal storage.
            tempDirPath = Regex("storage/.*/Android").replace(tempDirPath, "storage/emulated/0/Android")
        }

        // mkdirs is tried once; the second existence check catches its failure and shows a dialog
        // instead of saving.
        if (!File(tempDirPath).exists()) File(tempDirPath).mkdirs()
        if (!File(tempDirPath).exists()) {
            val noTempDir = InputDialogFragment()
            val noTempDirArgs = Bundle()
            noTempDirArgs.putString("title", "")
            noTempDirArgs.putString("message", "No temp directory")
            noTempDirArgs.putString("button1Text", context.getString(R.string.BUTTON_OK))
            noTempDir.arguments = noTempDirArgs
            noTempDir.setTargetFragment(this, 0)
            noTempDir.show(this.fragmentManager, "noTempDirectory")
            return
        }

        val finalName = name + "." + extension

        val tempPath = tempDirPath + File.separator + finalName
        try {
            // append is false, so an earlier temp file with the same name is overwritten.
            FileOutputStream(tempPath, false).write(content)
        } catch (e: Exception) {
            Log.e("saveTempFile", "save failed: $e")
            // On failure, savedTempPath keeps whatever it held before.
            return
        }

        val tempFile = File(tempPath)
        // Marks the file readable by everyone, not only its owner.
        tempFile.setReadable(true, false)
        savedTempPath = tempPath
    }

    fun selectItem(index: Int) {
        // Choices are ignored unless a popup is open or a category was tapped; categorized menus
        // report (category, index), plain menus report only the index.
        if (this.popupMenu != null || selectedCategoryId != -1) {
            if (categorizedData.isNotEmpty()) {
                categoryChoiceAction?.invoke(selectedCategoryId, index)
            } else {
                singleChoiceAction?.invoke(index)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Each branch matches a request code built with toUnsignedShort, just as it was when the
        // request was made.
        if (requestCode == DisplayUtils.utils.toUnsignedShort(R.id.unexpectedNull)) {
            unexpectedNullShown = false
        } else if (requestCode == DisplayUtils.utils.toUnsignedShort(R.id.importFilePicker) && resultCode != 0) {
            // Copy mode: picked files are copied into the download directory.
            if (this.allowMultiple) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                    if (resultData?.clipData != null) {
                        val clip = resultData?.clipData
                        if (clip != null) {
                            // For example, three clip items with one null URI leave pendingCount
                            // and remainingCount at 2 with two queued URIs, while onFilesPicked
                            // still gets 3.
                            val pickedCount = clip.itemCount
                            this.pendingCount = pickedCount
                            this.remainingCount = pickedCount
                            if (pickedCount > 0) {
                                for (i in 0 until pickedCount) {
                                    val uri = clip.getItemAt(i).uri
                                    if (uri != null) {
                                        queuedUris.add(uri)
                                    } else {
                                        this.pendingCount = this.pendingCount - 1
                                        this.remainingCount = this.remainingCount - 1
                                    }
                                }
                                copyQueuedFiles()
                            }
                            onFilesPicked(pickedCount)
                        }
                    } else {
                        // A single pick without clip data; onFilesPicked gets 1 even when the URI
                        // is null.
                        val uri = resultData?.data
                        if (uri != null) {
                            this.pendingUri = uri
                            this.pendingCount = 1
                            this.remainingCount = 1
                            copyPendingFile(-1)
                        }
                        onFilesPicked(1)
                    }
                } else {
                    // The in-app browser returns paths under filesPicked; only the first is used,
                    // and TextHelper.getFirstPathSegment of it is saved as importDirectory for the
                    // next browse.
                    val paths = resultData?.getStringArrayListExtra("filesPicked")
                    if (paths != null && paths.size > 0) {
                        val path = paths[0]
                        App.instance.putSetting("importDirectory", TextHelper.getFirstPathSegment(path))
                        this.pendingFilePath = paths[0]
                        this.pendingCount = 1
                        this.remainingCount = 1
                        copyPendingFile(-1)
                        onFilesPicked(1)
                    }
                }
            } else {
                // Read mode: each picked file's text is read in the background and delivered
                // through onImportFileRead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !TextHelper.isTruthy(App.instance.getSetting("useOldFilePicker"))) {
                    if (resultData?.clipData != null) {
                        val clip = resultData?.clipData
                        if (clip != null) {
                            val pickedCount = clip.itemCount
                            this.pendingCount = pickedCount
                            this.remainingCount = pickedCount
                            if (pickedCount > 0) {
                                // Each URI starts its own background read, so their callbacks can
                                // arrive in any order, and pendingUri ends up holding the last
                                // URI.
                                for (i in 0 until pickedCount) {
                                    val uri = clip.getItemAt(i).uri
                                    if (uri != null) {
                                        this.pendingUri = uri
                                        readFileAsync(null, uri)
                                    } else {
                                        this.pendingCount = this.pendingCount - 1
                                        this.remainingCount = this.remainingCount - 1
                                    }
                                }
                            }
                            onFilesPicked(pickedCount)
                        }
                    } else {
                        val uri = resultData?.data
                        if (uri != null) {
                            this.pendingUri = uri
                            this.pendingCount = 1
                            this.remainingCount = 1
                            readFileAsync(null, uri)
                        }
                        onFilesPicked(1)
                    }
                } else {
                    val paths = resultData?.getStringArrayListExtra("filesPicked")
                    if (paths != null && paths.size > 0) {
                        // Only the first path is read, and onFilesPicked is not called on this
                        // path.
                        readFileAsync(paths[0], null)
                    }
                }
            }
        } else if (requestCode == DisplayUtils.utils.toUnsignedShort(R.id.confirmReplace)) {
            // A resultCode of 1 overwrites and 2 saves under a numbered name, while any other
            // answer leaves the waiting file uncopied; the queue then continues with the remaining
            // URIs.
            when (resultCode) {
                1 -> copyPendingFile(0)
                2 -> copyPendingFile(1)
            }
            copyQueuedFiles()
        } else {
            super.onActivityResult(requestCode, resultCode, resultData)
        }
    }

}
