/*
 * Carries the whole state of one table or form row as public fields, with a large set of alias
 * properties and setters that all lead into a few of those fields. Many different names therefore
 * write the same storage, and the last write wins. Each String? setter turns null into an empty
 * string. The map form of setOptions converts plain maps into DefaultValueMap records. Kind,
 * layout and the form helpers are computed from itemType and the flags on every read rather than
 * stored. The view and button fields start null and hold whatever is assigned to them.
 */
package com.lanritor.bandhelper.superclasses

import android.graphics.Typeface
import android.view.View
import android.widget.Button
import app.screens.SwitchField
import app.util.DefaultValueMap
import app.util.HintIconController
import com.lanritor.bandhelper.buttons.AddressButton
import com.lanritor.bandhelper.buttons.AppButton
import com.lanritor.bandhelper.buttons.AutomationButton
import com.lanritor.bandhelper.buttons.DocumentButton
import com.lanritor.bandhelper.buttons.EmailButton
import com.lanritor.bandhelper.buttons.MarkerButton
import com.lanritor.bandhelper.buttons.MidiButton
import com.lanritor.bandhelper.buttons.MoreButton
import com.lanritor.bandhelper.buttons.NotesButton
import com.lanritor.bandhelper.buttons.NumberedButton
import com.lanritor.bandhelper.buttons.PhoneButton
import com.lanritor.bandhelper.buttons.PitchButton
import com.lanritor.bandhelper.buttons.ProgressButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.buttons.SMSButton
import com.lanritor.bandhelper.buttons.SelectButton
import com.lanritor.bandhelper.buttons.TempoButton
import com.lanritor.bandhelper.buttons.ToggleButton
import com.lanritor.bandhelper.helpers.BandDataStore

/**
 * One row of a table or form: its id, texts, value, control type, flags, handlers and the views the
 * table builds for it. Screens fill it through setters; the table and form read the fields.
 */
class ListItem(@JvmField var cellId: String) {

    /**
     * kind reads this enum. The two multiline types give Kind.multiline and the five picker types
     * give Kind.picker. Every other type, including numberInput and decimalInput, gives
     * Kind.plain. numeric() checks only numberInput and decimalInput.
     */
    enum class ItemType { plain, navigation, selection, button, cellButton, divider, progress, textDisplay, numberDisplay, textInput, textInputMultiline, textViewMultiline, numberInput, decimalInput, usernameInput, passwordInput, emailInput, phoneInput, timeSignatureInput, tempoInput, switchInput, sliderInput, segmentedButton, picker, numberPicker, datePicker, timePicker, minutesSecondsPicker }
    enum class Capitalization { none, words, sentences }
    /**
     * setAccessoryOrientation converts by constant name with RowOrientation.valueOf, so this enum
     * and AccessoryOrientation must keep the same constant names or that call throws
     * IllegalArgumentException.
     */
    enum class RowOrientation { vertical, horizontal }
    enum class AccessoryOrientation { vertical, horizontal }
    /**
     * Style, ButtonStyle and ButtonState are mapped onto each other by constant name through
     * valueOf in buttonState and setButtonStyle. A constant added to one and not the others makes
     * those conversions throw IllegalArgumentException.
     */
    enum class Style { plain, disabled, destructive, highlighted }
    enum class ButtonStyle { plain, disabled, destructive, highlighted }
    enum class ButtonState { plain, disabled, destructive, highlighted }
    enum class Highlight { plain, highlighted }
    enum class Kind { plain, multiline, picker }
    enum class Layout { STANDARD, MULTILINE }

    // Texts
    @JvmField var title = ""
    @JvmField var label = ""
    @JvmField var shortName = ""
    @JvmField var detail = ""
    @JvmField var hint = ""
    @JvmField var helpKey = ""
    @JvmField var sectionKey = ""
    @JvmField var groupKey = ""
    @JvmField var unitDisplay = ""
    @JvmField var pickerAlert = ""
    @JvmField var displayValue = ""
    /**
     * The only nullable text field; every other text field holds an empty string when unset.
     */
    @JvmField var filter: String? = null
    @JvmField var key = ""

    // Value and control
    @JvmField var value = ""
    @JvmField var defaultValue = ""
    @JvmField var itemType = ItemType.plain
    @JvmField var capitalization = Capitalization.none
    @JvmField var orientation = RowOrientation.vertical
    @JvmField var style = Style.plain
    @JvmField var minValue = -999.0
    @JvmField var maxValue = -999.0
    @JvmField var step = 1.0
    @JvmField var lineCount = 1
    @JvmField var multiline = false
    @JvmField var multiSelect = false
    @JvmField var allowEmpty = false
    @JvmField var selectedIndex = -1
    /**
     * Filled by setAutocompleteTables, setSuggestions, or setOptions(List) when that list starts
     * with a table name; setNoSuggestions(true) empties it.
     */
    @JvmField var autocompleteTables: List<BandDataStore.TableName> = emptyList()
    @JvmField var autocompleteField = ""
    /**
     * Keyed picker records; null means no source data. setOptions and its forwarders fill it
     * through toSourceData, while triggers, pickerData and pickerChoices assign a HashMap directly
     * without any conversion.
     */
    @JvmField var pickerSourceData: HashMap<String, DefaultValueMap>? = null
    /**
     * One string shared by many names, so the last call wins. setOptionValues, setOptionOrder,
     * setPickerIds, setVisibleOptions and setAllowedValues write here, as do the properties
     * triggerFilter, optionIds, displayFieldNames and others.
     */
    @JvmField var pickerSourceFilter = ""
    @JvmField var pickerValues = ArrayList<ArrayList<String>>()
    /**
     * Labels for segments or a list picker. segments, choices, labels and the many
     * set...Labels/set...Options list setters write here, and setOptions(List) does too unless the
     * list starts with a table name.
     */
    @JvmField var pickerOptions: List<String>? = null
    @JvmField var formRow = false
    @JvmField var selected = false
    @JvmField var loaded = false
    @JvmField var sectionShared = false

    // Handlers
    @JvmField var action: ((String) -> Unit)? = null
    @JvmField var onChange: ((String) -> Unit)? = null
    @JvmField var changeListener: SwitchField.SwitchFieldValueChangeListener? = null

    // Flags
    @JvmField var isEnabled = true
    /**
     * Shared by selectable, clickable, tappable and isClickable and by setClickable, setTappable,
     * setHasAction and setHighlightable, so none of them can be set apart from the others.
     */
    @JvmField var isSelectable = true
    /**
     * Starts false, so a row is not editable until a setter says so. canEdit, isEditAllowed and
     * setEditable share it, as do locked and setReadOnly, which store the negation; the later call
     * wins.
     */
    @JvmField var isEditable = false
    @JvmField var isRequired = false
    @JvmField var isDraggable = false
    @JvmField var isRemovable = false
    /**
     * canAdd, addsRow, showPlus, addItem and six setters such as setAddButton and setShowAddIcon
     * all write this one flag.
     */
    @JvmField var isAddRow = false
    @JvmField var isChecked = false
    @JvmField var isHighlighted = false
    @JvmField var isUpdated = false
    @JvmField var isItalic = false
    @JvmField var isBold = false
    /**
     * visible and setVisible store the negation of their argument here, and setHidden stores it
     * directly.
     */
    @JvmField var isHidden = false
    @JvmField var isSeparator = false
    @JvmField var isFixed = false
    @JvmField var isActive = true
    @JvmField var isWide = false
    @JvmField var isIndented = false
    @JvmField var isTentative = false
    @JvmField var hasOptions = false
    @JvmField var hasPicker = false
    @JvmField var hasUserContent = false
    @JvmField var showArrow = false
    @JvmField var showsDetail = false
    @JvmField var showValue = false
    @JvmField var showDivider = false
    @JvmField var checkable = false
    @JvmField var isFilterable = false
    @JvmField var isNote = false
    @JvmField var centered = false
    @JvmField var copyable = false
    @JvmField var documentRow = false
    @JvmField var expanded = false
    @JvmField var fileBrowser = false
    @JvmField var immediate = false
    @JvmField var saveable = false
    @JvmField var scrollable = false
    @JvmField var selectOnFocus = false
    /**
     * setWrapText(true) clears this, but it never sets it to true.
     */
    @JvmField var truncateStart = false
    @JvmField var truncateMiddle = false

    // Looks
    @JvmField var textColor = 0
    /**
     * Shared by highlightColor, setHighlightColor and setDividerColor, so a divider color and a
     * highlight color cannot both be kept.
     */
    @JvmField var backgroundColor = 0
    @JvmField var iconRes = 0
    /**
     * setColor, setIconColor, setIconTint and getColor all use this field. color is a separate
     * field, holding the index that setColorIndex writes.
     */
    @JvmField var iconColor = 0
    @JvmField var iconFont: Typeface? = null
    @JvmField var textColorId = 0
    @JvmField var badgeRes = 0
    /**
     * Also the storage for index and sortIndex, so setting either of them changes the value
     * setFontSize writes, and the reverse.
     */
    @JvmField var fontSizeIndex = 0
    @JvmField var span = 0
    @JvmField var indentLevel = 0
    @JvmField var rowHeight = 0
    @JvmField var extraHeight = 0
    @JvmField var dividerHeight = 0.0
    @JvmField var progressValue = ""
    @JvmField var progressLabel = ""

    // Views the table builds for the row
    @JvmField var view: View? = null
    /**
     * Set by setButton, setButtonView and setAccessoryView; setAccessoryVisible changes whatever
     * view is stored here at the moment of that call.
     */
    @JvmField var customView: View? = null
    @JvmField var iconView: View? = null
    @JvmField var tempoView: View? = null
    @JvmField var buttonView: Button? = null
    @JvmField var hintIconController: HintIconController? = null

    // Song, contact and file data for the row's buttons; -1 shows no button
    @JvmField var documentName = ""
    @JvmField var recordingName = ""
    @JvmField var midiName = ""
    @JvmField var midiValue = ""
    @JvmField var notes = ""
    /**
     * setContacts writes this and copies it into sms and email, and the contacts property reads it
     * back.
     */
    @JvmField var phone = ""
    @JvmField var sms = ""
    @JvmField var email = ""
    @JvmField var address = ""
    @JvmField var tempo = ""
    @JvmField var volume = ""
    @JvmField var timeSignature = ""
    @JvmField var songDuration = ""
    @JvmField var pitch = ""
    @JvmField var automationActive = false
    @JvmField var automationPaused = false
    @JvmField var completed = false
    @JvmField var favorite = -1
    @JvmField var titleShortcut = -1
    @JvmField var color = -1
    @JvmField var rating = -1
    @JvmField var numbered = -1
    @JvmField var progress = -1

    // The row's buttons
    @JvmField var automationButton: AutomationButton? = null
    @JvmField var documentButton: DocumentButton? = null
    @JvmField var multipleDocumentButton: DocumentButton? = null
    @JvmField var recordingButton: RecordingButton? = null
    @JvmField var multipleRecordingButton: RecordingButton? = null
    @JvmField var midiButton: MidiButton? = null
    @JvmField var multipleMidiButton: MidiButton? = null
    @JvmField var markerButton: MarkerButton? = null
    @JvmField var multipleMarkerButton: MarkerButton? = null
    @JvmField var notesButton: NotesButton? = null
    @JvmField var phoneButton: PhoneButton? = null
    @JvmField var smsButton: SMSButton? = null
    @JvmField var emailButton: EmailButton? = null
    @JvmField var addressButton: AddressButton? = null
    @JvmField var appButton: AppButton? = null
    @JvmField var tempoButton: TempoButton? = null
    @JvmField var pitchButton: PitchButton? = null
    @JvmField var moreButton: MoreButton? = null
    @JvmField var favoriteButton: ToggleButton? = null
    @JvmField var titleShortcutButton: ToggleButton? = null
    @JvmField var colorButton: SelectButton? = null
    @JvmField var ratingButton: SelectButton? = null
    @JvmField var numberedButton: NumberedButton? = null
    @JvmField var progressButton: ProgressButton? = null

    // Other names the screens and the table use for the fields above
    var id: String get() = cellId; set(v) { cellId = v }
    val fieldId get() = cellId
    val itemId get() = cellId
    var cellValue: String get() = value; set(v) { value = v }
    val fieldKey get() = groupKey
    val isUserContent get() = hasUserContent
    var type: ItemType @JvmName("type") get() = itemType; @JvmName("type") set(v) { itemType = v }
    var cellType: ItemType @JvmName("cellType") get() = itemType; @JvmName("cellType") set(v) { itemType = v }
    /**
     * Reads title and falls back to label when title is empty, but writes only title. With title
     * "" and label "Tempo", name gives "Tempo". After name = "Set 1" it gives "Set 1", while label
     * stays "Tempo".
     */
    var name: String @JvmName("name") get() = title.ifEmpty { label }; @JvmName("name") set(v) { title = v }
    var subtitle: String @JvmName("subtitle") get() = detail; @JvmName("subtitle") set(v) { detail = v }
    var enabled: Boolean @JvmName("enabled") get() = isEnabled; @JvmName("enabled") set(v) { isEnabled = v }
    var selectable: Boolean @JvmName("selectable") get() = isSelectable; @JvmName("selectable") set(v) { isSelectable = v }
    var clickable: Boolean @JvmName("clickable") get() = isSelectable; @JvmName("clickable") set(v) { isSelectable = v }
    var tappable: Boolean @JvmName("tappable") get() = isSelectable; @JvmName("tappable") set(v) { isSelectable = v }
    var editable: Boolean @JvmName("editable") get() = isEditable; @JvmName("editable") set(v) { isEditable = v }
    var checked: Boolean @JvmName("checked") get() = isChecked; @JvmName("checked") set(v) { isChecked = v }
    var highlighted: Boolean @JvmName("highlighted") get() = isHighlighted; @JvmName("highlighted") set(v) { isHighlighted = v }
    var required: Boolean @JvmName("required") get() = isRequired; @JvmName("required") set(v) { isRequired = v }
    var draggable: Boolean @JvmName("draggable") get() = isDraggable; @JvmName("draggable") set(v) { isDraggable = v }
    var deletable: Boolean @JvmName("deletable") get() = isRemovable; @JvmName("deletable") set(v) { isRemovable = v }
    var visible: Boolean @JvmName("visible") get() = !isHidden; @JvmName("visible") set(v) { isHidden = !v }
    var onClick: ((String) -> Unit)? @JvmName("onClick") get() = action; @JvmName("onClick") set(v) { action = v }
    var onSelect: ((String) -> Unit)? @JvmName("onSelect") get() = action; @JvmName("onSelect") set(v) { action = v }
    /**
     * Reading returns the stored DefaultValueMap records as they are. Writing goes through
     * setOptions, which converts each inner map, and assigning null clears the data.
     */
    var options: Map<String, Map<String, String>>? @JvmName("options") get() = pickerSourceData; @JvmName("options") set(v) { setOptions(v) }
    var segments: List<String>? @JvmName("segments") get() = pickerOptions; @JvmName("segments") set(v) { pickerOptions = v }
    var unit: String @JvmName("unit") get() = unitDisplay; @JvmName("unit") set(v) { unitDisplay = v }
    var selectedValue: String @JvmName("selectedValue") get() = value; @JvmName("selectedValue") set(v) { value = v }
    var savedValue: String get() = value; set(v) { value = v }
    var default: String get() = defaultValue; set(v) { defaultValue = v }
    var selectedValues: String @JvmName("selectedValues") get() = value; @JvmName("selectedValues") set(v) { value = v }
    var sideText: String get() = detail; set(v) { detail = v }
    var groupName: String get() = sectionKey; set(v) { sectionKey = v }
    var index: Int get() = fontSizeIndex; set(v) { fontSizeIndex = v }
    var sortIndex: Int get() = fontSizeIndex; set(v) { fontSizeIndex = v }
    var statusColor: Int get() = textColor; set(v) { textColor = v }
    var highlightColor: Int @JvmName("highlightColor") get() = backgroundColor; @JvmName("highlightColor") set(v) { backgroundColor = v }
    var indent: Int @JvmName("indent") get() = indentLevel; @JvmName("indent") set(v) { indentLevel = v }
    var rowOrientation: RowOrientation @JvmName("rowOrientation") get() = orientation; @JvmName("rowOrientation") set(v) { orientation = v }
    var done: Boolean get() = completed; set(v) { completed = v }
    /**
     * Renamed to clickableFlag on the JVM because clickable already uses clickable() and
     * clickable(v) for the same field.
     */
    var isClickable: Boolean @JvmName("clickableFlag") get() = isSelectable; @JvmName("clickableFlag") set(v) { isSelectable = v }
    var isEditAllowed: Boolean get() = isEditable; set(v) { isEditable = v }
    var canEdit: Boolean get() = isEditable; set(v) { isEditable = v }
    /**
     * The negation of isEditable: locked = true stores isEditable = false, and reading it after
     * setEditable(true) gives false.
     */
    var locked: Boolean get() = !isEditable; set(v) { isEditable = !v }
    var canMove: Boolean get() = isDraggable; set(v) { isDraggable = v }
    var canDelete: Boolean get() = isRemovable; set(v) { isRemovable = v }
    var canRemove: Boolean get() = isRemovable; set(v) { isRemovable = v }
    var canAdd: Boolean get() = isAddRow; set(v) { isAddRow = v }
    var addsRow: Boolean get() = isAddRow; set(v) { isAddRow = v }
    var showPlus: Boolean get() = isAddRow; set(v) { isAddRow = v }
    var addItem: Boolean @JvmName("addItem") get() = isAddRow; @JvmName("addItem") set(v) { isAddRow = v }
    /**
     * An is-prefixed Kotlin property gets setAllowEmpty as its default JVM setter, which would
     * clash with the function setAllowEmpty; hence the rename to allowEmptyFlag.
     */
    var isAllowEmpty: Boolean @JvmName("allowEmptyFlag") get() = allowEmpty; @JvmName("allowEmptyFlag") set(v) { allowEmpty = v }
    var showsChevron: Boolean @JvmName("showsChevron") get() = showArrow; @JvmName("showsChevron") set(v) { showArrow = v }
    var showDetails: Boolean get() = showsDetail; set(v) { showsDetail = v }
    var showsSubtitle: Boolean get() = showsDetail; set(v) { showsDetail = v }
    var onTap: ((String) -> Unit)? get() = action; set(v) { action = v }
    var onAction: ((String) -> Unit)? @JvmName("onAction") get() = action; @JvmName("onAction") set(v) { action = v }
    var onEdit: ((String) -> Unit)? @JvmName("onEdit") get() = action; @JvmName("onEdit") set(v) { action = v }
    var onEditListener: ((String) -> Unit)? get() = action; set(v) { action = v }
    var editCallback: ((String) -> Unit)? get() = action; set(v) { action = v }
    /**
     * These three assign the given HashMap as is, without the conversion setOptions applies, so
     * the caller's map becomes the stored one.
     */
    var triggers: HashMap<String, DefaultValueMap>? get() = pickerSourceData; set(v) { pickerSourceData = v }
    var pickerData: HashMap<String, DefaultValueMap>? @JvmName("pickerData") get() = pickerSourceData; @JvmName("pickerData") set(v) { pickerSourceData = v }
    var pickerChoices: HashMap<String, DefaultValueMap>? get() = pickerSourceData; set(v) { pickerSourceData = v }
    var triggerFilter: String get() = pickerSourceFilter; set(v) { pickerSourceFilter = v }
    var optionValues: String @JvmName("optionValues") get() = pickerSourceFilter; @JvmName("optionValues") set(v) { pickerSourceFilter = v }
    var optionIds: String get() = pickerSourceFilter; set(v) { pickerSourceFilter = v }
    var pickerIds: String @JvmName("pickerIds") get() = pickerSourceFilter; @JvmName("pickerIds") set(v) { pickerSourceFilter = v }
    var displayFieldNames: String get() = pickerSourceFilter; set(v) { pickerSourceFilter = v }
    var emptyMessage: String @JvmName("emptyMessage") get() = pickerAlert; @JvmName("emptyMessage") set(v) { pickerAlert = v }
    var errorMessage: String @JvmName("errorMessage") get() = pickerAlert; @JvmName("errorMessage") set(v) { pickerAlert = v }
    var segmentOptions: List<String>? get() = pickerOptions; set(v) { pickerOptions = v }
    var choices: List<String>? @JvmName("choices") get() = pickerOptions; @JvmName("choices") set(v) { pickerOptions = v }
    var optionLabels: List<String>? @JvmName("optionLabels") get() = pickerOptions; @JvmName("optionLabels") set(v) { pickerOptions = v }
    var labels: List<String>? @JvmName("labels") get() = pickerOptions; @JvmName("labels") set(v) { pickerOptions = v }
    /**
     * documentId and setDocumentId write documentName, the same field getDocumentPath reads;
     * recordingId works the same way with recordingName.
     */
    var documentId: String @JvmName("documentId") get() = documentName; @JvmName("documentId") set(v) { documentName = v }
    var recordingId: String @JvmName("recordingId") get() = recordingName; @JvmName("recordingId") set(v) { recordingName = v }
    /**
     * Reading gives only phone. Writing runs setContacts, which fills phone, sms and email with
     * the same text but leaves address alone.
     */
    var contacts: String @JvmName("contacts") get() = phone; @JvmName("contacts") set(v) { setContacts(v) }
    /**
     * These four store an empty string for null, so reading one back after assigning null gives ""
     * rather than null.
     */
    var callTarget: String? get() = phone; set(v) { phone = v ?: "" }
    var messageTarget: String? get() = sms; set(v) { sms = v ?: "" }
    var emailTarget: String? get() = email; set(v) { email = v ?: "" }
    var mapTarget: String? get() = address; set(v) { address = v ?: "" }
    /**
     * A two-state view of isHighlighted: Highlight.highlighted sets it true, and any other value
     * sets it false.
     */
    var highlight: Highlight
        get() = if (isHighlighted) Highlight.highlighted else Highlight.plain
        set(v) { isHighlighted = v == Highlight.highlighted }
    /**
     * Converts by constant name. A style of destructive reads as ButtonState.destructive, and
     * assigning ButtonState.disabled sets style to Style.disabled.
     */
    var buttonState: ButtonState
        get() = ButtonState.valueOf(style.name)
        set(v) { style = Style.valueOf(v.name) }
    /**
     * Computed on every read, so changing itemType changes kind, layout and multiline() at once.
     */
    val kind: Kind
        get() = when (itemType) {
            ItemType.textInputMultiline, ItemType.textViewMultiline -> Kind.multiline
            ItemType.picker, ItemType.numberPicker, ItemType.datePicker, ItemType.timePicker, ItemType.minutesSecondsPicker -> Kind.picker
            else -> Kind.plain
        }
    /**
     * MULTILINE only for the two multiline item types; unlike multiline(), the multiline flag
     * alone does not change layout.
     */
    val layout get() = if (kind == Kind.multiline) Layout.MULTILINE else Layout.STANDARD
    /**
     * Read-only aliases for the button fields above; relativeLayout and fallbackRelativeLayout
     * return the numbered and progress buttons.
     */
    val singleRecordingButton get() = recordingButton
    val singleMidiButton get() = midiButton
    val toggleButton get() = favoriteButton
    val secondToggleButton get() = titleShortcutButton
    val selectButton get() = colorButton
    val secondSelectButton get() = ratingButton
    val relativeLayout get() = numberedButton
    val fallbackRelativeLayout get() = progressButton

    // What the form needs to build the row's control
    fun multiline() = multiline || kind == Kind.multiline
    fun numeric() = itemType == ItemType.numberInput || itemType == ItemType.decimalInput
    fun capitalize() = capitalization
    fun autocompleteTables() = autocompleteTables
    fun autocompleteField() = autocompleteField
    fun lines() = lineCount
    /**
     * These three always return false, whatever the item holds.
     */
    fun shortForm() = false
    fun transpose() = false
    /**
     * Only textViewMultiline yields true; textInputMultiline, though also multiline, does not.
     */
    fun linkify() = itemType == ItemType.textViewMultiline
    fun showBoxNumbers() = false

    // Setters under the names the screens call
    fun getValue() = value
    fun getLabel() = label
    fun getSelected() = selected
    fun getActive() = isActive
    fun getChecked() = isChecked
    fun getDocumentButton() = documentButton
    fun getRecordingButton() = recordingButton
    fun getTitle() = title
    fun getDetails() = detail
    fun getColor() = iconColor
    fun getStatusImage() = iconRes
    fun getNotes() = notes
    fun getPhone() = phone
    fun getSmsNumber() = sms
    fun getEmail() = email
    fun getAddress() = address
    fun getDocumentPath() = documentName
    fun getRecordingPath() = recordingName
    /**
     * Every String? setter here stores an empty string for null, so Java callers can pass null
     * while the fields stay non-null.
     */
    fun setTitle(v: String?) { title = v ?: "" }
    fun setName(v: String?) { title = v ?: "" }
    fun setLabel(v: String?) { label = v ?: "" }
    fun setText(v: String?) { label = v ?: "" }
    fun setDetail(v: String?) { detail = v ?: "" }
    fun setDetailText(v: String?) { detail = v ?: "" }
    fun setSubtitle(v: String?) { detail = v ?: "" }
    fun setSubLabel(v: String?) { detail = v ?: "" }
    fun setInfo(v: String?) { detail = v ?: "" }
    fun setHint(v: String?) { hint = v ?: "" }
    fun setHelpKey(v: String?) { helpKey = v ?: "" }
    fun setHelpText(v: String?) { hint = v ?: "" }
    /**
     * The two setNote overloads write unrelated fields: the String one sets detail, and the
     * Boolean one sets isItalic.
     */
    fun setNote(v: String?) { detail = v ?: "" }
    fun setNote(v: Boolean) { isItalic = v }
    fun setValue(v: String?) { value = v ?: "" }
    fun setSelectedValue(v: String?) { value = v ?: "" }
    fun setStartValue(v: String?) { value = v ?: "" }
    fun setValueKey(v: String?) { value = v ?: "" }
    /**
     * This overload writes value, while setChecked(Boolean) further down sets isChecked. Which one
     * runs depends only on the argument's type.
     */
    fun setChecked(v: String?) { value = v ?: "" }
    fun setDefaultValue(v: String?) { defaultValue = v ?: "" }
    fun setItemType(v: ItemType) { itemType = v }
    fun setType(v: ItemType) { itemType = v }
    fun setCellType(v: ItemType) { itemType = v }
    fun setInputType(v: ItemType) { itemType = v }
    fun setCapitalization(v: Capitalization) { capitalization = v }
    fun setOrientation(v: RowOrientation) { orientation = v }
    fun setRowOrientation(v: RowOrientation) { orientation = v }
    fun setAccessoryLayout(v: RowOrientation) { orientation = v }
    /**
     * Both orientation enums end up in the one orientation field, so the last of setOrientation,
     * setRowOrientation, setAccessoryLayout and this call wins.
     */
    fun setAccessoryOrientation(v: AccessoryOrientation) { orientation = RowOrientation.valueOf(v.name) }
    fun setButtonStyle(v: ButtonStyle) { style = Style.valueOf(v.name) }
    /**
     * false always resets style to plain, so an item styled highlighted or disabled loses that
     * style after setDestructive(false).
     */
    fun setDestructive(v: Boolean) { style = if (v) Style.destructive else Style.plain }
    fun setMin(v: Double) { minValue = v }
    fun setMax(v: Double) { maxValue = v }
    fun setMinValue(v: Double) { minValue = v }
    fun setMaxValue(v: Double) { maxValue = v }
    fun setStep(v: Double) { step = v }
    fun setStepValue(v: Double) { step = v }
    fun setUnit(v: String?) { unitDisplay = v ?: "" }
    fun setSuffix(v: String?) { unitDisplay = v ?: "" }
    fun setUnitLabel(v: String?) { unitDisplay = v ?: "" }
    fun setLines(v: Int) { lineCount = v }
    fun setLineCount(v: Int) { lineCount = v }
    fun setMaxLines(v: Int) { lineCount = v }
    /**
     * Only true has an effect, setting lineCount to 1; false leaves any earlier line count in
     * place.
     */
    fun setSingleLine(v: Boolean) { if (v) lineCount = 1 }
    fun setAutocompleteTables(v: List<BandDataStore.TableName>) { autocompleteTables = v }
    fun setSuggestions(v: List<BandDataStore.TableName>) { autocompleteTables = v }
    fun setAutocompleteField(v: String?) { autocompleteField = v ?: "" }
    /**
     * null clears pickerSourceData; otherwise each record becomes a DefaultValueMap through
     * toSourceData. setPickerData, setPickerItems, setPickerOptions and setData forward here.
     */
    fun setOptions(v: Map<String, Map<String, String>>?) { pickerSourceData = v?.let { toSourceData(it) } }
    fun setPickerData(v: Map<String, Map<String, String>>?) { setOptions(v) }
    fun setPickerItems(v: Map<String, Map<String, String>>?) { setOptions(v) }
    fun setPickerOptions(v: Map<String, Map<String, String>>?) { setOptions(v) }
    fun setData(v: Map<String, Map<String, String>>?) { setOptions(v) }

    /** A list of table names feeds the text field's suggestions; any other list labels the segments. */
    fun setOptions(v: List<*>) {
        // Only the first element decides. An empty list, or one starting with anything but a
        // TableName, replaces pickerOptions with each element's toString(), so [1, 2] gives ["1",
        // "2"]. A list starting with a TableName replaces autocompleteTables and drops any later
        // elements that are not table names.
        if (v.firstOrNull() is BandDataStore.TableName) autocompleteTables = v.filterIsInstance<BandDataStore.TableName>() else pickerOptions = v.map { it.toString() }
    }
    fun setSegments(v: List<String>) { pickerOptions = v }
    fun setLabels(v: List<String>) { pickerOptions = v }
    fun setChoices(v: List<String>) { pickerOptions = v }
    fun setOptionLabels(v: List<String>) { pickerOptions = v }
    fun setOptionList(v: List<String>) { pickerOptions = v }
    fun setSegmentLabels(v: List<String>) { pickerOptions = v }
    fun setSegmentTitles(v: List<String>) { pickerOptions = v }
    fun setDataStrings(v: List<String>) { pickerOptions = v }
    fun setValueLabels(v: List<String>) { pickerOptions = v }
    fun setOptionValues(v: String?) { pickerSourceFilter = v ?: "" }
    fun setOptionOrder(v: String?) { pickerSourceFilter = v ?: "" }
    fun setOptionsOrder(v: String?) { pickerSourceFilter = v ?: "" }
    fun setPickerIds(v: String?) { pickerSourceFilter = v ?: "" }
    fun setVisibleOptions(v: String?) { pickerSourceFilter = v ?: "" }
    fun setVisibleOptionIds(v: String?) { pickerSourceFilter = v ?: "" }
    fun setAllowedValues(v: String?) { pickerSourceFilter = v ?: "" }
    /**
     * emptyMessage, errorMessage and these three setters all share pickerAlert, so setting an
     * error message replaces an empty-list message.
     */
    fun setEmptyMessage(v: String?) { pickerAlert = v ?: "" }
    fun setEmptyListMessage(v: String?) { pickerAlert = v ?: "" }
    fun setErrorMessage(v: String?) { pickerAlert = v ?: "" }
    fun setSelected(v: Boolean) { selected = v }
    fun setLoaded(v: Boolean) { loaded = v }
    fun setSectionShared(v: Boolean) { sectionShared = v }
    fun setView(v: View?) { view = v }
    fun setHelpIcon(v: HintIconController?) { hintIconController = v }
    fun setTextHeight(v: Int) { rowHeight = v }
    fun setGroupKey(v: String?) { groupKey = v ?: "" }

    /**
     * Takes a Kotlin function. The Consumer overload wraps its argument in a new lambda, so action
     * then holds that wrapper, and reading onClick back never returns the Consumer itself.
     */
    fun setAction(v: ((String) -> Unit)?) { action = v }
    /** For Java method references to void methods. */
    fun setAction(v: java.util.function.Consumer<String>) { action = { v.accept(it) } }
    fun setActionListener(v: ((String) -> Unit)?) { action = v }
    fun setClickListener(v: ((String) -> Unit)?) { action = v }
    fun setOnClick(v: ((String) -> Unit)?) { action = v }
    fun setOnClickListener(v: ((String) -> Unit)?) { action = v }
    fun setOnSelect(v: ((String) -> Unit)?) { action = v }
    fun setOnSelected(v: ((String) -> Unit)?) { action = v }
    fun setOnItemClick(v: ((String) -> Unit)?) { action = v }
    fun setOnAction(v: ((String) -> Unit)?) { action = v }
    fun setOnPick(v: ((String) -> Unit)?) { action = v }
    fun setOnPickerClick(v: ((String) -> Unit)?) { action = v }
    fun setPickHandler(v: ((String) -> Unit)?) { action = v }
    fun setListener(v: ((String) -> Unit)?) { action = v }
    fun setDetailAction(v: ((String) -> Unit)?) { action = v }
    fun setOnEdit(v: ((String) -> Unit)?) { action = v }
    /**
     * setOnChange and setOnChanged fill onChange, which is kept apart from action, so a row can
     * have both a tap handler and a change handler.
     */
    fun setOnChange(v: ((String) -> Unit)?) { onChange = v }
    fun setOnChanged(v: ((String) -> Unit)?) { onChange = v }
    fun setChangeListener(v: SwitchField.SwitchFieldValueChangeListener?) { changeListener = v }

    fun setEnabled(v: Boolean) { isEnabled = v }
    fun setDisabled(v: Boolean) { isEnabled = !v }
    fun setActionEnabled(v: Boolean) { isEnabled = v }
    fun setReadOnly(v: Boolean) { isEditable = !v }
    fun setSelectable(v: Boolean) { isSelectable = v }
    fun setClickable(v: Boolean) { isSelectable = v }
    fun setTappable(v: Boolean) { isSelectable = v }
    fun setHasAction(v: Boolean) { isSelectable = v }
    fun setEditable(v: Boolean) { isEditable = v }
    fun setRequired(v: Boolean) { isRequired = v }
    fun setDraggable(v: Boolean) { isDraggable = v }
    fun setMovable(v: Boolean) { isDraggable = v }
    fun setDeletable(v: Boolean) { isRemovable = v }
    fun setAllowDelete(v: Boolean) { isRemovable = v }
    fun setAddRow(v: Boolean) { isAddRow = v }
    fun setAddItem(v: Boolean) { isAddRow = v }
    fun setAddButton(v: Boolean) { isAddRow = v }
    fun setAddOnly(v: Boolean) { isAddRow = v }
    fun setShowAddIcon(v: Boolean) { isAddRow = v }
    fun setShowsAddIcon(v: Boolean) { isAddRow = v }
    fun setHasOptions(v: Boolean) { hasOptions = v }
    fun setChecked(v: Boolean) { isChecked = v }
    fun setHighlighted(v: Boolean) { isHighlighted = v }
    /**
     * Writes isSelectable, not isHighlighted; setHighlighted is the setter that sets the highlight
     * flag.
     */
    fun setHighlightable(v: Boolean) { isSelectable = v }
    fun setEmphasis(v: Boolean) { isBold = v }
    fun setBold(v: Boolean) { isBold = v }
    fun setItalic(v: Boolean) { isItalic = v }
    fun setHidden(v: Boolean) { isHidden = v }
    fun getHidden() = isHidden
    fun setVisible(v: Boolean) { isHidden = !v }
    fun setActive(v: Boolean) { isActive = v }
    fun setIsActive(v: Boolean) { isActive = v }
    fun setTentative(v: Boolean) { isTentative = v }
    fun setIndented(v: Boolean) { isIndented = v }
    fun setInline(v: Boolean) { formRow = v }
    fun setShowArrow(v: Boolean) { showArrow = v }
    fun setShowsChevron(v: Boolean) { showArrow = v }
    fun setDisclosure(v: Boolean) { showArrow = v }
    /**
     * Only true acts, and only by clearing truncateStart; truncateMiddle keeps its value, and
     * false changes nothing.
     */
    fun setWrapText(v: Boolean) { if (v) truncateStart = false }
    fun setMultiple(v: Boolean) { multiSelect = v }
    fun setMultiSelect(v: Boolean) { multiSelect = v }
    fun setAllowEmpty(v: Boolean) { allowEmpty = v }
    fun setSelectedIndex(v: Int) { selectedIndex = v }
    fun setSelectedValues(v: String?) { value = v ?: "" }
    /**
     * true empties autocompleteTables; false keeps whatever tables were set, so it cannot bring
     * back suggestions that were cleared.
     */
    fun setNoSuggestions(v: Boolean) { if (v) autocompleteTables = emptyList() }
    /**
     * Shares hasOptions with setHasOptions, so the later of the two calls decides.
     */
    fun setSecondaryAction(v: Boolean) { hasOptions = v }
    fun setShowDivider(v: Boolean) { showDivider = v }
    fun setShowValue(v: Boolean) { showValue = v }
    fun setShowsDetail(v: Boolean) { showsDetail = v }
    fun setCheckable(v: Boolean) { checkable = v }
    fun setIsNote(v: Boolean) { isNote = v }
    fun setNoteFlag(v: Boolean) { isNote = v }
    /**
     * setHeader, setEmphasis and setBold all write isBold.
     */
    fun setHeader(v: Boolean) { isBold = v }
    fun setCentered(v: Boolean) { centered = v }
    fun setCopyable(v: Boolean) { copyable = v }
    fun setDocumentRow(v: Boolean) { documentRow = v }
    fun setExpanded(v: Boolean) { expanded = v }
    fun setFileBrowser(v: Boolean) { fileBrowser = v }
    fun setImmediate(v: Boolean) { immediate = v }
    fun setSaveable(v: Boolean) { saveable = v }
    fun setScrollable(v: Boolean) { scrollable = v }
    fun setSelectOnFocus(v: Boolean) { selectOnFocus = v }
    fun setSpan(v: Int) { span = v }
    /**
     * Writes detail, the same field as setDetail, setSubtitle, setInfo, setSubLabel and
     * setNote(String), so the last of them wins.
     */
    fun setRole(v: String?) { detail = v ?: "" }
    fun setTextColorId(v: Int) { textColorId = v }
    fun setBadgeResId(v: Int) { badgeRes = v }
    fun setFontSize(v: Int) { fontSizeIndex = v }
    fun setFontSizeIndex(v: Int) { fontSizeIndex = v }

    fun setIcon(v: Int) { iconRes = v }
    fun setIconRes(v: Int) { iconRes = v }
    fun setIconResource(v: Int) { iconRes = v }
    fun setIconColor(v: Int) { iconColor = v }
    fun setIconTint(v: Int) { iconColor = v }
    fun setColor(v: Int) { iconColor = v }
    fun setIconFont(v: Typeface?) { iconFont = v }
    fun setTextColor(v: Int) { textColor = v }
    fun setTitleColor(v: Int) { textColor = v }
    fun setLabelColor(v: Int) { textColor = v }
    fun setAlertColor(v: Int) { textColor = v }
    fun setHighlightColor(v: Int) { backgroundColor = v }
    fun setDividerColor(v: Int) { backgroundColor = v }
    fun setIndent(v: Int) { indentLevel = v }
    /**
     * Stores into the same indentLevel as setIndent with no conversion, so the field holds
     * whatever unit the last caller passed.
     */
    fun setIndentPx(v: Int) { indentLevel = v }
    fun setButton(v: View?) { customView = v }
    fun setButtonView(v: View?) { customView = v }
    fun setAccessoryView(v: View?) { customView = v }
    /**
     * Acts only on the view stored now and records no flag. Called before setButton, setButtonView
     * or setAccessoryView, it does nothing, and a view stored later keeps its own visibility.
     * false uses GONE, so the view takes no space.
     */
    fun setAccessoryVisible(v: Boolean) { customView?.visibility = if (v) View.VISIBLE else View.GONE }

    fun setNotes(v: String?) { notes = v ?: "" }
    /**
     * phone is assigned first and then copied, so null leaves all three as ""; address is set only
     * by setShareContacts, setAddress, setAddressId or mapTarget.
     */
    fun setContacts(v: String?) { phone = v ?: ""; sms = phone; email = phone }
    fun setCallContacts(v: String?) { phone = v ?: "" }
    fun setTextContacts(v: String?) { sms = v ?: "" }
    fun setEmailContacts(v: String?) { email = v ?: "" }
    fun setShareContacts(v: String?) { address = v ?: "" }
    fun setPhone(v: String?) { phone = v ?: "" }
    fun setPhoneId(v: String?) { phone = v ?: "" }
    fun setMessageId(v: String?) { sms = v ?: "" }
    fun setEmail(v: String?) { email = v ?: "" }
    fun setEmailId(v: String?) { email = v ?: "" }
    fun setAddress(v: String?) { address = v ?: "" }
    fun setAddressId(v: String?) { address = v ?: "" }
    fun setDocumentId(v: String?) { documentName = v ?: "" }
    fun setRecordingId(v: String?) { recordingName = v ?: "" }
    fun setFavorite(v: Int) { favorite = v }
    fun setTitleShortcut(v: Int) { titleShortcut = v }
    fun setColorIndex(v: Int) { color = v }
    fun setRating(v: Int) { rating = v }
    fun setProgress(v: Int) { progress = v }

    /**
     * Called by setOptions only with non-null input, and returns a new outer HashMap each time, so
     * the caller's outer map is never the stored one.
     */
    private fun toSourceData(map: Map<String, Map<String, String>>): HashMap<String, DefaultValueMap> {
        val data = HashMap<String, DefaultValueMap>()
        // A record that already is a DefaultValueMap is stored as that same object, so later
        // changes to it show through. Any other map is copied with putAll into a fresh
        // DefaultValueMap.
        for ((key, record) in map) data[key] = record as? DefaultValueMap ?: DefaultValueMap().apply { putAll(record) }
        return data
    }
}
