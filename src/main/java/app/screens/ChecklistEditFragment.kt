/*
 * Shows one checklist's items as a table with progress buttons, and holds each progress change in
 * memory until the user saves or reverts. completePicking reads the checklist's comma-separated
 * item list and reloads the table, and loadData builds one row per item in a single section titled
 * with the empty string. Taps on progress buttons arrive through onProgressAdvanced and are stored
 * in pendingProgress, with the modified flag set. saveChanges writes those values into the item
 * records, while clear and revert each first show a confirmation dialog whose answer returns
 * through onActivityResult. The save and revert buttons are disabled at 0.3 alpha while nothing is
 * pending, and enabled at full alpha once a change is held.
 */
package app.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import app.base.InputDialogFragment
import app.table.ButtonTableFragment
import app.table.SectionData
import app.util.FormatHelper
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.ProgressButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date

class ChecklistEditFragment : ButtonTableFragment() {
    /**
     * openRecord must set this before completePicking or updateTitle runs, because both read it
     * and an unset lateinit property throws.
     */
    lateinit var checklistId: String
    /**
     * A non-empty value other than "0" makes the title come from this event instead of from the
     * checklist.
     */
    var eventId: String? = null

    /**
     * Set while pendingProgress holds unsaved changes; completePicking does nothing while it is
     * true, so a reload cannot wipe held changes.
     */
    private var modified = false
    private var clearButton: Button? = null
    /**
     * The order of ids here sets the order of the rows.
     */
    private var itemIds: List<String> = ArrayList()
    /**
     * Maps item id to progress text; a later tap on the same item overwrites its entry, so saving
     * writes only the last value for each item.
     */
    val pendingProgress: HashMap<String, String> = HashMap()

    lateinit var editToolbar: LinearLayout
    lateinit var editToolbarBorder: LinearLayout
    lateinit var revertButton: ImageButton
    lateinit var saveButton: ImageButton

    private fun onClearClick(v: View) {
        showClearConfirmation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.edit, container, false)
    }

    override fun loadData() {
        // Every row goes into this one section titled "", which clearChecklist and
        // updateClearButton later look up by that title.
        addSection(SectionData(""))
        // The current time is formatted as SQL date-time text, so it can be compared as a string
        // with the due-date text below.
        val today: String = FormatHelper.formatSqlDateTime(Date(), true)
        for (id in itemIds) {
            // Ids with no stored record are skipped and produce no row.
            val record = App.instance.database.getRecord(BandDataStore.TableName.checklistItems, id) ?: continue
            val text1 = ArrayList<String>()
            // "3" reads as done and "2" as in progress; any other value, including "1" or empty,
            // reads as not started.
            if (record["progress"] == "3")
                text1.add(requireContext().getString(R.string.PROGRESS_DONE))
            else if (record["progress"] == "2")
                text1.add(requireContext().getString(R.string.PROGRESS_IN_PROGRESS))
            else
                text1.add(requireContext().getString(R.string.PROGRESS_NOT_STARTED))
            // Empty or "0" means no assignee. Otherwise the user's name is shown, falling back to
            // the username when the name is empty.
            if (record["assigned"]!!.isNotEmpty() && record["assigned"] != "0") {
                var username: String = App.instance.database.getRecordField(BandDataStore.TableName.users, record["assigned"]!!, "name")
                if (username == "")
                    username = App.instance.database.getRecordField(BandDataStore.TableName.users, record["assigned"]!!, "username")
                text1.add(username)
            }
            // A due value containing the all-zero date is treated as having no due date.
            if (record["due"]!!.isNotEmpty() && !record["due"]!!.contains("0000-00-00"))
                text1.add(FormatHelper.formatDateFromString(record["due"]!!, true, false))
            var highlightColor = 0
            // Only items below progress 3 with a real due date can be highlighted.
            if (TextHelper.parseLeadingInt(record["progress"]!!) < 3 && record["due"]!!.isNotEmpty() && !record["due"]!!.contains("0000-00-00")) {
                // Takes the first ten characters of the due value, so that value must be at least
                // ten characters long. Appending the end-of-day time means an item due today is
                // not overdue: on its due day this string is still greater than today's, and it
                // becomes smaller only once a later day has begun.
                val dateDue: String = record["due"]!!.substring(0, 10) + " 23:59:59"
                // Overdue items get a highlight color resource
                if (dateDue < today)
                    highlightColor = 2131099934
            }
            val item = ListItem(id)
            item.setType(ListItem.ItemType.plain)
            item.setName(record["name"])
            item.setSubtitle(TextHelper.join2(text1, " - "))
            item.setSelectable(true)
            // Three pixels per ancestor level; an item whose parent has its own parent gets level
            // 2, so 6 px.
            item.setIndentPx(getIndentLevel(id) * 3)
            item.setProgress(TextHelper.parseLeadingInt(record["progress"]!!))
            item.setHighlightColor(highlightColor)
            item.setFontSize(App.instance.fontSizeIndex)
            bindCell(sectionCount, item)
        }
        // Runs after all rows are built, so the clear button reflects every row.
        updateClearButton()
    }

    /**
     * Resets every row whose progress button is above 1 back to 1 and records "1" as pending;
     * nothing is stored until saveChanges. Rows without a progress button are left alone. If no
     * row changes, the flag and buttons stay as they were.
     */
    fun clearChecklist() {
        val sec = findSection("") ?: return
        var anyChanged = false
        for (item in sec.items) {
            val pb = item.progressButton
            if (pb != null && pb.progress > 1) {
                pb.progress = 1
                pendingProgress[item.id] = "1"
                anyChanged = true
            }
        }
        if (anyChanged) {
            modified = true
            revertButton.isEnabled = true
            revertButton.alpha = 1.0f
            saveButton.isEnabled = true
            saveButton.alpha = 1.0f
            updateClearButton()
        }
    }

    /**
     * The request code is R.id.confirmClear passed through toUnsignedShort, the same conversion
     * onActivityResult uses to recognise the answer.
     */
    fun showClearConfirmation() {
        val f = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", requireContext().getString(R.string.CONFIRM_CLEAR_CHECKLIST))
        args.putString("button1Text", requireContext().getString(R.string.BUTTON_CLEAR))
        args.putString("button2Text", requireContext().getString(R.string.BUTTON_CANCEL))
        f.setArguments(args)
        f.setTargetFragment(this, LayoutUtils.utils.toUnsignedShort(R.id.confirmClear))
        f.show(parentFragmentManager, "confirmClear")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        editToolbar = view.findViewById(R.id.edit_toolbar)
        editToolbarBorder = view.findViewById(R.id.edit_toolbar_border)
        revertButton = view.findViewById(R.id.revert_button)
        saveButton = view.findViewById(R.id.save_button)
        revertButton.setOnClickListener(this)
        saveButton.setOnClickListener(this)
        // The clear button is created once for each toolbar view, so a recreated view gets its own
        // button and no toolbar gets a second one.
        if (clearButton?.parent != editToolbar) {
            val btn = Button(requireContext())
            btn.typeface = App.instance.regularFont
            btn.setTextColor(App.instance.span)
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutUtils.utils.dpToPx(requireContext(), 15).toFloat())
            btn.text = getString(R.string.BUTTON_CLEAR)
            btn.isAllCaps = false
            // Only API 16 and later clear the background; older versions keep the default button
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                btn.background = null
            btn.setOnClickListener { onClearClick(it) }
            editToolbar.addView(btn)
            clearButton = btn
        }
        editToolbar.setBackgroundColor(App.instance.rowCount)
        editToolbarBorder.setBackgroundColor(App.instance.pageIndex)
        // Hide the delete, copy, email, print and export buttons
        view.findViewById<View>(R.id.delete_button).visibility = View.GONE
        view.findViewById<View>(R.id.copy_button).visibility = View.GONE
        view.findViewById<View>(R.id.email_button).visibility = View.GONE
        view.findViewById<View>(R.id.print_button).visibility = View.GONE
        view.findViewById<View>(R.id.export_button).visibility = View.GONE
        revertButton.setColorFilter(App.instance.span)
        saveButton.setColorFilter(App.instance.span)
    }

    /**
     * Follows parentItem links one record at a time until it reaches an empty parent, counting the
     * steps. A top-level item returns 0.
     */
    fun getIndentLevel(itemId: String?): Int {
        var lvl = 0
        var parentId: String = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, itemId, "parentItem")
        while (parentId != "") {
            lvl++
            parentId = App.instance.database.getRecordField(BandDataStore.TableName.checklistItems, parentId, "parentItem")
        }
        return lvl
    }

    fun discardChanges() {
        // The pending map and the flag must be cleared before completePicking, which returns early
        // while modified is true and would otherwise not reload the stored progress.
        pendingProgress.clear()
        modified = false
        revertButton.isEnabled = false
        revertButton.alpha = 0.3f
        saveButton.isEnabled = false
        saveButton.alpha = 0.3f
        completePicking()
    }

    fun showRevertConfirmation() {
        val f = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", requireContext().getString(R.string.CONFIRM_REVERT))
        args.putString("button1Text", requireContext().getString(R.string.BUTTON_REVERT))
        args.putString("button2Text", requireContext().getString(R.string.BUTTON_CANCEL))
        f.setArguments(args)
        f.setTargetFragment(this, LayoutUtils.utils.toUnsignedShort(R.id.confirmRevert))
        f.show(parentFragmentManager, "confirmRevert")
    }

    override fun updateTitle() {
        val title: String
        val evId = eventId
        // Empty, null and "0" all fall back to the checklist's own name.
        if (evId != null && evId.isNotEmpty() && evId != "0")
            title = App.instance.database.getRecordField(BandDataStore.TableName.events, evId, "name")
        else
            title = App.instance.database.getRecordField(BandDataStore.TableName.checklists, checklistId, "name")
        setTitle(title)
    }

    /**
     * Returns true on every path. When nothing is modified it writes nothing and leaves the
     * buttons unchanged.
     */
    fun saveChanges(): Boolean {
        if (!modified)
            return true
        for (id in pendingProgress.keys)
            // Each pending value is written first, then a single saveAndSync call follows after
            // all the writes.
            App.instance.database.writeField(BandDataStore.TableName.checklistItems, id, "progress", pendingProgress[id])
        App.instance.saveAndSync(true, true)
        pendingProgress.clear()
        modified = false
        revertButton.isEnabled = false
        revertButton.alpha = 0.3f
        saveButton.isEnabled = false
        saveButton.alpha = 0.3f
        return true
    }

    override fun completePicking() {
        // Skipping the reload while changes are held keeps the rows showing the unsaved progress.
        if (modified)
            return
        val itemsStr: String = App.instance.database.getRecordField(BandDataStore.TableName.checklists, checklistId, "items")
        // Splits the stored item list on commas; its order becomes the row order in loadData.
        itemIds = TextHelper.split(itemsStr, ",")
        modified = false
        revertButton.isEnabled = false
        revertButton.alpha = 0.3f
        saveButton.isEnabled = false
        saveButton.alpha = 0.3f
        // The table is reloaded before the title is refreshed and before the superclass finishes
        // picking.
        reloadTable(true)
        updateTitle()
        super.completePicking()
    }

    /**
     * Enables the clear button when at least one row's progress is above 1. It does nothing to the
     * button while clearButton is null, and returns early if the section is not found.
     */
    fun updateClearButton() {
        val sec = findSection("") ?: return
        var anyNonDefault = false
        for (item in sec.items) {
            val pb = item.progressButton
            if (pb != null && pb.progress > 1)
                anyNonDefault = true
        }
        clearButton?.isEnabled = anyNonDefault
        clearButton?.alpha = if (anyNonDefault) 1.0f else 0.3f
    }

    override fun onClick(v: View) {
        // The revert button goes through a confirmation first, while the save button writes at
        // once. Any other view is passed to the superclass.
        when (v.id) {
            R.id.revert_button -> showRevertConfirmation()
            R.id.save_button -> saveChanges()
            else -> super.onClick(v)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // Result code 1 is the confirming answer. Any other code, or any other request, goes
            // to the superclass.
            requestCode == LayoutUtils.utils.toUnsignedShort(R.id.confirmClear) && resultCode == 1 -> clearChecklist()
            requestCode == LayoutUtils.utils.toUnsignedShort(R.id.confirmRevert) && resultCode == 1 -> discardChanges()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onProgressAdvanced(progressButton: ProgressButton) {
        // Buttons without a cell id are ignored. Otherwise advancing a button to 2, for example,
        // stores "2" under that cell's id.
        val itemId = progressButton.cellId ?: return
        pendingProgress[itemId] = progressButton.progress.toString()
        updateClearButton()
        modified = true
        revertButton.isEnabled = true
        revertButton.alpha = 1.0f
        saveButton.isEnabled = true
        saveButton.alpha = 1.0f
    }

    /** Shows this page for the checklist. */
    fun openRecord(id: String) {
        // The id is set before the fragment is shown, so the later completePicking and updateTitle
        // calls can read it.
        checklistId = id
        App.instance.showFragment(activity, this)
    }
}
