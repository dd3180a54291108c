/*
 * Builds and runs a data-entry form on top of TableFragment. addCell turns each ListItem into a
 * widget (text, number, multiline, tempo, switch, segmented, slider or button), or into a text
 * view backed by a picker dialog, and records the view holding its value in fieldViews under the
 * cell id. Getters and setters read and write fields by id through that map, and edits funnel into
 * onFieldChanged for subclasses to override. A picker cell keeps a dialog in pickers; showPicker
 * opens it under a shared PickerListener and sets activeFieldId. On a confirmed dismiss the dialog
 * calls commitPickerValue, which writes the value into the field and runs the cell's callback. A
 * rebuilding reload clears all these maps so addCell can fill them again.
 */
package app.table

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.ActionMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import app.base.HourPickerDialog
import app.base.InputDialogFragment
import app.base.MinutePickerDialog
import app.base.ImportPickerFragment
import app.screens.AccountUpgradeFragment
import app.screens.PracticeLogTotalsScreen
import app.screens.SwitchField
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.HintIconController
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.FormatToolbar
import com.lanritor.bandhelper.helpers.TransposeToolbar
import com.lanritor.bandhelper.subclasses.ALEditText
import com.lanritor.bandhelper.subclasses.ALSlider
import com.lanritor.bandhelper.subclasses.ALTextView
import com.lanritor.bandhelper.superclasses.ListItem
import android.view.ContextThemeWrapper
import java.lang.reflect.Field
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Acts as its own listener for text, focus, switch, radio, seek bar, long-click and touch events,
 * so every widget it creates reports back to the methods below. Subclasses hook in through
 * onFieldChanged, onKeyboardShown, onKeyboardHidden and commitPickerValue.
 */
open class FormFragment : TableFragment(), View.OnLongClickListener, View.OnTouchListener, View.OnFocusChangeListener, TextWatcher, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Backs isUseBackgroundImage and setUseBackgroundImage.
     */
    private var interactive = true
    /**
     * Set by a long press on a multiline resize handle and cleared on ACTION_UP; while it is true,
     * onTouch resizes the field.
     */
    private var dragging = false
    /**
     * Y position of the first touch event of a drag. 0.0 means it is not yet captured, and
     * ACTION_UP resets it so each drag starts fresh.
     */
    private var dragStartY = 0.0
    /**
     * Tap-tempo buffer in seconds since the epoch, newest first: lastTapTime, previousTapTime,
     * secondTapTime, thirdTapTime. 0.0 marks an empty slot.
     */
    private var lastTapTime = 0.0
    private var previousTapTime = 0.0
    private var secondTapTime = 0.0
    private var thirdTapTime = 0.0
    /**
     * Kept by onFocusChange. afterTextChanged reports edits only while this is non-null, and it
     * reports this view rather than the one whose text changed.
     */
    var focusedEditText: EditText? = null
        private set
    /**
     * Shared headless fragment that receives the picker dialogs' results; showPicker creates it
     * once and reuses it for every later picker.
     */
    var pickerListener: PickerListener? = null
        private set
    /**
     * Cell id of the open picker. onPickerChanged and commitPickerValue read it, and
     * PickerDialog.onDismiss resets it to "" after committing.
     */
    var activeFieldId = ""
    /**
     * Updated by onKeyboardShown and onKeyboardHidden from the layout listener set in
     * completePicking.
     */
    var keyboardVisible = false
        private set
    var visibilityEnabled = true
    /**
     * Cell views grouped by ListItem.fieldKey. The first cell of a key creates the list, and later
     * ones are flagged as section-shared.
     */
    val sectionViews = HashMap<String, ArrayList<View>>()
    /**
     * Maps a cell id to the view that holds the field's value: the inner EditText for multiline
     * and tempo cells, and the created widget for all others. Every getter and setter that takes
     * an id goes through this map.
     */
    val fieldViews = HashMap<String, View>()
    /**
     * Maps a cell id to its PickerDialog or subclass. Values are typed Any and cast back at each
     * use.
     */
    val pickers = HashMap<String, Any>()
    /**
     * Optional per-cell callbacks, run by commitPickerValue after a picked value is written.
     */
    private val pickerCallbacks = HashMap<String, (String) -> Unit>()
    /**
     * Per-cell text that showPicker shows in place of the default message when a list picker has
     * no options.
     */
    private val pickerAlerts = HashMap<String, String>()
    /**
     * Returned by getTableType.
     */
    private var title = "Form"

    /**
     * Single-column wheel picker shown as an InputDialogFragment. The date, time and duration
     * subclasses build their own dialog and keep their value in their own fields. The form creates
     * one per picker cell in addPicker or addNumberPicker and opens it from showPicker.
     */
    open class PickerDialog(val parentForm: FormFragment) : InputDialogFragment(), NumberPicker.OnValueChangeListener {

        /**
         * Text of the picked row; only the base class fills it, from pickerValues[selectedIndex].
         */
        var selectedValue: String = ""
            private set
        var pickerValues = ArrayList<String>()
        var pickerTitle = ""
        /**
         * Set by PickerListener.onActivityResult before the dismiss; onDismiss uses it to decide
         * whether to commit or revert.
         */
        var confirmed = false
        /**
         * Row shown and picked. onValueChange moves it live, and a cancel reverts it to
         * savedIndex.
         */
        var selectedIndex = 0
        /**
         * Snapshot of selectedIndex, taken when the dialog is prepared and when it is committed,
         * so a cancelled change can be undone.
         */
        private var savedIndex = 0
        /**
         * Label shown beside the wheel, such as a unit.
         */
        var unitDisplay = ""

        /**
         * Inflates the picker layout with a light or dark alert theme chosen from the colorTheme
         * setting, fills the wheel with pickerValues, and preselects selectedIndex when it is in
         * range.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val theme = if (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal) R.style.alertLight else R.style.alert
            val inflater = LayoutInflater.from(ContextThemeWrapper(context, theme))
            var mSelectionDividerField: Field? = null
            val rootView = inflater.inflate(R.layout.picker, null)
            val numberPicker = rootView.findViewById<NumberPicker>(R.id.number_picker)
            if (numberPicker != null) {
                numberPicker.minValue = 0
                // Rows run from 0 to size-1, so the wheel value is an index into pickerValues, not
                // the shown text.
                numberPicker.maxValue = pickerValues.size - 1
                numberPicker.displayedValues = pickerValues.toTypedArray<String>()
                // Stops the wheel from wrapping from the last row back to the first.
                numberPicker.wrapSelectorWheel = false

                numberPicker.setOnValueChangedListener(this)

                // Tint the picker's selection divider, which is only reachable through reflection
                val fields = NumberPicker::class.java.declaredFields
                for (field in fields) {
                    if (field.name == "mSelectionDivider") {
                        mSelectionDividerField = field
                        break
                    }
                }
                // When no field of that name exists, mSelectionDividerField stays null and the
                // safe calls skip the tint; any other failure is only printed.
                try {
                    mSelectionDividerField?.isAccessible = true
                    mSelectionDividerField?.set(numberPicker, ColorDrawable(App.Companion.instance.paginationIndex))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // An out-of-range index, such as -1 from a value missing from the list, leaves the
            // wheel on row 0, its minimum.
            if (selectedIndex >= 0 && selectedIndex < pickerValues.size && numberPicker != null) {
                numberPicker.value = selectedIndex
            }

            val unitTextView = rootView.findViewById<TextView>(R.id.unit_display)
            if (unitTextView != null) {
                unitTextView.text = unitDisplay
            }
            unitTextView?.setTextColor(App.Companion.instance.selectedIndex)
            // The custom view is handed over before the superclass dialog is returned.
            setCustomView(rootView)
            return super.onCreateDialog(savedInstanceState)
        }

        /**
         * Rolls the current choice back to the snapshot; onDismiss calls it on a cancel.
         * Subclasses override this and restoreState for their own value.
         */
        open fun saveState() {
            selectedIndex = savedIndex
        }

        /**
         * Takes the snapshot of the current choice; called when the dialog is prepared and on a
         * confirmed dismiss.
         */
        open fun restoreState() {
            savedIndex = selectedIndex
        }

        /**
         * On a confirmed close, the base class turns the row into text, the snapshot is updated
         * and the form commits; otherwise the choice is rolled back. activeFieldId is cleared only
         * after commitPickerValue has read it.
         */
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)

            if (confirmed) {
                // This is an exact class check. The subclasses never fill pickerValues, so
                // indexing it for them would fail.
                if (this::class == PickerDialog::class) {
                    selectedValue = pickerValues[selectedIndex]
                }

                restoreState()
                parentForm.commitPickerValue()
            } else {
                saveState()
            }
            parentForm.activeFieldId = ""
        }

        /**
         * Runs as the wheel turns. It keeps selectedIndex, and for the base class selectedValue,
         * current so the form can preview a sound before the user confirms.
         */
        override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
            selectedIndex = newVal
            if (this::class == PickerDialog::class) {
                selectedValue = pickerValues[selectedIndex]
            }

            parentForm.onPickerChanged(picker, newVal)
        }

        /**
         * Prepares the dialog but does not show it. It sets the title and the Save and Cancel
         * texts as arguments when there are rows, then snapshots the current choice so a later
         * cancel can return to it. showPicker does the actual show.
         */
        fun showPickerDialog() {
            if (pickerValues.size > 0) {
                val args = Bundle()
                args.putString("title", pickerTitle)
                args.putString("button1Text", parentForm.activity.getString(R.string.BUTTON_SAVE))
                args.putString("button2Text", parentForm.activity.getString(R.string.BUTTON_CANCEL))
                setArguments(args)
            }
            restoreState()
        }

        fun setPickerKey(key: String) {
        }
    }

    /**
     * Headless fragment that is the target of each picker. A result code of 1 marks the current
     * dialog confirmed and any other code marks it unconfirmed; PickerDialog.onDismiss then acts
     * on that flag.
     */
    class PickerListener : ImportPickerFragment() {
        var pickerDialog: PickerDialog? = null

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (resultCode == 1) {
                pickerDialog?.confirmed = true
            } else {
                pickerDialog?.confirmed = false
            }
        }
    }

    /**
     * Minutes-and-seconds picker built on an hour-and-minute time dialog, with the hour slot
     * carrying minutes and the minute slot carrying seconds. For seconds = 185 the dialog opens at
     * 3 and 5, and onTimeSet(3, 5) gives back 3 * 60 + 5 = 185.
     */
    class DurationPickerEntry(parent: FormFragment) : PickerDialog(parent), TimePickerDialog.OnTimeSetListener {

        /**
         * Value in seconds; savedSeconds is its snapshot for a cancel.
         */
        var seconds = 0
        private var savedSeconds = seconds

        /**
         * Builds a new HourPickerDialog from the current seconds each time, taking a snapshot
         * first so a cancel can return to the value the dialog opened with.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            DateFormat.is24HourFormat(activity)
            val minutes = Math.floor(seconds / 60.0).toInt()
            val remainingSeconds = seconds % 60
            val theme = if (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal) R.style.alertLight else R.style.alert

            restoreState()

            val dialog = HourPickerDialog(parentForm.activity, theme, this, minutes, remainingSeconds, parentForm.pickerListener)
            dialog.setTitle(pickerTitle)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.Companion.instance.getString(R.string.BUTTON_SAVE)) { dialogInterface, which ->
                dialog.onClick(dialogInterface, which)
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, App.Companion.instance.getString(R.string.BUTTON_CANCEL)) { dialogInterface, which ->
                dialog.onClick(dialogInterface, which)
                // Result code 2 makes PickerListener mark the dialog unconfirmed, so onDismiss
                // reverts seconds.
                parentForm.pickerListener?.onActivityResult(targetRequestCode, 2, Intent())
            }
            return dialog
        }

        override fun saveState() {
            seconds = savedSeconds
        }

        override fun restoreState() {
            savedSeconds = seconds
        }

        /**
         * hourOfDay carries minutes and minute carries seconds, matching the mapping in
         * onCreateDialog.
         */
        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            seconds = hourOfDay * 60 + minute
        }
    }

    /**
     * Time-of-day picker. time is stored as an "HH:mm:00" string and defaults to 19:00:00.
     */
    class TimePickerEntry(parent: FormFragment) : PickerDialog(parent), TimePickerDialog.OnTimeSetListener {

        var time = "19:00:00"
        private var savedTime = "19:00:00"
        /**
         * Minute step of the picker; onTimeSet multiplies the minute it receives by this value.
         */
        private var minuteInterval = 5

        /**
         * Splits time on ":" into hours and minutes, so it needs at least two parts; "19:00:00"
         * opens at 19 and 0. The 12- or 24-hour mode follows the device setting.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val is24HourMode = DateFormat.is24HourFormat(activity)
            val timeParts = TextHelper.split(time, ":")
            val hours = TextHelper.parseLeadingInt(timeParts[0])
            val minutes = TextHelper.parseLeadingInt(timeParts[1])
            val theme = if (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal) R.style.alertLight else R.style.alert

            restoreState()

            val dialog = MinutePickerDialog(activity, theme, this, hours, minutes, is24HourMode, minuteInterval, parentForm.pickerListener)
            dialog.setTitle(pickerTitle)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.Companion.instance.getString(R.string.BUTTON_SAVE)) { dialogInterface, which ->
                dialog.onClick(dialogInterface, which)
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, App.Companion.instance.getString(R.string.BUTTON_CANCEL)) { dialogInterface, which ->
                dialog.onClick(dialogInterface, which)
                // Cancel reports result code 2, which leaves the dialog unconfirmed and makes
                // onDismiss restore savedTime.
                parentForm.pickerListener?.onActivityResult(targetRequestCode, 2, Intent())
            }
            return dialog
        }

        override fun saveState() {
            time = savedTime
        }

        override fun restoreState() {
            savedTime = time
        }

        /**
         * With the interval of 5, hourOfDay 7 and minute 3 give "07:15:00". Seconds are always
         * written as 00.
         */
        override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
            time = String.format("%02d:%02d:00", hourOfDay, minute * minuteInterval)
        }
    }

    /**
     * Date picker that holds a java.util.Date. When minDate is set, the dialog blocks days before
     * it.
     */
    class DatePickerEntry(parent: FormFragment) : PickerDialog(parent), DatePickerDialog.OnDateSetListener {

        var minDate: Date? = null
        var date: Date
        private var savedDate: Date
        /**
         * Starts at the current moment, so a cell with no stored date opens on today.
         */
        init {
            date = Date()
            savedDate = date
        }

        /**
         * Reads year, month and day from date for the dialog. Calendar months are 0-based, which
         * is the form DatePickerDialog takes.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val compareCalendar = Calendar.getInstance()
            compareCalendar.time = date
            val year = compareCalendar.get(Calendar.YEAR)
            val month = compareCalendar.get(Calendar.MONTH)
            val day = compareCalendar.get(Calendar.DAY_OF_MONTH)
            val theme = if (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("colorTheme")) == ColorTheme.light.ordinal) R.style.alertLight else R.style.alert

            restoreState()

            val dialog = DatePickerDialog(parentForm.activity, theme, this, year, month, day)
            dialog.setTitle(pickerTitle)
            val earliestDate = minDate
            if (earliestDate != null) {
                dialog.datePicker.minDate = earliestDate.time
                // Jump away and back so the calendar view redraws with the new minimum date
                val calendarView = dialog.datePicker.calendarView
                if (calendarView != null) {
                    val curDate: Long = calendarView.getDate()
                    calendarView.setDate(calendarView.maxDate, false, true)
                    calendarView.setDate(curDate, false, true)
                }
            }

            // Save reports result code 1 so the dismiss commits; Cancel reports 2 so the dismiss
            // reverts.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, App.Companion.instance.getString(R.string.BUTTON_SAVE)) { dialogInterface, which ->
                dialog.onClick(dialogInterface, which)
                parentForm.pickerListener?.onActivityResult(this.targetRequestCode, 1, Intent())
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, App.Companion.instance.getString(R.string.BUTTON_CANCEL)) { dialogInterface, which ->
                dialog.onClick(dialogInterface, which)
                parentForm.pickerListener?.onActivityResult(this.targetRequestCode, 2, Intent())
            }
            return dialog
        }

        override fun saveState() {
            date = savedDate
        }

        override fun restoreState() {
            savedDate = date
        }

        /**
         * Only year, month and day are set on a fresh Calendar, so the stored time of day is the
         * moment of picking.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            date = calendar.time
        }
    }

    /**
     * Plain string adapter for the autocomplete dropdown, using the platform's one-line dropdown
     * row.
     */
    private class ColoredTextAdapter(items: ArrayList<String>, context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, items)

    /**
     * Action-mode callback for multiline fields. Returning true from onCreateActionMode lets the
     * selection mode start with its default items, and the other hooks change nothing.
     */
    private class SelectAllCallback(private val formatting: Boolean, private val textView: ALEditText) : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }
    }

    override fun getTableType(): String {
        return title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.form, container, false)
    }

    /**
     * Hook called whenever a field changes. The sender is the field id String when it comes from
     * the setters and the clear actions, or the widget View when it comes from listener callbacks,
     * so overrides must handle both.
     */
    open fun onFieldChanged(sender: Any) {}

    override fun isUseBackgroundImage(): Boolean {
        return interactive
    }

    override fun setUseBackgroundImage(flag: Boolean) {
        interactive = flag
    }

    /**
     * Before the base behaviour runs, subclasses other than ItemEditFragment watch layout changes
     * to infer the keyboard state. With a 2000 px root view, a 1100 px form view, a 60 px status
     * bar and a 140 px action bar, the difference is 700 px, above the 150 px threshold, so
     * onKeyboardShown runs.
     */
    override fun completePicking() {
        if (this::class != FormFragment::class && this::class != ItemEditFragment::class) {
            val rootView = view
            if (rootView != null) {
                // Treat a large gap between the window and the fragment view as the soft keyboard
                rootView
                    .viewTreeObserver
                    .addOnGlobalLayoutListener {
                        // The listener can fire after the fragment is detached, so it checks
                        // isAdded before touching resources or the activity.
                        if (isAdded) {
                            rootView.getWindowVisibleDisplayFrame(Rect())
                            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
                            // The dimen is looked up by name; a missing one gives id 0 and a
                            // height of 0.
                            val statusBarHeight = if (statusBarHeightId > 0) resources.getDimensionPixelSize(statusBarHeightId) else 0
                            val actionBar = activity.supportActionBar
                            val actionBarHeight = actionBar?.height ?: 0
                            val heightDiff = rootView.rootView.height - rootView.height - statusBarHeight - actionBarHeight
                            if (heightDiff > 150) {
                                onKeyboardShown()
                            } else {
                                onKeyboardHidden()
                            }
                        }
                    }
            }
        }
        super.completePicking()
    }

    /**
     * Overrides should keep the super call so keyboardVisible stays accurate.
     */
    open fun onKeyboardShown() {
        keyboardVisible = true
    }

    open fun onKeyboardHidden() {
        keyboardVisible = false
    }

    /**
     * Goes through updateFieldValue, so it reloads and notifies only when the text actually
     * changes.
     */
    fun setFieldValue(id: String, value: String) {
        updateFieldValue(id, value)
    }

    /**
     * Takes the same path as setFieldValue; any notification comes from the change check in
     * updateFieldValue.
     */
    fun setFieldValueAndNotify(id: String, value: String) {
        setFieldValue(id, value)
    }

    /**
     * Compares the value with the shown text, writes it, reloads without rebuilding and calls
     * onFieldChanged with the id. Setting the same text does nothing, except that a "sort" field
     * on SortFilterFragment or PracticeLogTotalsScreen still notifies.
     */
    fun updateFieldValue(id: String, value: String) {
        if (value != getFieldValue(id)) {
            setTextValue(id, value)
            reload(false)
            onFieldChanged(id)
        } else if (id == "sort" && (this is SortFilterFragment || this is PracticeLogTotalsScreen)) {
            onFieldChanged(id)
        }
    }

    /**
     * Writes the text without a reload or onFieldChanged from this method. An EditText still fires
     * afterTextChanged, which reports only if some field has focus.
     */
    fun setTextValueQuiet(id: String, value: String) {
        setTextValue(id, value)
    }

    /**
     * A missing id is ignored; a mapped view that is not a TextView fails the cast.
     */
    fun setTextValue(id: String, value: String) {
        val textView = getFieldView(id) as TextView?
        if (textView != null) {
            textView.text = value
        }
    }

    /**
     * Unlike updateFieldValue, this always reloads and notifies, even when the text is unchanged.
     */
    fun setTextAndNotify(id: String, value: String) {
        setTextValue(id, value)
        reload(false)

        onFieldChanged(id)
    }

    fun setTextFieldAndNotify(id: String, value: String) {
        setTextAndNotify(id, value)
    }

    /**
     * Puts the caret at the end of the text before the delayed keyboard request. Views that are
     * not EditTexts are ignored.
     */
    fun focusField(id: String) {
        val editText = getFieldView(id) as? EditText
        if (editText != null) {
            editText.requestFocus()
            editText.setSelection(editText.length())
            // Show the keyboard after the focus change has settled
            val showKeyboard = Runnable {
                val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputManager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            }
            App.Companion.instance.handler.postDelayed(showKeyboard, 500L)
        }
    }

    /**
     * Changing the state fires the switch's OnCheckedChangeListener, which createSwitch sets to
     * this form, so onFieldChanged runs.
     */
    fun setSwitchState(id: String, state: Boolean) {
        val switchObject = getFieldView(id) as Switch?
        if (switchObject != null) {
            switchObject.isChecked = state
        }
    }

    /**
     * Values are 1-based and button ids 0-based, so "2" checks id 1. An empty value becomes "0",
     * which gives check(-1) and clears the selection. check also fires this form's RadioGroup
     * listener.
     */
    fun setRadioValue(id: String, value: String) {
        var resolvedValue = value
        if (resolvedValue == "") {
            resolvedValue = "0"
        }
        val radioGroup = getFieldView(id) as RadioGroup?
        if (radioGroup != null) {
            radioGroup.check(TextHelper.parseLeadingInt(resolvedValue) - 1)
        }
    }

    /**
     * Shows the fieldName column of the record lookupValue in table, through setFieldValue.
     */
    fun setLookupValue(id: String, lookupValue: String, table: BandDataStore.TableName, fieldName: String) {
        setFieldValue(id, App.Companion.instance.database.getRecordField(table, lookupValue, fieldName))
    }

    /**
     * Shows value through the app-wide number formatter with the given number of decimals; an
     * empty value clears the field.
     */
    fun setNumericText(id: String, value: String, digits: Int) {
        val textView = getFieldView(id) as TextView?
        if (textView != null) {
            if (value == "") {
                textView.text = ""
            } else {
                // Temporarily switch the shared formatter to the requested number of decimal digits
                if (digits != 2) {
                    App.Companion.instance.numberFormat.minimumFractionDigits = digits
                    App.Companion.instance.numberFormat.maximumFractionDigits = digits
                }
                textView.text = App.Companion.instance.numberFormat.format(TextHelper.parseLeadingDouble(value))
                // The formatter is put back to 2 digits, not to whatever it held before the call.
                if (digits != 2) {
                    App.Companion.instance.numberFormat.minimumFractionDigits = 2
                    App.Companion.instance.numberFormat.maximumFractionDigits = 2
                }
            }
        }
    }

    /**
     * Notifies even when the shown text did not change.
     */
    fun setNumericTextAndNotify(id: String, value: String, digits: Int) {
        setNumericText(id, value, digits)
        onFieldChanged(id)
    }

    /**
     * Converts a stored date string to its display form before writing it.
     */
    fun setDateValue(id: String, value: String) {
        setFieldValue(id, FormatHelper.formatDateFromString(value, true, false))
    }

    fun setTimeValue(id: String, value: String) {
        setFieldValue(id, FormatHelper.normalizeTime(value))
    }

    /**
     * Parses the leading integer as seconds and shows it in duration form.
     */
    fun setDurationValue(id: String, duration: String) {
        val seconds = TextHelper.parseLeadingInt(duration)
        setFieldValue(id, FormatHelper.formatDuration(seconds))
    }

    /**
     * Works for any TextView; returns "" when the id has no view.
     */
    fun getTextValue(id: String): String {
        val textView = getFieldView(id) as TextView?
        return if (textView != null) {
            textView.text.toString()
        } else {
            ""
        }
    }

    /**
     * Same as getTextValue, but the mapped view must be an EditText.
     */
    fun getEditTextValue(id: String): String {
        val editText = getFieldView(id) as EditText?
        return if (editText != null) editText.text.toString() else ""
    }

    /** The duration field's value in seconds. */
    fun getDurationValue(id: String) = FormatHelper.parseDurationToSeconds(getFieldValue(id)).toString()

    fun getRawFieldValue(id: String): String {
        return getFieldValue(id)
    }

    /**
     * getFieldValue, getRawFieldValue and getStoredValue all return the shown text; any conversion
     * to the stored form happens in the typed getters.
     */
    fun getFieldValue(id: String): String {
        return getTextValue(id)
    }

    /**
     * Each alias below forwards unchanged to the getter or setter it names.
     */
    fun findFieldView(id: String) = getFieldView(id)
    fun getFieldString(id: String) = getFieldValue(id)
    fun getStringValue(id: String) = getFieldValue(id)
    fun getEditText(id: String) = getEditTextValue(id)
    fun getFieldBool(id: String) = isSwitchChecked(id)
    fun getBoolValue(id: String) = isSwitchChecked(id)
    fun isSwitchOn(id: String) = isSwitchChecked(id)
    fun setBoolValue(id: String, state: Boolean) = setSwitchState(id, state)
    fun setSwitchValue(id: String, state: Boolean) = setSwitchState(id, state)
    fun setCellValue(id: String, value: String) = setFieldValue(id, value)

    /** The key of the option a picker field shows. */
    fun getPickerValue(id: String) = findKeyForName(id)

    /** Shows the option with this key in a picker field; an unknown key empties it. */
    fun setPickerValue(id: String, key: String) {
        val options = getCellValue(id, ListItem::pickerSourceData)
        setFieldValue(id, options?.get(key)?.get("name") ?: "")
    }

    /**
     * Returns 0.0 when the slider is missing.
     */
    fun getSliderValue(id: String): Double {
        val slider = getFieldView(id) as ALSlider?
        return if (slider != null) slider.currentValue.toDouble() else 0.0
    }

    /**
     * Returns false for a missing id; a mapped view that is not a Switch fails the cast.
     */
    fun isSwitchChecked(id: String): Boolean {
        val switchObject = getFieldView(id) as Switch?
        return switchObject?.isChecked ?: false
    }

    /**
     * Gives the switch state as "1" or "0".
     */
    fun getSwitchString(id: String): String {
        return if (isSwitchChecked(id)) "1" else "0"
    }

    /**
     * Inverse of setRadioValue: checked id 1 gives "2", while no selection (-1) and a missing
     * group both give "0".
     */
    fun getRadioValue(id: String): String {
        val radioGroup = getFieldView(id) as RadioGroup?
        return (if (radioGroup != null) radioGroup.checkedRadioButtonId + 1 else 0).toString()
    }

    /**
     * Parses the shown text with FormatHelper.parseDurationToSeconds and returns the number as a
     * string.
     */
    fun getIntegerValue(id: String): String {
        val value = getRawFieldValue(id)
        return FormatHelper.parseDurationToSeconds(value).toString()
    }

    /**
     * Strips everything except digits, '.', ',' and '-'. Text with a comma is parsed by the shared
     * formatter and rewritten in US form without grouping, so "1.234,5 kg" under a comma-decimal
     * formatter becomes "1234.5", and unparseable text becomes "". Text without a comma is
     * returned as stripped.
     */
    fun getNumericValue(id: String): String {
        val value = getEditTextValue(id)
        return value.replace("[^\\d.,-]".toRegex(), "").let { stripped ->
            if (stripped.contains(",")) {
                try {
                    val number = App.Companion.instance.numberFormat.parse(stripped)
                    // The default US instance keeps at most three decimals.
                    NumberFormat.getInstance(Locale.US).apply { isGroupingUsed = false }.format(number)
                } catch (_: Exception) {
                    ""
                }
            } else {
                stripped
            }
        }
    }

    fun getDoubleValue(id: String): Double {
        val value = getFieldValue(id)
        return TextHelper.parseLeadingDouble(value)
    }

    fun getIntValue(id: String): Int {
        var value = getFieldValue(id)
        // The setsPerPage picker shows "All" for its top value; this maps it back to 6 to match
        // addCell and addNumberPicker.
        if (id == "setsPerPage" && value == context!!.getText(R.string.ALL).toString()) {
            value = "6"
        }
        return TextHelper.parseLeadingInt(value)
    }

    /**
     * Pops a menu at anchor with one submenu per section, listing that section's rows (the row at
     * selectedIndex checked); a picked row hands its section and row indexes to onPick.
     */
    fun showSectionedPicker(cellId: String, title: String, sections: ArrayList<String>, rows: HashMap<String, List<String>>, selectedIndex: Int, onPick: java.util.function.BiConsumer<Int, Int>, owner: ImportPickerFragment, anchor: View) {
        activeFieldId = cellId
        val popup = android.widget.PopupMenu(owner.activity, anchor)
        for ((s, section) in sections.withIndex()) {
            // The section index serves as both submenu id and group id, and each row gets its row
            // index as id, so the click handler can read both back.
            val sub = popup.menu.addSubMenu(0, s, s, section)
            sub.setHeaderTitle(title)
            // The same row index is checked in every section.
            rows[section]?.forEachIndexed { r, row -> sub.add(s, r, r, row).setCheckable(r == selectedIndex).isChecked = r == selectedIndex }
        }
        popup.setOnMenuItemClickListener { item ->
            if (!item.hasSubMenu()) onPick.accept(item.groupId, item.itemId)
            // Returning false for a submenu item lets the menu open it; clicks on rows are
            // consumed.
            !item.hasSubMenu()
        }
        popup.show()
    }

    /** The value the field holds now, as shown (a picked name, the listed names). */
    fun getStoredValue(id: String): String = getFieldValue(id)

    /** The time field's shown value as stored (HH:mm:ss); "" when empty or unreadable. */
    fun getTimeValue(id: String): String {
        val text = getRawFieldValue(id)
        if (text == "") return ""
        // Parses with the locale's short time format, so "7:30 PM" in a US locale gives
        // "19:30:00"; text in any other format returns "".
        val date = try { java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).parse(text) } catch (e: java.text.ParseException) { return "" }
        return java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US).format(date)
    }

    /**
     * Empty text stays empty; anything else is converted back to the stored date form.
     */
    fun getDateValue(id: String): String {
        val value = getRawFieldValue(id)
        return if (value == "") "" else FormatHelper.formatStoredDate(value, false)
    }

    /**
     * Like getDateValue, but a result containing the zero date 0000-00-00 becomes "", and empty
     * text is passed to the formatter as well.
     */
    fun getDateString(id: String): String {
        val value = getRawFieldValue(id)
        val dateString = FormatHelper.formatStoredDate(value, false)
        return if (dateString.contains("0000-00-00")) "" else dateString
    }

    fun getTextInputValue(id: String): String {
        return getEditTextValue(id)
    }

    /**
     * Returns the text as HTML carrying its span formatting, or "" when the field is empty or
     * missing.
     */
    fun getAutocompleteValue(id: String): String {
        val editText = getFieldView(id) as EditText?
        return if (editText != null && editText.text.toString() != "") {
            val formatHelper = App.Companion.instance
            val formatting = formatHelper.extractSpanFormats(editText.text)
            formatHelper.applyFormattingToHtml(formatting, editText.text.toString())
        } else {
            ""
        }
    }

    /** Width of the form page in px: the table's width, or the view's before the table is measured. */
    fun pageWidth(): Int {
        return if (tableWidth > 0) tableWidth else view?.width ?: 0
    }

    /** Horizontal space the sections leave free: the cell padding on both sides. */
    fun sectionWidth(): Int {
        return getPadding() * 2
    }

    /**
     * Read-only text cell. A form row fills the width at 27 dp high with 19 dp text and a dash
     * hint shown while it is empty; any other row is 30 dp high with 17 dp right-aligned text and
     * 4 dp padding.
     */
    fun createTextView(text: String, isLarge: Boolean, formRow: Boolean): TextView {
        val textView = ALTextView(context)
        // All cells share this view id; fieldViews, not the id, tells them apart.
        textView.id = R.id.cellFieldViewTag

        val utilsHelper = utils

        var lineHeight = utilsHelper.doubleDpToPx(context as Context, 30.0)
        utilsHelper.doubleDpToPx(context as Context, 36.0)
        utilsHelper.doubleDpToPx(context as Context, 2.0)
        utilsHelper.doubleDpToPx(context as Context, 2.0)

        if (formRow) {
            lineHeight = utilsHelper.doubleDpToPx(context as Context, 27.0)
            utilsHelper.doubleDpToPx(context as Context, 14.0)
            utilsHelper.doubleDpToPx(context as Context, 4.0)
        }
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight)

        val app = App.Companion.instance
        textView.setTextColor(app.selectedIndex)
        textView.setBackgroundColor(Color.TRANSPARENT)
        // isLarge is handed to applyHyperlinks.
        textView.applyHyperlinks(isLarge)
        if (formRow) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 19f))
            textView.hint = "\u2014"
            textView.setHintTextColor(app.fontSize)
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 17f))
            val paddingPx = utilsHelper.dpToPxDouble(context as Context, 4).roundToInt()
            textView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            textView.gravity = Gravity.RIGHT
        }
        textView.text = text

        return textView
    }

    /**
     * Single-line input whose width depends on the layout. With isForm and isNarrowLayout it is
     * 105 dp; with isForm on a page wider than 480 dp it is 330 dp; otherwise it is 80 dp when
     * narrow and 230 dp when not. A form row overrides this with full width and 30 dp height.
     * Every edit reports through this form's TextWatcher.
     */
    fun createTextInput(text: String, isForm: Boolean, isNarrowLayout: Boolean, capitalization: ListItem.Capitalization, autocompleteTables: List<BandDataStore.TableName>, autocompleteField: String, formRow: Boolean): EditText {
        val textHelper = TextHelper.Helpers
        val app = App.Companion.instance

        // The input is an AutoCompleteTextView only when autocomplete is enabled and both the
        // tables and the field are given. The adapter step below repeats this test and then casts,
        // so the two conditions must stay identical.
        val textField: EditText = if (!textHelper.isTruthy(app.getSetting("disableAutoComplete")) && autocompleteTables.isNotEmpty() && autocompleteField != "") {
            AutoCompleteTextView(ContextThemeWrapper(context as Context, app.zoomLevel))
        } else {
            EditText(ContextThemeWrapper(context as Context, app.zoomLevel))
        }

        textField.id = R.id.cellFieldViewTag

        val utilsHelper = utils

        val baseWidth = utilsHelper.doubleDpToPx(context as Context, 230.0)
        var lineHeight = utilsHelper.doubleDpToPx(context as Context, 27.0)
        utilsHelper.doubleDpToPx(context as Context, 36.0)
        utilsHelper.doubleDpToPx(context as Context, 2.0)
        utilsHelper.doubleDpToPx(context as Context, 2.0)

        var width: Int
        if (isForm && isNarrowLayout) {
            width = utilsHelper.dpToPx(context as Context, 105)
        } else if (isForm && pageWidth() > utilsHelper.doubleDpToPx(context as Context, 480.0)) {
            width = utilsHelper.doubleDpToPx(context as Context, 330.0)
        } else {
            width = if (isNarrowLayout) utilsHelper.doubleDpToPx(context as Context, 80.0) else baseWidth
        }

        if (formRow) {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            lineHeight = utilsHelper.doubleDpToPx(context as Context, 30.0)
            utilsHelper.doubleDpToPx(context as Context, 14.0)
            utilsHelper.doubleDpToPx(context as Context, 4.0)
        }
        textField.layoutParams = ViewGroup.LayoutParams(width, lineHeight)

        textField.setTextColor(app.selectedIndex)

        val padding = utilsHelper.dpToPx(context as Context, 4)
        textField.setPadding(padding, padding, padding, padding)
        // A form row drops the background and the 4 dp padding set just above.
        if (formRow) {
            textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.doubleDpToPx(context as Context, 19.0).toFloat())
            textField.setBackgroundColor(Color.TRANSPARENT)
            textField.setPadding(0, 0, 0, 0)
            textField.hint = "\u2014"
            textField.setHintTextColor(app.fontSize)
        } else {
            textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.doubleDpToPx(context as Context, 17.0).toFloat())
            textField.setBackgroundColor(app.columnCount)
        }

        // The capitalization setting maps to the keyboard's word or sentence capitalization flag;
        // any other value gives plain text.
        if (capitalization == ListItem.Capitalization.words) {
            textField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        } else if (capitalization == ListItem.Capitalization.sentences) {
            textField.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        } else {
            textField.inputType = InputType.TYPE_CLASS_TEXT
        }
        // The keyboard's action button moves focus to the next field instead of closing the
        // keyboard.
        textField.imeOptions = EditorInfo.IME_ACTION_NEXT
        // The text is set before the watcher is added, so filling in the initial value does not
        // notify.
        textField.setText(text)

        if (!textHelper.isTruthy(app.getSetting("disableAutoComplete")) && autocompleteTables.isNotEmpty() && autocompleteField != "") {
            (textField as AutoCompleteTextView).setAdapter(buildAutocompleteAdapter(autocompleteTables, autocompleteField))
        }

        textField.addTextChangedListener(this)

        return textField
    }

    /**
     * Collects the distinct non-empty values of fieldName from every row of the given tables,
     * table by table. A row with a comma-separated projects value is skipped unless the list
     * includes the selected project; a row with no projects value counts for every project.
     */
    fun buildAutocompleteAdapter(tables: List<BandDataStore.TableName>, fieldName: String): ArrayAdapter<String> {
        val suggestions = ArrayList<String>()
        for (table in tables) {
            val data = App.Companion.instance.database.getTableData(table)
            for (key in data.keys) {
                val rowData = data[key] ?: continue
                val projects = rowData["projects"] as String? ?: ""
                if (projects != "" && !TextHelper.split(projects, ",").contains(App.Companion.instance.selectedProject)) {
                    continue
                }
                val fieldValue = rowData[fieldName] as String? ?: ""
                if (fieldValue != "" && !suggestions.contains(fieldValue)) {
                    suggestions.add(fieldValue)
                }
            }
        }
        return ColoredTextAdapter(suggestions, context as Context)
    }

    /**
     * Integer input built on createTextInput without autocomplete. Outside a form row it is 60 ×
     * 27 dp, widened to 105 dp for a form on a page wider than 480 dp.
     */
    fun createNumberInput(text: String, isForm: Boolean, isNarrowLayout: Boolean, formRow: Boolean): EditText {
        val resultTextView = createTextInput(text, false, false, ListItem.Capitalization.none, emptyList(), "", formRow)
        resultTextView.inputType = InputType.TYPE_CLASS_NUMBER
        resultTextView.imeOptions = EditorInfo.IME_ACTION_NEXT

        if (!formRow) {
            val utilsHelper = utils

            val nonForm = utilsHelper.doubleDpToPx(context as Context, 60.0)
            val height = utilsHelper.doubleDpToPx(context as Context, 27.0)
            var width = nonForm

            if (isForm && pageWidth() > utilsHelper.doubleDpToPx(context as Context, 480.0)) {
                width = utilsHelper.dpToPx(context as Context, 105)
            }
            resultTextView.layoutParams = ViewGroup.LayoutParams(width, height)
        }

        return resultTextView
    }

    /**
     * Reformats a non-empty value through the shared formatter, builds a number input from it,
     * then picks the keyboard type by the decimal separator.
     */
    fun createDecimalInput(text: String, isForm: Boolean, isNarrowLayout: Boolean, formRow: Boolean): EditText {
        var value = text
        if (value != "") {
            value = App.Companion.instance.numberFormat.format(TextHelper.parseLeadingDouble(value))
        }
        val resultTextView = createNumberInput(value, isForm, isNarrowLayout, formRow)
        // Number keyboards only offer a period, so fall back to text input for other decimal separators
        val numberFormat = NumberFormat.getInstance() as DecimalFormat
        // The separator comes from the default locale's NumberFormat; a locale such as German,
        // with ',' as its separator, gets a text keyboard.
        if (numberFormat.decimalFormatSymbols.decimalSeparator.toString() != ".") {
            resultTextView.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            resultTextView.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        return resultTextView
    }

    fun createUsernameInput(text: String, isForm: Boolean, isNarrowLayout: Boolean): EditText {
        return createTextInput(text, isForm, isNarrowLayout, ListItem.Capitalization.none, emptyList(), "", false)
    }

    /**
     * Masking comes from TYPE_TEXT_VARIATION_PASSWORD combined with the text class.
     */
    fun createPasswordInput(text: String, isForm: Boolean, isNarrowLayout: Boolean): EditText {
        val resultTextView = createTextInput(text, isForm, isNarrowLayout, ListItem.Capitalization.none, emptyList(), "", false)
        resultTextView.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        return resultTextView
    }

    fun createEmailInput(text: String, isForm: Boolean, isNarrowLayout: Boolean, formRow: Boolean): EditText {
        val resultTextView = createTextInput(text, isForm, isNarrowLayout, ListItem.Capitalization.none, emptyList(), "", formRow)
        resultTextView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        return resultTextView
    }

    fun createPhoneInput(text: String, isForm: Boolean, isNarrowLayout: Boolean, formRow: Boolean): EditText {
        val resultTextView = createTextInput(text, isForm, isNarrowLayout, ListItem.Capitalization.none, emptyList(), "", formRow)
        resultTextView.inputType = InputType.TYPE_CLASS_PHONE
        return resultTextView
    }

    fun createTimeSignatureInput(text: String, isForm: Boolean, isNarrowLayout: Boolean): EditText {
        val resultTextView = createTextInput(text, isForm, isNarrowLayout, ListItem.Capitalization.none, emptyList(), "", false)
        resultTextView.inputType = InputType.TYPE_CLASS_TEXT
        return resultTextView
    }

    /**
     * Builds a vertical layout with an optional toolbar row, the ALEditText holding the cell text,
     * and a resize handle. The text box is lines × 22 dp + 10 dp high, so 5 lines give 120 dp. The
     * outer height adds the 32 dp toolbar for lyrics and the handle. A stored height from an
     * earlier drag for this tag and project replaces the default.
     */
    fun createMultilineInput(text: String, lines: Int, capitalization: ListItem.Capitalization, isLyrics: Boolean, isItemEdit: Boolean, tag: String, formRow: Boolean): LinearLayout {
        val resultLayout = LinearLayout(context)
        val app = App.Companion.instance
        val textView = ALEditText(ContextThemeWrapper(context as Context, app.zoomLevel))
        // Has its own id so addCell and onTouch can find the EditText inside the layout.
        textView.id = R.id.cellMultilineFieldViewTag
        textView.customSelectionActionModeCallback = SelectAllCallback(isLyrics, textView)
        val utilsHelper = utils
        var paddingHeight = utilsHelper.dpToPx(context as Context, 24)
        // Only lyrics fields get toolbar height; item-edit fields without lyrics get a toolbar row
        // 0 px high.
        val toolbarHeight = if (isLyrics) utilsHelper.dpToPx(context as Context, 32) else 0
        // Full page width minus the cell padding on both sides.
        val toolbarWidth = pageWidth() - sectionWidth()
        val height = utilsHelper.floatDpToPx(context as Context, lines * 22f + 10)
        if (formRow) {
            paddingHeight = utilsHelper.dpToPx(context as Context, 14)
            if (!isLyrics && !isItemEdit || toolbarHeight != 0) {
                utilsHelper.dpToPx(context as Context, 4)
            } else {
                utilsHelper.doubleDpToPx(context as Context, 20.0)
            }
            utilsHelper.dpToPx(context as Context, 6)
            utilsHelper.dpToPx(context as Context, 8)
        }
        pageWidth()
        sectionWidth()
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height + toolbarHeight)
        resultLayout.orientation = LinearLayout.VERTICAL

        var typeface: Typeface? = null
        // The toolbar row exists only for lyrics or item-edit fields; otherwise layout stays null
        // and later toolbar adds do nothing.
        val layout: LinearLayout?
        if (!isLyrics && !isItemEdit) {
            layout = null
        } else {
            layout = LinearLayout(context)
            layout.orientation = LinearLayout.HORIZONTAL
            // The weighted spacer pushes the toolbars to the right, and the 20 dp end spacer
            // leaves a gap at the right edge.
            val spacer = LinearLayout(context)
            spacer.layoutParams = LinearLayout.LayoutParams(1, 1, 1f)
            layout.addView(spacer)
            val endSpacer = LinearLayout(context)
            endSpacer.layoutParams = LinearLayout.LayoutParams(utilsHelper.doubleDpToPx(context as Context, 20.0), 1)
            layout.addView(endSpacer)
            layout.layoutParams = LinearLayout.LayoutParams(toolbarWidth, toolbarHeight)
            resultLayout.addView(layout)
            // Outside a form row, the block is pulled up by paddingHeight on pages wider than 640
            // dp, or whenever it is not an item edit and the language code is not "sv".
            if (!formRow && (pageWidth() > utilsHelper.doubleDpToPx(context as Context, 640.0) || !isItemEdit && app.languageCode != "sv")) {
                layoutParams.topMargin = 0 - paddingHeight
            }
        }
        resultLayout.layoutParams = layoutParams

        textView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        resultLayout.addView(textView)

        val resizeButton = ImageButton(context)
        resizeButton.setImageResource(R.drawable.resize_indicator)
        resizeButton.setColorFilter(app.fontSize)
        resizeButton.setBackgroundColor(Color.TRANSPARENT)
        resizeButton.setOnLongClickListener(this)
        resizeButton.setOnTouchListener(this)
        resizeButton.id = R.id.cellMultilineResizeButtonTag
        val fieldParams = LinearLayout.LayoutParams(utilsHelper.dpToPx(context as Context, 22), utilsHelper.dpToPx(context as Context, 15))
        val insetHeight = utilsHelper.floatDpToPx(context as Context, if (formRow) 2f else 4f)
        // Adds the 15 dp handle, less a 2 dp inset for a form row or 4 dp otherwise, to the outer
        // height.
        layoutParams.height += fieldParams.height - insetHeight
        fieldParams.gravity = Gravity.CENTER
        resizeButton.layoutParams = fieldParams
        resultLayout.addView(resizeButton)

        // Restore the height the user last dragged this field to
        val savedHeight = TextHelper.parseLeadingInt(app.database.getRecordField(BandDataStore.TableName.fieldSizes, app.selectedProject, tag))
        // The height is stored in dp under the selected project and this tag; 0 or a missing
        // record keeps the default. For example, a stored 200 with a 120 dp default grows the box
        // by 80 dp in px. resizeView reads textView's parent, so this must run after textView has
        // been added to the layout.
        if (savedHeight > 0) {
            resizeView(textView, utilsHelper.floatDpToPx(context as Context, savedHeight.toFloat()) - textView.layoutParams.height)
        }

        textView.setTextColor(app.selectedIndex)
        textView.gravity = Gravity.TOP

        if (formRow) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 19f))
            textView.setBackgroundColor(Color.TRANSPARENT)
            textView.setPadding(0, 0, 0, 0)
            textView.hint = "\u2014"
            textView.setHintTextColor(app.fontSize)
        } else {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 17f))
            textView.setBackgroundColor(app.columnCount)
            val padding = Math.round(utilsHelper.dpToPx(context as Context, 4).toFloat())
            textView.setPadding(padding, padding, padding, padding)
        }

        // Chord fields use the italic font and lyrics fields the lyrics typeface; any other tag
        // leaves the typeface null, which is the default.
        when (tag) {
            "chords" -> {
                typeface = app.italicFont
            }

            "lyrics" -> {
                typeface = app.getLyricsTypeface()
            }

            "personalChords" -> {
                typeface = app.italicFont
            }

            "personalLyrics" -> {
                typeface = app.getLyricsTypeface()
            }
        }
        textView.typeface = typeface

        if (capitalization == ListItem.Capitalization.words) {
            textView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else if (capitalization == ListItem.Capitalization.sentences) {
            textView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            textView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }

        val disableTextFormatting = TextHelper.isTruthy(app.getSetting("disableTextFormatting"))
        // Lyrics fields always build a FormatToolbar, but it watches the text only when formatting
        // is enabled.
        if (isLyrics) {
            val includeSubheading = tag == "lyrics" || tag == "personalLyrics"
            val includeHeadingsDropdown = tag == "lyrics" || tag == "personalLyrics"
            val toolbar = FormatToolbar(activity, this, textView, includeSubheading, includeHeadingsDropdown)
            if (!disableTextFormatting) {
                textView.formatToolbar = toolbar
                textView.addTextChangedListener(toolbar)
            }

            // HTML is stripped to get the plain text, then the parsed spans are reapplied to it
            // when there are any.
            textView.setText(app.stripHtml(text))
            val lyricsSpanFormats = app.parseHtmlSpans(text)
            if (lyricsSpanFormats.size > 0) {
                textView.setText(app.formatText(lyricsSpanFormats, textView.text.toString()))
            }

            // The toolbar is shown only when formatting is enabled and edit access is not none. It
            // is 300 dp wide on pages wider than 640 dp and 260 dp otherwise.
            if (!disableTextFormatting && TextHelper.parseLeadingInt(app.getSetting("editAccess")) != EditAccess.none.ordinal) {
                val formatWidth = if (pageWidth() > utilsHelper.doubleDpToPx(context as Context, 640.0)) 300.0 else 260.0
                utilsHelper.setSizeKeepingPosition(toolbar, utilsHelper.doubleDpToPx(context as Context, formatWidth), utilsHelper.dpToPx(context as Context, 32))
                layout?.addView(toolbar)
            }
        } else {
            textView.setText(text)
        }

        // Item-edit fields get a TransposeToolbar inserted at index 1, so the row reads: weighted
        // spacer, transpose toolbar, 20 dp gap, then any format toolbar appended after the gap.
        if (isItemEdit) {
            val transposeToolbar = TransposeToolbar(activity, this)
            transposeToolbar.textView = textView
            textView.transposeToolbar = transposeToolbar
            textView.addTextChangedListener(transposeToolbar)
            transposeToolbar.updateToolbar()
            val transposeWidth = if (pageWidth() > utilsHelper.doubleDpToPx(context as Context, 640.0)) 70.0 else 64.0
            utilsHelper.setSizeKeepingPosition(transposeToolbar, utilsHelper.doubleDpToPx(context as Context, transposeWidth), utilsHelper.doubleDpToPx(context as Context, 32.0))
            layout?.addView(transposeToolbar, 1)
        }

        // Added last, after the setText calls, so filling in the field does not report a change.
        textView.addTextChangedListener(this)

        return resultLayout
    }

    /**
     * Read-only version of the multiline input: useHeadings is passed as the lyrics flag, the
     * EditText cannot take focus, and isComment is handed to applyHyperlinks.
     */
    fun createMultilineView(text: String, lines: Int, isComment: Boolean, useHeadings: Boolean, showBoxNumbers: Boolean, tag: String, formRow: Boolean): LinearLayout {
        val resultLayout = createMultilineInput(text, lines, ListItem.Capitalization.none, useHeadings, false, tag, formRow)
        val textView = resultLayout.findViewById<ALEditText?>(R.id.cellMultilineFieldViewTag)
        textView?.isFocusable = false
        textView?.applyHyperlinks(isComment)
        return resultLayout
    }

    /**
     * Horizontal row holding a tempo EditText, a Tap button and an empty placeholder that carries
     * the play-button id. The row is 220 dp wide, plus 33 dp on non-tablet layouts. The negative
     * top margins shift the button up 6 dp and the placeholder up 10 dp.
     */
    fun createTempoView(text: String): LinearLayout {
        val resultLayout = LinearLayout(context)
        val textView = Button(context)
        val resultTextView = LinearLayout(context)
        val app = App.Companion.instance
        val textField = EditText(ContextThemeWrapper(context as Context, app.zoomLevel))

        textField.id = R.id.cellTempoFieldViewTag
        resultTextView.id = R.id.cellTempoPlayButtonTag

        val utilsHelper = utils

        val textWidth = utilsHelper.doubleDpToPx(context as Context, 105.0)
        val buttonHeight = utilsHelper.doubleDpToPx(context as Context, 27.0)
        val textViewWidth = utilsHelper.doubleDpToPx(context as Context, 105.0)
        val textViewHeight = utilsHelper.doubleDpToPx(context as Context, 33.0)
        val playButtonWidth = utilsHelper.doubleDpToPx(context as Context, 220.0) + if (!utilsHelper.isTabletLayout(context as Context)) utilsHelper.doubleDpToPx(context as Context, 33.0) else 0
        val playButtonHeight = utilsHelper.doubleDpToPx(context as Context, 27.0)
        val resultTextWidth = utilsHelper.doubleDpToPx(context as Context, 33.0)
        val resultTextHeight = utilsHelper.doubleDpToPx(context as Context, 36.0)
        textField.layoutParams = LinearLayout.LayoutParams(textWidth, buttonHeight)

        var layoutParams = LinearLayout.LayoutParams(textViewWidth, textViewHeight)
        layoutParams.setMargins(utilsHelper.doubleDpToPx(context as Context, 10.0), utilsHelper.floatDpToPx(context as Context, -6f), 0, 0)
        textView.layoutParams = layoutParams
        textView.minHeight = textViewHeight

        layoutParams = LinearLayout.LayoutParams(resultTextWidth, resultTextHeight)
        layoutParams.setMargins(0, utilsHelper.doubleDpToPx(context as Context, -10.0), 0, 0)
        resultTextView.layoutParams = layoutParams
        resultLayout.layoutParams = LinearLayout.LayoutParams(playButtonWidth, playButtonHeight)
        resultLayout.addView(textField)
        resultLayout.addView(textView)
        resultLayout.addView(resultTextView)
        textField.setTextColor(app.selectedIndex)
        textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 17f))
        val padding = Math.round(utilsHelper.floatDpToPxExact(context as Context, 4f))
        textField.setPadding(padding, padding, padding, padding)
        textField.setBackgroundColor(app.columnCount)
        textView.setText(R.string.BUTTON_TAP)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 15f))
        textView.setTextColor(app.maxZoom)
        textView.includeFontPadding = false
        textView.setBackgroundColor(app.pitchTextColumn)

        // The tap is timed on ACTION_DOWN; returning false leaves the button's normal touch
        // handling in place.
        textView.setOnTouchListener { _: View?, event: MotionEvent? ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                recordTempoTap(textField)
            }
            false
        }
        val numberFormat = NumberFormat.getInstance() as DecimalFormat
        if (numberFormat.decimalFormatSymbols.decimalSeparator.toString() != ".") {
            textField.inputType = InputType.TYPE_CLASS_TEXT
        } else {
            textField.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        textField.imeOptions = EditorInfo.IME_ACTION_NEXT

        // The tempo is shown with no forced decimals, so 120 shows as "120" rather than "120.00";
        // the minimum is then set back to 2.
        var tempoValue = text
        if (text != "") {
            app.numberFormat.minimumFractionDigits = 0
            tempoValue = app.numberFormat.format(TextHelper.parseLeadingDouble(text))
            app.numberFormat.minimumFractionDigits = 2
        }
        textField.setText(tempoValue)

        // The watcher is added after setText, so the initial value is not reported.
        textField.addTextChangedListener(this)

        return resultLayout
    }

    /**
     * Switch of 94 × 27 dp whose tint depends on the API level and the theme; it reports changes
     * to this form's onCheckedChanged.
     */
    fun createSwitch(state: Boolean, onChange: ((String) -> Unit)?): Switch {
        val resultSwitch = SwitchField(context)
        resultSwitch.id = R.id.cellFieldViewTag
        val utilsHelper = utils
        val switchWidth = utilsHelper.dpToPx(context as Context, 94)
        val switchHeight = utilsHelper.dpToPx(context as Context, 27)
        resultSwitch.layoutParams = ViewGroup.LayoutParams(switchWidth, switchHeight)

        val onText = resultSwitch.textOn.toString()
        val offText = resultSwitch.textOff.toString()
        // Capitalizes only the first letter, so "ON" becomes "On"; skipped when either label is
        // empty.
        if (onText.length > 0 && offText.length > 0) {
            resultSwitch.textOn = onText.substring(0, 1).uppercase(Locale.getDefault()) + TextHelper.toLowerCaseLocale(onText.substring(1))
            resultSwitch.textOff = offText.substring(0, 1).uppercase(Locale.getDefault()) + TextHelper.toLowerCaseLocale(offText.substring(1))
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ColorStateList takes the first state that matches, so the order is disabled, then
            // checked, then everything else.
            val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(App.Companion.instance.mutedColor, App.Companion.instance.span, App.Companion.instance.highlightColor)
            resultSwitch.thumbTintList = ColorStateList(states, colors)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val theme = App.Companion.instance.getSetting("colorTheme")
                if (TextHelper.parseLeadingInt(theme) == ColorTheme.dark.ordinal) {
                    val trackStates = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
                    val trackColors = intArrayOf(App.Companion.instance.mutedColor, App.Companion.instance.columnCount)
                    resultSwitch.trackTintList = ColorStateList(trackStates, trackColors)
                    // OVERLAY blends the track tint with the track drawable on the dark theme.
                    resultSwitch.trackTintMode = PorterDuff.Mode.OVERLAY
                }
            } else {
                val theme = App.Companion.instance.getSetting("colorTheme")
                if (TextHelper.parseLeadingInt(theme) == ColorTheme.light.ordinal) {
                    val trackStates = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())
                    val trackColors = intArrayOf(App.Companion.instance.mutedColor, App.Companion.instance.mutedColor)
                    resultSwitch.trackTintList = ColorStateList(trackStates, trackColors)
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val states = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(App.Companion.instance.mutedColor, App.Companion.instance.span, App.Companion.instance.highlightColor)
            val colorList = ColorStateList(states, colors)
            resultSwitch.thumbDrawable.setTintList(colorList)
            resultSwitch.trackDrawable.setTintList(colorList)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // StateListDrawable also takes the first match, so a thumb that is checked but
            // disabled shows the highlight color.
            val list = StateListDrawable()
            list.addState(intArrayOf(android.R.attr.state_checked), ColorDrawable(App.Companion.instance.highlightColor))
            list.addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(App.Companion.instance.mutedColor))
            list.addState(intArrayOf(), ColorDrawable(App.Companion.instance.columnCount))
            resultSwitch.thumbDrawable = list
            val theme = App.Companion.instance.getSetting("colorTheme")
            val switchStyle = if (TextHelper.parseLeadingInt(theme) == ColorTheme.light.ordinal) {
                R.style.switchTextLight
            } else {
                R.style.switchText
            }
            resultSwitch.setSwitchTextAppearance(activity, switchStyle)
        }
        // The listener is attached after the initial state is set, so creating the switch does not
        // notify.
        resultSwitch.isChecked = state
        resultSwitch.setOnCheckedChangeListener(this)

        return resultSwitch
    }

    /**
     * Row of radio buttons with ids 0 to n-1. Values are 1-based. defaultValue, which addCell
     * fills from the cell value, wins; overrideValue, from the cell default, is used when it is 0;
     * and 0 for both leaves nothing checked. A value of "" with a default of "2" checks the button
     * with id 1.
     */
    fun createSegmentedControl(defaultValue: Int, overrideValue: Int, items: List<String>, onChange: ((String) -> Unit)?): RadioGroup {
        val sizeP = RadioGroup(context)
        sizeP.id = R.id.cellFieldViewTag
        val utilsHelper = utils
        utilsHelper.dpToPx(context as Context, 175)
        val segmentHeight = utilsHelper.dpToPx(context as Context, 27)
        sizeP.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, segmentHeight)
        sizeP.orientation = LinearLayout.HORIZONTAL

        val checkedDrawable = utilsHelper.createTintedDrawable(context as Context, R.drawable.radio_checked, App.Companion.instance.highlightColor)
        val uncheckedDrawable = utilsHelper.createTintedDrawable(context as Context, R.drawable.radio_unchecked, App.Companion.instance.highlightColor)
        val checkedDisabledDrawable = utilsHelper.createTintedDrawable(context as Context, R.drawable.radio_checked, App.Companion.instance.mutedColor)
        val uncheckedDisabledDrawable = utilsHelper.createTintedDrawable(context as Context, R.drawable.radio_unchecked, App.Companion.instance.mutedColor)

        // An empty items list gives the empty range 0..-1, so no buttons are added.
        for (i in 0..items.size - 1) {
            val item = RadioButton(context)
            item.text = items[i]
            item.setTypeface(App.Companion.instance.regularFont)
            item.setTextColor(App.Companion.instance.selectedIndex)
            item.setHighlightColor(App.Companion.instance.highlightColor)
            item.id = i
            // Each button gets a state list of tinted images, with the bare state at the end as
            // the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                val buttonDrawable = StateListDrawable()
                buttonDrawable.addState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), checkedDrawable)
                buttonDrawable.addState(intArrayOf(android.R.attr.state_checked, -android.R.attr.state_enabled), checkedDisabledDrawable)
                buttonDrawable.addState(intArrayOf(-android.R.attr.state_checked, android.R.attr.state_enabled), uncheckedDrawable)
                buttonDrawable.addState(intArrayOf(-android.R.attr.state_checked, -android.R.attr.state_enabled), uncheckedDisabledDrawable)
                buttonDrawable.addState(intArrayOf(), uncheckedDrawable)
                item.buttonDrawable = buttonDrawable
            }
            // Older versions get 45 dp left padding instead of 5 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                item.setPadding(utilsHelper.doubleDpToPx(context as Context, 5.0), 0, utilsHelper.doubleDpToPx(context as Context, 10.0), 0)
            } else {
                item.setPadding(utilsHelper.doubleDpToPx(context as Context, 45.0), 0, utilsHelper.doubleDpToPx(context as Context, 10.0), 0)
            }
            sizeP.addView(item)
        }
        // Values are 1-based with 0 meaning no selection, while the button ids are 0-based
        val intent = if (defaultValue != 0) defaultValue else overrideValue
        if (intent != 0) { sizeP.check(intent - 1) }
        // The listener is attached after the initial check, so building the control does not
        // notify.
        sizeP.setOnCheckedChangeListener(this)

        return sizeP
    }

    /**
     * Sized from the button's current width and height, which are 0 until it has been laid out.
     * Only hasRightNeighbor changes the result, adding a 31 dp right margin.
     */
    fun createButtonLayoutParams(button: View, shared: Boolean, hasRightNeighbor: Boolean, halfWidth: Boolean, hasLeftNeighbor: Boolean, isNewApi: Boolean): LinearLayout.LayoutParams {
        val buttonLayoutParams = LinearLayout.LayoutParams(button.width, button.height)
        if (hasRightNeighbor) {
            buttonLayoutParams.setMargins(0, 0, utils.dpToPx(context as Context, 31), 0)
        }
        return buttonLayoutParams
    }

    /**
     * Section footer. On AccountUpgradeFragment a "*** " prefix is removed and the label is drawn
     * at 18 dp in the regular font; other labels use the section font at 17 dp. With a click
     * handler the text turns blue, and a click passes the section id.
     */
    fun createSectionButton(id: String, text: String, onClick: ((String) -> Unit)?): Button {
        val button = Button(context)
        val utilsHelper = utils
        utilsHelper.resetButtonStyle(button)
        var label = text
        val isUpgradeScreen = this is AccountUpgradeFragment
        if (isUpgradeScreen && label.startsWith("*** ")) {
            label = label.replace("*** ", "")
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 18f))
            button.typeface = App.Companion.instance.regularFont
        } else {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, utilsHelper.floatDpToPxExact(context as Context, 17f))
            button.typeface = App.Companion.instance.sectionFont
        }
        if (onClick != null) {
            button.setTextColor(Color.BLUE)
        } else {
            button.setTextColor(App.Companion.instance.selectedIndex)
        }
        // Clears the button's text transformation so the label keeps its own case.
        button.transformationMethod = null
        if (isUpgradeScreen) {
            button.gravity = Gravity.LEFT
            button.setPadding(0, 0, 0, 0)
        } else {
            button.gravity = Gravity.CENTER
        }
        // Resource 0 removes the button background.
        button.setBackgroundResource(0)
        button.text = label
        if (onClick != null) {
            button.setOnClickListener { onClick(id) }
        }
        return button
    }

    fun createNumberDisplay(text: String, formRow: Boolean): TextView {
        return createTextView(text, false, formRow)
    }

    /**
     * Notifies with the view. For a SwitchField whose cell is found through fieldViews, the cell's
     * changeListener also receives the cell and the switch.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView == null) {
            return
        }

        onFieldChanged(buttonView)
        val cell = getCell(fieldIdForView(buttonView))
        if (cell != null && buttonView is SwitchField) {
            cell.changeListener?.valueChanged(cell, buttonView)
        }
    }

    /**
     * Notifies with the group; getRadioValue reads the result.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        if (group == null) {
            return
        }

        onFieldChanged(group)
    }

    /**
     * Replaces a picker's options. It loads the new source into the temp table through
     * buildPickerItems, stores source, filter and items on the cell, and shows the name of the
     * selected key, or "" when the key is absent. An existing dialog is rebuilt with the same
     * callback, alert and title. buildPickerItems must run first so the name lookup reads the new
     * temp table.
     */
    fun updatePickerSource(cellId: String, pickerSourceData: HashMap<String, DefaultValueMap>, pickerSourceFilter: String, selectedKey: String) {
        val pickerItems = buildPickerItems(pickerSourceData, pickerSourceFilter, selectedKey)
        val selectedValue = if (pickerSourceData.keys.contains(selectedKey)) App.Companion.instance.database.getRecordField(BandDataStore.TableName.temp, selectedKey, "name") else ""
        updateCell(cellId, ListItem::pickerSourceData, pickerSourceData)
        updateCell(cellId, ListItem::pickerSourceFilter, pickerSourceFilter)
        updateCell(cellId, ListItem::pickerValues, pickerItems)
        setFieldValue(cellId, selectedValue)
        val pickerDialog = pickers[cellId] as PickerDialog?
        if (pickerDialog != null) {
            // A name missing from the list gives -1, which addPicker ignores, leaving row 0.
            val selectedIndex = pickerItems[0].indexOf(selectedValue)
            val onChange = pickerCallbacks[cellId]
            val alertText = pickerAlerts[cellId]
            addPicker(selectedIndex, pickerItems, onChange, alertText ?: "", cellId, pickerDialog.pickerTitle)
        }
    }

    override fun addSection(sectionData: SectionData) {
        // Sections with a label get a footer button
        if (sectionData.label.isNotEmpty()) {
            sectionData.footerView = createSectionButton(sectionData.id, sectionData.label, sectionData.onClick)
        }

        super.addSection(sectionData)
    }

    /**
     * Turns a ListItem into a widget by its itemType, registers the view holding its value in
     * fieldViews and its section group, attaches a help icon, then hands the cell to the base
     * class. Picker-type cells show a text view and register a dialog that showPicker opens later.
     */
    override fun addCell(index: Int, cellData: ListItem) {
        var cellElement: View? = null
        val cellId = cellData.cellId
        val label = cellData.name
        val onChange = cellData.onChange
        val formRow = cellData.formRow
        val type = cellData.itemType

        if (type == ListItem.ItemType.button) {
            // Cells of type button are shown as read-only text.
            cellElement = createTextView(cellData.cellValue, false, formRow)
        } else if (type == ListItem.ItemType.picker) {
            // Building the items loads the source into the temp table, which the name lookup below
            // reads. The stored cell value is a key, and the field shows that key's name.
            val pickerItems = buildPickerItems(cellData.pickerSourceData ?: HashMap(), cellData.pickerSourceFilter, cellData.cellValue)
            cellData.pickerValues = pickerItems

            val value = App.Companion.instance.database.getRecordField(BandDataStore.TableName.temp, cellData.cellValue, "name")
            addPicker(pickerItems[0].indexOf(value), pickerItems, onChange, cellData.pickerAlert, cellId, label)
            cellElement = createTextView(value, false, formRow)
            cellData.setSelected(true)
            cellData.setLoaded(true)
        } else if (type == ListItem.ItemType.datePicker) {
            val dateString = FormatHelper.formatDateFromString(cellData.cellValue, true, false)

            addDatePicker(cellData.cellValue, onChange, cellId, label)
            cellElement = createTextView(dateString, false, formRow)
            cellData.setSelected(true)
            cellData.setLoaded(true)
        } else if (type == ListItem.ItemType.timePicker) {
            val formattedTime = FormatHelper.normalizeTime(cellData.cellValue)

            addTimePicker(cellData.cellValue, onChange, cellId, label)
            cellElement = createTextView(formattedTime, false, formRow)
            cellData.setSelected(true)
            cellData.setLoaded(true)
        } else if (type == ListItem.ItemType.minutesSecondsPicker) {
            val formattedDuration = FormatHelper.formatDuration(TextHelper.parseLeadingInt(cellData.cellValue))

            addMinutesSecondsPicker(cellData.cellValue, onChange, cellData.pickerAlert, cellId, label)
            cellElement = createTextView(formattedDuration, false, formRow)
            cellData.setSelected(true)
            cellData.setLoaded(true)
        } else if (type == ListItem.ItemType.numberPicker) {
            // -999 marks an unset limit
            if (cellData.minValue == -999.0) {
                cellData.minValue = 1.0
            }
            if (cellData.maxValue == -999.0) {
                cellData.maxValue = 10.0
            }
            // The top value 6 of setsPerPage is shown as "All". displayValue is reset to "" once
            // super.addCell has returned.
            if (cellId == "setsPerPage" && TextHelper.parseLeadingInt(cellData.cellValue) == 6) {
                cellData.displayValue = context!!.getText(R.string.ALL).toString()
            }

            // The field text is the raw cell value, which must equal a formatted row, such as "6",
            // for the wheel to preselect it.
            addNumberPicker(cellData.cellValue, cellData.minValue, cellData.maxValue, cellData.step, cellData.unitDisplay, onChange, cellId, label)
            cellElement = createTextView(cellData.cellValue, false, formRow)
            cellData.setSelected(true)
        } else if (type == ListItem.ItemType.segmentedButton) {
            val textHelper = TextHelper.Helpers
            val selected = textHelper.parseLeadingInt(cellData.cellValue)
            val fallback = textHelper.parseLeadingInt(cellData.defaultValue)
            // Values are parsed as leading integers, so "" gives 0, meaning no selection.
            cellElement = createSegmentedControl(selected, fallback, cellData.pickerOptions ?: emptyList(), onChange)
        } else if (type == ListItem.ItemType.cellButton) {
            // A cellButton keeps its view in buttonView; cellElement stays null, so the cell gets
            // no fieldViews or section entry.
            cellData.buttonView = createCellButton(cellId, label, cellData.style, cellData.action)
        } else if (type == ListItem.ItemType.switchInput) {
            val switchControl = createSwitch(TextHelper.isTruthy(cellData.cellValue), onChange)
            cellElement = switchControl
            if (!cellData.isEnabled) {
                switchControl.isEnabled = false
            }
        } else if (type == ListItem.ItemType.sliderInput) {
            // Sliders default to the range 0 to 1 when their limits are unset.
            if (cellData.minValue == -999.0) {
                cellData.minValue = 0.0
            }
            if (cellData.maxValue == -999.0) {
                cellData.maxValue = 1.0
            }

            val defaultValue: Double
            val usesDefaultValue: Boolean
            // When cellData.value is set it becomes the slider's default position; cellValue is
            // its current position.
            if (cellData.value != "") {
                defaultValue = TextHelper.parseLeadingDouble(cellData.value)
                usesDefaultValue = true
            } else {
                defaultValue = 0.0
                usesDefaultValue = false
            }

            cellElement = createSlider(TextHelper.parseLeadingDouble(cellData.cellValue), cellData.minValue, cellData.maxValue, usesDefaultValue, defaultValue)
        } else if (type == ListItem.ItemType.textInput) {
            // multiline() and numeric() are passed as the isForm and isNarrowLayout flags.
            cellElement = createTextInput(cellData.cellValue, cellData.multiline(), cellData.numeric(), cellData.capitalize(), cellData.autocompleteTables(), cellData.autocompleteField(), formRow)
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.textInputMultiline) {
            cellElement = createMultilineInput(cellData.cellValue, cellData.lines(), cellData.capitalize(), cellData.shortForm(), cellData.transpose(), cellId, formRow)
        } else if (type == ListItem.ItemType.textViewMultiline) {
            cellElement = createMultilineView(cellData.cellValue, cellData.lines(), cellData.linkify(), cellData.shortForm(), cellData.showBoxNumbers(), cellId, formRow)
        } else if (type == ListItem.ItemType.usernameInput) {
            cellElement = createUsernameInput(cellData.cellValue, cellData.multiline(), cellData.numeric())
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.passwordInput) {
            cellElement = createPasswordInput(cellData.cellValue, cellData.multiline(), cellData.numeric())
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.emailInput) {
            cellElement = createEmailInput(cellData.cellValue, cellData.multiline(), cellData.numeric(), formRow)
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.phoneInput) {
            cellElement = createPhoneInput(cellData.cellValue, cellData.multiline(), cellData.numeric(), formRow)
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.timeSignatureInput) {
            cellElement = createTimeSignatureInput(cellData.cellValue, cellData.multiline(), cellData.numeric())
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.tempoInput) {
            cellElement = createTempoView(cellData.cellValue)
        } else if (type == ListItem.ItemType.numberInput) {
            cellElement = createNumberInput(cellData.cellValue, cellData.multiline(), cellData.numeric(), formRow)
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.decimalInput) {
            cellElement = createDecimalInput(cellData.cellValue, cellData.multiline(), cellData.numeric(), formRow)
            if (formRow) {
                cellData.setLoaded(true)
            }
        } else if (type == ListItem.ItemType.textDisplay) {
            cellElement = createTextView(cellData.cellValue, cellData.linkify(), formRow)
        } else if (type == ListItem.ItemType.numberDisplay) {
            cellElement = createNumberDisplay(cellData.cellValue, formRow)
        }

        cellData.setView(cellElement)

        if (cellElement != null) {
            // fieldViews must hold the view that carries the value, which for multiline and tempo
            // layouts is the inner EditText, so the getters can cast it directly.
            if (cellData.kind == ListItem.Kind.multiline) {
                val cellInput = cellElement.findViewById<View?>(R.id.cellMultilineFieldViewTag)
                if (cellInput != null) {
                    fieldViews.put(cellId, cellInput)
                }
            } else if (type == ListItem.ItemType.tempoInput) {
                // For the tempo view, reference the EditText rather than the whole layout
                val cellInput = cellElement.findViewById<View?>(R.id.cellTempoFieldViewTag)
                if (cellInput != null) {
                    fieldViews.put(cellId, cellInput)
                }
            } else {
                fieldViews.put(cellId, cellElement)
            }
        }

        // Cells sharing a fieldKey are grouped, and every cell after the first is marked
        // section-shared.
        val sectionKey = cellData.fieldKey
        if (cellElement != null && sectionKey != "") {
            if (sectionViews[sectionKey] == null) {
                sectionViews[sectionKey] = ArrayList()
            } else {
                cellData.setSectionShared(true)
            }
            sectionViews[sectionKey]?.add(cellElement)
        }

        if (cellData.helpKey != "") {
            val helpIcon = HintIconController(this)
            helpIcon.setHelpTextKey(cellData.helpKey)
            cellData.setHelpIcon(helpIcon)
        }

        super.addCell(index, cellData)

        // Reset after the base call, so a displayValue set above applies to this build only.
        cellData.displayValue = ""
    }

    /**
     * Returns null for an unknown id, and after a rebuilding reload until addCell runs again.
     */
    fun getFieldView(id: String): View? {
        return fieldViews[id]
    }

    /**
     * Seek bar of 175 × 34 dp. From JELLY_BEAN on, the progress, track and thumb are all tinted
     * with the highlight color; the layer lookups expect the progress and background layers to
     * exist and throw otherwise.
     */
    fun createSlider(value: Double, minValue: Double, maxValue: Double, hasDefault: Boolean, defaultValue: Double): ALSlider {
        val slider = ALSlider(context)
        slider.id = R.id.cellFieldViewTag
        val utilsHelper = utils
        val sliderWidth = utilsHelper.doubleDpToPx(context as Context, 175.0)
        val sliderHeight = utilsHelper.doubleDpToPx(context as Context, 34.0)
        slider.layoutParams = ViewGroup.LayoutParams(sliderWidth, sliderHeight)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val drawable = slider.progressDrawable.getCurrent() as LayerDrawable

            val progress = drawable.findDrawableByLayerId(android.R.id.progress)!!
            progress.setColorFilter(App.Companion.instance.highlightColor, PorterDuff.Mode.SRC_IN)

            val background = drawable.findDrawableByLayerId(android.R.id.background)!!
            background.setColorFilter(App.Companion.instance.highlightColor, PorterDuff.Mode.SRC_IN)

            val thumb = slider.thumb!!
            thumb.setColorFilter(App.Companion.instance.highlightColor, PorterDuff.Mode.SRC_IN)
        }
        slider.minimumValue = minValue.toFloat()
        slider.maximumValue = maxValue.toFloat()
        slider.currentValue = value.toFloat()
        // Without a default, the slider keeps the defaultValue ALSlider starts with.
        if (hasDefault) {
            slider.defaultValue = defaultValue.toFloat()
        }
        slider.setOnSeekBarChangeListener(this)
        return slider
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    /**
     * Changes are reported once, when the drag ends, since onProgressChanged does nothing.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar == null) {
            return
        }
        onFieldChanged(seekBar)
    }

    /**
     * Recolors an existing cell button by style: disabled, destructive, highlighted, or plain for
     * anything else. It attaches onChange as the click handler when one is given and records style
     * and callback on the cell. Unknown ids and cells without a button are ignored.
     */
    fun styleButton(buttonId: String, onChange: ((String) -> Unit)?, style: ListItem.Style) {
        val cell = getCell(buttonId) ?: return
        val buttonView = cell.buttonView ?: return
        val bgColor: Int
        val textColor: Int

        val app = App.Companion.instance
        if (style == ListItem.Style.disabled) {
            bgColor = app.disabledButtonColor
            textColor = app.disabledButtonTextColor
        } else if (style == ListItem.Style.destructive) {
            bgColor = app.bufferSize
            textColor = app.destructiveButtonTextColor
        } else if (style == ListItem.Style.highlighted) {
            bgColor = app.lineSpacing
            textColor = app.tempoVolume
        } else {
            bgColor = app.uiScale
            textColor = app.tempoTextColumn
        }
        buttonView.setBackgroundColor(bgColor)
        buttonView.setTextColor(textColor)
        onChange?.let { buttonView.setOnClickListener {
            onChange(buttonId)
        } }
        cell.style = style
        cell.onChange = onChange
    }

    /** For Java callers: a method reference to a void method and the button's ButtonStyle. */
    fun styleButton(buttonId: String, onChange: java.util.function.Consumer<String>, style: ListItem.ButtonStyle) {
        // Styles are matched by enum name; a ButtonStyle name with no Style counterpart makes
        // valueOf throw IllegalArgumentException.
        styleButton(buttonId, { onChange.accept(it) }, ListItem.Style.valueOf(style.name))
    }

    /**
     * Changes colors and style only; the click handler and cell.onChange stay as they are.
     */
    fun setButtonStyle(buttonId: String, style: ListItem.Style) {
        val cell = getCell(buttonId) ?: return
        val buttonView = cell.buttonView ?: return
        val bgColor: Int
        val textColor: Int

        val app = App.Companion.instance
        if (style == ListItem.Style.disabled) {
            bgColor = app.disabledButtonColor
            textColor = app.disabledButtonTextColor
        } else if (style == ListItem.Style.destructive) {
            bgColor = app.bufferSize
            textColor = app.destructiveButtonTextColor
        } else if (style == ListItem.Style.highlighted) {
            bgColor = app.lineSpacing
            textColor = app.tempoVolume
        } else {
            bgColor = app.uiScale
            textColor = app.tempoTextColumn
        }
        buttonView.setBackgroundColor(bgColor)
        buttonView.setTextColor(textColor)
        cell.style = style
    }

    /**
     * Restores the plain colors and style and keeps the click handler.
     */
    fun resetButton(buttonId: String) {
        val cell = getCell(buttonId) ?: return
        val buttonView = cell.buttonView ?: return
        val app = App.Companion.instance
        buttonView.setBackgroundColor(app.uiScale)
        buttonView.setTextColor(app.tempoTextColumn)
        cell.style = ListItem.Style.plain
    }

    /**
     * Removes the click handler as well as graying the button, so it takes styleButton with a
     * callback to make it clickable again.
     */
    fun disableButton(buttonId: String) {
        val cell = getCell(buttonId) ?: return
        val buttonView = cell.buttonView ?: return
        val app = App.Companion.instance
        buttonView.setBackgroundColor(app.disabledButtonColor)
        buttonView.setTextColor(app.disabledButtonTextColor)
        buttonView.setOnClickListener(null)
        cell.style = ListItem.Style.disabled
        cell.onChange = null
    }

    /**
     * Only TextViews are affected; other views stay enabled.
     */
    fun disableTextView(id: String) {
        val view = getFieldView(id)
        if (view is TextView) {
            view.isEnabled = false
        }
    }

    /**
     * For a ListItem, a non-selectable cell does nothing and a picker-kind cell opens its picker
     * dialog; everything else goes to the base behaviour.
     */
    override fun clearCellValue(cellElement: Any) {
        if (cellElement is ListItem) {
            val cellId = cellElement.cellId
            cellElement.onChange
            if (!cellElement.isSelectable) {
                return
            }
            if (cellElement.kind == ListItem.Kind.picker) {
                showPicker(cellId, cellElement.itemType)
            } else {
                super.clearCellValue(cellElement)
            }
        } else {
            super.clearCellValue(cellElement)
        }
    }

    /**
     * Empties the field and notifies, then runs the cell's onChange with the field id.
     */
    fun clearField(sender: View) {
        val receiverId = findFieldId(sender)
        if (receiverId == null) {
            return
        }

        setTextAndNotify(receiverId, "")

        // Call the action if there is one
        @Suppress("UNCHECKED_CAST")
        val act = getCellValue(receiverId, ListItem::onChange) as ((String) -> Unit)?
        act?.invoke(receiverId)
    }

    /**
     * Full-size button for cellButton cells, colored by style the same way as styleButton and set
     * in the regular font at 20 dp; a click passes the cell id to onChange.
     */
    fun createCellButton(id: String, text: String, style: ListItem.Style, onChange: ((String) -> Unit)?): Button {
        val button = Button(context)
        button.id = R.id.cellCellButtonViewTag
        button.tag = R.id.cellCellButtonViewTag
        button.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val bgColor: Int
        val textColor: Int
        val app = App.Companion.instance
        if (style == ListItem.Style.disabled) {
            bgColor = app.disabledButtonColor
            textColor = app.disabledButtonTextColor
        } else if (style == ListItem.Style.destructive) {
            bgColor = app.bufferSize
            textColor = app.destructiveButtonTextColor
        } else if (style == ListItem.Style.highlighted) {
            bgColor = app.lineSpacing
            textColor = app.tempoVolume
        } else {
            bgColor = app.uiScale
            textColor = app.tempoTextColumn
        }
        button.setBackgroundColor(bgColor)
        button.setTextColor(textColor)
        button.typeface = App.Companion.instance.regularFont
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.floatDpToPxExact(context as Context, 20f))
        button.text = text

        if (onChange != null) {
            button.setOnClickListener { onChange(id) }
        }
        return button
    }

    /**
     * The clear button of fileDownloadDirectory empties the field through updateFieldValue, which
     * notifies only if the field held text and does not run the cell's onChange. Other fields go
     * through clearField.
     */
    override fun onClick(sender: View) {
        if (sender.id == R.id.cellClearButtonViewTag) {
            val fieldId = findFieldId(sender)
            if (fieldId == "fileDownloadDirectory") {
                updateFieldValue(fieldId!!, "")
            } else {
                clearField(sender)
            }
        } else {
            super.onClick(sender)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * Fires for every watched field but reports only while some EditText has focus, so text set
     * from code while nothing is focused is not reported.
     */
    override fun afterTextChanged(s: Editable?) {
        val editText = focusedEditText
        if (editText != null) {
            onFieldChanged(editText)
        }
    }

    /**
     * Keeps focusedEditText current; losing focus clears it.
     */
    override fun onFocusChange(sender: View?, hasFocus: Boolean) {
        if (sender is EditText) {
            focusedEditText = if (hasFocus) sender else null
        }
    }

    // Averages the last four tap intervals into a tempo in beats per minute
    fun recordTempoTap(tempoInput: EditText) {
        val now = Date().getTime().toDouble()
        val nowSeconds = (now / 1000)
        // A gap of more than 2 s empties the buffer, so a new burst of taps starts from scratch.
        if (lastTapTime > 0 && nowSeconds - lastTapTime > 2) {
            // Clear the buffer
            lastTapTime = 0.0
            previousTapTime = 0.0
            secondTapTime = 0.0
            thirdTapTime = 0.0
        }
        // From the fifth tap onward all four intervals are known, and their sum reduces to now
        // minus thirdTapTime. With taps 0.5 s apart, the average interval is 2.0 / 4 = 0.5 s, and
        // 60 / 0.5 = 120 BPM.
        if (thirdTapTime > 0) {
            val elapsed = ((nowSeconds - lastTapTime) + (lastTapTime - previousTapTime) + (previousTapTime - secondTapTime) + (secondTapTime - thirdTapTime)) / 4
            val tempo = 60 / elapsed

            tempoInput.setText(tempo.roundToInt().toString())

            onFieldChanged(tempoInput)
        }
        // Shifts the buffer oldest first, so each slot takes the value before that value is
        // overwritten.
        if (secondTapTime > 0) {
            thirdTapTime = secondTapTime
        }
        if (previousTapTime > 0) {
            secondTapTime = previousTapTime
        }
        if (lastTapTime > 0) {
            previousTapTime = lastTapTime
        }
        lastTapTime = nowSeconds
    }

    /**
     * A long press on a resize handle starts a drag: it dims the handle and lets onTouch resize
     * the field.
     */
    override fun onLongClick(view: View?): Boolean {
        view?.alpha = 0.3f
        dragging = true
        return true
    }

    /**
     * While dragging, the offset from the first touch resizes the EditText inside the handle's
     * parent. On ACTION_UP it reloads, resets the drag state, stores the height in dp under the
     * selected project and the field id (the same key createMultilineInput reads back), then saves
     * and syncs. Returns false when no drag is active, so normal touch handling continues.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (dragging && view != null && event != null) {
            if (dragStartY == 0.0) {
                dragStartY = event.y.toDouble()
            }
            val heightChange = (event.y.toDouble() - dragStartY).roundToInt()
            val parentView = view.parent as View?
            val cellInput = parentView?.findViewById<View>(R.id.cellMultilineFieldViewTag)

            resizeView(cellInput, heightChange)

            if (event.action == MotionEvent.ACTION_UP) {
                reload(false)
                view.alpha = 1.0f
                dragStartY = 0.0
                dragging = false
                if (cellInput != null) {
                    val heightDp = utils.intPxToDp(context as Context, cellInput.height)
                    val cellName = fieldIdForView(cellInput)
                    if (heightDp > 0) {
                        val databaseHelper = App.Companion.instance
                        databaseHelper.database.writeField(BandDataStore.TableName.fieldSizes, databaseHelper.selectedProject, cellName, heightDp.toString())
                        databaseHelper.saveAndSync(false, false)
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * Grows or shrinks the view and its parent by the same amount, but only if the view stays at
     * least 40 dp high. At density 2, a 120 px view with a change of -90 px would drop to 30 px,
     * below 80 px, so nothing changes.
     */
    fun resizeView(view: View?, heightChange: Int) {
        if (view == null) return
        val parentView = view.parent as View
        // Don't go lower than about one line
        val height40 = utils.dpToPxDouble(context as Context, 40)
        if (view.layoutParams.height + heightChange >= height40) {
            utils.setSizeKeepingPosition(parentView, parentView.layoutParams.width, parentView.layoutParams.height + heightChange)
            utils.setSizeKeepingPosition(view, view.layoutParams.width, view.layoutParams.height + heightChange)
        }
    }

    fun findFieldId(field: View) = fieldIdForView(field)

    /**
     * Linear search of fieldViews by view equality; returns "" when the view is not registered.
     */
    fun fieldIdForView(field: View): String {
        for (entry in fieldViews.entries) {
            if (entry.value == field) {
                return entry.key
            }
        }
        return ""
    }

    /**
     * Reverse lookup that finds the key whose "name" equals the field's shown text, limited to the
     * cell's filter keys when a filter is set. With duplicate names the first key in map iteration
     * order wins; no match, or no source data, gives "".
     */
    fun findKeyForName(sourceCellId: String): String {
        @Suppress("UNCHECKED_CAST")
        val pickerSourceData = getCellValue(sourceCellId, ListItem::pickerSourceData) as HashMap<String, DefaultValueMap>? ?: HashMap<String, DefaultValueMap>()
        val pickerSourceFilter = getCellValue(sourceCellId, ListItem::pickerSourceFilter) as String?
        val filtersList: List<String> = TextHelper.split(pickerSourceFilter ?: "", ",")
        val name = getRawFieldValue(sourceCellId)

        if (pickerSourceData.isEmpty()) {
            return ""
        }

        for (key in pickerSourceData.keys) {
            if (filtersList.isNotEmpty() && !filtersList.contains(key)) {
                continue
            }
            val values = pickerSourceData[key]
            val value = values?.get("name") as String? ?: ""
            if (value == name) {
                return key
            }
        }

        return ""
    }

    /**
     * Loads the source into the temp table, then lists names for the filter keys in filter order,
     * or for all temp keys sorted by sortOrder when there is no filter. An entry with a false
     * active value is dropped unless it is selectedKey; an empty active value counts as active.
     * The result is wrapped as a one-column list.
     */
    fun buildPickerItems(pickerSourceData: HashMap<String, DefaultValueMap>, pickerSourceFilter: String, selectedKey: String): ArrayList<ArrayList<String>> {
        val database = App.Companion.instance
        database.database.putTempTable(pickerSourceData)
        val pickerList = ArrayList<String>()
        val filterKeyList: List<String> = if (pickerSourceFilter != "") {
            TextHelper.split(pickerSourceFilter, ",")
        } else {
            database.database.listIds(BandDataStore.TableName.temp, "sortOrder", false, false)
        }

        for (key in filterKeyList) {
            val name = App.Companion.instance.database.getRecordField(BandDataStore.TableName.temp, key, "name")
            val active = App.Companion.instance.database.getRecordField(BandDataStore.TableName.temp, key, "active")
            // Inactive entries are hidden unless they are the current selection
            if (!TextHelper.isTruthy(active) && active != "" && key != selectedKey) {
                continue
            }
            pickerList.add(name)
        }

        return arrayListOf(pickerList)
    }

    /**
     * Creates a new list picker for the cell, replacing any earlier one in pickers; an
     * out-of-range index leaves row 0 selected. The callback and the alert are stored only when
     * they are given.
     */
    fun addPicker(selectedIndex: Int, items: ArrayList<ArrayList<String>>, onChange: ((String) -> Unit)?, alert: String, cellId: String, title: String): PickerDialog {
        val pickerDialog = PickerDialog(this)
        pickerDialog.setPickerKey(cellId)

        pickerDialog.pickerValues = items[0]
        pickerDialog.pickerTitle = title
        if (selectedIndex >= 0 && selectedIndex < items[0].size) {
            pickerDialog.selectedIndex = selectedIndex
        }
        pickerDialog.showPickerDialog()

        pickers[cellId] = pickerDialog

        if (onChange != null) {
            pickerCallbacks[cellId] = onChange
        }
        if (alert != "") {
            pickerAlerts[cellId] = alert
        }
        return pickerDialog
    }

    /**
     * An empty value or a zero date keeps the entry's default of now.
     */
    fun addDatePicker(value: String, onChange: ((String) -> Unit)?, cellId: String, title: String): DatePickerEntry {
        val entry = DatePickerEntry(this)
        entry.pickerTitle = title

        if (value != "" && !value.startsWith("0000-00-00")) {
            entry.date = FormatHelper.parseSqlDate(value, true)
        }
        entry.showPickerDialog()

        pickers.put(cellId, entry)

        if (onChange != null) {
            pickerCallbacks.put(cellId, onChange)
        }

        return entry
    }

    /**
     * An empty value keeps the 19:00:00 default.
     */
    fun addTimePicker(value: String, onChange: ((String) -> Unit)?, cellId: String, title: String): TimePickerEntry {
        val entry = TimePickerEntry(this)
        entry.pickerTitle = title

        if (value != "") {
            entry.time = value
        }
        entry.showPickerDialog()

        pickers.put(cellId, entry)

        if (onChange != null) {
            pickerCallbacks.put(cellId, onChange)
        }

        return entry
    }

    /**
     * Stores the value as whole seconds, plus the cell's callback and alert when given.
     */
    fun addMinutesSecondsPicker(value: String, onChange: ((String) -> Unit)?, alert: String, cellId: String, title: String): DurationPickerEntry {
        val entry = DurationPickerEntry(this)
        entry.pickerTitle = title
        entry.seconds = TextHelper.parseLeadingInt(value)
        entry.showPickerDialog()

        pickers.put(cellId, entry)

        if (onChange != null) {
            pickerCallbacks.put(cellId, onChange)
        }

        if (alert != "") {
            pickerAlerts.put(cellId, alert)
        }

        return entry
    }

    /**
     * Lists the values from minValue to maxValue by step, with the number of decimals set by the
     * step: under 0.0098 gives three places, under 0.098 two, under 0.98 one, and none otherwise.
     * Min 1, max 10, step 1 gives "1" to "10"; step 0.5 from 1 to 3 gives "1.0", "1.5" up to
     * "3.0".
     */
    fun addNumberPicker(value: String, minValue: Double, maxValue: Double, step: Double, unitDisplay: String, onChange: ((String) -> Unit)?, cellId: String, title: String): PickerDialog {
        val entry = PickerDialog(this)
        val values = ArrayList<String>()
        var print = minValue
        while (print <= maxValue) {
            val formatString: String
            if (100 * step < 0.98) {
                formatString = "%.3f"
            } else if (10 * step < 0.98) {
                formatString = "%.2f"
            } else if (step < 0.98) {
                formatString = "%.1f"
            } else {
                formatString = "%.0f"
            }
            values.add(String.format(Locale.US, formatString, print))

            // Round to three decimals so repeated additions don't drift
            print = ((print + step) * 1000).roundToInt() / 1000.0
        }
        entry.pickerValues = values
        // The top value of setsPerPage is shown as "All", which getIntValue maps back to 6.
        if (cellId == "setsPerPage") {
            values[values.size - 1] = context!!.getText(R.string.ALL).toString()
        }
        entry.pickerTitle = title
        entry.unitDisplay = unitDisplay

        // Preselection needs an exact text match with a formatted row, such as "6" but not "6.0".
        if (values.contains(value)) {
            entry.selectedIndex = values.indexOf(value)
        }
        entry.showPickerDialog()

        pickers.put(cellId, entry)

        if (onChange != null) {
            pickerCallbacks.put(cellId, onChange)
        }

        return entry
    }

    /**
     * Opens the cell's dialog. A list picker with no options shows an alert instead, using the
     * stored text or NO_OPTIONS. Otherwise the shared PickerListener is created and added once,
     * set as the dialog's target so results reach its confirmed flag, and the dialog is shown with
     * the cell id as its tag; activeFieldId then marks the open cell.
     */
    fun showPicker(id: String, type: ListItem.ItemType) {
        val pickerDialog = pickers[id] as PickerDialog?
        if (pickerDialog == null) {
            return
        }

        if (type == ListItem.ItemType.picker && pickerDialog.pickerValues.size == 0) {
            val storedAlert = pickerAlerts[id]
            val alertText = if (storedAlert == null || storedAlert.length == 0) context!!.getString(R.string.NO_OPTIONS) else storedAlert
            val fragment = InputDialogFragment()
            val args = Bundle()
            args.putString("title", "")
            args.putString("message", alertText)
            args.putString("button1Text", context!!.getString(R.string.BUTTON_OK))
            fragment.setArguments(args)
            fragment.setTargetFragment(this, 0)
            fragment.show(fragmentManager, "emptyPicker")
            return
        }

        var pickerListener = this.pickerListener

        if (pickerListener == null) {
            pickerListener = PickerListener()

            val fragmentManager = fragmentManager
            if (fragmentManager != null) {
                fragmentManager
                    .beginTransaction()
                    .add(pickerListener, "pickerListener")
                    .commit()
            }
        }

        pickerListener.pickerDialog = pickerDialog
        pickerDialog.setTargetFragment(pickerListener, 0)

        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            pickerDialog.show(fragmentManager, id)
        }

        this.pickerListener = pickerListener
        activeFieldId = id
    }

    /**
     * Plays a preview while the wheel turns, using the value the dialog has already resolved. The
     * pitch field plays tone_<filename> when pitchPlayOnSelect is on, and the two click-sound
     * fields play click_<filename> from their matching table. MediaPlayer.create returns null when
     * it cannot play, which the safe call skips; exceptions are logged.
     */
    fun onPickerChanged(picker: NumberPicker, newVal: Int) {
        val pickerDialog = pickers[activeFieldId] as PickerDialog?
        if (pickerDialog == null) {
            return
        }
        val value = pickerDialog.selectedValue

        if (activeFieldId == "pitch") {
            if (TextHelper.isTruthy(App.Companion.instance.getSetting("pitchPlayOnSelect"))) {
                val soundId = App.Companion.instance.database.findIdByValue(BandDataStore.TableName.pitchSounds, "name", value)
                val fileName = App.Companion.instance.database.getRecordField(BandDataStore.TableName.pitchSounds, soundId, "filename")

                try {
                    val mp = MediaPlayer.create(activity, utils.getResourceId(context as Context, "tone_" + fileName, "raw"))
                    mp?.start()
                } catch (e: Exception) {
                    Log.d("pickerDidChange", "error playing pitch sound: " + e)
                }
            }
        }

        if (activeFieldId == "tempoClickSound" || activeFieldId == "tempoDownbeatSound") {
            val tableName: BandDataStore.TableName
            if (activeFieldId == "tempoClickSound") {
                tableName = BandDataStore.TableName.clickSounds
            } else {
                tableName = BandDataStore.TableName.downbeatSounds
            }
            val id = App.Companion.instance.database.findIdByValue(tableName, "name", value)
            val filename = App.Companion.instance.database.getRecordField(tableName, id, "filename")

            try {
                val mp = MediaPlayer.create(activity, utils.getResourceId(context as Context, "click_" + filename, "raw"))
                mp?.start()
            } catch (e: Exception) {
                Log.d("pickerDidChange", "error playing click sound: " + e)
            }
        }
    }

    /**
     * Dismissing runs PickerDialog.onDismiss, which commits or reverts according to confirmed.
     */
    fun dismissActivePicker() {
        val pickerDialog = pickers[activeFieldId] as PickerDialog? ?: return

        pickerDialog.dismiss()
    }

    // Hide the keyboard whenever a dialog is dismissed
    override fun onPickerDismissed(fragment: Fragment) {
        utils.hideKeyboard(view)

        super.onPickerDismissed(fragment)
    }

    /**
     * A rebuilding reload empties the view and picker maps so addCell can fill them again; a plain
     * reload keeps them.
     */
    override fun reload(rebuild: Boolean, animated: Boolean) {
        if (rebuild) {
            sectionViews.clear()
            fieldViews.clear()
            pickers.clear()
            pickerCallbacks.clear()
            pickerAlerts.clear()
        }
        super.reload(rebuild, animated)
    }

    // When coming back from the picker view, commit the value
    open fun commitPickerValue() {
        // Reads activeFieldId, so it must run before PickerDialog.onDismiss clears it.
        if (activeFieldId == "") {
            return
        }

        // Writes the picked value in the form each field type shows: a date through
        // formatSqlDateTime and setDateValue, a time normalized, a duration from its seconds, and
        // list or number pickers as the text of the picked row.
        val type = getCellValue(activeFieldId, ListItem::itemType) as ListItem.ItemType?

        if (type == ListItem.ItemType.datePicker) {
            val datePickerDialog = pickers[activeFieldId] as DatePickerEntry?

            if (datePickerDialog == null) {
                return
            }
            val value = datePickerDialog.date

            val dateString = FormatHelper.formatSqlDateTime(value, true)
            setDateValue(activeFieldId, dateString)
        } else if (type == ListItem.ItemType.timePicker) {
            val timePickerDialog = pickers[activeFieldId] as TimePickerEntry?

            if (timePickerDialog == null) {
                return
            }
            val timeString = timePickerDialog.time

            setTimeValue(activeFieldId, timeString)
        } else if (type == ListItem.ItemType.minutesSecondsPicker) {
            val pickerDialog = pickers[activeFieldId] as DurationPickerEntry?

            if (pickerDialog == null) {
                return
            }
            val intervalString = pickerDialog.seconds.toString()
            setDurationValue(activeFieldId, intervalString)
        } else if (type == ListItem.ItemType.numberPicker || type == ListItem.ItemType.picker) {
            val pickerDialog = pickers[activeFieldId] as PickerDialog?

            if (pickerDialog == null) {
                return
            }
            val value = pickerDialog.selectedValue

            setFieldValueAndNotify(activeFieldId, value)
        }
        // The cell callback runs for any type, unless a branch above returned early because its
        // dialog was missing.
        pickerCallbacks[activeFieldId]?.invoke(activeFieldId)
    }
}
