package app.screens

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import app.base.InputDialogFragment
import app.table.ItemEditFragment
import app.table.TableField
import app.util.HistoryItem
import app.util.PeerLinker
import app.util.SyncManager
import app.util.TextHelper
import app.util.Utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore.TableName
import com.lanritor.bandhelper.helpers.ConnectionState
import com.lanritor.bandhelper.helpers.RemoteFeature

class SettingsFragment: ItemEditFragment(), SyncManager.SyncListener, PeerLinker.LinkingListener  {

	lateinit var section:String;
	lateinit var sectionName:String;
	// polling runnable posted while a sync is running
	var pendingSync : Runnable? = null;
	
	// sendMidiOrder setting read when the audio/midi section is shown
	private var midiPresetOrder:String = "";
	
	fun updateAutoDownloadState() {
		// Both download fields follow autoSync; their values are kept when disabled.
		if (getBoolValue("autoSync")) {
			findFieldView("autoDownload")?.isEnabled = true;
			findFieldView("autoDownloadSizeLimit")?.isEnabled = true;
		}
		else {
			findFieldView("autoDownload")?.isEnabled = false;
			findFieldView("autoDownloadSizeLimit")?.isEnabled = false;
		}
	}

	fun updatePersonalChordsState() {
		// In read-only mode neither the value nor the enabled state is changed.
		if (isReadOnly()) return;

		// lock the field below if the flag above is set
		if (getBoolValue("personalSyncChords")) {
			setBoolValue("personalSyncChordsFontSize", true);
			findFieldView("personalSyncChordsFontSize")?.isEnabled = false;
		}
		else {
			findFieldView("personalSyncChordsFontSize")?.isEnabled = true;
		}
	}

	fun updatePersonalLyricsState() {
		if (isReadOnly()) return;

		// lock the field below if the flag above is set
		if (getBoolValue("personalSyncLyrics")) {
			setBoolValue("personalSyncLyricsFontSize", true);
			findFieldView("personalSyncLyricsFontSize")?.isEnabled = false;
		}
		else {
			findFieldView("personalSyncLyricsFontSize")?.isEnabled = true;
		}
	}

	fun updatePersonalNotesState() {
		if (isReadOnly()) return;

		// lock the field below if the flag above is set
		if (getBoolValue("personalSyncNotes")) {
			setBoolValue("personalSyncNotesFontSize", true);
			findFieldView("personalSyncNotesFontSize")?.isEnabled = false;
		}
		else {
			findFieldView("personalSyncNotesFontSize")?.isEnabled = true;
		}
	}

	override fun deleteItem() {
		// The account is deleted before text sizes are reapplied and a sync is started in the
		// background.
		deleteAccount();
		App.instance.applyTextSizes(tableView as ViewGroup?);
		App.instance.runInBackground({ startSync(this); });
	}

	fun updateTempoAutoMuteMidi() {
		// select auto mute midi if auto muting and auto stop bars is not none
		
		if (Build.VERSION.SDK_INT >= 23) {
			// Check if MIDI is supported and the old framework is not being forced
			if (App.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)
					&& !TextHelper.isTruthy(App.instance.getSetting("useOldMidiFramework"))) {
				// Start MIDI is offered only when auto mute is on and auto stop bars is not 0;
				// otherwise it is cleared as well as disabled so a stale true value is not kept.
				if (getBoolValue("tempoAutoMute")
						&& getIntValue("tempoAutoStopBars") != 0) {
					findFieldView("tempoAutoMuteStartMidi")?.isEnabled = true;
				}
				else {
					setBoolValue("tempoAutoMuteStartMidi", false);
					findFieldView("tempoAutoMuteStartMidi")?.isEnabled = false;
				}
			}
		}
	}

	override fun onDeleteClicked() {
		val info = InputDialogFragment();
		val args = Bundle();
		args.putString("title", context.getString(R.string.DELETE_ACCOUNT));
		args.putString("message", context.getString(R.string.CONFIRM_DELETE_ACCOUNT));
		args.putString("button1Text", context.getString(R.string.BUTTON_DELETE));
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL));
		
		info.arguments = args;
		
		info.setTargetFragment(this, Utils.toUnsignedShort(R.id.confirmDelete));
		info.show(parentFragmentManager, "confirmDelete")
	}
	
	public  fun midiPresetNames(value:String):String {
		val temp = ArrayList<String>();
		var tempId = "";
		
		// Each comma-separated id is looked up for its name, so "3,7" gives the two preset names
		// joined by ", " in the same order.
		for (id in TextHelper.split(value, ",")) {
			tempId = id;
			temp.add(App.instance.database.getRecordField(TableName.midiPresetContentsLabels, tempId, "name"));
		}

		return TextHelper.join2(temp, ", ");
	}
	
	public  fun triggersForAction(action:String):String {
		val temp = ArrayList<String>();
		var tempId = "";
		var tempName = "";
		var tempKey = "";
		var tempActions = "";
		
		// A trigger is listed when its key setting holds a comma list that includes the action; an
		// empty setting is skipped before splitting.
		for (id in App.instance.database.getTableData(TableName.remoteControlTriggers).keys) {
			tempId = id;

			tempName = App.instance.database.getRecordField(TableName.remoteControlTriggers, tempId, "name");
			tempKey = App.instance.database.getRecordField(TableName.remoteControlTriggers, tempId, "key");
			tempActions = App.instance.getSetting(tempKey);
			
			if (tempActions != "" && TextHelper.split(tempActions, ",").contains(action)) {
				temp.add(tempName);
			}
		}
		
		return TextHelper.join2(temp, ", ");
	}

	fun showDirectoryPicker(key:String) {
		val picker = FileBrowserFragment();
		
		picker.setWindowTitle(R.string.SELECT_DIRECTORY);
		picker.setDirectoriesOnly(true);
		picker.setPickedDirectory(getFieldValue("fileDownloadDirectory"));
		picker.setCurrentPath(picker.getPickedDirectory());
		
		App.instance.openPopup(this, picker, R.id.popupSizeSmall, Utils.toUnsignedShort(R.id.directoryPicker));
	}
	
	fun showRollbackPicker() {
		val picker = RollbackFragment();
		picker.bindListView(this);
		picker.setMultipleSelect(true);
		picker.setRestoring(false);
		App.instance.openPopup(this, picker, R.id.popupSizeSmall, Utils.toUnsignedShort(R.id.rollbackPicker));
	}
	
	fun showScreenDisplay() {
		val picker = PhotoPreviewFragment();
		
		App.instance.openPopup(this, picker, R.id.popupSizeFullScreen, Utils.toUnsignedShort(R.id.screenDisplay));
	}
	
	fun handleBackPress() {
		// While a sync is running the editor is reset and redrawn instead of cancelling the poll;
		// only an idle sync state cancels polling.
		if (App.instance.sync.syncState != ConnectionState.idle) {
			resetEditor();
			reloadTable(true);
		}
		else {
			cancelPendingSync();
		}
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent) {

		// Result codes are matched against the same Utils.toUnsignedShort(R.id...) value passed to
		// setTargetFragment or openPopup, so both sides must use that conversion or no branch will
		// match; only resultCode 1 counts as confirmation.
		if (requestCode == Utils.toUnsignedShort(R.id.midiPresetContents) && resultCode == 1) {
			saveMidiOrder(resultData.getStringArrayListExtra("midiPresetContents"));
		}
		else if (requestCode == Utils.toUnsignedShort(R.id.remoteControlAction) && resultCode == 1) {
			resultData.getStringExtra("action")?.let { saveRemoteAction(it) };
		}
		else if (requestCode == Utils.toUnsignedShort(R.id.rollbackPicker) && resultCode == 1) {
			onRollbacksPicked(resultData.getSerializableExtra("rollbacksPicked") as ArrayList<HistoryItem>);
		}
		else if (requestCode == Utils.toUnsignedShort(R.id.directoryPicker) && resultCode == 1) {
			resultData.getStringExtra("directoryPicked")?.let { onDirectoryPicked(it) };
		}
		else if (requestCode == Utils.toUnsignedShort(R.id.confirmResetLocalData) && resultCode == 1) {
			resetSyncState();
		}
		else if (requestCode == Utils.toUnsignedShort(R.id.confirmRemoveDownloadedFiles) && resultCode == 1) {
			onRemoveDownloadedFilesConfirmed();
		}
		else {
			super.onActivityResult(requestCode, resultCode, resultData);
		}
	}
	
	fun onRemoveDownloadedFilesConfirmed() {
		App.instance.sync.cancelSync();
		// Pending download requests are replaced with an empty JSON list after cancelling any
		// sync, then committed before the backup starts.
		App.instance.putSetting("fileDownloadRequests", "[]");
		App.instance.commitEdits();

		App.instance.applyTextSizes(findFieldRow("removeDownloadedFiles")?.findViewById<View>(R.id.field_wrapper) as ViewGroup);
		App.instance.runInBackground({ startBackup(this); });
	}

	override fun completePicking() {
		// Picking is not completed while unsaved edits exist, so button visibility and MIDI
		// startup wait until the edits are saved.
		if (saveNeeded) return;

		super.completePicking();

		if (newItem) setRevertVisible(true);

		// decide what buttons are visible
		if (newItem) {
			menuButton?.setVisibility(View.GONE)
		}
		else if (section == "general") {
			menuButton?.setVisibility(View.VISIBLE)
			doneButton?.setVisibility(View.VISIBLE)
			deleteButton?.setVisibility(View.GONE);
		}
		else {
			menuButton?.setVisibility(View.GONE)
			doneButton?.setVisibility(View.VISIBLE)
			deleteButton?.setVisibility(View.GONE);
		}

		if (section == "audio_midi") {
			midiPresetOrder = App.instance.getSetting("sendMidiOrder");
		}
		
		// MIDI is started for both the tempo and remote control sections, but only remote control
		// also calls initMidi.
		if (section == "tempo_pitch" || section == "remoteControl") {
			App.instance.startMidi();
		}
		if (section == "remoteControl") {
			App.instance.initMidi();
		}

		reloadTable(true);

		onPickerHidden();
		
		// Scheduling runs last so the table is already reloaded before any polling starts.
		schedulePendingSync();
	}
	
	// while the sync section is shown and a sync is running, start polling it
	fun schedulePendingSync() {
		
		// Polling only makes sense while the sync section is on screen; with no view there is
		// nothing to refresh.
		if (section == "sync" && view != null) {
			if (App.instance.sync.syncState != ConnectionState.idle) {
				// The null check keeps a second runnable from being posted when completePicking
				// and resetSyncState both schedule, so at most one poll is queued at a time.
				if (pendingSync == null) { 
					resetEditor();
					reloadTable(true);
					
					// retryRefresh is given 500, so each refresh is requested with that delay
					// while the sync state is not idle.
					val runnable = Runnable { retryRefresh(500); };
					pendingSync = runnable;
					
					App.instance.timerHandler.post(runnable);
				}
			}
		}
	}
	
	fun cancelPendingSync() {
		
		if (section == "sync" && view != null) {
			// The field is copied to a local so the null check and removeCallbacks act on the same
			// runnable.
			val pending = pendingSync;
			if (pending != null) {
				App.instance.timerHandler.removeCallbacks(pending);
				pendingSync = null;
			}		
			resetEditor();
			reloadTable(true);
		}
	}

	fun resetSyncState() {
		App.instance.sync.resetSync(this);
		
		schedulePendingSync()
	}
	
	fun showResetLocalDataDialog(key:String) {
		val info = InputDialogFragment();
		val args = Bundle();
		args.putString("title", context.getString(R.string.RESET_LOCAL_DATA));
		args.putString("message", context.getString(R.string.CONFIRM_RESET_LOCAL_DATA));
		args.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE));
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL));
		
		info.arguments = args;
		
		info.setTargetFragment(this, Utils.toUnsignedShort(R.id.confirmResetLocalData));
		info.show(parentFragmentManager, "confirmResetLocalData")
	}
	
	fun showRemoveDownloadedFilesDialog(key:String) {
		val info = InputDialogFragment();
		val args = Bundle();
		args.putString("title", context.getString(R.string.REMOVE_DOWNLOADED_FILES));
		args.putString("message", String.format(context.getString(R.string.CONFIRM_REMOVE_DOWNLOADED_FILES), context.getString(R.string.DOWNLOAD_MISSING_FILES)));
		args.putString("button1Text", context.getString(R.string.BUTTON_REMOVE));
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL));
		
		info.arguments = args;
		
		info.setTargetFragment(this, Utils.toUnsignedShort(R.id.confirmRemoveDownloadedFiles));
		info.show(parentFragmentManager, "confirmRemoveDownloadedFiles")
	}
	
	fun onRollbackRequested(key:String) {
		showRollbackPicker();
	}
	
	fun startRemoteControl(key:String) {
		App.instance.deviceLinker.requestConnection(this, RemoteFeature.remoteControl);
	}
	
	fun startScreenSharing(key:String) {
		App.instance.deviceLinker.requestConnection(this, RemoteFeature.screenSharing);
	}
	
	override fun onSharingRequested(feature:RemoteFeature?) {
		
		if (feature == RemoteFeature.screenSharing) {
			showScreenDisplay();
		}
		else if (feature == RemoteFeature.remoteControl) {
			// update button to offer to stop
			setFieldProperty("remoteFollow", TableField::label, getString(R.string.FOLLOW_REMOTE_STOP));
			// The button action is swapped along with its label, so the next tap stops following
			// instead of connecting again.
			setFieldProperty("remoteFollow", TableField::action, ::startFollowRemote);
		}
		
		// refresh table
		reloadTable(false);
	}
	
	fun startFollowRemote(key:String) {
		App.instance.deviceLinker.stopRemoteFollow();

		// update button
		setFieldProperty("remoteFollow", TableField::label, getString(R.string.FOLLOW_REMOTE));
		setFieldProperty("remoteFollow", TableField::action, ::startRemoteControl);
		
		// refresh table
		reloadTable(false);
	}
	
	fun onRollbacksPicked(rollbacksPicked:ArrayList<HistoryItem>?) {
		
		if (rollbacksPicked != null && rollbacksPicked.size != 0) {
			// An empty or null selection applies no rollbacks.
			App.instance.sync.applyRollbacks(App.instance.accountId, rollbacksPicked, this);
		}
	}
	
	override fun onSyncFinished() {
		App.instance.resetProgress();
	}
	
	override fun onSyncStarted() {

		App.instance.applyTextSizes(tableView as ViewGroup?);
	}
	
	override fun onPreferenceChanged(sender:Any) {
		
		// Any change marks the editor dirty, which also makes completePicking return early until
		// saved.
		saveNeeded = true;
		
		// make sure appropriate buttons are showing
		updateButtons();

		// The sender is a field name string or a field view; anything else gives an empty name and
		// matches none of the checks below.
		val fieldName = if (sender is String) sender else if (sender is View) getFieldName(sender) else "";
		
		if (fieldName == "colorTheme") {
			// update invertPDFColors flag
			setBoolValue("invertPDFColors", (TextHelper.parseLeadingInt(getSelectedValue("colorTheme")) == ColorTheme.dark.ordinal));
		}

		// The warning is shown only with old chord positioning and a lyrics font whose leading
		// number is below 3; request code 0 means no result is handled for it.
		if (fieldName == "lyricsFont" && TextHelper.isTruthy(App.instance.getSetting("useOldChordPositioning")) && TextHelper.parseLeadingInt(getMenuValue("lyricsFont")) < 3) {
			
			// show warning to user
			val info = InputDialogFragment();
			val args = Bundle();
			args.putString("title", "");
			args.putString("message", context.getString(R.string.LYRICS_FONT_NOTE));
			args.putString("button1Text", context.getString(R.string.BUTTON_OK));
		
			info.arguments = args;
		
			info.setTargetFragment(this, 0);
			info.show(parentFragmentManager, "lyricsFontNote")
		}

		if (fieldName == "tempoAutoMute" || fieldName == "tempoAutoStopBars") {
			updateTempoAutoMuteMidi();
		}

		if (fieldName == "autoSync") {
			updateAutoDownloadState();
		}

		if (fieldName == "personalSyncLyrics") {
			updatePersonalLyricsState();
		}

		if (fieldName == "personalSyncChords") {
			updatePersonalChordsState();
		}

		if (fieldName == "personalSyncNotes") {
			updatePersonalNotesState();
		}
		
		// The device linker hook runs only when the field was switched on and the stored setting
		// is already truthy.
		if (fieldName == "screenBroadcast" && getBoolValue("screenBroadcast")) {
		
			if (TextHelper.isTruthy(App.instance.getSetting("screenBroadcast"))) {
				App.instance.deviceLinker.onResumeHook();
			}
		}
		
		if (fieldName == "remoteBroadcast" && getBoolValue("remoteBroadcast")) {
		
			if (TextHelper.isTruthy(App.instance.getSetting("remoteBroadcast"))) {
				App.instance.deviceLinker.onPauseHook();
			}
		}
	}

}
