package com.lanritor.bandhelper.helpers

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.screens.AccountsFragment
import app.screens.BluetoothScreen
import app.screens.HelpMenuFragment
import app.screens.LiveSharingScreen
import app.screens.MainScreen
import app.screens.MidiScreen
import app.screens.NotificationsFragment
import app.screens.SettingsFragment
import app.table.Screen
import app.table.TableFragment
import app.util.DisplayUtils
import app.util.HintIconController
import app.util.SyncManager
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALActivity
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A view subclass that is the toolbar at the top of the navigation.
 */
class UtilityToolbar(activity: ALActivity) : RelativeLayout(activity), View.OnClickListener, SyncManager.SyncListener {
	var lastNotificationsStatus = false
	var lastRemoteControlStatus = false
	var remoteControlBlinkTimer: Runnable? = null
	var lastMidiStatus = false
	var midiBlinkTimer: Runnable? = null
	var lastLinkingStatus = false
	var linkingBlinkTimer: Runnable? = null
	var syncBlinkTimer: Runnable? = null
	var syncBlinkStopTimer: Runnable? = null
	var fragment: ImportPickerFragment? = null
	var syncBlinkCount = 0

	// The help controller for the Add button.
	var addButtonHelpText: HintIconController? = null

	// The help controller for the Import button.
	var importButtonHelpText: HintIconController? = null

	// The help controller for the Search button.
	var searchButtonHelpText: HintIconController? = null

	// The help controller for the help button.
	var helpButtonHelpText: HintIconController? = null

	// The help controller for the Notifications button.
	var notificationsButtonHelpText: HintIconController? = null

	// The help controller for the Remote Control button.
	var remoteControlButtonHelpText: HintIconController? = null

	// The help controller for the Linking button.
	var linkingButtonHelpText: HintIconController? = null

	// The help controller for the MIDI button.
	var midiButtonHelpText: HintIconController? = null

	// The help controller for the Sync button.
	var syncButtonHelpText: HintIconController? = null

	// The table fragment to which the Add button appies.
	var addFragment: Screen? = null

	// The table fragment to which the Import button appies.
	var importFragment: Screen? = null

	// The table fragment to which the Search button appies.
	var searchFragment: Screen? = null

	// The table fragment to which the Edit button appies.
	var editFragment: Screen? = null

	// The id of the table item to which the Edit button appies.
	var editId: String? = null

	// The table fragment to which the extra buttons applies.
	var extraButtonsFragment: TableFragment? = null

	// Activity containing the toolbar.
	var activity: ALActivity

	// The main view of the toolbar.
	var view: LinearLayout

	// The view containing the up, title and disclosure elements.
	var leftColumn: LinearLayout

	// The view containing the help, notifications and sync elements.
	var rightColumn: LinearLayout

	// The button for going up one level.
	var upButton: ImageButton

	// The control showing the title of the fragment.
	var title: TextView

	// The disclosure icon next to the title.
	var disclosureIcon: TextView

	// The button for adding to the list.
	var addButton: ImageButton

	// The button for importing into the list.
	var importButton: ImageButton

	// The button for searching the list.
	var searchButton: ImageButton

	// The button for editing a list item.
	var editButton: ImageButton

	// A collection of extra buttons to show on the right side of the toolbar.
	var extraButtons: LinearLayout

	// The button for bringing up the help menu.
	var helpButton: ImageButton

	// The button for bringing up the notifications list.
	var notificationsButton: ImageButton

	// The button for bringing up the remote control screen.
	var remoteControlButton: ImageButton

	// The button for bringing up the MIDI screen.
	var midiButton: ImageButton

	// The button for bringing up the Linking screen.
	var linkingButton: ImageButton

	// The button for bringing up the sync status dialog.
	var syncButton: ImageButton

	// The label for the linking button, which says how many devices are connected.
	var linkingLabel: TextView

	// The label for the sync button, which says how many items are to be synced.
	var syncLabel: TextView

	// The image for the help button.
	var helpButtonImage = 0

	// The image for the notifications button.
	var notificationsButtonImage = 0

	// The image for the notifications button with an alert.
	var notificationsButtonActiveImage = 0

	// The image for the remote control button.
	var remoteControlButtonImage = 0

	// The image for the remote control button with an alert.
	var remoteControlButtonActiveImage = 0

	// The image for the MIDI button.
	var midiButtonImage = 0

	// The image for the MIDI button with an alert.
	var midiButtonActiveImage = 0

	// The image for the Linking button.
	var linkingButtonImage = 0

	// The image for the Linking button with an alert.
	var linkingButtonActiveImage = 0

	// The image for the sync button.
	var syncButtonImage = 0

	// The image for the sync button with an upload alert.
	var syncButtonUploadImage = 0

	// The image for the sync button with a download alert.
	var syncButtonDownloadImage = 0

	init {
		this.activity = activity
		val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		// A tall toolbar uses the split layout. Both layouts must supply every id looked up below,
		// or the casts fail.
		if (activity.isTallToolbar) {
			inflater.inflate(R.layout.utility_toolbar_split, this, true);
		} else {
			inflater.inflate(R.layout.utility_toolbar, this, true);
		}
		this.view = this.findViewById<View>(R.id.utility_toolbar) as LinearLayout

		this.leftColumn = this.findViewById(R.id.left_column)
		this.rightColumn = this.findViewById(R.id.right_column)

		this.upButton = this.findViewById(R.id.up_button)

		this.title = this.findViewById<View>(R.id.title) as TextView
		this.disclosureIcon = this.findViewById<View>(R.id.disclosure_icon) as TextView

		this.addButton = this.findViewById(R.id.add_button)
		this.importButton = this.findViewById(R.id.import_button)
		this.searchButton = this.findViewById(R.id.search_button)
		this.editButton = this.findViewById(R.id.edit_button)

		this.extraButtons = this.findViewById(R.id.extra_buttons)

		this.helpButton = this.findViewById(R.id.help_button)
		this.notificationsButton = this.findViewById<View>(R.id.notifications_button) as ImageButton
		this.remoteControlButton = this.findViewById<View>(R.id.remote_control_button) as ImageButton
		this.midiButton = this.findViewById<View>(R.id.midi_button) as ImageButton
		this.linkingButton = this.findViewById<View>(R.id.sharing_button) as ImageButton
		this.syncButton = this.findViewById<View>(R.id.sync_button) as ImageButton
		this.linkingLabel = this.findViewById<View>(R.id.linking_label) as TextView
		this.syncLabel = this.findViewById<View>(R.id.sync_label) as TextView

		this.applyThemeColors()

		// The status buttons start dimmed. This matches the false initial lastXStatus values that
		// refreshButtons compares against.
		this.notificationsButton.alpha = 0.3f;
		this.remoteControlButton.alpha = 0.3f;
		this.midiButton.alpha = 0.3f;
		this.linkingButton.alpha = 0.3f;
		this.linkingLabel.alpha = 0.3f;

		this.upButton.setOnClickListener(this)
		this.addButton.setOnClickListener(this)
		this.importButton.setOnClickListener(this)
		this.searchButton.setOnClickListener(this)
		this.editButton.setOnClickListener(this)
		this.helpButton.setOnClickListener(this)
		this.notificationsButton.setOnClickListener(this)
		this.remoteControlButton.setOnClickListener(this)
		this.midiButton.setOnClickListener(this)
		this.linkingButton.setOnClickListener(this)
		this.syncButton.setOnClickListener(this)

		// Store the images (drawable resource ids) for the various icons.
		this.helpButtonImage = 2131100123
		this.notificationsButtonImage = 2131100128
		this.notificationsButtonActiveImage = 2131100128
		this.remoteControlButtonImage = 2131100129
		this.remoteControlButtonActiveImage = 2131100130
		this.midiButtonImage = 2131100126
		this.midiButtonActiveImage = 2131100127
		this.linkingButtonImage = 2131100131
		this.linkingButtonActiveImage = 2131100132
		this.syncButtonImage = 2131100133
		this.syncButtonUploadImage = 2131100135
		this.syncButtonDownloadImage = 2131100134

		// Applies only on API 17 and below, and places the sync label 28 dp down.
		if (Build.VERSION.SDK_INT <= 17) {
			// On older versions, give the sync label a top margin.
			val layoutParams = this.syncLabel.layoutParams as LinearLayout.LayoutParams
			layoutParams.topMargin = DisplayUtils.utils.dpToPx(this.context, 28)
			this.syncLabel.layoutParams = layoutParams
		}
		// Passing null refreshes all status groups, so the first state shown reflects the current
		// app state.
		this.refreshButtons(null)
	}

	/**
	 * Resets the icon for the MIDI button to be the default, not active icon.
	 */
	fun resetMidiIcon() {
		this.midiButton.setImageResource(this.midiButtonImage)
	}

	/**
	 * Resets the icon for the remote control button to be the default, not active icon.
	 */
	fun resetRemoteControlIcon() {
		this.remoteControlButton.setImageResource(this.remoteControlButtonImage)
	}

	/**
	 * This applies the theme colors to the toolbar, based on the current selected theme.
	 */
	fun applyThemeColors() {
		val app = App.instance

		this.upButton.setColorFilter(app.span)
		this.title.setTextColor(app.span)
		this.title.typeface = app.regularFont
		this.disclosureIcon.setTextColor(app.span)
		this.disclosureIcon.typeface = app.regularFont

		this.addButton.setColorFilter(app.span)
		this.importButton.setColorFilter(app.span)
		this.searchButton.setColorFilter(app.span)
		this.editButton.setColorFilter(app.span)

		this.helpButton.setColorFilter(app.span)
		this.notificationsButton.setColorFilter(app.span)
		this.remoteControlButton.setColorFilter(app.span)
		this.midiButton.setColorFilter(app.span)
		this.linkingButton.setColorFilter(app.span)
		this.linkingLabel.setTextColor(app.span)
		this.syncButton.setColorFilter(app.span)
		this.syncLabel.setTextColor(app.span)
	}

	/**
	 * Adjust the width of the left column to fit the title text.
	 */
	fun updateLayoutWidths() {
		val screenRect = DisplayUtils.utils.getScreenRect(this.activity)
		val screenWidth = screenRect.width()

		val parentViewLayoutParams = (this.layoutParams ?: return) as Toolbar.LayoutParams
		// The toolbar is forced to the full screen width.
		parentViewLayoutParams.width = screenWidth.toFloat().roundToInt()
		this.layoutParams = parentViewLayoutParams

		val layoutParams = this.leftColumn.layoutParams as LinearLayout.LayoutParams
		val app = App.instance
		// In compact mode, the left column gets width for the title only. The most it can get is
		// the content width minus the visible extra buttons and a 52 dp border.
		if (app.mainView.isCompact()) {
			if (this.extraButtons.visibility == View.VISIBLE) {
				val buttonBorderWidth = DisplayUtils.utils.dpToPx(this.context, 52)
				var buttonsWidth = 0
				// Only the first child of extraButtons is measured; it is read as a row of
				// buttons. Children that are not visible, or whose params are not LinearLayout
				// params, add no width.
				val extraButtonsRow = DisplayUtils.utils.getChildViews(this.extraButtons).getOrNull(0) as? LinearLayout
				for (child in DisplayUtils.utils.getChildViews(extraButtonsRow)) {
					if (child.visibility == VISIBLE) {
						val childLayoutParams = child.layoutParams as? LinearLayout.LayoutParams ?: continue
						// This sums the declared widths. Children declared as WRAP_CONTENT or
						// MATCH_PARENT add negative values here.
						buttonsWidth += childLayoutParams.width + childLayoutParams.leftMargin + childLayoutParams.rightMargin
					}
				}
				var maxTitleWidth = app.mainView.view.width
				maxTitleWidth -= buttonsWidth
				maxTitleWidth -= buttonBorderWidth

				// Measure the title text.
				val textMetrics = Paint()
				textMetrics.textSize = this.title.textSize
				textMetrics.typeface = this.title.typeface
				val textWidth = textMetrics.measureText(this.title.text, 0, this.title.text.length).roundToInt()
				// The title gets its measured text width capped at the space left, plus the
				// border. For example, with 400 px of content, 100 px of buttons, a 52 px border
				// and 300 px of text, the cap is 248, so the width is 248 + 52 = 300.
				layoutParams.width = min(maxTitleWidth, textWidth) + buttonBorderWidth
			} else {
				layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
			}
		} else {
			val titleLayoutParams = this.title.layoutParams as LinearLayout.LayoutParams
			// When extra buttons are visible, the title starts from its text width and gives way
			// to them through weight 1. Otherwise it takes the remaining space through weight 1.
			if (this.extraButtons.visibility == View.VISIBLE) {
				titleLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
				titleLayoutParams.weight = 1f
			} else {
				titleLayoutParams.width = 0
				titleLayoutParams.weight = 1f
			}
			this.title.layoutParams = titleLayoutParams

			// On narrow layouts, the left column takes the full content width minus a 10 dp
			// margin, and the right column is squeezed. On wide layouts, it shares space by
			// weight.
			if (!app.mainView.isWide()) {
				// Set the width of the left column to the maximum and have the right side be squished.
				val rightSideLeftMargin = DisplayUtils.utils.doubleDpToPx(this.context, 10.0)
				layoutParams.width = app.mainView.view.width - rightSideLeftMargin
				layoutParams.weight = 0F
			} else {
				layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
				layoutParams.weight = 1F
			}
		}
		this.leftColumn.layoutParams = layoutParams
	}

	/**
	 * Shows the title the activity was given, then fits the left column around it.
	 */
	fun updateTitle() {
		this.title.text = this.activity.title
		this.updateLayoutWidths()
	}

	/**
	 * Shows the add button for the given table fragment.
	 *
	 * @param fragment   The table fragment from which this toolbar view emerged.
	 */
	fun showAddFragment(fragment: Screen) {
		this.addButton.visibility = View.VISIBLE
		this.addButtonHelpText?.setView(this.addButton)
		this.addFragment = fragment

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Calling this method shows an extra set of buttons on the right side of the toolbar.
	 *
	 * @param buttons    The collection of buttons on the right side.
	 */
	fun showExtraButtons(buttons: View, fragment: TableFragment) {
		// If the provided buttons were already attached to a parent, detach them from it first.
		DisplayUtils.utils.removeFromParent(buttons)

		// The buttons are detached from any earlier parent above, because a view can have only one
		// parent.
		buttons.visibility = View.VISIBLE
		this.extraButtons.removeAllViews()
		// Earlier contents are removed first, so only one set of extra buttons is shown at a time.
		this.extraButtons.addView(buttons)
		this.extraButtons.visibility = View.VISIBLE

		this.extraButtonsFragment = fragment

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Shows the import button for the given table fragment.
	 *
	 * @param fragment   The table fragment from which this toolbar view emerged.
	 */
	fun showImportFragment(fragment: Screen) {
		this.importButton.visibility = View.VISIBLE
		this.importButtonHelpText?.setView(this.importButton)
		this.importFragment = fragment

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Shows the search button for the given table fragment.
	 *
	 * @param fragment   The table fragment from which this toolbar view emerged.
	 */
	fun showSearchFragment(fragment: Screen) {
		this.searchButton.visibility = View.VISIBLE
		this.searchButtonHelpText?.setView(this.searchButton)
		this.searchFragment = fragment

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * This starts the blinking of the syncing button.
	 *
	 * @param direction   "download" to blink the download image, anything else to blink the upload image.
	 */
	fun startSyncBlink(direction: String?) {
		// Cancel any blink loop that is already running before starting a new one, so two loops
		// never flip the same icon. Clearing the tag makes the first run show the direction image.
		this.syncBlinkTimer?.let { App.instance.timerHandler.removeCallbacks(it) }
		this.syncButton.tag = ""

		val statusUpdate: Runnable = object : Runnable {
			// Runs once right away, then reposts itself every 500 ms for as long as syncBlinkTimer
			// is set. Each run flips the icon between the default image and the direction image,
			// because setSyncStatus toggles on the button tag.
			override fun run() {
				// Update the icon for the sync button.
				setSyncStatus(direction)

				// Periodically run the current timer to flash the light.
				syncBlinkTimer?.let { App.instance.timerHandler.postDelayed(it, 500) }
			}
		}
		App.instance.timerHandler.postDelayed(statusUpdate, 0)
		// The repost inside run() reads this field instead of capturing statusUpdate. Once
		// updateSyncBlink sets it to null, the next run stops rescheduling itself.
		syncBlinkTimer = statusUpdate
	}

	/**
	 * Call this method to make sure that the sync icon is updated a certain number of times after sync is finished, to prevent an icon being left enabled.
	 */
	fun updateSyncBlink() {
		// While fewer than four icon changes have been counted and a blink loop exists, check
		// again in 500 ms. This keeps an upload or download image from being left showing when
		// sync ends mid-blink.
		if (this.syncBlinkCount < 4 && this.syncBlinkTimer != null) {
			// Call this method again after half a second.
			val statusUpdate: Runnable = object : Runnable {
				override fun run() {
					updateSyncBlink()
				}
			}
			// Only the latest callback is stored in syncBlinkStopTimer. Any callback posted
			// earlier is still queued and will run too.
			App.instance.timerHandler.postDelayed(statusUpdate, 500)
			this.syncBlinkStopTimer = statusUpdate
		} else {
			// Reset the counter so the next sync blink starts its countdown from zero.
			this.syncBlinkCount = 0

			// Stop all the sync blink timers.
			this.syncBlinkTimer?.let {
				App.instance.timerHandler.removeCallbacks(it)
				this.syncBlinkTimer = null
			}
			this.syncBlinkStopTimer?.let {
				App.instance.timerHandler.removeCallbacks(it)
				this.syncBlinkStopTimer = null
			}

			// Reset the sync button to its default image.
			this.setSyncStatus(null);
		}
	}

	/**
	 * Call this to show the linking dialog.
	 */
	fun showLinkingDialog() {
		val linkingScreen = LiveSharingScreen()
		val app = App.instance
		app.openPopup(app.navigationController, linkingScreen, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.deviceLinkingStatus))
	}

	/**
	 * This method shows the sync status dialog with all the details for the current sync status.
	 */
	fun showSyncDialog() {
		val settingsFragment = SettingsFragment()
		val app = App.instance
		settingsFragment.itemId = app.accountId
		settingsFragment.section = "sync"
		settingsFragment.sectionName = context.getString(R.string.SYNCHRONIZATION)
		app.openPopup(app.navigationController, settingsFragment, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.syncStatus))
	}

	/**
	 * This sets the status of the sync button.
	 *
	 * @param status   Pass null to show the default sync image, or a direction to toggle between the default image and the download/upload image.
	 */
	fun setSyncStatus(status: String?) {
		// The tag records what the icon shows right now. An empty tag means the default image, so
		// a non-null status switches to the direction image; otherwise it switches back. Passing
		// null always forces the default image.
		if (status != null && this.syncButton.tag == "") {
			// Show the download/upload image.
			if (status == "download") {
				this.syncButton.setImageResource(this.syncButtonDownloadImage)
				this.syncButton.tag = "download"
			} else {
				this.syncButton.setImageResource(this.syncButtonUploadImage)
				this.syncButton.tag = "upload"
			}
		} else {
			this.syncButton.setImageResource(this.syncButtonImage)
			this.syncButton.tag = ""
		}
		// Counts icon changes. updateSyncBlink lets the icon change four more times after an idle
		// sync is seen, then stops the loop. Each blink loop run and each null reset adds one to
		// this count.
		this.syncBlinkCount++

		if (App.instance.sync.getSyncState() == ConnectionState.idle && this.syncBlinkStopTimer != null) {
			this.updateSyncBlink()
		}
	}

	/**
	 * Call this method before the current fragment changes. The toolbar will assume that the appearance of the new fragment is about to change and prepare for that.
	 *
	 * @param forFragment   The fragment that will eventually be displayed.
	 */
	fun bindFragment(forFragment: ImportPickerFragment) {
		this.fragment = forFragment

		// The whole right column is hidden for the accounts fragment, whatever the utilityButtons
		// setting says.
		this.rightColumn.visibility = if (this.fragment is AccountsFragment) View.GONE else View.VISIBLE

		val utilityButtonsString = App.instance.getSetting("utilityButtons")
		val utilityButtons = TextHelper.split(utilityButtonsString, ",")

		val savedNotificationTypesString = App.instance.getSetting("notificationTypes")
		val savedNotificationTypes = TextHelper.split(savedNotificationTypesString, ",")

		val start = this.fragment
		if (this.extraButtonsFragment != null) this.hideExtraButtons()
		if (start is MainScreen) {
			val mainScreen = start
			this.showExtraButtons(mainScreen.toolbarButtons(this.context), mainScreen)
		}
		val showHelpButton = utilityButtons.contains("help")
		// The notifications button needs both settings: notification type "3" must be enabled, and
		// "notifications" must be in utilityButtons.
		val showNotificationsButton = if (savedNotificationTypes.contains("3")) utilityButtons.contains("notifications") else false
		val showRemoteControlButton = utilityButtons.contains("remoteControl")
		val showMidiButton = utilityButtons.contains("midi")
		val showLinkingButton = utilityButtons.contains("linking")
		val showSyncButton = utilityButtons.contains("sync")

		if (showHelpButton) {
			this.helpButton.visibility = VISIBLE
		} else {
			this.helpButton.visibility = GONE
		}

		if (showNotificationsButton) {
			this.notificationsButton.visibility = VISIBLE
		} else {
			this.notificationsButton.visibility = GONE
		}
		if (showRemoteControlButton) {
			this.remoteControlButton.visibility = VISIBLE
		} else {
			this.remoteControlButton.visibility = GONE
		}
		if (showMidiButton) {
			this.midiButton.visibility = VISIBLE
		} else {
			this.midiButton.visibility = GONE
		}
		if (showLinkingButton) {
			this.linkingButton.visibility = VISIBLE
			this.linkingLabel.visibility = VISIBLE
		} else {
			this.linkingButton.visibility = GONE
			this.linkingLabel.visibility = GONE
		}
		if (showSyncButton) {
			this.syncButton.visibility = VISIBLE
			this.syncLabel.visibility = VISIBLE
		} else {
			this.syncButton.visibility = GONE
			this.syncLabel.visibility = GONE
		}

		// Let the labels draw outside of their parents.
		DisplayUtils.utils.setClipToParents(this.linkingLabel, false)
		DisplayUtils.utils.setClipToParents(this.syncLabel, false)

		// updateLayoutWidths casts layoutParams to Toolbar.LayoutParams. Before the toolbar is
		// attached, layoutParams is null, so the width update is skipped.
		if (this.layoutParams != null) {
			this.updateLayoutWidths()
		}

		// The hint controllers are created once, on the first bind. Later binds only point them at
		// the new fragment, so they are not rebuilt each time.
		if (this.addButtonHelpText == null) {
			this.addButtonHelpText = HintIconController(forFragment)
			this.addButtonHelpText?.setHelpTextKey("HELP_LIST_BUTTONS_ADD")
			this.addButtonHelpText?.setTextView(this.findViewById<View>(R.id.add_button_hint_icon) as TextView)

			this.importButtonHelpText = HintIconController(forFragment)
			this.importButtonHelpText?.setHelpTextKey("HELP_LIST_BUTTONS_IMPORT")
			this.importButtonHelpText?.setTextView(this.findViewById<View>(R.id.import_button_hint_icon) as TextView)

			this.searchButtonHelpText = HintIconController(forFragment)
			this.searchButtonHelpText?.setHelpTextKey("HELP_LIST_BUTTONS_SEARCH")
			this.searchButtonHelpText?.setTextView(this.findViewById<View>(R.id.search_button_hint_icon) as TextView)

			this.helpButtonHelpText = HintIconController(forFragment)
			this.helpButtonHelpText?.setHelpTextKey("HELP_UTILITY_TOOLBAR_HELP")
			this.helpButtonHelpText?.setTextView(this.findViewById<View>(R.id.help_button_hint_icon) as TextView)

			this.notificationsButtonHelpText = HintIconController(forFragment)
			this.notificationsButtonHelpText?.setHelpTextKey("HELP_UTILITY_TOOLBAR_NOTIFICATIONS")
			this.notificationsButtonHelpText?.setTextView(this.findViewById<View>(R.id.notifications_button_hint_icon) as TextView)

			this.remoteControlButtonHelpText = HintIconController(forFragment)
			this.remoteControlButtonHelpText?.setHelpTextKey("HELP_UTILITY_TOOLBAR_REMOTE_CONTROL")
			this.remoteControlButtonHelpText?.setTextView(this.findViewById<View>(R.id.remote_control_button_hint_icon) as TextView)

			this.midiButtonHelpText = HintIconController(forFragment)
			this.midiButtonHelpText?.setHelpTextKey("HELP_UTILITY_TOOLBAR_MIDI")
			this.midiButtonHelpText?.setTextView(this.findViewById<View>(R.id.midi_button_hint_icon) as TextView)

			this.linkingButtonHelpText = HintIconController(forFragment)
			this.linkingButtonHelpText?.setHelpTextKey("HELP_UTILITY_TOOLBAR_LIVE_SHARING")
			this.linkingButtonHelpText?.setTextView(this.findViewById<View>(R.id.linking_button_hint_icon) as TextView)

			this.syncButtonHelpText = HintIconController(forFragment)
			this.syncButtonHelpText?.setHelpTextKey("HELP_UTILITY_TOOLBAR_SYNC")
			this.syncButtonHelpText?.setTextView(this.findViewById<View>(R.id.sync_button_hint_icon) as TextView)
		} else {
			this.addButtonHelpText?.setFragment(forFragment)
			this.importButtonHelpText?.setFragment(forFragment)
			this.searchButtonHelpText?.setFragment(forFragment)
			this.helpButtonHelpText?.setFragment(forFragment)
			this.notificationsButtonHelpText?.setFragment(forFragment)
			this.remoteControlButtonHelpText?.setFragment(forFragment)
			this.midiButtonHelpText?.setFragment(forFragment)
			this.linkingButtonHelpText?.setFragment(forFragment)
			this.syncButtonHelpText?.setFragment(forFragment)
		}
		// Reattach every controller to its button. This runs after each bind, so every hint is
		// tied to a button again, including any that hideAddButton or the other hide methods had
		// detached.
		this.updateHelpTexts()
	}

	/**
	 * This starts the blinking of the linking icon.
	 */
	fun startLinkingBlink() {
		// Removing the pending reset first means repeated activity keeps the active image lit
		// until 200 ms after the last call.
		this.linkingBlinkTimer?.let { App.instance.timerHandler.removeCallbacks(it) }
		this.linkingButton.setImageResource(this.linkingButtonActiveImage)

		val statusUpdate: Runnable = object : Runnable {
			override fun run() {
				// Reset the linking button to its default image.
				resetLinkingIcon()
			}
		}
		App.instance.timerHandler.postDelayed(statusUpdate, 200)
		this.linkingBlinkTimer = statusUpdate
	}

	/**
	 * This starts the blinking of the MIDI icon.
	 */
	fun startMidiBlink() {
		// Repeated MIDI activity within 200 ms extends the flash instead of stacking resets.
		this.midiBlinkTimer?.let { App.instance.timerHandler.removeCallbacks(it) }
		this.midiButton.setImageResource(this.midiButtonActiveImage)

		val statusUpdate: Runnable = object : Runnable {
			override fun run() {
				// Reset the MIDI button to its default image.
				resetMidiIcon()
			}
		}
		App.instance.timerHandler.postDelayed(statusUpdate, 200)
		this.midiBlinkTimer = statusUpdate
	}

	/**
	 * This starts the blinking of the remote control icon.
	 */
	fun startRemoteControlBlink() {
		// Same rule as the other blinks: a new call cancels the pending reset, so the active image
		// stays lit until 200 ms after the last call.
		this.remoteControlBlinkTimer?.let { App.instance.timerHandler.removeCallbacks(it) }
		this.remoteControlButton.setImageResource(this.remoteControlButtonActiveImage)

		val statusUpdate: Runnable = object : Runnable {
			override fun run() {
				// Reset the remote control button to its default image.
				resetRemoteControlIcon()
			}
		}
		App.instance.timerHandler.postDelayed(statusUpdate, 200)
		this.remoteControlBlinkTimer = statusUpdate
	}

	/**
	 * Make sure certain buttons reflect the current status: notifications, remote control, MIDI devices, linking and sync.
	 *
	 * @param onlyRefreshForm              If only one major update has occurred, indicate it here. The options are midi, notifications, remoteControl, linking and sync. Pass null for all.
	 */
	fun refreshButtons(onlyRefreshForm: String?) {
		if (onlyRefreshForm == null || onlyRefreshForm == "notifications") {
			// Update the icon if there are any notifications.
			val app = App.instance
			val hasNotifications = app.countNotifications(false, app.selectedProject) > 0
			// The lastXStatus fields cache what is on screen. Images and alpha change only on a
			// transition. These fields start at false, which matches the initial 0.3 alpha set in
			// init.
			if (hasNotifications != this.lastNotificationsStatus) {
				if (hasNotifications) {
					// Show the active notifications image.
					this.notificationsButton.setImageResource(this.notificationsButtonActiveImage)
					this.notificationsButton.alpha = 1f;
				} else {
					// Show the default notifications image, dimmed.
					this.notificationsButton.setImageResource(this.notificationsButtonImage)
					this.notificationsButton.alpha = 0.3f;
				}
				this.lastNotificationsStatus = hasNotifications
			}
		}
		if (onlyRefreshForm == null || onlyRefreshForm == "remoteControl") {
			// The remote control button is always shown as connected.
			val remoteControlConnected = true
			if (remoteControlConnected != this.lastRemoteControlStatus) {
				this.remoteControlButton.alpha = 1f;
				this.lastRemoteControlStatus = remoteControlConnected
			}
		}
		if (onlyRefreshForm == null || onlyRefreshForm == "midi") {
			// Update the icon if there are any MIDI devices connected.
			val areMidiDevicesConnected = App.instance.midiSystem != null || App.instance.midiManager != null
			if (areMidiDevicesConnected != this.lastMidiStatus) {
				if (areMidiDevicesConnected) {
					this.midiButton.alpha = 1f;
				} else {
					this.midiButton.alpha = 0.3f;
				}
				this.lastMidiStatus = areMidiDevicesConnected
			}
		}
		if (onlyRefreshForm == null || onlyRefreshForm == "linking") {
			// Update the icon if there is an active link in progress.
			val app = App.instance
			val isDeviceLinkActive = app.deviceLinker.isLinkActive()
			if (isDeviceLinkActive != this.lastLinkingStatus) {
				if (isDeviceLinkActive) {
					this.linkingButton.alpha = 1f;
					this.linkingLabel.alpha = 1f;
				} else {
					this.linkingButton.alpha = 0.3f;
					this.linkingLabel.alpha = 0.3f;
				}
				this.lastLinkingStatus = isDeviceLinkActive
			}

			// Show how many devices there are now connected, if any.
			val myActiveLinks = app.deviceLinker.activeLinks
			// Zero links shows an empty label instead of "0". For example, 2 active links shows
			// "2".
			val myActiveLinksString = if (myActiveLinks.size > 0) myActiveLinks.size.toString() else ""
			this.linkingLabel.text = myActiveLinksString
		}
		if (onlyRefreshForm == null || onlyRefreshForm == "sync") {
			val app = App.instance
			// Alpha is reset to fully opaque first. The dimming branch below then lowers it only
			// when auto-sync is off.
			this.syncButton.alpha = 1f;
			this.syncLabel.alpha = 1f;
			if (!TextHelper.isTruthy(app.getSetting("autoSync"))) {
				// Dim the sync button, since auto-sync is off.
				this.syncButton.alpha = 0.3f;
				this.syncLabel.alpha = 0.3f;
			} else if (app.sync.getSyncState() == ConnectionState.uploading) {
				// Blink the upload icon.
				this.startSyncBlink("upload")
			} else if (app.sync.getSyncState() == ConnectionState.downloading) {
				// Blink the download icon.
				this.startSyncBlink("download")
			} else {
				// The sync is idle. Stop the blinking.
				this.updateSyncBlink()
			}

			// Show how many items there are to sync, if any.
			val numItemsToSync = app.database.countRows(BandDataStore.TableName.history)
			// Zero pending history rows shows an empty label. For example, 12 rows shows "12".
			val numItemsToSyncString = if (numItemsToSync > 0) numItemsToSync.toString() else ""
			this.syncLabel.text = numItemsToSyncString
		}
	}

	/**
	 * Display the help menu dialog.
	 */
	fun showHelpDialog() {
		val menuFragment = HelpMenuFragment()
		val app = App.instance
		app.openPopup(app.navigationController, menuFragment, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.helpMenu))
	}

	/**
	 * Hides the add button.
	 */
	fun hideAddButton() {
		this.addButton.visibility = GONE
		this.addButtonHelpText?.setView(null)
		this.addFragment = null

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Hides the edit button.
	 */
	fun hideEditButton() {
		this.editButton.visibility = GONE
		this.editFragment = null
		this.editId = null

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Hides the extra buttons.
	 */
	fun hideExtraButtons() {
		this.extraButtons.visibility = GONE
		this.extraButtonsFragment = null

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Hides the import button.
	 */
	fun hideImportButton() {
		this.importButton.visibility = GONE
		this.importButtonHelpText?.setView(null)
		this.importFragment = null

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Hides the search button.
	 */
	fun hideSearchButton() {
		this.searchButton.visibility = GONE
		this.searchButtonHelpText?.setView(null)
		this.searchFragment = null

		// Adjust the width of the toolbar to accommodate the buttons.
		this.updateLayoutWidths()
	}

	/**
	 * Call this to show the MIDI info dialog.
	 */
	fun showMidiDialog() {
		val midiScreen = MidiScreen()
		val app = App.instance
		app.openPopup(app.navigationController, midiScreen, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.midiStatus))
	}

	/**
	 * Show the dialog box with all the notifications.
	 */
	fun showNotificationsDialog() {
		val notificationsFragment = NotificationsFragment()
		val app = App.instance
		app.openPopup(app.navigationController, notificationsFragment, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.notificationsView))
	}

	/**
	 * Attaches each help controller to its button.
	 */
	fun updateHelpTexts() {
		this.addButtonHelpText?.setView(this.addButton)
		this.importButtonHelpText?.setView(this.importButton)
		this.searchButtonHelpText?.setView(this.searchButton)
		this.helpButtonHelpText?.setView(this.helpButton)
		this.notificationsButtonHelpText?.setView(this.notificationsButton)
		this.remoteControlButtonHelpText?.setView(this.remoteControlButton)
		this.midiButtonHelpText?.setView(this.midiButton)
		this.linkingButtonHelpText?.setView(this.linkingButton)
		this.syncButtonHelpText?.setView(this.syncButton)
	}

	/**
	 * Call this to show the Bluetooth devices.
	 */
	fun showRemoteControlDialog() {
		val bluetoothScreen = BluetoothScreen()
		val app = App.instance
		app.openPopup(app.navigationController, bluetoothScreen, R.id.popupSizeSmall, DisplayUtils.utils.toUnsignedShort(R.id.remoteControlStatus))
	}

	/**
	 * Resets the icon for the Linking button to be the default, not active icon.
	 */
	fun resetLinkingIcon() {
		this.linkingButton.setImageResource(this.linkingButtonImage)
	}

	/**
	 * Handles clicks on any of the toolbar buttons.
	 *
	 * @param view   The button that was clicked.
	 */
	override fun onClick(view: View) {
		when (view.id) {
			R.id.up_button -> {
				this.activity.onBackPressed()
			}
			R.id.add_button -> {
				this.addFragment?.onAddPressed()
			}
			R.id.import_button -> {
				this.importFragment?.importItems()
			}
			R.id.search_button -> {
				// If showing a search control, close it. If hiding it, open it.
				this.searchFragment?.sortFilter?.handleToggleClick()
			}
			R.id.edit_button -> {
				// The edit action runs only when both an id and a fragment are set.
				this.editId?.let { this.editFragment?.edit(it) }
			}
			R.id.help_button -> {
				this.showHelpDialog()
			}
			R.id.notifications_button -> {
				this.showNotificationsDialog()
			}
			R.id.remote_control_button -> {
				this.showRemoteControlDialog()
			}
			R.id.midi_button -> {
				this.showMidiDialog()
			}
			R.id.sharing_button -> {
				this.showLinkingDialog()
			}
			R.id.sync_button -> {
				this.showSyncDialog()
			}
		}

		// Trigger the buttons specific to the current fragment.
		this.extraButtonsFragment?.onClick(view)
	}
}
