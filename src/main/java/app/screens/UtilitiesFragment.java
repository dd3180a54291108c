/*
 * Builds a settings-style table of maintenance actions and on/off switches, then writes the
 * switches back to app settings when the editor is saved. loadData creates every cell, and action
 * cells carry small function wrappers that call back into the public methods here. Most of these
 * methods show a confirmation dialog whose target is this fragment. The dialog's answer comes back
 * through onActivityResult, which matches the request code and runs the real work. Switch cell ids
 * double as setting keys. resetEditor compares each switch with its stored setting before
 * overwriting it, so it knows whether fonts, MIDI or networking must be restarted.
 */
package app.screens;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import app.base.InputDialogFragment;
import app.table.ItemEditFragment;
import app.table.SectionData;
import app.table.TableFragment;
import app.util.LayoutUtilsKt;
import app.util.TextHelper;

import com.lanritor.bandhelper.App;
import com.lanritor.bandhelper.R;
import com.lanritor.bandhelper.helpers.BandDataStore;
import com.lanritor.bandhelper.subclasses.ALActivity;
import com.lanritor.bandhelper.superclasses.ListItem;

import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

public final class UtilitiesFragment extends ItemEditFragment {

	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		// The options menu is only built when this flag is set, so without it onCreateOptionsMenu
		// and the done button would never appear.
		setUseBackgroundImage(true);
		setHasOptionsMenu(true);
	}

	/**
	 * Shows a Continue/Cancel confirmation; the layouts are only created later in onActivityResult
	 * when that dialog returns result code 1. The cell id argument is not used.
	 */
	public final void loadDefaultLayouts(String cellId) {
		InputDialogFragment dialog = (InputDialogFragment) new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", this.getContext().getString(R.string.LOAD_DEFAULT_LAYOUTS));
		args.putString("message", this.getContext().getString(R.string.CONFIRM_LOAD_DEFAULT_LAYOUTS));
		args.putString("button1Text", this.getContext().getString(R.string.BUTTON_CONTINUE));
		args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
		dialog.setArguments(args);
		// The request code goes through the same toUnsignedShort conversion that onActivityResult
		// applies, so the two values compare equal.
		dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmLoadDefaultLayouts));
		dialog.show(this.getFragmentManager(), "confirmLoadDefaultLayouts");
	}

	/**
	 * Text sizes are applied on the calling thread, then the song-to-project linking runs on a
	 * background thread and reports back through prepareRebuild.
	 */
	public final void rebuildSongUsage(String cellId) {
		App.Companion.getInstance().applyTextSizes((ViewGroup) this.getView());
		App.Companion.getInstance().runInBackground(() -> prepareRebuild(this));
	}

	/**
	 * Runs on the background thread. It hops back to the activity thread only after linking
	 * finishes, because the completion dialog must be shown from there.
	 */
	private static final void prepareRebuild(UtilitiesFragment $this) {
		App.Companion.getInstance().getDatabase().linkAllSongsToProjects();
		App.Companion.getInstance().runOnActivityThread($this.getActivity(), () -> showRebuildComplete($this));
	}

	/**
	 * Called on the activity thread after the rebuild. It clears the progress display and shows an
	 * OK-only dialog; target request code 0 matches none of the branches in onActivityResult, so
	 * dismissing it falls through to the superclass.
	 */
	private static final void showRebuildComplete(UtilitiesFragment $this) {
		App.Companion.getInstance().resetProgress();
		InputDialogFragment dialog = (InputDialogFragment) new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "");
		args.putString("message", "Rebuild complete");
		args.putString("button1Text", App.Companion.getInstance().getString(R.string.BUTTON_OK));
		dialog.setArguments(args);
		dialog.setTargetFragment($this, 0);
		// The fragment may have lost its manager while the background work ran; in that case the
		// dialog is skipped, and progress has still been reset above.
		if ($this.getFragmentManager() != null) {
			dialog.show($this.getFragmentManager(), "rebuildSongUsageConfirm");
		}
	}

	/**
	 * Same confirmation pattern as loadDefaultLayouts; the renaming itself happens in
	 * onActivityResult after a result of 1.
	 */
	public final void renameDefaultLayouts(String cellId) {
		InputDialogFragment dialog = (InputDialogFragment) new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "");
		args.putString("message", "This will rename any default layouts to the default names in the current app version. It will not affect the layout contents or any custom layouts.");
		args.putString("button1Text", this.getContext().getString(R.string.BUTTON_CONTINUE));
		args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmRenameDefaultLayouts));
		dialog.show(this.getFragmentManager(), "confirmRenameDefaultLayouts");
	}

	/**
	 * Saves the sync id right away with no confirmation, then schedules a progress reset 1500 ms
	 * later on the app timer handler.
	 */
	public final void resetSyncId(String cellId) {
		App.Companion.getInstance().saveSyncId();
		App.Companion.getInstance().applyTextSizes((ViewGroup) this.getView());
		Runnable runnable = () -> refreshSongs();
		App.Companion.getInstance().getTimerHandler().postDelayed(runnable, 1500L);
	}

	/**
	 * Despite its name, this only clears the app progress display.
	 */
	private static final void refreshSongs() {
		App.Companion.getInstance().resetProgress();
	}

	/**
	 * Collects recent system log lines for this process and hands them to an email chooser. If
	 * logcat cannot be run or read, the IOException is logged and whatever was collected, possibly
	 * nothing, is still sent as the body.
	 */
	public final void sendSystemLog(String cellId) {
		// The process id, as decimal text, is the substring used to keep matching log lines.
		String pid = Integer.toString(android.os.Process.myPid());
		StringBuilder builder = new StringBuilder();
		try {
			// logcat -t 1000 prints the most recent 1000 lines and then exits, so the read loop
			// below ends at end of stream instead of blocking.
			String command[] = new String[]{"logcat", "-t", "1000"};
			Process process = null;
			process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// keep only the lines that mention this process
				if (StringsKt.contains(line, pid, false)) {
					builder.append(line + "\n");
				}
			}

		} catch (IOException e) {
			Log.e("sendLogcat", "getLog failed", e);
		}

		String log = builder.toString();
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to email-capable apps.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, App.Companion.getInstance().getBandName() + " System Log");
		emailIntent.putExtra(Intent.EXTRA_TEXT, log);
		// A null chooser title uses the platform default title.
		this.startActivity((Intent) Intent.createChooser(emailIntent, (CharSequence) null));
	}

	/**
	 * Confirmation only; the conversion runs in applyFontSizeUpdates once the dialog returns
	 * result 1.
	 */
	public final void updateFontSizes(String cellId) {
		InputDialogFragment dialog = (InputDialogFragment) new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "Update Font Sizes");
		args.putString("message", "This function will update your font sizes if they appear too small after updating to version 1.4. You should not use this function if your font sizes are already displaying as you set them, and you should not use it more than once.");
		args.putString("button1Text", this.getContext().getString(R.string.BUTTON_CONTINUE));
		args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmUpdateFontSizes));
		dialog.show(this.getFragmentManager(), "confirmUpdateFontSizes");
	}

	/**
	 * Rewrites the lyrics, chords and notes font sizes of every song record. Each size is read as
	 * its leading number, converted by doubleDpToPxExact and stored back as text. The stored value
	 * is the input each time, so each run converts the already converted numbers again.
	 */
	public final void applyFontSizeUpdates() {
		// Iterates over the keys of the songs table and then fetches each record separately by id.
		for (String songId : App.Companion.getInstance().getDatabase().getTableData(BandDataStore.TableName.songs).keySet()) {
			HashMap defaultMap;
			defaultMap = (HashMap) App.Companion.getInstance().getDatabase().getRecord(BandDataStore.TableName.songs, songId);
			// A key with no record is skipped instead of failing the whole pass.
			if (defaultMap == null) {
				continue;
			}

			String lyricsSize = (String) defaultMap.get("lyricsFontSize");
			String chordsSize = (String) defaultMap.get("chordsFontSize");
			String notesSize = (String) defaultMap.get("notesFontSize");

			// A missing or empty size is left untouched; only non-empty fields are converted and
			// written.
			if (!(lyricsSize == null || lyricsSize.length() == 0)) {
				// %f with Locale.US always writes a dot and six decimals, so a converted value of
				// 24.5 is stored as "24.500000" whatever the device locale is.
				String newSize = String.format(Locale.US, "%f", LayoutUtilsKt.utils.doubleDpToPxExact(this.getContext(),
						(double) TextHelper.helpers.parseLeadingDouble(lyricsSize)));
				App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.songs, songId, "lyricsFontSize", newSize);
			}

			if (!(chordsSize == null || chordsSize.length() == 0)) {
				String newSize = String.format(Locale.US, "%f", LayoutUtilsKt.utils.doubleDpToPxExact(this.getContext(),
						(double) TextHelper.helpers.parseLeadingDouble(chordsSize)));
				App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.songs, songId, "chordsFontSize", newSize);
			}

			if (!(notesSize == null || notesSize.length() == 0)) {
				String newSize = String.format(Locale.US, "%f", LayoutUtilsKt.utils.doubleDpToPxExact(this.getContext(),
						(double) TextHelper.helpers.parseLeadingDouble(notesSize)));
				App.Companion.getInstance().getDatabase().writeField(BandDataStore.TableName.songs, songId, "notesFontSize", newSize);
			}
		}
	}

	/**
	 * Confirmation only; syncMidiPresets runs from onActivityResult after a result of 1.
	 */
	public final void updateMidiPresets(String cellId) {
		InputDialogFragment dialog = (InputDialogFragment) new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "Update MIDI Presets");
		args.putString("message", "This will update all your MIDI presets to require MIDI devices. Are you sure you wish to continue?");
		args.putString("button1Text", this.getContext().getString(R.string.BUTTON_CONTINUE));
		args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmUpdateMidiPresets));
		dialog.show(this.getFragmentManager(), "confirmUpdateMidiPresets");
	}


	/**
	 * loadData
	 * <p>
	 * Build the utility cells.
	 */
	@Override
	public void loadData() {
		// The first section carries only the warning footer; a second "spacing" section follows
		// before any cells are added.
		SectionData section = (SectionData) new SectionData("");
		section.setFooter(this.getContext().getString(R.string.UTILITIES_WARNING));
		this.addSection(section);
		this.addSection(new SectionData("spacing"));

		// Every cell below is added at the section index read after both sections exist, so all
		// cells go to the same section, in the order written here.
		ListItem item = (ListItem) new ListItem("loadDefaultLayouts");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle(this.getContext().getString(R.string.LOAD_DEFAULT_LAYOUTS));
		item.setAction(new LoadDefaultLayoutsAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("renameDefaultLayouts");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle("Rename Default Layouts");
		item.setAction(new RenameDefaultLayoutsAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("rebuildSongUsage");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle("Rebuild Song Usage Cache");
		item.setAction(new RebuildSongUsageAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("updateFontSizes");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle("Update Font Sizes");
		item.setAction(new UpdateFontSizesAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("updateMidiPresets");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle("Update MIDI Presets");
		item.setAction(new UpdateMidiPresetsAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("resetSyncId");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle(this.getContext().getString(R.string.RESET_SYNC_ID));
		item.setAction(new ResetSyncIdAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		// From here on, switch cell ids are the same strings as the setting keys. resetEditor
		// reads each switch back by that id, so a new switch needs a matching putSetting there.
		item = (ListItem) new ListItem("usePlainFonts");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Use Plain Fonts");
		item.setChecked(App.Companion.getInstance().getSetting("usePlainFonts"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("allowDiacritics");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Allow Diacritics in PDFs");
		item.setChecked(App.Companion.getInstance().getSetting("allowDiacritics"));
		this.addCell(this.getSectionCount(), item);

		// Built only on Lollipop or later; resetEditor checks the same condition before reading
		// this switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			item = (ListItem) new ListItem("useOldChordPositioning");
			item.setItemType(ListItem.ItemType.switchInput);
			item.setTitle("Use Old Chord Positioning");
			item.setChecked(App.Companion.getInstance().getSetting("useOldChordPositioning"));
			this.addCell(this.getSectionCount(), item);
		}

		// Built only when both the API level and the MIDI system feature allow it. resetEditor
		// repeats this exact test, so it never reads a switch that was not created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				App.Companion.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {

			item = (ListItem) new ListItem("useOldMidiFramework");
			item.setItemType(ListItem.ItemType.switchInput);
			item.setTitle("Use Old MIDI Framework");
			item.setChecked(App.Companion.getInstance().getSetting("useOldMidiFramework"));
			this.addCell(this.getSectionCount(), item);
		}

		item = (ListItem) new ListItem("useOldVolumes");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Use Old Audio Volumes");
		item.setChecked(App.Companion.getInstance().getSetting("useOldVolumes"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("useOldPeerNetworking");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Use Old Peer Networking");
		item.setChecked(App.Companion.getInstance().getSetting("useOldPeerNetworking"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("useOldPrintSystem");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Use Old Print System");
		item.setChecked(App.Companion.getInstance().getSetting("useOldPrintSystem"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("useOldFilePicker");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Use Old File Picker");
		item.setChecked(App.Companion.getInstance().getSetting("useOldFilePicker"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("disableRecordingSpeed");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Disable Recording Speed Control");
		item.setChecked(App.Companion.getInstance().getSetting("disableRecordingSpeed"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("disableAutoComplete");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Disable Auto-Complete");
		item.setChecked(App.Companion.getInstance().getSetting("disableAutoComplete"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("disableTextFormatting");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Disable Text Formatting");
		item.setChecked(App.Companion.getInstance().getSetting("disableTextFormatting"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("concurrentDownloads");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Allow Concurrent Downloads");
		item.setChecked(App.Companion.getInstance().getSetting("concurrentDownloads"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("filterDuplicateKeys");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Filter Duplicate Key Messages");
		item.setChecked(App.Companion.getInstance().getSetting("filterDuplicateKeys"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("logRawMidiInput");
		item.setItemType(ListItem.ItemType.switchInput);
		item.setTitle("Log Raw MIDI Input");
		item.setChecked(App.Companion.getInstance().getSetting("logRawMidiInput"));
		this.addCell(this.getSectionCount(), item);

		item = (ListItem) new ListItem("sendSystemLog");
		item.setItemType(ListItem.ItemType.navigation);
		item.setTitle("Send System Log");
		item.setAction(new SendSystemLogAction(this));
		item.setEnabled(true);
		this.addCell(this.getSectionCount(), item);

		// The database import cell exists only while a debugger is attached.
		if (Debug.isDebuggerConnected()) {
			item = (ListItem) new ListItem("importDb");
			item.setItemType(ListItem.ItemType.navigation);
			item.setTitle(this.getContext().getString(R.string.IMPORT_DATABASE));
			item.setAction(new ImportDbAction(this));
			item.setEnabled(true);
			this.addCell(this.getSectionCount(), item);
		}
	}


	/**
	 * onCreateOptionsMenu
	 * <p>
	 * Do when the app bar is first created.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The shared popup menu is inflated, then save and cancel are hidden, leaving done as the
		// exit path handled in onOptionsItemSelected.
		inflater.inflate(R.menu.popup, menu);
		super.onCreateOptionsMenu(menu, inflater);
		menu.findItem(R.id.save_button).setVisible(false);
		menu.findItem(R.id.cancel_button).setVisible(false);
	}


	/**
	 * onMenuItemSelected
	 * <p>
	 * Do when an app bar menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done_button) {
			// Done saves through saveAndClose; every other item is left to the superclass.
			this.saveAndClose();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * resetEditor
	 * <p>
	 * Save the switch settings and apply font, MIDI and networking changes.
	 */
	@Override
	public boolean resetEditor() {
		// With no field change since the last save there is nothing to write, and the editor still
		// reports success.
		if (!this.getSaveNeeded()) {
			return true;
		}
		// oldSetting holds the switch on screen and newSetting the value still stored. They are
		// compared here, before putSetting below overwrites the stored value, otherwise no change
		// could be detected.
		boolean oldSetting = this.isSwitchChecked("usePlainFonts");
		boolean newSetting = TextHelper.helpers.isTruthy(App.Companion.getInstance().getSetting("usePlainFonts"));
		boolean fontsChanged = (oldSetting != newSetting) ? true : false;

		// Stays false where the MIDI switch is not built, so MIDI is never restarted on such
		// devices.
		boolean midiChanged = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				App.Companion.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
			oldSetting = this.isSwitchChecked("useOldMidiFramework");
			newSetting = TextHelper.helpers.isTruthy(App.Companion.getInstance().getSetting("useOldMidiFramework"));
			midiChanged = (oldSetting != newSetting) ? true : false;
		}

		boolean networkChanged = false;
		oldSetting = this.isSwitchChecked("useOldPeerNetworking");
		newSetting = TextHelper.helpers.isTruthy(App.Companion.getInstance().getSetting("useOldPeerNetworking"));
		networkChanged = (oldSetting != newSetting) ? true : false;

		// Each switch is stored through getSwitchString under its own cell id.
		App.Companion.getInstance().putSetting("usePlainFonts", this.getSwitchString("usePlainFonts"));
		App.Companion.getInstance().putSetting("allowDiacritics", this.getSwitchString("allowDiacritics"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			App.Companion.getInstance().putSetting("useOldChordPositioning", this.getSwitchString("useOldChordPositioning"));
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				App.Companion.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
			App.Companion.getInstance().putSetting("useOldMidiFramework", this.getSwitchString("useOldMidiFramework"));
		}

		App.Companion.getInstance().putSetting("useOldVolumes", this.getSwitchString("useOldVolumes"));
		App.Companion.getInstance().putSetting("useOldPeerNetworking", this.getSwitchString("useOldPeerNetworking"));
		App.Companion.getInstance().putSetting("useOldPrintSystem", this.getSwitchString("useOldPrintSystem"));
		App.Companion.getInstance().putSetting("useOldFilePicker", this.getSwitchString("useOldFilePicker"));

		App.Companion.getInstance().putSetting("disableRecordingSpeed", this.getSwitchString("disableRecordingSpeed"));
		App.Companion.getInstance().putSetting("disableAutoComplete", this.getSwitchString("disableAutoComplete"));
		App.Companion.getInstance().putSetting("disableTextFormatting", this.getSwitchString("disableTextFormatting"));
		App.Companion.getInstance().putSetting("concurrentDownloads", this.getSwitchString("concurrentDownloads"));

		App.Companion.getInstance().putSetting("filterDuplicateKeys", this.getSwitchString("filterDuplicateKeys"));
		App.Companion.getInstance().putSetting("logRawMidiInput", this.getSwitchString("logRawMidiInput"));

		// All settings are committed together before the base editor resets, and only afterwards
		// are the follow-up restarts run.
		App.Companion.getInstance().commitEdits();
		super.resetEditor();

		if (fontsChanged) {
			// Reapplies fonts over the main view only when the plain-font switch differs from the
			// stored value.
			App.Companion.getInstance().applyAppFonts(App.Companion.getInstance().getMainView());
		}

		if (midiChanged) {
			// MIDI is stopped before it is started again so that the newly stored framework choice
			// takes effect.
			App.Companion.getInstance().stopMidi();
			App.Companion.getInstance().startMidi();
		}

		if (networkChanged) {
			App.Companion.getInstance().getDeviceLinker().restartNetworking();
		}

		return true;
	}


	/**
	 * completePicking
	 * <p>
	 * Set up the table, the title and the tool bars.
	 */
	@Override
	public void completePicking() {
		// Base setup runs first; the toolbar, title and toolbar visibility are then overridden for
		// this screen.
		super.completePicking();
		this.setupToolbar(true, false);
		this.setPickerTitle(this.getContext().getString(R.string.UTILITIES));
		this.hideToolbars();
	}


	/**
	 * onFieldChanged
	 * <p>
	 * Do when a field is changed.
	 */
	@Override
	public void onFieldChanged(Object sender) {
		// Marks the editor dirty so that resetEditor does its work, and refreshes the buttons to
		// match.
		this.setSaveNeeded(true);
		this.updateButtons();
	}


	/**
	 * onActivityResult
	 * <p>
	 * Do when the popup dialog is returned.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Each branch needs both a matching request code and result code 1. A matching code with
		// any other result falls through the remaining tests to the superclass.
		if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmLoadDefaultLayouts) && resultCode == 1) {
			App.Companion.getInstance().createDefaultLayouts();
		} else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmRenameDefaultLayouts) && resultCode == 1) {
			App.Companion.getInstance().updateLayoutNames();
		} else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmUpdateFontSizes) && resultCode == 1) {
			applyFontSizeUpdates();
		} else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmUpdateMidiPresets) && resultCode == 1) {
			App.Companion.getInstance().syncMidiPresets();
		} else if (requestCode == LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmImportDatabase) && resultCode == 1) {
			// Request code confirmImportDatabase is set by importDb's dialog; on confirmation the
			// account database file is replaced.
			restoreDatabase();
		} else {
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}

	/**
	 * Asks for read access to external storage first; when requestPermissionIfNeeded returns false
	 * the method returns and no confirmation is shown.
	 */
	public final void importDb(String cellId) {
		ALActivity activity = this.getActivity();
		if (!activity.requestPermissionIfNeeded(Manifest.permission.READ_EXTERNAL_STORAGE,
				LayoutUtilsKt.utils.toUnsignedShort(R.id.permissionsWriteFiles))) {
			return;
		}
		InputDialogFragment dialog = (InputDialogFragment) new InputDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", "");
		args.putString("message", this.getContext().getString(R.string.CONFIRM_IMPORT_DATABASE));
		args.putString("button1Text", this.getContext().getString(R.string.BUTTON_IMPORT));
		args.putString("button2Text", this.getContext().getString(R.string.BUTTON_CANCEL));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, LayoutUtilsKt.utils.toUnsignedShort(R.id.confirmImportDatabase));
		dialog.show(this.getFragmentManager(), "confirmImportDatabase");
	}

	/**
	 * Replaces the current account's database file with a copy read from the Documents folder on
	 * external storage, then switches to the same account again. It does nothing when there is no
	 * account id.
	 */
	public final void restoreDatabase() {
		final String dbPath = Environment.getExternalStorageDirectory().toString()
				+ File.separator + "/Documents/db.txt";
		final String accountId;
		if ((accountId = App.Companion.getInstance().getAccountId()) == null) return;
		final String path;
		if (!(new File(path = App.Companion.getInstance().getDatabase().getFilePath(accountId))).exists()) {

		} else {
			// An existing file at the target path is deleted before the copy.
			new File(path).delete();
		}
		App.Companion.getInstance().copyFile(dbPath, path);
		// Switching to the same account id is the last step, after the copy has finished.
		App.Companion.getInstance().switchAccount(accountId, false, null);
	}
}
