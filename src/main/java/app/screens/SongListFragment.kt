/*
 * Builds the song list for the selected project and imports songs from OnSong or ChordPro files.
 * loadData reads song rows, and when sorting by tags it first expands them into one row per
 * project tag. It then drops rows that fail the SongFilterFragment's date, text and flag filters.
 * For each remaining row it builds a ListItem with a subtitle and a group label, both chosen by
 * the sort key. Tapping a cell goes through edit, which opens a SongEditor or reuses one. Import
 * runs importItems, then importOptionSelect, then the file picker, and finally onImportFileRead,
 * which writes the parsed fields, converts the lyrics to HTML and calls saveAndSync.
 */
package app.screens

import android.graphics.Color
import android.os.Bundle
import app.table.ButtonTableFragment
import app.table.SectionData
import app.table.TableFragment
import app.util.DefaultValueMap
import app.util.ViewUtils
import app.util.FormatHelper
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.EditAccess
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.SelectButton
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Relies on the inherited allIds(), filteredIds, sections and filterFragment, which loadData fills
 * and reads.
 */
class SongListFragment: ButtonTableFragment() {

	override fun onCreate(savedInstanceState: Bundle?) {
		/**
		 * Overrides the default implementation to create
		 * the filter fragment
		 */

		super.onCreate(savedInstanceState)
		// loadData casts filterFragment to SongFilterFragment, so it is created before any load.
		filterFragment = SongFilterFragment()
	}

	override fun loadData() {
		/**
		 * Overrides the default implementation to load the song list with
		 * filters and sorting applied
		 */

		// Add the intro section
		addSection(SectionData(""))
		// When this is null, no filtering happens, the sort key falls back to "name" and the
		// descending flag passed to listSortedIds is false.
		val filter = filterFragment as SongFilterFragment?
		val app = App.instance

		// Add custom song fields
		val customFields = ArrayList<String>()
		// Keys get the "custom_" prefix to match the column names in song records. Their order is
		// the order custom values appear in each subtitle.
		val useFields = app.getCustomFieldsForTable(TableName.songs, app.selectedProject)
		for (fieldKey in useFields) {
			customFields.add("custom_$fieldKey")
		}

		// Get the tags associated with the project
		val projectTags = app.findTagsForProjects(app.selectedProject)

		// Set up the table name to use
		var curTable = TableName.songs
		// Sorting by tags needs a song with several project tags to appear once per tag, so the
		// rows are rebuilt into a temporary table.
		if (filter?.currentSortKey == "tags") {
			// To sort by tags, create a temporary table that includes
			// songs with multiple tags (one row per tag)
			val projectTagNames = app.findTagsForProjects(app.selectedProject)
			val songData = app.database.getTableData(TableName.songs)
			val tempData = HashMap<String, DefaultValueMap>()
			for (songId in songData.keys) {
				val song = songData[songId] ?: continue
				val songCopy = DefaultValueMap(song)
				val songTags = TextHelper.helpers.split(songCopy.getOrEmpty("tags"), ",")
				var first = true
				var found = false
				// The first matching project tag keeps the plain song id, and each later match is
				// keyed "songId-i", where i is the tag's index in the song's list. For example,
				// tags "3,7,9" with project tags 3 and 9 give row songId with tags "3" and row
				// songId-2 with tags "9".
				for ((i, songTag) in songTags.withIndex()) {
					if (projectTagNames.contains(songTag)) {
						found = true
						if (first) {
							songCopy.put("tags", songTag)
							tempData[songId] = songCopy
							first = false
						}
						else {
							val newSong = DefaultValueMap(song)
							newSong.put("tags", songTag)
							tempData["$songId-$i"] = newSong
						}
					}
				}
				// A song with no project tag still gets one row, with empty tags, so it sorts
				// among the untagged songs.
				if (!found) {
					songCopy.put("tags", "")
					tempData[songId] = songCopy
				}
			}
			app.database.putTempTable(tempData)
			// From here on, sorting and record reads come from the expanded temporary rows instead
			// of the songs table.
			curTable = TableName.temp
		}

		// Get the list of songs sorted by the filter
		val allIds = app.database.listSortedIds(curTable,
			filter?.currentSortKey ?: "name",
			arrayListOf(app.selectedProject), null, false,
			filter?.currentSortDirection == "2")
		// allIds() receives every row that still has a record, while filteredIds receives only the
		// rows that pass all the filters below.
		this.allIds().clear()
		this.filteredIds.clear()
		for (id in allIds) {
			val songRow = app.database.getRecord(curTable, id) ?: continue
			this.allIds().add(id)
			if (filter != null) {
				// Remove songs that don't match the filter
				if (filter.dateAfter != "") {
					val songDate = songRow.getOrEmpty("added")
					if (songDate.isEmpty() || songDate.startsWith("0000-00-00") ||
						filter.dateAfter > songDate) {
						continue
					}
				}
				if (filter.dateBefore != "") {
					val songDate = songRow.getOrEmpty("added")
					if (songDate.isEmpty() || songDate.startsWith("0000-00-00") ||
						songDate > filter.dateBefore) {
						continue
					}
				}
				if (filter.updatedAfter != "") {
					val songDate = songRow.getOrEmpty("dateUpdated")
					if (songDate.isEmpty() || songDate.startsWith("0000-00-00") ||
						filter.updatedAfter > songDate) {
						continue
					}
				}
				if (filter.updatedBefore != "") {
					val songDate = songRow.getOrEmpty("dateUpdated")
					if (songDate.isEmpty() || songDate.startsWith("0000-00-00") ||
						songDate > filter.updatedBefore) {
						continue
					}
				}
				// All field values are joined with "|" and lowercased, then the names of the
				// song's project tags are appended. Every entry of textWords must occur as a
				// substring of that text.
				if (filter.textWords.size > 0) {
					var songText = TextHelper.helpers.join2(songRow.values, "|")
						.lowercase(Locale.ROOT)
					if (songRow.getOrEmpty("tags").isNotEmpty()) {
						val songTagIds = TextHelper.helpers.split(songRow.getOrEmpty("tags"), ",")
						// Only tags that belong to the project add their names to the searchable
						// text.
						val useTagIds = app.intersect(projectTags, songTagIds)
						val songTags = app.database.getColumnForKeys(TableName.tags,
							"name", useTagIds)
						var tagText = TextHelper.helpers.join2(songTags, "|")
						tagText = tagText.lowercase(Locale.ROOT)
						songText = "$songText|$tagText"
					}
					val textWordsFound =
						filter.textWords.all { songText.contains(it) }
					if (!textWordsFound) continue
				}
				// isParent keeps only songs without a parent. isUnrated keeps songs that have no
				// value in the selected user's own rating_<user> column. isActive drops songs
				// whose active field is not truthy.
				if (filter.isParent && songRow.getOrEmpty("parent").isNotEmpty()) continue
				if (filter.isUnrated && songRow.getOrEmpty("rating_${app.selectedUser}").isNotEmpty())
					continue
				if (filter.isActive && !TextHelper.helpers.isTruthy(songRow.getOrEmpty("active")))
					continue
			}
			this.filteredIds.add(id)
		}
		// Grouping turns on only above 50 visible rows: 51 rows get computed group labels, while
		// 50 rows leave every group label empty.
		this.setGrouped(this.filteredIds.size > 50)
		var longArtist = false
		// When more than 20 filtered songs have a non-empty artist, the artist groups shrink to a
		// first letter. The count reads the songs table because the sort key here is artist, not
		// tags.
		if (this.isGrouped() && filter?.currentSortKey == "artist") {
			// Check the number of artist values
			var artistCount = 0
			for (id in filteredIds) {
				val artist =
					app.database.getRecordField(TableName.songs, id, "artist")
				if (artist.isNotEmpty()) artistCount++
			}
			longArtist = artistCount > 20
		}

		// In split view the cells are plain; otherwise they are navigation items.
		val itemType = if (!app.mainView.isSplitView) ListItem.ItemType.navigation else
			ListItem.ItemType.plain

		// Check if ratings and colors are enabled
		val editAccess = TextHelper.helpers.parseLeadingInt(app.getSetting("editAccess"))
		val showRating = editAccess != EditAccess.none.ordinal
		val showColor = editAccess == EditAccess.all.ordinal ||
			(editAccess == EditAccess.addedOnly.ordinal &&
				TextHelper.helpers.isTruthy(app.getSetting("personalSyncColor")))

		// Build the cell data for each song
		var prevGroup = ""
		for (id in this.filteredIds) {
			// Expanded tag rows are cut back at the first "-", so the cell and the editor use the
			// song's id. Several cells can therefore share one id.
			var songId = id
			val songRecord = app.database.getRecord(curTable, songId) ?: continue
			if (filter?.currentSortKey == "tags" && songId.contains("-")) {
				songId = songId.substring(0, songId.indexOf("-"))
			}
			var rating = 0.0
			// The average rating is computed only for the rating sort, and it feeds both the
			// subtitle and the group label.
			if (filter?.currentSortKey == "rating") {
				rating = app.averageRating(songRecord, app.selectedProject)
			}
			// The subtitle order is artist, custom values (newlines become "; "), tag names, key,
			// time signature, tempo, duration, then one sort-specific item, all joined by " - ".
			val subtitleWords = ArrayList<String>()
			if (songRecord.getOrEmpty("artist").isNotEmpty())
				subtitleWords.add(songRecord.getOrEmpty("artist"))
			for (customField in customFields) {
				if (songRecord.getOrEmpty(customField).isNotEmpty()) subtitleWords.add(
					songRecord.getOrEmpty(customField).replace("\n", "; "))
			}
			var tagNames = ""
			val songTagIds = TextHelper.helpers.split(songRecord.getOrEmpty("tags"), ",")
			val useTagIds = app.intersect(projectTags, songTagIds)
			if (useTagIds.size > 0) {
				val songTags = app.database.getColumnForKeys(TableName.tags,
					"name", useTagIds)
				tagNames = TextHelper.helpers.join2(songTags, ", ")
				subtitleWords.add(tagNames)
			}
			if (songRecord.getOrEmpty("key").isNotEmpty())
				subtitleWords.add(songRecord.getOrEmpty("key"))
			if (songRecord.getOrEmpty("timeSignature").isNotEmpty())
				subtitleWords.add(songRecord.getOrEmpty("timeSignature"))
			// A tempo of "0" counts as unset and is left out, and so does a duration of "0".
			if (songRecord.getOrEmpty("tempo").isNotEmpty() &&
				songRecord.getOrEmpty("tempo") != "0")
				subtitleWords.add("${songRecord.getOrEmpty("tempo")} bpm")
			if (songRecord.getOrEmpty("duration").isNotEmpty() &&
				songRecord.getOrEmpty("duration") != "0") {
				val durStr =
					FormatHelper.formatDuration(TextHelper.helpers.parseLeadingInt(songRecord
						.getOrEmpty("duration")))
				subtitleWords.add(durStr)
			}
			if (filter?.currentSortKey == "rating") {
				// The rating shows two decimals, so 3.456 becomes "3.46". String.format uses the
				// default locale, so the decimal separator can differ. A rating of 0 shows a "no
				// rating" phrase instead.
				if (rating > 0) subtitleWords.add(String.format("%.2f", rating))
				else subtitleWords.add("${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
					.helpers.toLowerCaseLocale(requireContext().getString(R.string.RATING))}")
			}
			if (filter?.currentSortKey == "added") {
				val addedDate = songRecord.getOrEmpty("added")
				if (addedDate.isNotEmpty()) {
					subtitleWords.add("${TextHelper.helpers.toLowerCaseLocale(
						requireContext().getString(R.string.ADDED))} ${FormatHelper
						.formatDateFromString(addedDate, true, false)}")
				} else {
					subtitleWords.add("${TextHelper.helpers.toLowerCaseLocale(
						requireContext().getString(R.string.OLDER))}")
				}
			}
			if (filter?.currentSortKey == "dateUpdated") {
				val updatedDate = songRecord.getOrEmpty("dateUpdated")
				if (updatedDate.isNotEmpty()) {
					subtitleWords.add("${TextHelper.helpers.toLowerCaseLocale(
						requireContext().getString(R.string.UPDATED))} ${FormatHelper
						.formatDateFromString(updatedDate, true, false)}")
				} else {
					subtitleWords.add("${TextHelper.helpers.toLowerCaseLocale(
						requireContext().getString(R.string.OLDER))}")
				}
			}
			if (filter?.currentSortKey == "eventsCount") {
				val eventsCount = songRecord.getOrEmpty("eventsCount")
				if (eventsCount.isNotEmpty() &&
							TextHelper.helpers.parseLeadingInt(eventsCount) > 0) {
					subtitleWords.add("$eventsCount ${TextHelper.helpers
							.toLowerCaseLocale(requireContext().getString(R.string.PERFORMANCES))}")
				}
				else {
					subtitleWords.add("${TextHelper.helpers
								.toLowerCaseLocale(requireContext().getString(R.string.NEVER_PERFORMED))}")
				}
			}
			if (filter?.currentSortKey == "lastEventDate") {
				val lastDate = songRecord.getOrEmpty("lastEventDate")
				if (lastDate.isNotEmpty()) {
					subtitleWords.add("${TextHelper.helpers.toLowerCaseLocale(
							requireContext().getString(R.string.LAST_PERFORMED))} ${FormatHelper
							.formatDateFromString(lastDate, true, false)}")
				}
				else {
					subtitleWords.add("${TextHelper.helpers
								.toLowerCaseLocale(requireContext().getString(R.string.NEVER_PERFORMED))}")
				}
			}

			// The icon color defaults to app.selectedIndex. If the textColors hex fails
			// Color.parseColor, the exception is swallowed and both the color and the color name
			// keep their defaults, because the name is read only after a successful parse.
			var color = app.selectedIndex
			var colorName = requireContext().getString(R.string.DEFAULT)
			val songColor = songRecord.getOrEmpty("color")
			if (songColor.isNotEmpty()) {
				try {
					// Set the color
					val hex = app.database.getRecordField(TableName.textColors, songColor, "hex")
					color = (Color.parseColor("#$hex"))
					colorName = app.database.getRecordField(TableName.textColors, songColor, "name")
				} catch (_: Exception) {
				}
			}
			// A song with a parent is shown indented by two levels.
			val indentLevel = if (songRecord.getOrEmpty("parent").isNotEmpty()) 2 else 0
			var group: String
			if (this.isGrouped()) {
				// A child song reuses the label of the most recently added cell instead of
				// computing a group of its own.
				if (songRecord.getOrEmpty("parent").isNotEmpty()) {
					// Child song, use the group of the last added cell
					group = getSections().lastOrNull()?.items?.lastOrNull()?.label ?: ""
				} else {
					// The color name is a starting value that only the "color" case keeps. Every
					// other branch, including a null sort key, overwrites it.
					group = colorName
					when (filter?.currentSortKey) {
						"artist" -> {
							group = songRecord.getOrEmpty("artist")
							if (group.isEmpty()) {
								group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
									.helpers.toLowerCaseLocale(requireContext().getString(R.string.ARTIST))}"
							} else {
								// A 25-character artist becomes its first 20 characters plus an
								// ellipsis, or just its first letter when longArtist is set.
								if (longArtist) group = group.substring(0, 1)
								else if (group.length > 20) group =
									group.substring(0, 20) + "\u2026"
							}
						}

						"color" -> {}
						"rating" -> {
							// Ratings are rounded up, so 3.2 and 4.0 both land in group "4".
							if (rating > 0) group = (ceil(rating).toInt()).toString()
							else group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
								.helpers.toLowerCaseLocale(requireContext().getString(R.string.RATING))}"
						}

						"tags" -> {
							if (tagNames.isNotEmpty()) group = tagNames
							else group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
								.helpers.toLowerCaseLocale(requireContext().getString(R.string.TAGS))}"
						}

						"key" -> {
							group = songRecord.getOrEmpty("key")
							if (group.isEmpty()) {
								group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper.helpers
									.toLowerCaseLocale(requireContext().getString(R.string.KEY))}"
							}
						}

						"tempo" -> {
							val songTempo = TextHelper.helpers.parseLeadingDouble(songRecord.getOrEmpty("tempo"))
							if (songTempo > 0) {
								// Tempos fall into buckets of 10: 127 gives "120", or "130" when
								// the direction is "2".
								var nearTempo = (floor(songTempo / 10.0) * 10).toInt()
								if (filter?.currentSortDirection == "2") nearTempo += 10
								group = nearTempo.toString()
							} else {
								group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
									.helpers.toLowerCaseLocale(requireContext().getString(R.string.TEMPO))}"
							}
						}

						"duration" -> {
							val songDuration = TextHelper.helpers.parseLeadingInt(songRecord.getOrEmpty("duration"))
							if (songDuration > 0) {
								// Durations in seconds fall into 30-second buckets: 95 gives 90,
								// or 120 when the direction is "2". An ascending duration under 30
								// gives "0:00".
								var nearDuration = (floor(
									songDuration.toDouble() / 30.0
								) * 30).toInt()
								if (filter?.currentSortDirection == "2") nearDuration += 30
								if (nearDuration == 0) group = "0:00"
								else group = FormatHelper.formatDuration(nearDuration)
							} else {
								group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
									.helpers.toLowerCaseLocale(requireContext().getString(R.string.DURATION))}"
							}
						}

						else -> {
							// A custom field's value becomes the group, cut to 8 characters plus
							// "..." when the table is 320dp wide or less.
							if ((filter?.currentSortKey ?: "").startsWith("custom")) {
								group = if (filter != null) { songRecord.getOrEmpty(filter.currentSortKey) } else ""
								if (group.isNotEmpty() == true) {
									if (tableWidth <= ViewUtils.dpToPx(requireContext(), 320) && group.length > 8) {
										group = group.substring(0, 8) + "..."
									}
								} else {
									// Dropping the first 7 characters removes the "custom_"
									// prefix, so "custom_12" looks up the name of field "12". On a
									// narrow table the generic "value" word is used instead of
									// that name.
									var fieldKey = ""
									if (filter?.currentSortKey?.isNotEmpty() == true && filter.currentSortKey.length > 6) {
										fieldKey = filter.currentSortKey.substring(7)
									}
									val fieldName = app.database
										.getRecordField(TableName.customFields, fieldKey, "name")
									if (tableWidth <= ViewUtils.dpToPx(requireContext(), 320)) {
										group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
											.helpers.toLowerCaseLocale(requireContext().getString(R.string.VALUE))}"
									} else {
										group = "${requireContext().getString(R.string.NO_EMPTY)} ${TextHelper
											.helpers.toLowerCaseLocale(fieldName)}"
									}
								}
							} else if (filter?.currentSortKey == "added") {
								// The difference in days is an integer division, so fractions are
								// dropped before the comparison: 6.9 days counts as 6 and falls in
								// the past week. The limits are 7, 31 and 365 days.
								val addedDate = songRecord.getOrEmpty("added")
								val addedDateObj = FormatHelper.parseSqlDate(addedDate, true)
								val now = Date()
								val diff =
									((now.time - addedDateObj.time) / (1000 * 60 * 60 * 24)).toFloat()
								if (diff < 7) group = requireContext().getString(R.string.PAST_WEEK)
								else if (diff < 31) group = requireContext().getString(R.string.PAST_MONTH)
								else if (diff < 365) group = requireContext().getString(R.string.PAST_YEAR)
								else group = requireContext().getString(R.string.OLDER)
							} else if (filter?.currentSortKey == "dateUpdated") {
								val updatedDate = songRecord.getOrEmpty("dateUpdated")
								val updatedDateObj = FormatHelper.parseSqlDate(updatedDate, true)
								val now = Date()
								val diff =
									((now.time - updatedDateObj.time) / (1000 * 60 * 60 * 24)).toFloat()
								if (diff < 7) group = requireContext().getString(R.string.PAST_WEEK)
								else if (diff < 31) group = requireContext().getString(R.string.PAST_MONTH)
								else if (diff < 365) group = requireContext().getString(R.string.PAST_YEAR)
								else group = requireContext().getString(R.string.OLDER)
							}
							else if (filter?.currentSortKey == "eventsCount") {
								// Event counts fall into buckets of 10: 23 gives "20", or "30"
								// when the direction is "2". A zero or unparsable count gives "0".
								val eventsCount = TextHelper.helpers.parseLeadingInt(songRecord.getOrEmpty("eventsCount"))
								if (eventsCount > 0) {
									var nearTens = (floor(
										(eventsCount.toFloat() / 10).toDouble()
									) * 10).toInt()
									if (filter?.currentSortDirection == "2") nearTens += 10
									group = nearTens.toString()
								}
								else {
									group = "0"
								}
							}
							else if (filter?.currentSortKey == "lastEventDate") {
								val lastDate = songRecord.getOrEmpty("lastEventDate")
								// A song with no last event date is grouped as never performed.
								// Otherwise it gets the same age buckets as the added date.
								if (lastDate.isEmpty()) {
									group = requireContext().getString(R.string.NEVER)
								} else {
									val lastDateObj = FormatHelper.parseSqlDate(lastDate, true)
									val now = Date()
									val age = ((now.time - lastDateObj.time) / (1000 * 60 * 60 * 24)).toFloat()
									if (age < 7) group = requireContext().getString(R.string.PAST_WEEK)
									else if (age < 31) group = requireContext().getString(R.string.PAST_MONTH)
									else if (age < 365) group = requireContext().getString(R.string.PAST_YEAR)
									else group = requireContext().getString(R.string.OLDER)
								}
							}
							else {
								// Any other sort key leaves the group label empty.
								group = ""
							}
						}
					}
				}
			} else {
				// prevGroup starts as "" and is only ever set from group, so ungrouped lists have
				// empty detail text.
				group = prevGroup
			}

			val songCell = ListItem(songId)
			songCell.setItemType(itemType)
			songCell.setTitle(songRecord.getOrEmpty("name"))
			songCell.setSubtitle(TextHelper.helpers.join2(subtitleWords, " - "))
			songCell.setOnClick(this::edit)
			songCell.setClickable(true)
			songCell.setIconColor(color)
			// The star rating comes from the song's "rating" field, not the per-user column used
			// by the unrated filter.
			if (showRating) songCell.setRating(TextHelper.helpers.parseLeadingInt(songRecord.getOrEmpty("rating")))
			if (showColor) songCell.setColorIndex(TextHelper.helpers.parseLeadingInt(songRecord.getOrEmpty("color")))
			songCell.setDetailText(group)
			songCell.setIndent(indentLevel)
			songCell.setActive(TextHelper.helpers.isTruthy(songRecord.getOrEmpty("active")))
			addCell(sectionCount, songCell)
			prevGroup = group
		}

		// Set the title
		app.runOnActivityThread(requireActivity()) { updateTitle() }
	}

	fun importOptionSelect(selectedIndex: Int) {
		/**
		 * Processes the user's selected import option
		 */

		when (selectedIndex) {
			// The indexes follow the option order built in importItems: 0 is ChordPro and 1 is
			// OnSong.
			0 -> importChordPro()
			1 -> importOnSong()
		}
	}

	fun importChordPro() {
		/**
		 * Runs the file picker for ChordPro import
		 */

		startFilePicker(listOf("chordpro", "chopro", "cho", "pro"), "text/plain",
			false, true)
	}

	override fun edit(id: String) {
		/**
		 * Replaces the default function and sets the edit fragment
		 */

		val app = App.instance
		val mainView = app.mainView
		// An editor is reused only in split view when the current fragment is already a
		// SongEditor. In that case detailViewController is cast to SongEditor.
		if (mainView.isSplitView &&
			mainView.currentFragment is SongEditor) {
			reuseEditor(id, app.detailViewController as SongEditor)
		} else {
			openEditor(id, SongEditor())
		}
	}

	fun importOnSong() {
		/**
		 * Runs the file picker for OnSong import
		 */

		startFilePicker(listOf("onsong"), "text/plain", false, true)
	}

	override fun onImportFileRead(fileName: String, fileText: String) {
		/**
		 * Imports the contents of a picked file
		 *
		 * @param fileName The name of the file to import
		 * @param fileText The contents of the file to import
		 */

		val app = App.instance
		// This fragment is the syncer for the whole import and is cleared after saveAndSync.
		app.database.setSyncer(this)
		// The file name without its extension is the first name. Any title found in the file
		// replaces it.
		val curSong = TextHelper.helpers.stripExtension(fileName)
		val curExt = TextHelper.helpers.getFileExtension(fileName)
		var songText = fileText

		// Create the song record
		val songId = app.database.writeField(TableName.songs, null, "name", curSong)
		app.database.writeField(TableName.songs, songId, "active", "1")

		// Read metadata and remove it from the text
		if (curExt == "onsong") {
			// Read attributes
			var metaPattern = Pattern.compile("(?im)^Title: *(.+?)$")
			var metaMatcher = metaPattern.matcher(fileText)
			// If there is no Title line, the first line becomes the name and is removed from the
			// text. The same fallback then takes the next line as the artist. For example,
			// "Song\nBand\n\nLyrics" gives name "Song", artist "Band" and text "Lyrics".
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "name", metaMatcher.group(1))
			}
			else {
				metaPattern = Pattern.compile("^(.+?)\n")
				metaMatcher = metaPattern.matcher(fileText)
				if (metaMatcher.find()) {
					app.database.writeField(TableName.songs, songId, "name", metaMatcher.group(1))
					songText = songText.substring(metaMatcher.end())
				}
			}
			metaPattern = Pattern.compile("(?im)^Artist: *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "artist", metaMatcher.group(1))
			}
			else {
				metaPattern = Pattern.compile("^(.+?)\n+")
				metaMatcher = metaPattern.matcher(songText)
				if (metaMatcher.find()) {
					app.database.writeField(TableName.songs, songId, "artist", metaMatcher.group(1))
					songText = songText.substring(metaMatcher.end())
				}
			}
			metaPattern = Pattern.compile("(?im)^Key: *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "key", metaMatcher.group(1))
			}
			metaPattern = Pattern.compile("(?im)^Tempo: *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "tempo", metaMatcher.group(1))
			}
			metaPattern = Pattern.compile("(?im)^Time: *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "timeSignature", metaMatcher.group(1))
			}
			metaPattern = Pattern.compile("(?im)^Pitch: *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			// The pitch is looked up by name in pitchSounds, and the resulting id is written even
			// when the lookup returns an empty string.
			if (metaMatcher.find()) {
				var id = ""
				val pitch = metaMatcher.group(1)
				pitch?.let {
					id = app.database.findIdByValue(TableName.pitchSounds, "name", it)
				}
				app.database.writeField(TableName.songs, songId, "pitch", id)
			}
			metaPattern = Pattern.compile("(?im)^Duration: *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			if (metaMatcher.find()) {
				val dur = metaMatcher.group(1)
				var seconds = ""
				// "m:ss" becomes seconds, so "3:45" is stored as 225. Any other form is stored as
				// written.
				val parts = TextHelper.helpers.split(dur, ":")
				if (parts.size == 2) seconds = (TextHelper.helpers.parseLeadingInt(parts[0])*60 +
						TextHelper.helpers.parseLeadingInt(parts[1])).toString()
				else seconds = dur
				app.database.writeField(TableName.songs, songId, "duration", seconds)
			}
			metaPattern = Pattern.compile("(?im)^(Keywords:|Topic:) *(.+?)$")
			metaMatcher = metaPattern.matcher(songText)
			if (metaMatcher.find()) {
				// Tag names are trimmed. Existing tags are matched by name and missing ones are
				// created. The ids are stored comma-joined.
				val tags = TextHelper.helpers.split(metaMatcher.group(2), ",")
				val tagIds = ArrayList<String>()
				for (tag in tags) {
					val tagStr = tag.trim()
					var id = app.database
						.findIdByValue(TableName.tags, "name", tagStr)
					if (id == "") {
						id = app.database.writeField(TableName.tags, null, "name", tagStr)
					}
					tagIds.add(id)
				}
				val tagIdStr = TextHelper.helpers.join2(tagIds, ",")
				app.database.writeField(TableName.songs, songId, "tags", tagIdStr)
			}
			metaPattern = Pattern.compile("(?m)^#(.+)$")
			metaMatcher = metaPattern.matcher(songText)
			val notes = ArrayList<String>()
			// Every line starting with "#" is collected, and the lines are saved as notes joined
			// by newlines.
			while (metaMatcher.find()) {
				notes.add(metaMatcher.group(1) ?: continue)
			}
			if (notes.size > 0) {
				val noteStr = TextHelper.helpers.join2(notes, "\n")
				app.database
					.writeField(TableName.songs, songId, "notes", noteStr)
			}

			// Remove metadata
			songText = Regex("(?m)^[\\w-]+: *(.+?)\n+").replace(songText, "")
			songText = Regex("(?m)^#.*\n*").replace(songText, "")

			// Convert styles
			songText = Regex("(?m)^\\*(.*)$").replace(songText, "<strong>$1</strong>")
			songText = Regex("(?m)^\\/(.*)$").replace(songText, "<em>$1</em>")
			songText =
				Regex("(?m)^\\!(.*)$").replace(songText, "<strong><em>$1</em></strong>")
			songText = Regex("(?m)^&red:(.*)$").replace(
				songText,
				"<span style=\"color: #BB2833;\">$1</span>"
			)
			songText = Regex("(?m)^&orange:(.*)$").replace(
				songText,
				"<span style=\"color: #FB912E;\">$1</span>"
			)
			songText = Regex("(?m)^&yellow:(.*)$").replace(
				songText,
				"<span style=\"color: #FBC703;\">$1</span>"
			)
			songText = Regex("(?m)^&green:(.*)$").replace(
				songText,
				"<span style=\"color: #91C34E;\">$1</span>"
			)
			songText = Regex("(?m)^&blue:(.*)$").replace(
				songText,
				"<span style=\"color: #32C1F1;\">$1</span>"
			)
			songText = Regex("(?m)^&purple:(.*)$").replace(
				songText,
				"<span style=\"color: #8D22FF;\">$1</span>"
			)
			songText = Regex("(?m)^&pink:(.*)$").replace(
				songText,
				"<span style=\"color: #FF6EC7;\">$1</span>"
			)
			songText = Regex("(?m)^&gray:(.*)$").replace(
				songText,
				"<span style=\"color: #595959;\">$1</span>"
			)
			songText = Regex("(?m)^&brown:(.*)$").replace(
				songText,
				"<span style=\"color: #874B12;\">$1</span>"
			)
			// Remaining "&#" color prefixes and ">word:" prefixes are dropped, and the line text
			// is kept.
			songText = Regex("(?m)^&#\\d{6};:(.*)$").replace(songText, "$1")
			songText = Regex("(?m)^>\\w+:(.*)$").replace(songText, "$1")
			songText = songText.trim()
		}
		else {
			// ChordPro file
			var metaPattern = Pattern.compile("(?i)(\\{title:|\\{t:)\\s*(.+?)\\}")
			var metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "name", metaMatcher.group(2))
			}
			// Artist, meta artist and the subtitle forms all fill the artist field.
			metaPattern = Pattern.compile("(?i)(\\{artist:|\\{meta: artist|\\{subtitle:|\\{st:|\\{su:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "artist", metaMatcher.group(2))
			}
			metaPattern = Pattern.compile("(?i)(\\{key:|\\{k:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "key", metaMatcher.group(2))
			}
			metaPattern = Pattern.compile("(?i)(\\{tempo:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "tempo", metaMatcher.group(2))
			}
			metaPattern = Pattern.compile("(?i)(\\{time:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				app.database.writeField(TableName.songs, songId, "timeSignature", metaMatcher.group(2))
			}
			metaPattern = Pattern.compile("(?i)(\\{pitch:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				var id = ""
				var pitch = metaMatcher.group(2)
				pitch?.let {
					id = app.database.findIdByValue(TableName.pitchSounds, "name", it)
				}
				app.database.writeField(TableName.songs, songId, "pitch", id)
			}
			metaPattern = Pattern.compile("(?i)(\\{duration:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				val dur = metaMatcher.group(2)
				var seconds = ""
				val parts = TextHelper.helpers.split(dur, ":")
				if (parts.size == 2) seconds = (TextHelper.helpers.parseLeadingInt(parts[0])*60 +
						TextHelper.helpers.parseLeadingInt(parts[1])).toString()
				else seconds = dur
				app.database.writeField(TableName.songs, songId, "duration", seconds)
			}
			metaPattern = Pattern.compile("(?i)(\\{keyword:|\\{topic:)\\s*(.+?)\\}")
			metaMatcher = metaPattern.matcher(fileText)
			if (metaMatcher.find()) {
				val tags = TextHelper.helpers.split(metaMatcher.group(2), ",")
				val tagIds = ArrayList<String>()
				for (tag in tags) {
					val tagStr = tag.trim()
					var id = app.database
						.findIdByValue(TableName.tags, "name", tagStr)
					if (id == "") {
						id = app.database.writeField(TableName.tags, null, "name", tagStr)
					}
					tagIds.add(id)
				}
				val tagIdStr = TextHelper.helpers.join2(tagIds, ",")
				app.database.writeField(TableName.songs, songId, "tags", tagIdStr)
			}
			// Comment directives turn into bold text before the directive removal below. Otherwise
			// they would be deleted with the other braces.
			songText = Regex("(?i)\\{comment:\\s*(.+?)\\}").replace(songText, "<strong>$1</strong>")
			metaPattern = Pattern.compile("(?m)^#(.+)$")
			metaMatcher = metaPattern.matcher(songText)
			val notes = ArrayList<String>()
			while (metaMatcher.find()) {
				notes.add(metaMatcher.group(1) ?: continue)
			}
			if (notes.size > 0) {
				val noteStr = TextHelper.helpers.join2(notes, "\n")
				app.database
					.writeField(TableName.songs, songId, "notes", noteStr)
			}

			// Remove metadata
			songText = Regex("\\{.+?\\}\n*").replace(songText, "")
			songText = Regex("(?m)^#.*\n*").replace(songText, "")
		}

		// Convert paragraphs
		songText = app.toHtmlParagraphs(songText)

		// Update the database
		app.database.writeField(TableName.songs, songId, "lyrics", songText)
		// The song gets the selected project, is marked active and gets an "added" timestamp. This
		// happens before saveAndSync, so the date filters and sorts see it on reload.
		app.database.writeField(TableName.songs, songId, "documents", "0")
		var projectId = app.selectedProject
		app.database.writeField(TableName.songs, songId, "projects", projectId)
		app.database.writeField(TableName.songs, songId, "active", "1")
		app.database.writeField(TableName.songs, songId, "added", FormatHelper
			.formatSqlDateTime(Date(), true))
		app.saveAndSync(true, true)
		app.database.setSyncer(null)
	}

	override fun importItems() {
		/**
		 * Displays the import options
		 */

		val options = Array(2) { "" }
		// The first " (" up to the last ")" is removed from each button label to form the menu
		// text.
		options[0] = Regex(" \\(.*\\)").replace(requireContext().getString(R.string.BUTTON_IMPORT_CHORDPRO), "")
		options[1] = Regex(" \\(.*\\)").replace(requireContext().getString(R.string.BUTTON_IMPORT_ONSONG), "")
		val optionsList = options.toList()
		// The chosen index is passed to importOptionSelect, and the menu is anchored to the
		// toolbar's import button.
		showSimplePopupMenu("import",
			requireContext().getString(R.string.BUTTON_IMPORT),
			optionsList, -1, ::importOptionSelect, this,
			App.instance.utilityToolbar.importButton
		)
	}

	override fun updateTitle() {
		/**
		 * Sets the title bar text
		 */

		val title = requireContext().getString(TextHelper.helpers.localizeHeading(requireContext(), R.string.SONGS))
		setScreenTitle(title)
	}

	override fun onResume() {
		/**
		 * Called when the fragment resumes
		 */

		if (filterFragment?.getSections() == null) return
		// Edit access is refreshed before reload, so showRating and showColor in loadData use the
		// current setting.
		App.instance.updateEditAccess()
		updateTitle()
		super.onResume()
		reload(true, true)
	}

	/**
	 * Updates the selected song option for the cell
	 *
	 * @param selectButton The select button
	 */
	override fun onOptionSelected(selectButton: SelectButton) {
		// The button's cellId is the song id. Its name is the field to write, and the option id at
		// selectedIndex is the value.
		val cell = selectButton.cellId
		val app = App.instance
		app.database.writeField(TableName.songs, cell, selectButton.name,
			selectButton.optionIds[selectButton.selectedIndex])
		// Stamping dateUpdated makes the change count for the updated filters, the dateUpdated
		// sort and its groups.
		app.database.writeField(TableName.songs, cell, "dateUpdated",
			FormatHelper.formatSqlDateTime(Date(), true))
		app.saveAndSync(true, true)
	}
}
