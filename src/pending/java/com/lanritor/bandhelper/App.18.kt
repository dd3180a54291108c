package com.lanritor.bandhelper

import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.media.midi.MidiManager
import android.support.multidex.MultiDexApplication
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import app.base.ImportPickerFragment
import base.UnderlineStyleSpan
import app.screens.MainScreen
import app.screens.MidiScreen
import app.util.DefaultValueMap
import app.util.FormatHelper
import app.util.PeerLinker
import util.PrefUtils
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.ChordFormat
import com.lanritor.bandhelper.helpers.VirtualMidiService
import com.lanritor.bandhelper.superclasses.MainView
import de.humatic.nmj.NMJSystemListener
import de.humatic.nmj.NetworkMidiInput
import de.humatic.nmj.NetworkMidiListener
import de.humatic.nmj.NetworkMidiOutput
import de.humatic.nmj.NetworkMidiSystem
import popups.ActionEditorPopup
import java.util.Calendar
import java.util.Date
import java.util.Locale

class App : MultiDexApplication(), NetworkMidiListener,
    NMJSystemListener, ServiceConnection {
    lateinit var bandLabels: List<String>
    lateinit var stateLabels: List<String>
    lateinit var statusLabels: List<String>
    private var tempoUpdateCounter = 0
    lateinit var chordFormatLabels: List<String>
    lateinit var sortDirectionLabels: List<String>
    lateinit var alignmentDirectionLabels: List<String>
    private var midiSystem: NetworkMidiSystem? = null
    var midiManager: MidiManager? = null
    lateinit var deviceLinking: PeerLinker
    lateinit var mainView: MainView
    private var virtualMidiService: VirtualMidiService? = null
    private var connectionManager: MidiScreen? = null
    private var dataStore: MainScreen? = null
    private var midiConfig: ActionEditorPopup? = null
    var debugEnabled = false
    private var prefsEditor: SharedPreferences.Editor? = null
    private var defaultTextColor = 0
    private var lastActiveTime: Long = 0
    private var cachedPlayer: ImportPickerFragment? = null
    lateinit var bandLabelsForDisplay: List<String>
    private var scrollIndex = 0
    private var currentSongName: String? = null
    lateinit var documentPresentationLabels: List<String>
    private var currentSetListName: String? = null
    var fontSizeIndex = 0
    private var connectionActive = false
    var serviceProvider: Distributor = Distributor.google
    private var currentProject = ""
    private var colorBlueDark = -12604939
    private var colorDisabled = -8355712
    private var networkInputs = ArrayList<NetworkMidiInput>()
    private var networkOutputs = ArrayList<NetworkMidiOutput>()
    var checklistRows = ArrayList<HashMap<String, Any>>()
    var eventRows = ArrayList<HashMap<String, Any>>()
    var consoleLog = ArrayList<String>()
    private var accountNames = ArrayList<String>()
    var eventNames = ArrayList<String>()
    private var pollIntervalMs: Int = 250

    fun currentPicker(): ImportPickerFragment {
        return currentPicker(true)
    }

    // returns the cached picker if allowed, otherwise the one matching the current layout
    fun currentPicker(useCached: Boolean): ImportPickerFragment {
        // The cached picker is read into a local first so the null check and the return use the
        // same value.
        val cached = cachedPlayer
        if (cached != null && useCached) {
            return cached
        }
        // In dual pane with the detail not full screen, the detail picker is the visible one.
        // Otherwise the list picker is.
        if (mainView.isDualPane() && !mainView.isDetailFullScreen()) {
            return detailPicker()
        }
        return listPicker()
    }

    fun countSongs(songs: ArrayList<String>): Int {
        return countSongs(songs, false)
    }

    // entries starting with "-" mark a set; songs in sets flagged excludeDuration are skipped
    // unless includeExcluded is set, and entries starting with "~" are never counted
    fun countSongs(songs: ArrayList<String>, includeExcluded: Boolean): Int {
        var count = 0
        var excluded = false
        for (song in songs) {
            // A "-" entry starts a set and is never counted itself. Its excluded flag applies to
            // every following song until the next "-" entry. An entry of just "-" clears the flag.
            if (song.startsWith("-")) {
                // With includeExcluded set, the flag stays false for the whole list, so only "~"
                // entries are skipped.
                if (!includeExcluded) {
                    val setId = song.replace("-", "")
                    excluded = if (setId != "") {
                        PrefUtils.parseBoolean(
                            bandDataStore().getValue(BandDataStore.Table.setNames, setId, "excludeDuration")
                        )
                    } else {
                        false
                    }
                }
                continue
            }
            if (song.startsWith("~") || excluded) {
                continue
            }
            count++
        }
        return count
    }

    fun refreshOnUiThread(fullRefresh: Boolean, animated: Boolean) {
        runOnActivity(mainView, Runnable { refreshNow(fullRefresh, this, animated) })
    }

    fun applyFormatting(
        formatting: ArrayList<ChordFormat>, formattedText: Spannable,
        blackText: Boolean
    ): Spannable {
        var text = formattedText
        val textColors = bandDataStore().getColumn(BandDataStore.Table.textColors, "hex")
        val baseColor = if (blackText) Color.BLACK else defaultTextColor
        for (format in formatting) {
            val type = format.type
            val value = format.value
            val start = format.start
            var end = format.end
            // Skipped: empty ranges (except markers, which mark a point) and ranges starting at or
            // past the last character. A start equal to the length would fall outside the text.
            if (start == end && type != ChordFormat.Type.marker || start > text.length - 1) {
                continue
            }
            // An end past the text is pulled back to length - 1, not length, so the last character
            // stays unstyled. With "abc" and end 5, the span covers 0 until 2.
            if (end > text.length) {
                end = text.length - 1
            }
            if (type != ChordFormat.Type.bold && type != ChordFormat.Type.italic) {
                if (type == ChordFormat.Type.underline) {
                    text.setSpan(UnderlineStyleSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (type == ChordFormat.Type.color) {
                    // Only hex values listed in the textColors table are parsed; anything else is
                    // ignored rather than passed to Color.parseColor, which throws on bad input.
                    if (textColors.contains(value)) {
                        val parsedColor = Color.parseColor("#" + value)
                        // A color equal to the base color or to black adds no span, so this text
                        // keeps following the base color.
                        if (parsedColor != baseColor && parsedColor != Color.BLACK) {
                            text.setSpan(ForegroundColorSpan(parsedColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                } else if (type == ChordFormat.Type.marker) {
                    // The marker's value string is itself the span object, so the marker pass
                    // below can find it with getSpans(String::class.java). Inclusive bounds keep
                    // the span on text typed at its edges.
                    text.setSpan(value, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                }
                continue
            }
            // combine with an existing style span so bold and italic can overlap
            var style = 0
            // Style spans are not merged automatically. When bold lands on text that is already
            // italic, a BOLD_ITALIC span is added so both styles still show.
            if (type == ChordFormat.Type.bold) {
                style = if (!hasItalic(text, start, end)) Typeface.BOLD else Typeface.BOLD_ITALIC
            } else if (type == ChordFormat.Type.italic) {
                style = if (!hasBold(text, start, end)) Typeface.ITALIC else Typeface.BOLD_ITALIC
            }
            text.setSpan(StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // put a marker symbol at each marker span that doesn't already start with one
        val markers = text.getSpans(0, text.length, String::class.java)
        // Each insert builds a new SpannableStringBuilder and shifts later text by one character.
        // Start positions are read from the current text so they stay correct after earlier
        // inserts.
        for (marker in markers) {
            val start = text.getSpanStart(marker)
            // Reading one character at start assumes the marker span begins before the end of the
            // text. An empty marker at the very end would throw here.
            if (text.toString().substring(start, start + 1) != "\u25ba") {
                text = SpannableStringBuilder(text).insert(start, "\u25ba")
            }
        }
        return text
    }

    fun getSongsForSmartList(
        filters: ArrayList<String>, logic: String, sortField: String, sortDirection: String
    ): ArrayList<String> {
        val songs = bandDataStore().getRecords(BandDataStore.Table.songs)
        val matchingSongs = HashMap<String, DefaultValueMap>()
        ArrayList<String>()
        val filterFields = getFilterFields(currentProject)
        var projectTags: ArrayList<String>? = null
        for (songId in songs.keys) {
            val song = bandDataStore().getRecord(BandDataStore.Table.songs, songId)
            if (song != null && song["name"] != null
                && PrefUtils.split(song["projects"], ",").contains(currentProject)
            ) {
                // Counts how many filters this song matches. Filters that are malformed or point
                // to an unknown field add nothing, so under "all" logic they make every song fail.
                var matches = 0
                for (filter in filters) {
                    // each filter is "filterId|operator|value"
                    val filterParts = PrefUtils.split(filter, "|")
                    if (filterParts.size == 3) {
                        val filterField = filterFields[filterParts[0]]
                        if (filterField != null) {
                            val field = filterField["field"]
                            val operator = filterParts[1]
                            var filterValue = filterParts[2]
                            var songValue = song[field]
                            if (field == "tags") {
                                // Project tag ids are loaded once, on the first tag filter, and
                                // reused across songs and by the tag sort below.
                                if (projectTags == null) {
                                    projectTags = getTagIds(currentProject)
                                }
                                val tagIds = intersection(projectTags, PrefUtils.split(song["tags"], ","))
                                songValue = PrefUtils.join(
                                    bandDataStore().getValues(BandDataStore.Table.tags, "name", tagIds), ", "
                                )
                            } else if (field == "rating") {
                                val rating = getRating(song, currentProject)
                                // A song with no rating is left out of this filter entirely, so it
                                // counts as unmatched.
                                if (rating == 0.0) {
                                    continue
                                }
                                // Both sides are formatted the same way so equality and string
                                // comparison line up. For example, "4" and a stored 4.0 both
                                // become "4.000000".
                                songValue = String.format(Locale.US, "%f", rating)
                                filterValue = String.format(Locale.US, "%f", PrefUtils.parseDouble(filterValue))
                            } else if (field == "documentsCount") {
                                val documents = PrefUtils.split(song["documents"], ",")
                                var size = documents.size
                                // A "0" document id is not counted as a real document. For
                                // example, "12,0,15" counts as 2.
                                if (size > 0 && documents.contains("0")) {
                                    size--
                                }
                                songValue = size.toString()
                            } else if (field == "recordingsCount") {
                                songValue = PrefUtils.split(song["recordings"], ",").size.toString()
                            } else if (field == "midiPresetsCount") {
                                songValue = PrefUtils.split(song["midiPresets"], ",").size.toString()
                            } else if (field == "color" && songValue == "0") {
                                songValue = ""
                            } else if (field == "active" && songValue == "") {
                                songValue = "1"
                            } else if (field != "lastEventDate" && field != "dateUpdated" && field != "added") {
                                if (field == "song") {
                                    // For a set list filter, the filter value becomes that list's
                                    // song ids and the song's own id is compared against them.
                                    // This pairs with operators 7 and 8.
                                    filterValue = bandDataStore().getValue(BandDataStore.Table.setLists, filterValue, "songs")
                                    songValue = songId
                                }
                            } else {
                                // Dates are cut to their first 10 characters, the date part, so
                                // comparison ignores time.
                                if (songValue.length > 10) {
                                    songValue = songValue.substring(0, 10)
                                }
                                // a value without a dash is a number of months before today
                                if (!filterValue.contains("-")) {
                                    val calendar = Calendar.getInstance()
                                    calendar.time = Date()
                                    calendar.add(Calendar.MONTH, -PrefUtils.parseInt(filterValue))
                                    filterValue = FormatHelper.formatDate(calendar.time, true, false)
                                }
                            }
                            // Song ids are compared as they are; every other field is matched
                            // without regard to case.
                            if (field != "song") {
                                filterValue = filterValue.toLowerCase(Locale.ROOT)
                                songValue = songValue.toLowerCase(Locale.ROOT)
                            }
                            Log.d("getSongsForSmartList", "comparing " + filterValue + " to " + songValue)
                            // Operators 5 and 6 compare numerically for count, duration, tempo and
                            // MIDI fields. All other fields compare as strings, which orders dates
                            // correctly in year-month-day form.
                            val matched = when (operator) {
                                "1" -> songValue.contains(filterValue)
                                "2" -> !songValue.contains(filterValue)
                                "3" -> songValue == filterValue
                                "4" -> songValue != filterValue
                                "5" -> when (field) {
                                    "duration", "documentsCount", "midiSong", "recordingsCount", "tempo", "midiPresetsCount" ->
                                        PrefUtils.parseInt(songValue) > PrefUtils.parseInt(filterValue)
                                    else -> songValue.compareTo(filterValue) > 0
                                }
                                "6" -> when (field) {
                                    "duration", "documentsCount", "midiSong", "recordingsCount", "tempo", "midiPresetsCount" ->
                                        PrefUtils.parseInt(songValue) < PrefUtils.parseInt(filterValue)
                                    else -> songValue.compareTo(filterValue) < 0
                                }
                                "7" -> PrefUtils.split(filterValue, ",").contains(songValue)
                                "8" -> !PrefUtils.split(filterValue, ",").contains(songValue)
                                else -> false
                            }
                            if (matched) {
                                matches++
                            }
                        }
                    }
                }
                // "1" means every filter must match and "2" means any one filter. With no filters,
                // every song in the project matches.
                if (filters.size == 0 || logic == "2" && matches > 0 || logic == "1" && matches == filters.size) {
                    matchingSongs[songId] = song
                }
            }
        }
        var sortFieldName = sortField
        // Custom sort fields are used as given. Other sort fields are ids looked up in the
        // smartListFilterFields table.
        if (!sortField.contains("custom")) {
            sortFieldName = bandDataStore().getValue(BandDataStore.Table.smartListFilterFields, sortField, "field")
        }
        val sortedSongs: HashMap<String, DefaultValueMap>
        if (sortFieldName == "tags") {
            // list a song once per project tag so it sorts under each of its tags
            val tagIds = projectTags ?: getTagIds(currentProject)
            sortedSongs = HashMap()
            for (songId in matchingSongs.keys) {
                val song = matchingSongs[songId] ?: continue
                // Copies are made so that rewriting "tags" for sorting never changes the matched
                // record.
                val songCopy = DefaultValueMap(song)
                val tags = PrefUtils.split(songCopy["tags"], ",")
                var tagged = false
                var first = true
                for (i in 0 until tags.size) {
                    val tag = tags[i]
                    if (tagIds.contains(tag)) {
                        if (first) {
                            songCopy["tags"] = tag
                            sortedSongs[songId] = songCopy
                            first = false
                        } else {
                            val extraCopy = DefaultValueMap(song)
                            extraCopy["tags"] = tag
                            // Each extra tag gets a key of the song id, a dash and the tag's
                            // position, so the song sorts under each of its tags. For example,
                            // "42-2".
                            sortedSongs[songId + "-" + i] = extraCopy
                        }
                        tagged = true
                    }
                }
                // A song with no project tag still appears once, with empty tags.
                if (!tagged) {
                    songCopy["tags"] = ""
                    sortedSongs[songId] = songCopy
                }
            }
        } else {
            sortedSongs = matchingSongs
        }
        // Sorting runs on the temp table, which is replaced with these records each time this is
        // called.
        bandDataStore().setTempRecords(sortedSongs)
        val descending = sortDirection == "2"
        return bandDataStore().getSortedIds(BandDataStore.Table.temp, sortFieldName, false, descending)
    }

    fun reloadOnUiThread(fullRefresh: Boolean, animated: Boolean) {
        runOnActivity(mainView, Runnable { reloadNow(fullRefresh, this, animated) })
    }
}
