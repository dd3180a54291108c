package com.lanritor.bandhelper.helpers

import android.content.Context
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.ResourceHelper
import com.lanritor.bandhelper.R

class BandDataStore() {
	/**
	 * The map from category name to option table, where each table maps an option key to its
	 * fields. populateOptionMaps writes one entry per OptionCategory it builds.
	 */
	private lateinit var backupTables: HashMap<String, HashMap<String, DefaultValueMap>>
	/**
	 * This is the source for every label string and for the name-based resource lookup of the
	 * keyboard labels.
	 */
	private lateinit var context: Context

	/**
	 * Fills backupTables with one fixed option table per OptionCategory. Both context and
	 * backupTables are lateinit, so both must be assigned before this runs; otherwise the first
	 * access throws UninitializedPropertyAccessException. Every getString call resolves against
	 * the current locale of context, so the labels are fixed at call time. Calling this again
	 * replaces each category's table with a newly built one.
	 */
	fun populateOptionMaps() {
		var table: HashMap<String, DefaultValueMap>

		table = HashMap()
		// Language names are literals written in their own language, not string resources, so they
		// read the same whatever the interface locale. The code is a two-letter language code,
		// with "nb" for Norsk.
		table["1"] = DefaultValueMap("name" to "English", "code" to "en", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to "Deutsch", "code" to "de", "sortOrder" to "2")
		// Keys follow the order the languages were added; sortOrder gives the displayed order. For
		// example, Dansk is key "3" but sorts fourth, after Nederlands.
		table["3"] = DefaultValueMap("name" to "Dansk", "code" to "da", "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to "Nederlands", "code" to "nl", "sortOrder" to "3")
		table["5"] = DefaultValueMap("name" to "Français", "code" to "fr", "sortOrder" to "9")
		table["6"] = DefaultValueMap("name" to "Italiano", "code" to "it", "sortOrder" to "10")
		table["7"] = DefaultValueMap("name" to "Svenska", "code" to "sv", "sortOrder" to "5")
		table["8"] = DefaultValueMap("name" to "Español", "code" to "es", "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to "Čeština", "code" to "cs", "sortOrder" to "12")
		table["10"] = DefaultValueMap("name" to "Suomi", "code" to "fi", "sortOrder" to "7")
		table["11"] = DefaultValueMap("name" to "Norsk", "code" to "nb", "sortOrder" to "6")
		table["12"] = DefaultValueMap("name" to "Português", "code" to "pt", "sortOrder" to "11")
		// Each table is stored under the string form of its OptionCategory, so lookups must use
		// the same toString value.
		backupTables[OptionCategory.interfaceLanguages.toString()] = table

		table = HashMap()
		// hex is a six-digit RGB value without a leading "#". cssName is a lowercase name, apart
		// from the background table below, which uses camel case such as "darkBlue".
		table["1"] = DefaultValueMap("name" to context.getString(R.string.COLOR_RED), "cssName" to "red", "hex" to "BB2833", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.COLOR_ORANGE), "cssName" to "orange", "hex" to "FB912E", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GREEN), "cssName" to "green", "hex" to "91C34E", "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BLUE), "cssName" to "blue", "hex" to "32C1F1", "sortOrder" to "5")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.COLOR_PURPLE), "cssName" to "purple", "hex" to "8D22FF", "sortOrder" to "7")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GRAY), "cssName" to "gray", "hex" to "999999", "sortOrder" to "9")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.COLOR_YELLOW), "cssName" to "yellow", "hex" to "FBC703", "sortOrder" to "3")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.COLOR_DARK_BLUE), "cssName" to "darkblue", "hex" to "247CBF", "sortOrder" to "6")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.COLOR_DARK_GRAY), "cssName" to "darkgray", "hex" to "595959", "sortOrder" to "10")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BLACK), "cssName" to "black", "hex" to "000000", "sortOrder" to "12")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.COLOR_WHITE), "cssName" to "white", "hex" to "FFFFFF", "sortOrder" to "13")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.COLOR_PINK), "cssName" to "pink", "hex" to "FF6EC7", "sortOrder" to "8")
		table["13"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BROWN), "cssName" to "brown", "hex" to "874B12", "sortOrder" to "11")
		backupTables[OptionCategory.textColors.toString()] = table

		table = HashMap()
		// Each background color has a hex and a lightHex. For the first four entries the two
		// values are identical; from dark blue on they differ.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.COLOR_RED), "cssName" to "red", "hex" to "F15A24", "lightHex" to "F15A24", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.COLOR_ORANGE), "cssName" to "orange", "hex" to "FF931E", "lightHex" to "FF931E", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GREEN), "cssName" to "green", "hex" to "7AC943", "lightHex" to "7AC943", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.COLOR_BLUE), "cssName" to "blue", "hex" to "3FA9F5", "lightHex" to "3FA9F5", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.COLOR_DARK_BLUE), "cssName" to "darkBlue", "hex" to "1D76BB", "lightHex" to "4285B1", "sortOrder" to "5")
		// This name combines two color labels with a slash, such as "Blue/Gray" in English; the
		// order comes from the code, not from a translation.
		table["6"] = DefaultValueMap("name" to "${context.getString(R.string.COLOR_BLUE)}/${context.getString(R.string.COLOR_GRAY)}", "cssName" to "blueGray", "hex" to "16598C", "lightHex" to "A5C8E4", "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.COLOR_GRAY), "cssName" to "gray", "hex" to "3A3A3A", "lightHex" to "F0F0F0", "sortOrder" to "7")
		backupTables[OptionCategory.backgroundColors.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_PROPORTIONAL_SANS), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_PROPORTIONAL_SERIF), "sortOrder" to "2")
		// Keys 3 and 4 swap in display: monospace sans sorts before monospace serif.
		table["3"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_MONOSPACE_SERIF), "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.LYRICS_FONT_MONOSPACE_SANS), "sortOrder" to "3")
		backupTables[OptionCategory.lyricsFontLabels.toString()] = table

		table = HashMap()
		// Keys and sortOrder disagree on purpose. Key "4" (control changes) is shown second,
		// between keys "1" and "2".
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PROGRAM_CHANGES), "sortOrder" to "1")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.CONTROL_CHANGES), "sortOrder" to "2")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.RAW_MIDI), "sortOrder" to "3")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.ATTACHED_PRESETS), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.STANDARD_MIDI_FILE), "sortOrder" to "5")
		backupTables[OptionCategory.midiPresetContentsLabels.toString()] = table

		table = HashMap()
		// The trigger keys here are independent of the remote control trigger keys further down;
		// each table numbers its own entries from "1".
		table["1"] = DefaultValueMap("name" to context.getString(R.string.SONG_SELECTION), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.SONG_SECOND_SELECTION), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.TWO_FINGERED_TAP), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.THREE_FINGERED_TAP), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.LEFT_SWIPE), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.RIGHT_SWIPE), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.SONG_COMPLETION), "sortOrder" to "7")
		backupTables[OptionCategory.layoutActionTriggers.toString()] = table

		// Sort order follows the order in which the actions are added
		table = HashMap()
		// table.size is read before the new entry is stored, so the first action gets sortOrder
		// "1", the second "2", and so on. Sort order therefore follows the order of these lines,
		// not the keys. For example, the entry keyed "64" is the ninth line and gets sortOrder
		// "9". Storing a key that is already present would not grow the table, so the next entry
		// would repeat a sortOrder.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_SCREEN), "sortOrder" to (table.size + 1).toString())
		table["2"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SCREEN), "sortOrder" to (table.size + 1).toString())
		table["3"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_PAGE), "sortOrder" to (table.size + 1).toString())
		table["4"] = DefaultValueMap("name" to context.getString(R.string.NEXT_PAGE), "sortOrder" to (table.size + 1).toString())
		table["5"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_SONG), "sortOrder" to (table.size + 1).toString())
		table["6"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SONG), "sortOrder" to (table.size + 1).toString())
		table["7"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_SCREEN_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["8"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SCREEN_OR_SONG), "sortOrder" to (table.size + 1).toString())
		// Key "64" sits between "8" and "9" in display order. Keys are stable identifiers and
		// sortOrder alone controls display, so a new action can take any unused key as long as it
		// is inserted at the line where it should appear.
		table["64"] = DefaultValueMap("name" to context.getString(R.string.NEXT_SCREEN_OR_CLOSE), "sortOrder" to (table.size + 1).toString())
		table["9"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_PAGE_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["10"] = DefaultValueMap("name" to context.getString(R.string.NEXT_PAGE_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["65"] = DefaultValueMap("name" to context.getString(R.string.NEXT_PAGE_OR_CLOSE), "sortOrder" to (table.size + 1).toString())
		table["11"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_DOCUMENT_UP), "sortOrder" to (table.size + 1).toString())
		table["12"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_DOCUMENT_DOWN), "sortOrder" to (table.size + 1).toString())
		// Generic entry: the number placeholder is removed from the label
		table["96"] = DefaultValueMap("name" to context.getString(R.string.VIEW_DOCUMENT).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		// The numbered variants use keys 13, 21 to 24 and 49 to 53. The keys are not consecutive,
		// but sortOrder still runs 16 to 25 because it counts entries. String.format uses the
		// default locale to render the number inside the label.
		table["13"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 1), "sortOrder" to (table.size + 1).toString())
		table["21"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 2), "sortOrder" to (table.size + 1).toString())
		table["22"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 3), "sortOrder" to (table.size + 1).toString())
		table["23"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 4), "sortOrder" to (table.size + 1).toString())
		table["24"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 5), "sortOrder" to (table.size + 1).toString())
		table["49"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 6), "sortOrder" to (table.size + 1).toString())
		table["50"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 7), "sortOrder" to (table.size + 1).toString())
		table["51"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 8), "sortOrder" to (table.size + 1).toString())
		table["52"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 9), "sortOrder" to (table.size + 1).toString())
		table["53"] = DefaultValueMap("name" to String.format(context.getString(R.string.VIEW_DOCUMENT), 10), "sortOrder" to (table.size + 1).toString())
		table["39"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["40"] = DefaultValueMap("name" to context.getString(R.string.NEXT_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["47"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_DOCUMENT_FULLSCREEN), "sortOrder" to (table.size + 1).toString())
		table["77"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["105"] = DefaultValueMap("name" to context.getString(R.string.OPEN_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["106"] = DefaultValueMap("name" to context.getString(R.string.CLOSE_DOCUMENT), "sortOrder" to (table.size + 1).toString())
		table["100"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_CHORDS_FIELD), "sortOrder" to (table.size + 1).toString())
		table["107"] = DefaultValueMap("name" to context.getString(R.string.SHOW_CHORDS_FIELD), "sortOrder" to (table.size + 1).toString())
		table["108"] = DefaultValueMap("name" to context.getString(R.string.HIDE_CHORDS_FIELD), "sortOrder" to (table.size + 1).toString())
		table["19"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_NOTES), "sortOrder" to (table.size + 1).toString())
		// This is the generic recording entry, built the same way as the generic document entry
		// above it. The numbered entries that follow use keys 14, 25 to 28 and 54 to 58.
		table["97"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_RECORDING).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		table["14"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 1), "sortOrder" to (table.size + 1).toString())
		table["25"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 2), "sortOrder" to (table.size + 1).toString())
		table["26"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 3), "sortOrder" to (table.size + 1).toString())
		table["27"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 4), "sortOrder" to (table.size + 1).toString())
		table["28"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 5), "sortOrder" to (table.size + 1).toString())
		table["54"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 6), "sortOrder" to (table.size + 1).toString())
		table["55"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 7), "sortOrder" to (table.size + 1).toString())
		table["56"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 8), "sortOrder" to (table.size + 1).toString())
		table["57"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 9), "sortOrder" to (table.size + 1).toString())
		table["58"] = DefaultValueMap("name" to String.format(context.getString(R.string.TOGGLE_RECORDING), 10), "sortOrder" to (table.size + 1).toString())
		table["42"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["43"] = DefaultValueMap("name" to context.getString(R.string.NEXT_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["109"] = DefaultValueMap("name" to context.getString(R.string.START_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["44"] = DefaultValueMap("name" to context.getString(R.string.STOP_RECORDING), "sortOrder" to (table.size + 1).toString())
		table["78"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_VIDEO), "sortOrder" to (table.size + 1).toString())
		table["110"] = DefaultValueMap("name" to context.getString(R.string.START_VIDEO), "sortOrder" to (table.size + 1).toString())
		table["111"] = DefaultValueMap("name" to context.getString(R.string.STOP_VIDEO), "sortOrder" to (table.size + 1).toString())
		table["15"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["112"] = DefaultValueMap("name" to context.getString(R.string.START_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["113"] = DefaultValueMap("name" to context.getString(R.string.STOP_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["104"] = DefaultValueMap("name" to context.getString(R.string.MUTE_TEMPO), "sortOrder" to (table.size + 1).toString())
		table["20"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_AUTO_SCROLL), "sortOrder" to (table.size + 1).toString())
		table["114"] = DefaultValueMap("name" to context.getString(R.string.START_AUTO_SCROLL), "sortOrder" to (table.size + 1).toString())
		table["115"] = DefaultValueMap("name" to context.getString(R.string.STOP_AUTO_SCROLL), "sortOrder" to (table.size + 1).toString())
		table["16"] = DefaultValueMap("name" to context.getString(R.string.PITCH_PLAY), "sortOrder" to (table.size + 1).toString())
		// This is the generic MIDI send entry; numbered sends 1 to 10 use keys 29 to 33 and 59 to
		// 63.
		table["98"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SEND).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		table["29"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 1), "sortOrder" to (table.size + 1).toString())
		table["30"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 2), "sortOrder" to (table.size + 1).toString())
		table["31"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 3), "sortOrder" to (table.size + 1).toString())
		table["32"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 4), "sortOrder" to (table.size + 1).toString())
		table["33"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 5), "sortOrder" to (table.size + 1).toString())
		table["59"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 6), "sortOrder" to (table.size + 1).toString())
		table["60"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 7), "sortOrder" to (table.size + 1).toString())
		table["61"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 8), "sortOrder" to (table.size + 1).toString())
		table["62"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 9), "sortOrder" to (table.size + 1).toString())
		table["63"] = DefaultValueMap("name" to String.format(context.getString(R.string.MIDI_SEND), 10), "sortOrder" to (table.size + 1).toString())
		// This is the generic layout MIDI send entry; numbered sends 1 to 10 use keys 84 to 93.
		table["99"] = DefaultValueMap("name" to context.getString(R.string.LAYOUT_MIDI_SEND).replace(" %1\$d", " "), "sortOrder" to (table.size + 1).toString())
		table["84"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 1), "sortOrder" to (table.size + 1).toString())
		table["85"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 2), "sortOrder" to (table.size + 1).toString())
		table["86"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 3), "sortOrder" to (table.size + 1).toString())
		table["87"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 4), "sortOrder" to (table.size + 1).toString())
		table["88"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 5), "sortOrder" to (table.size + 1).toString())
		table["89"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 6), "sortOrder" to (table.size + 1).toString())
		table["90"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 7), "sortOrder" to (table.size + 1).toString())
		table["91"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 8), "sortOrder" to (table.size + 1).toString())
		table["92"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 9), "sortOrder" to (table.size + 1).toString())
		table["93"] = DefaultValueMap("name" to String.format(context.getString(R.string.LAYOUT_MIDI_SEND), 10), "sortOrder" to (table.size + 1).toString())
		table["45"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_MIDI_PRESET), "sortOrder" to (table.size + 1).toString())
		table["46"] = DefaultValueMap("name" to context.getString(R.string.NEXT_MIDI_PRESET), "sortOrder" to (table.size + 1).toString())
		table["80"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_MIDI_PRESET_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["81"] = DefaultValueMap("name" to context.getString(R.string.NEXT_MIDI_PRESET_OR_SONG), "sortOrder" to (table.size + 1).toString())
		table["38"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_AUTOMATION), "sortOrder" to (table.size + 1).toString())
		table["116"] = DefaultValueMap("name" to context.getString(R.string.START_AUTOMATION), "sortOrder" to (table.size + 1).toString())
		table["117"] = DefaultValueMap("name" to context.getString(R.string.STOP_AUTOMATION), "sortOrder" to (table.size + 1).toString())
		// Unlike documents, recordings and MIDI sends, the open-app actions have no generic entry
		// with the placeholder removed. Each of the ten is numbered, using keys 66 to 75.
		table["66"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 1), "sortOrder" to (table.size + 1).toString())
		table["67"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 2), "sortOrder" to (table.size + 1).toString())
		table["68"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 3), "sortOrder" to (table.size + 1).toString())
		table["69"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 4), "sortOrder" to (table.size + 1).toString())
		table["70"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 5), "sortOrder" to (table.size + 1).toString())
		table["71"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 6), "sortOrder" to (table.size + 1).toString())
		table["72"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 7), "sortOrder" to (table.size + 1).toString())
		table["73"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 8), "sortOrder" to (table.size + 1).toString())
		table["74"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 9), "sortOrder" to (table.size + 1).toString())
		table["75"] = DefaultValueMap("name" to String.format(context.getString(R.string.OPEN_APP_NUMBER), 10), "sortOrder" to (table.size + 1).toString())
		table["34"] = DefaultValueMap("name" to context.getString(R.string.VOLUME_UP), "sortOrder" to (table.size + 1).toString())
		table["35"] = DefaultValueMap("name" to context.getString(R.string.VOLUME_DOWN), "sortOrder" to (table.size + 1).toString())
		table["17"] = DefaultValueMap("name" to context.getString(R.string.PAGE_NUMBER), "sortOrder" to (table.size + 1).toString())
		table["18"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SONG_NUMBER), "sortOrder" to (table.size + 1).toString())
		table["36"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PROGRAM_NUMBER), "sortOrder" to (table.size + 1).toString())
		table["37"] = DefaultValueMap("name" to context.getString(R.string.SONG_NUMBER_IN_SET_LIST), "sortOrder" to (table.size + 1).toString())
		table["82"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_UP), "sortOrder" to (table.size + 1).toString())
		table["83"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_DOWN), "sortOrder" to (table.size + 1).toString())
		table["101"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_UP_AND_SELECT), "sortOrder" to (table.size + 1).toString())
		table["102"] = DefaultValueMap("name" to context.getString(R.string.SCROLL_SONG_LIST_DOWN_AND_SELECT), "sortOrder" to (table.size + 1).toString())
		table["41"] = DefaultValueMap("name" to context.getString(R.string.TOGGLE_SONG_LIST), "sortOrder" to (table.size + 1).toString())
		table["118"] = DefaultValueMap("name" to context.getString(R.string.SHOW_SONG_LIST), "sortOrder" to (table.size + 1).toString())
		table["119"] = DefaultValueMap("name" to context.getString(R.string.HIDE_SONG_LIST), "sortOrder" to (table.size + 1).toString())
		table["103"] = DefaultValueMap("name" to context.getString(R.string.PREVIOUS_LAYOUT), "sortOrder" to (table.size + 1).toString())
		table["48"] = DefaultValueMap("name" to context.getString(R.string.NEXT_LAYOUT), "sortOrder" to (table.size + 1).toString())
		table["76"] = DefaultValueMap("name" to context.getString(R.string.RESELECT_CURRENT_SONG), "sortOrder" to (table.size + 1).toString())
		table["95"] = DefaultValueMap("name" to context.getString(R.string.SELECT_RANDOM_SONG), "sortOrder" to (table.size + 1).toString())
		// With sortOrder counted from table.size, adding or removing any line in this block shifts
		// the sortOrder of every action after it.
		backupTables[OptionCategory.remoteControlActions.toString()] = table

		table = HashMap()
		// sortCount supplies the keys for entries built in loops. It is post-incremented, so the
		// first key produced is "1".
		var sortCount = 1
		// Keyboard labels are looked up by resource name
		for (keyName in arrayListOf("Up", "Down", "Left", "Right", "Space", "Enter", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0")) {
			// Each key name becomes a preference-style key such as "bluetoothInputUp" or
			// "bluetoothInput0".
			val key = String.format("bluetoothInput%s", keyName)
			// The label resource is found by name: "Space" looks up BLUETOOTH_KEYBOARD_SPACE. Any
			// key name added to the list needs a string resource whose name matches its uppercase
			// form. Because the table starts empty, the key and the sortOrder are equal for each
			// of these 16 entries, from "1" to "16".
			table[String.format("%d", sortCount++)] = DefaultValueMap("name" to context.getString(ResourceHelper.getResourceId(context, String.format("BLUETOOTH_KEYBOARD_%s", keyName.uppercase()), "string")), "key" to key, "category" to "keyboard", "sortOrder" to (table.size + 1).toString())
		}
		// The fixed keys continue from "17", directly after the 16 keyboard entries. sortOrder,
		// computed as table.size + 1, also comes out as 17 to 30 here, so a change to the keyboard
		// list's length would make keys and sortOrder differ.
		table["17"] = DefaultValueMap("name" to context.getString(R.string.MIDI_START), "key" to "midiInputStart", "category" to "midiSystem", "sortOrder" to (table.size + 1).toString())
		table["18"] = DefaultValueMap("name" to context.getString(R.string.MIDI_STOP), "key" to "midiInputStop", "category" to "midiSystem", "sortOrder" to (table.size + 1).toString())
		table["19"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SONG_SELECT), "key" to "midiInputSongSelect", "category" to "midiSystem", "sortOrder" to (table.size + 1).toString())
		table["20"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PROGRAM_CHANGE), "key" to "midiInputProgramChange", "category" to "midiProgram", "sortOrder" to (table.size + 1).toString())
		// The label shows both the button number and its controller number; buttons 1 to 4 are
		// paired with CC 80 to 83.
		table["21"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 1, 80), "key" to "midiInputButton1", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["22"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 2, 81), "key" to "midiInputButton2", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["23"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 3, 82), "key" to "midiInputButton3", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["24"] = DefaultValueMap("name" to String.format("%s %d (CC %d)", context.getString(R.string.MIDI_GENERAL_PURPOSE_BUTTON), 4, 83), "key" to "midiInputButton4", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["25"] = DefaultValueMap("name" to context.getString(R.string.MIDI_DAMPER_PEDAL), "key" to "midiInputDamper", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["26"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PORTAMENTO_PEDAL), "key" to "midiInputPortamento", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["27"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SOSTENUTO_PEDAL), "key" to "midiInputSostenuto", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["28"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SOFT_PEDAL), "key" to "midiInputSoft", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["29"] = DefaultValueMap("name" to context.getString(R.string.MIDI_LEGATO_PEDAL), "key" to "midiInputLegato", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		table["30"] = DefaultValueMap("name" to context.getString(R.string.MIDI_HOLD2_PEDAL), "key" to "midiInputHold2", "category" to "midiController", "sortOrder" to (table.size + 1).toString())
		// The counter is set explicitly rather than carried on from the loop, because keys 17 to
		// 30 were assigned by hand in between. With 30 entries already present, the note entries
		// get keys and sortOrders 31 to 158.
		sortCount = 31
		// One trigger for each MIDI note number
		for (noteNumber in 0..127) {
			// The key is offset from the note number by 31. For example, note 60 is stored under
			// key "91" with the preference key "midiInputNote60" and sortOrder "91".
			table[String.format("%d", sortCount++)] = DefaultValueMap("name" to String.format("%s %d", context.getString(R.string.MIDI_NOTE), noteNumber), "key" to String.format("midiInputNote%s", String.format("%d", noteNumber)), "category" to "midiNote", "sortOrder" to (table.size + 1).toString())
		}
		backupTables[OptionCategory.remoteControlTriggers.toString()] = table

		table = HashMap()
		// Keys 1 to 5 map to subdivision counts 1, 2, 4, 1.5 and 3. Display order matches the key
		// order here.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_QUARTER), "subdivisionsPerBeat" to "1", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_EIGHTH), "subdivisionsPerBeat" to "2", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_SIXTEENTH), "subdivisionsPerBeat" to "4", "sortOrder" to "3")
		// The value is a subdivision count per beat, not a note length. A quarter-note triplet
		// fits three clicks into two beats, giving 3 / 2 = 1.5 per beat. An eighth-note triplet
		// gives three per beat. The value is stored as a string, so readers parsing it must accept
		// a fraction.
		table["4"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_QUARTER_TRIPLET), "subdivisionsPerBeat" to "1.5", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.TEMPO_SUBDIVISION_EIGHTH_TRIPLET), "subdivisionsPerBeat" to "3", "sortOrder" to "5")
		backupTables[OptionCategory.tempoSubdivisions.toString()] = table

		table = HashMap()
		// filename names a sound asset; clickSounds and downbeatSounds share several filenames but
		// number them independently. For example, "bongo" is key "1" here and key "5" in
		// downbeatSounds.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_BONGO), "filename" to "bongo", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_CLAVE), "filename" to "clave", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_HI_HAT), "filename" to "hi_hat", "sortOrder" to "4")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SHAKER), "filename" to "shaker", "sortOrder" to "6")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TAMBOURINE), "filename" to "tambourine", "sortOrder" to "8")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TONE), "filename" to "tone", "sortOrder" to "9")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_COWBELL), "filename" to "cowbell", "sortOrder" to "3")
		// The two beep sounds are listed under click sounds with downbeat labels. They sort last
		// here, at 10 and 11.
		table["8"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_HIGH), "filename" to "beep_high", "sortOrder" to "10")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_LOW), "filename" to "beep_low", "sortOrder" to "11")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SIDE_STICK), "filename" to "side_stick", "sortOrder" to "7")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_RIM_SHOT), "filename" to "rim_shot", "sortOrder" to "5")
		backupTables[OptionCategory.clickSounds.toString()] = table

		table = HashMap()
		// In this table, key "3" (bell) sorts first, followed by the two beeps.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_HIGH), "filename" to "beep_high", "sortOrder" to "2")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BEEP_LOW), "filename" to "beep_low", "sortOrder" to "3")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.DOWNBEAT_SOUND_BELL), "filename" to "bell", "sortOrder" to "1")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TONE), "filename" to "tone", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_BONGO), "filename" to "bongo", "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_CLAVE), "filename" to "clave", "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_COWBELL), "filename" to "cowbell", "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_HI_HAT), "filename" to "hi_hat", "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_RIM_SHOT), "filename" to "rim_shot", "sortOrder" to "9")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SHAKER), "filename" to "shaker", "sortOrder" to "10")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_SIDE_STICK), "filename" to "side_stick", "sortOrder" to "11")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.CLICK_SOUND_TAMBOURINE), "filename" to "tambourine", "sortOrder" to "12")
		backupTables[OptionCategory.downbeatSounds.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_C), "filename" to "c", "sortOrder" to "1")
		// Only the sharp notes pass through FormatHelper.localizeNoteName; the naturals use their
		// string resource directly. The filename follows the note with "s" for sharp, such as
		// "cs".
		table["2"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Cs)), "filename" to "cs", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_D), "filename" to "d", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Ds)), "filename" to "ds", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_E), "filename" to "e", "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_F), "filename" to "f", "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Fs)), "filename" to "fs", "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_G), "filename" to "g", "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_Gs)), "filename" to "gs", "sortOrder" to "9")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_A), "filename" to "a", "sortOrder" to "10")
		table["11"] = DefaultValueMap("name" to FormatHelper.localizeNoteName(context, context.getString(R.string.PITCH_SOUND_As)), "filename" to "as", "sortOrder" to "11")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.PITCH_SOUND_B), "filename" to "b", "sortOrder" to "12")
		backupTables[OptionCategory.pitchSounds.toString()] = table

		table = HashMap()
		// Each negated operator directly follows its positive form in sortOrder, such as contains
		// then does not contain.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_CONTAINS), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_NOT_CONTAINS), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_EQUALS), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_NOT_EQUALS), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_GREATER_THAN), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_LESS_THAN), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_INCLUDED_IN), "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.FILTER_OPERATOR_NOT_INCLUDED_IN), "sortOrder" to "8")
		backupTables[OptionCategory.filterOperators.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.TITLE), "field" to "name", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.ARTIST), "field" to "artist", "sortOrder" to "2")
		// Keys 4 and 3 swap places in display: tags sort before color even though color has the
		// lower key.
		table["4"] = DefaultValueMap("name" to context.getString(R.string.TAGS), "field" to "tags", "sortOrder" to "3")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.COLOR), "field" to "color", "sortOrder" to "4")
		table["24"] = DefaultValueMap("name" to context.getString(R.string.RATING), "field" to "rating", "sortOrder" to "5")
		// Sort orders jump from 5 to 205 here. Any field added between the first five and these
		// must take a value in that gap to appear between them.
		table["5"] = DefaultValueMap("name" to context.getString(R.string.KEY), "field" to "key", "sortOrder" to "205")
		table["23"] = DefaultValueMap("name" to context.getString(R.string.TIME_SIGNATURE), "field" to "timeSignature", "sortOrder" to "206")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.TEMPO), "field" to "tempo", "sortOrder" to "207")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.DURATION), "field" to "duration", "sortOrder" to "208")
		table["17"] = DefaultValueMap("name" to context.getString(R.string.LYRICS), "field" to "lyrics", "sortOrder" to "209")
		table["18"] = DefaultValueMap("name" to context.getString(R.string.CHORDS), "field" to "chords", "sortOrder" to "210")
		table["19"] = DefaultValueMap("name" to context.getString(R.string.NOTES), "field" to "notes", "sortOrder" to "211")
		// This entry and the next carry a "midiSong" or "midiProgram" key in place of "field".
		// Code that reads "field" from every entry gets the DefaultValueMap fallback for these
		// two.
		table["8"] = DefaultValueMap("name" to context.getString(R.string.MIDI_SONG_NUMBER), "midiSong" to "name", "sortOrder" to "212")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PROGRAM_NUMBER), "midiProgram" to "name", "sortOrder" to "213")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.DATE_ADDED), "field" to "added", "sortOrder" to "214")
		table["21"] = DefaultValueMap("name" to context.getString(R.string.DATE_UPDATED), "field" to "dateUpdated", "sortOrder" to "215")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.LAST_PERFORMED), "field" to "lastEventDate", "sortOrder" to "216")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.FREQUENCY_PERFORMED), "field" to "eventsCount", "sortOrder" to "217")
		table["13"] = DefaultValueMap("name" to context.getString(R.string.DOCUMENTS_COUNT), "field" to "documentsCount", "sortOrder" to "218")
		table["14"] = DefaultValueMap("name" to context.getString(R.string.RECORDINGS_COUNT), "field" to "recordingsCount", "sortOrder" to "219")
		table["15"] = DefaultValueMap("name" to context.getString(R.string.MIDI_PRESETS_COUNT), "field" to "midiPresetsCount", "sortOrder" to "220")
		table["16"] = DefaultValueMap("name" to context.getString(R.string.ACTIVE), "field" to "active", "sortOrder" to "221")
		table["20"] = DefaultValueMap("name" to context.getString(R.string.RANDOM), "field" to "random", "sortOrder" to "222")
		table["22"] = DefaultValueMap("name" to context.getString(R.string.SONG), "field" to "song", "sortOrder" to "223")
		backupTables[OptionCategory.smartListFilterFields.toString()] = table

		table = HashMap()
		// Transaction types, practice statuses and filter operators number their keys 1 upward
		// with a matching sortOrder. Changing a key would change the identifier, not just the
		// display position.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_INCOME), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_EXPENSE), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_DISTRIBUTION), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_DEPOSIT), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.TRANSACTION_TYPE_WITHDRAWAL), "sortOrder" to "5")
		backupTables[OptionCategory.transactionTypes.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_CURRENT), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_COMPLETED), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_PAUSED), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.PRACTICE_STATUS_CANCELLED), "sortOrder" to "4")
		backupTables[OptionCategory.practiceStatuses.toString()] = table

		table = HashMap()
		// Repeat options, weekdays, month weeks, month days and alternating options all use keys
		// equal to their sortOrder. Their labels come from numbered string resources, such as
		// DAY_NAME_1 to DAY_NAME_7.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_NEVER), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_WEEKLY), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_WEEKS_MONTHLY), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_DAYS_MONTHLY), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_YEARLY), "sortOrder" to "5")
		backupTables[OptionCategory.repeatOptions.toString()] = table

		table = HashMap()
		// Which weekday DAY_NAME_1 represents is set by the string resource; this table only
		// numbers the days 1 to 7.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_5), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_6), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.DAY_NAME_7), "sortOrder" to "7")
		backupTables[OptionCategory.weekDays.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.MONTH_WEEK_NAME_5), "sortOrder" to "5")
		backupTables[OptionCategory.monthWeeks.toString()] = table

		table = HashMap()
		// Day 31 is always listed, whatever the month.
		table["1"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_5), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_6), "sortOrder" to "6")
		table["7"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_7), "sortOrder" to "7")
		table["8"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_8), "sortOrder" to "8")
		table["9"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_9), "sortOrder" to "9")
		table["10"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_10), "sortOrder" to "10")
		table["11"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_11), "sortOrder" to "11")
		table["12"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_12), "sortOrder" to "12")
		table["13"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_13), "sortOrder" to "13")
		table["14"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_14), "sortOrder" to "14")
		table["15"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_15), "sortOrder" to "15")
		table["16"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_16), "sortOrder" to "16")
		table["17"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_17), "sortOrder" to "17")
		table["18"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_18), "sortOrder" to "18")
		table["19"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_19), "sortOrder" to "19")
		table["20"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_20), "sortOrder" to "20")
		table["21"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_21), "sortOrder" to "21")
		table["22"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_22), "sortOrder" to "22")
		table["23"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_23), "sortOrder" to "23")
		table["24"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_24), "sortOrder" to "24")
		table["25"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_25), "sortOrder" to "25")
		table["26"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_26), "sortOrder" to "26")
		table["27"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_27), "sortOrder" to "27")
		table["28"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_28), "sortOrder" to "28")
		table["29"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_29), "sortOrder" to "29")
		table["30"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_30), "sortOrder" to "30")
		table["31"] = DefaultValueMap("name" to context.getString(R.string.MONTH_DAY_NAME_31), "sortOrder" to "31")
		backupTables[OptionCategory.monthDays.toString()] = table

		table = HashMap()
		table["1"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_1), "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_2), "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_3), "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_4), "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_5), "sortOrder" to "5")
		table["6"] = DefaultValueMap("name" to context.getString(R.string.REPEAT_ALTERNATING_6), "sortOrder" to "6")
		backupTables[OptionCategory.alternatingOptions.toString()] = table

		table = HashMap()
		// Rating labels are the digits themselves and are not localized. Keys, names and sortOrder
		// are all "1" to "5".
		table["1"] = DefaultValueMap("name" to "1", "sortOrder" to "1")
		table["2"] = DefaultValueMap("name" to "2", "sortOrder" to "2")
		table["3"] = DefaultValueMap("name" to "3", "sortOrder" to "3")
		table["4"] = DefaultValueMap("name" to "4", "sortOrder" to "4")
		table["5"] = DefaultValueMap("name" to "5", "sortOrder" to "5")
		backupTables[OptionCategory.ratingValues.toString()] = table

	}

}
