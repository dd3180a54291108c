package app.util

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.screens.MainScreen
import app.screens.SongEditor
import app.table.TableFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.TempoButton
import com.lanritor.bandhelper.helpers.BandDataStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.roundToInt

class TempoPlayer(val fragment: ImportPickerFragment) {
	private val context = fragment.requireContext()
	private var beatsPerBar = 0
	private var clicksPerBeat = 0.0
	var clickInterval = 0.0
		private set
	private var stopTime:Long = 0
	// Saved on Android 4.1 (API 16) or later.
	private var savedDrawable:StateListDrawable? = null
	private var running = false
	private var task:ClickTask? = null
	var button:TempoButton? = null
	var bpm = 0.0
	var stopDuration = 0
	var volume = 1f
		set(value) {
			field = value
			applyVolumes(value)
		}
	/**toggled when muting occurs */
	private var muted = false
	/**true once the start-up MIDI has been sent */
	private var midiStarted = false
	/**true if the new MIDI framework should be used */
	private var useNewMidi = false
	/**MIDI port for the new MIDI framework */
	private var midiPort = ""
	/**true if the device should send tempo messages to the BeatBuddy(s) */
	private var sendBeatBuddy = false
	/**true if the device should send messages only when a new song is selected */
	private var beatBuddyOnSongSelection = false
	/**the 0-indexed MIDI channel for BeatBuddy messages */
	private var beatBuddyChannel = 0
	/**true if the device should send the custom MIDI code */
	private var sendCustomMidi = false
	/**parsed from the custom MIDI code; values are numeric MIDI codes */
	private var customMidiCodes = ArrayList<Int>()
	/**the pending auto-stop; set in start(), removed in stop() */
	var stopRunnable:Runnable? = null
	// Parameters that control the click sound.
	/**the number of beat buffers scheduled since the start */
	private var beatCount = 0
	private var clickCount = 0
	/**how long a visual click stays on, in seconds */
	var latency = 0.0
		private set
	private var clickVolume = 0f
	private var downbeatVolume = 0f
	private var subdivisionVolume = 0f
	private var clickPan = 0f
	private var downbeatPan = 0f
	private var subdivisionPan = 0f
	/**used to either produce or play the click sound */
	var clickTrack:AudioTrack? = null
		private set
	/**used to either produce or play the click sound */
	var downbeatTrack:AudioTrack? = null
		private set
	/**used to either produce or play the click sound */
	var subdivisionTrack:AudioTrack? = null
		private set
	/**contains the regular **beat** PCM data that populates the AudioTrack */
	private var clickData = byteArrayOf()
	/**contains the **downbeat** PCM that populates the AudioTrack */
	private var downbeatData = byteArrayOf()
	/**contains the **subdivision** PCM that populates the AudioTrack */
	private var subdivisionData = byteArrayOf()
	/**the **beat** PCM buffer */
	var clickBuffer = byteArrayOf()
		private set
	/**the **downbeat** PCM buffer */
	var downbeatBuffer = byteArrayOf()
		private set
	/**the **subdivision** PCM buffer */
	var subdivisionBuffer = byteArrayOf()
		private set
	/**silence written in place of the click on downbeats */
	private var silenceBuffer = byteArrayOf()
	/**e.g., "4/4" */
	var timeSignature = ""
	/**the identifier, corresponding to a tempoSubdivisions record, for the playback subdivision setting */
	var subdivision = ""
	private var noDownbeat = false
	
	inner class ClickTask : AsyncTask<Void, Boolean, Void>() {
		/**
		 * Waits for the specified number of milliseconds, yielding with Thread.sleep(0). Stops early if interrupted.
		 *
		 * @param ms The number of milliseconds to wait.
		 */
		@Suppress("OverrideOnly")
		private fun sleepMillis(ms:Long) {
			try {
				val end = System.currentTimeMillis() + ms
				// Busy-waits against the wall clock instead of one long sleep, so the wait ends at
				// the target time and is not stretched by sleep granularity.
				while (System.currentTimeMillis() < end) {
					Thread.sleep(0)
				}
			}
			catch (e:InterruptedException) { }
			catch (e:IllegalArgumentException) { }
		}
		
		override fun doInBackground(vararg voids:Void):Void? {
			running = true
			// Whole milliseconds per click; at 120 BPM with two clicks per beat, clickInterval is
			// 0.25 s, so 250.
			val intervalMillis = (clickInterval * 1000).roundToInt().toLong()
			val onMillis = (latency * 1000).toLong()
			// The visual click stays on for onMillis and off for the rest of the interval, so each
			// on/off pair lasts one click interval; with latency 0.08 and 250 ms that is 80 on,
			// 170 off.
			val offMillis = intervalMillis - onMillis
			// The loop ends when stop() clears running; cancel(true) interrupts the sleep so that
			// sleepMillis returns early.
			while (running) {
				// This is called directly on the background thread rather than through
				// publishProgress, so the work is posted to timerHandler to run tick() and
				// resetBackground() off this thread.
				onProgressUpdate(true)
				sleepMillis(onMillis)
				onProgressUpdate(false)
				sleepMillis(offMillis)
			}
			return null
		}
		
		/**Posts either the click or the background reset to the timer handler. */
		override fun onProgressUpdate(vararg progress:Boolean?) {
			super.onProgressUpdate(*progress)
			val click = progress[0]
			App.instance.timerHandler.post { if (click == true) { tick() } else { resetBackground() } }
		}
	}
	
	init {
		useNewMidi = TextHelper.isTruthy(App.instance.getSetting("tempoSendMidi")) &&
					 !TextHelper.isTruthy(App.instance.getSetting("useOldMidiFramework"))
		midiPort = App.instance.getSetting("tempoSendMidiPort")
		sendBeatBuddy = TextHelper.isTruthy(App.instance.getSetting("tempoSendBeatBuddy"))
		beatBuddyOnSongSelection = TextHelper.isTruthy(App.instance.getSetting("tempoSendBeatBuddyOnSongSelection"))
		beatBuddyChannel =
			(TextHelper.parseLeadingInt(App.instance.getSetting("tempoSendBeatBuddyChannel")) - 1).coerceAtLeast(0)
		sendCustomMidi = TextHelper.isTruthy(App.instance.getSetting("tempoSendCustomMidi"))
		clickVolume = TextHelper.parseLeadingFloat(App.instance.getSetting("tempoClickVolume"))
		downbeatVolume = TextHelper.parseLeadingFloat(App.instance.getSetting("tempoDownbeatVolume"))
		subdivisionVolume = TextHelper.parseLeadingFloat(App.instance.getSetting("tempoSubdivisionVolume"))
		clickPan = TextHelper.parseLeadingFloat(App.instance.getSetting("tempoClickPan"))
		downbeatPan = TextHelper.parseLeadingFloat(App.instance.getSetting("tempoDownbeatPan"))
		subdivisionPan = TextHelper.parseLeadingFloat(App.instance.getSetting("tempoSubdivisionPan"))
		if (!TextHelper.isTruthy(App.instance.getSetting("useOldVolumes"))) {
			clickVolume = App.instance.toLinearVolume(clickVolume.toDouble(), 1f, 1f)
			downbeatVolume = App.instance.toLinearVolume(downbeatVolume.toDouble(), 1f, 1f)
			subdivisionVolume = App.instance.toLinearVolume(subdivisionVolume.toDouble(), 1f, 1f)
		}
		if (sendCustomMidi) {
			val code = App.instance.getSetting("tempoSendCustomMidiCode")
			if (code != "") {
				val customMidiCode = code.uppercase()
					.replace(Regex("""(?s)\s+"""), " ")
					.trim { it <= ' ' }
				for (customMidiCodeItem in TextHelper.split(customMidiCode, " ")) {
					// Validate the hex string.
					if (customMidiCodeItem.replaceFirst(Regex("""[0-9A-F]{2}"""), "") == "") {
						customMidiCodes.add(customMidiCodeItem.toInt(16))
					}
					// In the event of a bad MIDI code, show an error and clear the array so that no MIDI will be sent.
					else {
						val d = InputDialogFragment()
						val args = Bundle()
						args.putString("title", "")
						args.putString("message",
						               String.format(fragment.getString(R.string.ERROR_INVALID_MIDI), customMidiCodeItem))
						args.putString("button1Text", fragment.getString(R.string.BUTTON_OK))
						d.arguments = args
						d.setTargetFragment(App.instance.navigationController, 0)
						d.show(App.instance.navigationController.fragmentManager, "errorInvalidMIDI")
						// One bad item discards all codes, so a partial message is never sent.
						customMidiCodes.clear()
						break
					}
				}
			}
		}
		// Load the click sound.
		val filename = App.instance.getSetting("tempoClickSound")
		if (!filename.isNullOrEmpty()) {
			// Get the **regular** sound filename.
			val filename1 = App.instance.database.getRecordField(BandDataStore.TableName.clickSounds, filename, "filename")
			// Load the RAW audio file.
			val resId = ViewUtils.getResourceId(context, "click_$filename1", "raw")
			clickTrack = AudioTrack(
				AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100,
				AudioTrack.MODE_STREAM)
			loadSound(clickTrack, resId)
			subdivisionTrack = AudioTrack(
				AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100,
				AudioTrack.MODE_STREAM)
			loadSound(subdivisionTrack, resId)
			// Get the **downbeat** sound filename, if it exists.
			val filename2 = App.instance.getSetting("tempoDownbeatSound")
			if (!filename2.isNullOrEmpty()) {
				val filename3 = App.instance.database.getRecordField(
					BandDataStore.TableName.downbeatSounds, filename2, "filename")
				// Load the RAW audio file.
				val resId2 = ViewUtils.getResourceId(context, "click_$filename3", "raw")
				downbeatTrack = AudioTrack(
					AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100,
					AudioTrack.MODE_STREAM)
				loadSound(downbeatTrack, resId2)
				// The downbeat track is still loaded for "3", but scheduleBuffer keeps writing the
				// normal click on downbeats.
				noDownbeat = (filename2 == "3")
			}
		}
		applyVolumes(volume)
	}
	
	
	fun tick() {
		// Determine whether a click should be played.
		val clickSound = App.instance.getSetting("tempoClickSound")
		var clicking = !clickSound.isNullOrEmpty()
		// The click's position counted in beats. With 3 clicks per beat, click 4 gives 4/3 = 1.33,
		// so beatIndex is 1 and the fraction 0.33 marks a subdivision, which is not audible
		// feedback.
		val beatIndex = Math.floor(clickCount / clicksPerBeat).toInt()
		// The 0.05 tolerance absorbs floating-point error when clicksPerBeat is not a whole
		// number.
		val currentTickShouldBeAudible = clickCount / clicksPerBeat - beatIndex < 0.05
		var downBeat = (currentTickShouldBeAudible && beatIndex % beatsPerBar == 0)
		
		// If the playback should be set to auto-mute after a certain number of bars, then measure the click count.
		val muteAfterMeasures = TextHelper.parseLeadingInt(App.instance.getSetting("tempoAutoStopBars"))
		if (muteAfterMeasures > 0) {
			// The total number of clicks before the auto-stop point; 2 bars of 4/4 with 2 clicks
			// per beat gives 16.
			var clickCountTotal = (muteAfterMeasures * beatsPerBar * clicksPerBeat).roundToInt()
			val currentClick =
				if (clicking) (beatIndex * clicksPerBeat).roundToInt() else (clickCount + 1)
			// Fires when the current click is exactly one beat before the total, so the mute or
			// stop is queued for the start of the next beat.
			if ((!clicking || currentTickShouldBeAudible) && currentClick + clicksPerBeat == clickCountTotal.toDouble()) {
				// The beat immediately in front of the current tick should be muted.
				val muteRunnable = Runnable {
					if (TextHelper.isTruthy(App.instance.getSetting("tempoAutoMute"))) { toggleMute() }
					else { stop(null) }
				}
				App.instance.timerHandler.postDelayed(muteRunnable, (60 / bpm * 1000).toLong() - 100)
			}
			// One click after that point, send the start-up MIDI if it was deferred to the auto-mute.
			if ((if (clicking) clickCount else currentClick) + clicksPerBeat == clickCountTotal + 1.0
				&& TextHelper.isTruthy(App.instance.getSetting("tempoAutoMute"))
				&& TextHelper.isTruthy(App.instance.getSetting("tempoAutoMuteStartMidi"))
			) { startMidi() }
		}
		if (useNewMidi && midiStarted && currentTickShouldBeAudible) {
			if (bpm > 0) {
				// MIDI timing clock runs at 24 pulses per quarter note; this is the gap in
				// nanoseconds. At 120 BPM it is 0.5 s / 24 = 20,833,333 ns.
				val timingClockInterval = ((60 / bpm) / 24 * 1000 * 1000 * 1000).roundToInt().toLong()
				val messages = ArrayList<Int>()
				// Status 248 is the MIDI Timing Clock byte; one beat's 24 pulses are sent as a
				// single batch on the first tick of each beat.
				for (i in 0..23) messages.add(248)
				App.instance.sendMidiData(messages, midiPort, timingClockInterval)
			}
		}
		// Send the MIDI custom code, if requested.
		if (sendCustomMidi && customMidiCodes.size > 0 && midiStarted && bpm > 0) {
			App.instance.sendMidiData(customMidiCodes, midiPort, 0)
		}
		// Counted before the early returns below, so linked devices and inaudible subdivisions
		// still advance the position.
		clickCount++
		// Prevent the visual metronome from running if a device is linked.
		if (App.instance.deviceLinker.isLinked()) { return }
		// Only audible clicks give feedback.
		if (!currentTickShouldBeAudible) { return }
		if (TextHelper.isTruthy(App.instance.getSetting("tempoVibrate"))) {
			(context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
		}
		val button = button
		if (button != null) {
			if (TextHelper.isTruthy(App.instance.getSetting("tempoBackgroundFlash"))
				&& fragment !is SongEditor) {
				if (!button.cellId.isNullOrEmpty()) {
					if (button.fragment is MainScreen) {
						(button.fragment as MainScreen).contentView
							.setBackgroundColor(if (downBeat) App.instance.setIndexOffset
							                    else App.instance.presetCount)
					}
					else if (button.fragment is TableFragment) {
						val cellView = (button.fragment as TableFragment).findCellView(button.cellId)
						if (cellView != null) {
							// Only the first drawable is kept, so later ticks, which have already
							// replaced the background with a color, do not overwrite it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && savedDrawable == null) {
								@Suppress("DEPRECATION")
								savedDrawable = cellView.background as StateListDrawable
							}
							cellView.setBackgroundColor(
								if (downBeat) App.instance.setIndexOffset else App.instance.presetCount)
						}
					}
				}
			}
			else if (downBeat) button.refreshFlashImage()
			else button.refreshFlashImageSecondary()
		}
	}
	
	/**
	 * Starts the click track. If it is already playing or was stopped only moments ago, it is stopped and started
	 * again after a short delay.
	 *
	 * @param control The control that started the click track, or null if none can be associated.
	 */
	fun start(control:Any?) {
		// If the click track is playing or was just stopped, stop it and try again later.
		if (isPlaying() || recentlyStopped()) {
			// Only a playing track is stopped here; a track that was just stopped is left alone
			// and the retry waits until half a second has passed.
			if (isPlaying()) { stop(control) }
			// Try again shortly while the fragment still has a view.
			val thisRunnable:Runnable = Runnable { start(control) }
			// The retry is skipped once the fragment has no view, which ends the retry chain.
			if (fragment.view != null) App.instance.timerHandler.postDelayed(thisRunnable, 500)
			return
		}
		// Prevent the function from executing if the BPM is zero.
		if (bpm == 0.0) return
		// Fixed visual on-time in seconds; it must stay shorter than clickInterval, or offMillis
		// becomes negative.
		latency = .08
		// Ensure that the click track will not start as muted.
		if (muted) toggleMute()
		// Send start-up MIDI now unless it is deferred to the auto-mute.
		if (!TextHelper.isTruthy(App.instance.getSetting("tempoAutoMuteStartMidi"))) { startMidi() }
		else { midiStarted = false }
		// Reset the number of clicks sent.
		beatCount = 0
		clickCount = 0
		// Set some click track variables so that they will be available to the ClickTask object.
		var beatsInBar:Int
		var beatUnit:Int
		if (timeSignature.contains("/")) {
			val splitSignature = TextHelper.split(timeSignature, "/")
			beatsInBar = TextHelper.parseLeadingInt(splitSignature[0])
			beatUnit = TextHelper.parseLeadingInt(splitSignature[1])
		}
		else {
			beatUnit = 0
			beatsInBar = 0
		}
		if (beatsInBar == 0) { beatsInBar = 4 }
		if (beatUnit == 0) { beatUnit = 4 }
		// In an eighth-note time signature divisible by three (e.g., 6/8), play the main clicks triplet-style.
		beatsPerBar = if (beatUnit == 8)
			if (beatsInBar > 3 && beatsInBar % 3 == 0)
			beatsInBar / 3
			else beatsInBar / 2
		else beatsInBar
		// The subdivision only exists if the volume is greater than 0.
		clicksPerBeat = 1.0
		if (subdivisionVolume > 0) {
			// Eighth-note meters choose their own subdivision (3 for 6/8, 2 for 4/8) and ignore
			// the subdivision setting.
			clicksPerBeat =
				if (beatUnit == 8)
				if (beatsInBar > 3 && beatsInBar % 3 == 0)
					3.0
				else 2.0
			// Keep a single click per beat if no subdivision is assigned.
			else if (subdivision.isNullOrEmpty() || subdivision == "0")
				1.0
			// Otherwise, parse the subdivision number from the assigned subdivision.
			else TextHelper.parseLeadingDouble(App.instance.database.getRecordField(
				BandDataStore.TableName.tempoSubdivisions, subdivision, "subdivisionsPerBeat"))
		}
		// Seconds between clicks.
		clickInterval = (60 / bpm) / clicksPerBeat
		// Start the sound if a click sound is set.
		var clicking = !App.instance.getSetting("tempoClickSound").isNullOrEmpty()
		if (clicking) {
			clickTrack?.play()
			subdivisionTrack?.play()
			downbeatTrack?.play()
			// Buffer sizes in bytes: 44100 Hz, two channels, two bytes per sample.
			val subdivisionBufferSize = (clickInterval * 44100 * 2 * 2).roundToInt()
			// One beat long, so 44100 bytes with 2 clicks per beat gives 88200. beatBufferSize is
			// one bar, 4 × 88200 in 4/4.
			val clickBufferSize = (subdivisionBufferSize * clicksPerBeat).roundToInt()
			val beatBufferSize = beatsPerBar * clickBufferSize
			if (clickData.size > 0) {
				// copyOf pads with zeros or truncates, so each buffer holds the sound followed by
				// silence up to exactly its length.
				clickBuffer = clickData.copyOf(clickBufferSize)
				silenceBuffer = ByteArray(clickBufferSize)
			}
			if (downbeatData.size > 0) {
				downbeatBuffer = downbeatData.copyOf(beatBufferSize)
			}
			if (subdivisionData.size > 0) {
				subdivisionBuffer = subdivisionData.copyOf(subdivisionBufferSize)
				val subdivisionSilence = ByteArray(subdivisionBufferSize)
			}
			scheduleBuffer()
			startProducer()
			if (downbeatTrack != null) {
				val thisRunnable:Runnable = Runnable {
					// Writes the buffer over and over until stop() empties it. In stream mode each
					// blocking write paces the loop to real time.
					while (downbeatBuffer.size > 0) { downbeatTrack?.write(downbeatBuffer, 0, downbeatBuffer.size) }
				}
				App.instance.runInBackground(thisRunnable)
			}
			if (clicksPerBeat != 1.0) {
				val thisRunnable:Runnable = Runnable {
					while (subdivisionBuffer.size > 0) {
						subdivisionTrack?.write(subdivisionBuffer, 0, subdivisionBuffer.size)
					}
				}
				App.instance.runInBackground(thisRunnable)
			}
			button?.refreshDefaultImageSecondary()
		}
		else startProducer()
		// If auto-stop is enabled, set a timer to do it.
		var timerStopSec = Int.MAX_VALUE
		// Int.MAX_VALUE stands for no auto-stop; a setting of 0 or less leaves it unset.
		if (TextHelper.parseLeadingInt(App.instance.getSetting("tempoAutoStopTime")) > 0)
			timerStopSec = TextHelper.parseLeadingInt(App.instance.getSetting("tempoAutoStopTime"))
		// Compare against the auto-stop duration, if needed.
		if (TextHelper.isTruthy(App.instance.getSetting("tempoAutoStopDuration")) && stopDuration > 0)
			// The song duration minus the offset; the shorter of the two limits wins.
			timerStopSec = (stopDuration -
							TextHelper.parseLeadingInt(App.instance.getSetting("tempoAutoStopDurationMinus")))
				.coerceAtMost(timerStopSec)
		// Determine whether the timer should be set.
		if (timerStopSec < Int.MAX_VALUE) {
			val stopMilliseconds = (timerStopSec * 1000f).roundToInt()
			val stopRunnable:Runnable = Runnable {
				if (TextHelper.isTruthy(App.instance.getSetting("tempoAutoMute"))) { toggleMute() } else { stop(null) }
			}
			this.stopRunnable = stopRunnable
			App.instance.timerHandler.postDelayed(stopRunnable, stopMilliseconds.toLong())
		}
	}
	
	/**
	 * Sends the tempo to the BeatBuddy.
	 *
	 * @param v The new BPM; a value of zero or less keeps the current **bpm**.
	 */
	fun sendTempo(@Suppress("LocalVariableName") v:Double) {
		// A v of zero or less resends the current bpm.
		if (v > 0) bpm = v
		
		// Send all of the messages in a single batch.
		val messages = ArrayList<Int>()
		// 176 is the MIDI Control Change status for channel 0; adding the 0-indexed channel
		// selects the channel.
		@Suppress("LocalVariableName") val byte1 = beatBuddyChannel + 176
		// The tempo is split into 7-bit halves, because MIDI data bytes only hold 0 to 127; 200
		// BPM gives 1 and 72.
		val bpmInteger = Math.floor(bpm / 128).toInt()
		@Suppress("LocalVariableName") val bpmSmall = (bpm - bpmInteger * 128).roundToInt()
		messages.add(byte1)
		// Controllers 99 and 98 select an NRPN parameter number under the MIDI standard; the
		// 127/127 pair at the end deselects it.
		messages.add(99)
		messages.add(106)
		messages.add(byte1)
		messages.add(98)
		messages.add(107)
		messages.add(byte1)
		messages.add(106)
		messages.add(bpmInteger)
		messages.add(byte1)
		messages.add(107)
		messages.add(bpmSmall)
		messages.add(byte1)
		messages.add(99)
		messages.add(127)
		messages.add(byte1)
		messages.add(98)
		messages.add(127)
		App.instance.sendMidiData(messages, "", 0)
	}
	
	/** Send the click track startup MIDI */
	@Suppress("SwallowedException") fun startMidi() {
		// Send the song-specific BeatBuddy tempo if BeatBuddy messages are to be sent on startup.
		if (sendBeatBuddy && !beatBuddyOnSongSelection) { sendTempo(0.0) }
		// Send the click track startup MIDI messages.
		if (!useNewMidi && !sendBeatBuddy) {
			if (sendCustomMidi && customMidiCodes.size > 0) { App.instance.startMidi() }
		}
		else {
			App.instance.startMidi()
			// 250 is the MIDI Start message.
			val messages = arrayListOf(250)
			if (useNewMidi) App.instance.sendMidiData(messages, midiPort, 0)
			if (sendBeatBuddy) App.instance.sendMidiData(messages, "", 0)
		}
		midiStarted = true
	}
	
	/** Stops click playback and, if it was playing, sends the stop MIDI messages. */
	fun stop(control:Any?) {
		// Read before the buffers and task are cleared below, because those two decide
		// isPlaying().
		val wasPlaying = isPlaying()
		// Emptying the buffers ends the background write loops and the scheduleBuffer chain, which
		// all test for an empty buffer.
		clickBuffer = byteArrayOf()
		try {
			clickTrack?.stop()
			clickTrack?.flush()
		} catch (e:IllegalStateException) { }
		downbeatBuffer = byteArrayOf()
		try {
			downbeatTrack?.stop()
			downbeatTrack?.flush()
		} catch (e:IllegalStateException) { }
		subdivisionBuffer = byteArrayOf()
		try {
			subdivisionTrack?.stop()
			subdivisionTrack?.flush()
		} catch (e:IllegalStateException) { }
		stopTime = System.nanoTime()
		running = false
		task?.cancel(true)
		task = null
		if (stopRunnable != null) {
			App.instance.timerHandler.removeCallbacks(stopRunnable!!)
			stopRunnable = null
		}
		if (wasPlaying) {
			// Send the click track shutdown MIDI messages.
			if (useNewMidi && midiStarted) {
				// 252 is the MIDI Stop message; it is only sent if Start went out, as tracked by
				// midiStarted.
				val messages = arrayListOf(252)
				App.instance.sendMidiData(messages, midiPort, 0)
			}
			if (sendBeatBuddy) {
				val messages = ArrayList<Int>()
				messages.add(beatBuddyChannel + 176)
				messages.add(115)
				messages.add(127)
				App.instance.sendMidiData(messages, "", 0)
			}
		}
		button?.refreshDefaultImage()
		resetBackground()
	}
	
	/** **True** if the click track is playing, otherwise **false**. */
	fun isPlaying():Boolean = (task != null || clickBuffer.isNotEmpty())
	
	/** **True** if the click track was stopped less than half a second ago. */
	fun recentlyStopped():Boolean = stopTime > 0 && (System.nanoTime() - stopTime) / 1E9f < 0.5f
	
	/**
	 * Sets the stereo volume of each track from its own volume and pan, or silences the tracks while muted.
	 *
	 * @param newVolume The overall volume, which is multiplied by the individual track volume.
	 */
	fun applyVolumes(@Suppress("LocalVariableName") newVolume:Float) {
		if (clickTrack != null) {
			// Pan runs from -1 to 1. A volume of 1 at pan 0.5 gives 0.25 left and 0.75 right, and
			// at pan 0 each side gets half.
			if (!muted) clickTrack!!.setStereoVolume(clickVolume * newVolume * (1 - clickPan) / 2,
			                                         clickVolume * newVolume * (1 + clickPan) / 2)
			else clickTrack!!.setStereoVolume(0f, 0f)
		}
		if (downbeatTrack != null) {
			if (!muted) downbeatTrack!!.setStereoVolume(downbeatVolume * newVolume * (1 - downbeatPan) / 2,
			                                            downbeatVolume * newVolume * (1 + downbeatPan) / 2)
			else downbeatTrack!!.setStereoVolume(0f, 0f)
		}
		if (subdivisionTrack != null) {
			if (!muted) subdivisionTrack!!.setStereoVolume(subdivisionVolume * newVolume * (1 - subdivisionPan) / 2,
			                                               subdivisionVolume * newVolume * (1 + subdivisionPan) / 2)
			else subdivisionTrack!!.setStereoVolume(0f, 0f)
		}
	}
	
	/** Restores the background color of a MainScreen or TableFragment button. */
	fun resetBackground() {
		val button = button
		if (button != null) {
			if (TextHelper.isTruthy(App.instance.getSetting("tempoBackgroundFlash"))
				&& fragment !is SongEditor) {
				if (!button.cellId.isNullOrEmpty()) {
					if (button.fragment is MainScreen) {
						(button.fragment as MainScreen).contentView.setBackgroundColor(0)
					}
					else if (button.fragment is TableFragment) {
						val cellView = (button.fragment as TableFragment).findCellView(button.cellId)
						if (cellView != null) {
							// Restore the saved drawable once the click track has stopped.
							if (!isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
								&& savedDrawable != null) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									cellView.background = savedDrawable
								}
							}
							else cellView.setBackgroundColor(App.instance.columnCount)
						}
					}
				}
			} else button.refreshDefaultImage()
		}
	}
	
	/** Releases the AudioTrack instances and clears the sound data. */
	fun release() {
		clickTrack?.release()
		clickTrack = null
		downbeatTrack?.release()
		downbeatTrack = null
		subdivisionTrack?.release()
		subdivisionTrack = null
		clickData = byteArrayOf()
		clickBuffer = byteArrayOf()
		downbeatData = byteArrayOf()
		downbeatBuffer = byteArrayOf()
		subdivisionData = byteArrayOf()
		subdivisionBuffer = byteArrayOf()
	}
	
	/** Adds beat buffer to the AudioTrack buffer. */
	fun scheduleBuffer() {
		// On each bar's first beat the click track gets silence, so only the downbeat sound is
		// heard there.
		val buffer = if (beatCount % beatsPerBar == 0 && downbeatTrack != null && !noDownbeat)
			silenceBuffer else clickBuffer
		val thisRunnable:Runnable = Runnable{
			if (clickTrack != null && clickBuffer.isNotEmpty()) {
				// The length comes from clickBuffer; silenceBuffer has the same size because both
				// are made together in start().
				clickTrack?.write(buffer, 0, clickBuffer.size)
				// Each write blocks until there is room in the track, so scheduling the next one
				// afterwards keeps exactly one pending write per beat.
				App.instance.runOnUiThread(fragment.requireActivity(), Runnable { scheduleBuffer() })
			}
		}
		App.instance.runInBackground(thisRunnable)
		beatCount++
	}
	
	fun startProducer() {
		// running is set on the task's thread, so a second call before that can still create
		// another task.
		if (running) return
		task = ClickTask()
		task!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
	}
	
	/**
	 * Loads a raw sound resource, without its 44-byte header, into the PCM data of the given track.
	 *
	 * @param track The track whose data is loaded.
	 * @param resource The audio resource ID to load from.
	 */
	fun loadSound(track: AudioTrack?, resource: Int) {
		val inputStream = fragment.requireActivity().resources.openRawResource(resource)
		val data = ByteArrayOutputStream()
		try {
			val bufferSize = 1024
			val buffer = ByteArray(bufferSize)
			var i = 0
			while (i != -1) {
				i = inputStream.read(buffer, 0, bufferSize)
				if (i > 0) {
					// The 44-byte header is removed from the first chunk only; this relies on the
					// first read returning at least 44 bytes.
					if (data.size() == 0) {
						// Discard the first 44 bytes, which are the header.
						data.write(buffer, 44, i - 44)
					}
					else {
						data.write(buffer, 0, i)
					}
				}
			}
			inputStream.close()
		} catch (e:IOException) {
			e.printStackTrace()
		}
		// The data goes to whichever field's track matches by reference, so the track field must
		// be assigned before the call.
		when (track) {
			clickTrack       -> clickData = data.toByteArray()
			downbeatTrack    -> downbeatData = data.toByteArray()
			subdivisionTrack -> subdivisionData = data.toByteArray()
		}
	}
	
	/** Toggles the muting and updates the volumes. */
	fun toggleMute() {
		muted = !muted
		applyVolumes(volume)
	}
}
