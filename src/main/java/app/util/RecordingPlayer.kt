/*
 * Plays stored audio recordings chosen by index from a list of ids, records new takes from the
 * microphone, and drives an optional strip of transport controls that slides in under a host view.
 * Playback runs from setRecordingNames through switchTrack, which calls loadRecording to read the
 * database row, build or reuse a MediaPlayer and load volume, pan, pitch and trim; updateControls
 * then syncs the slider, time labels, buttons and any linked RecordingButtons. Recording runs
 * recordArm, then switchToRecording on play/pause, then stopAndSaveRecording, then a name prompt
 * whose result reaches saveRecording through RecordingResultFragment. Metering, auto-stop, fade
 * steps and the periodic refresh are Runnables posted on App.Companion.instance.timerHandler and
 * kept in fields so they can be removed. All positions and durations are in seconds measured from
 * trimStart.
 */
package app.util

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.table.ButtonTableFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.buttons.AutomationButton
import com.lanritor.bandhelper.buttons.RecordingButton
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALSlider
import com.lanritor.bandhelper.superclasses.TableListView
import app.screens.FilesListFragment
import app.screens.FilesMenuScreen
import app.screens.MainMenuFragment
import app.screens.MainScreen
import app.screens.ModuleListFragment
import app.screens.RecordingListFragment
import app.screens.SetListFragment
import app.screens.SongListFragment
import java.io.File
import java.io.IOException
import java.util.Date
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * One instance serves one host fragment. Most fields are state that several methods read and
 * write: currentIndex, looping, armed and recording decide which branch switchTrack,
 * onPlayPauseClick and updateControls take, so change them only through the existing methods.
 */
@Suppress("MemberVisibilityCanPrivate", "UNUSED")
class RecordingPlayer
(fragment: ImportPickerFragment, inflateControls: Boolean, view: View?) : MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  // Set by startPlayback once a loaded recording has a non-zero duration, and cleared when an
  // existing player is reset in loadRecording; updateControls only acts on the trimmed end while
  // this is true.
  private var prepared = false

  // Host view that shrinks while the controls are shown; it is only set when the constructor gets
  // a non-null view with inflateControls true, and showControls and hideControls do nothing
  // without it.
  private var baseView: View? = null
  // Stays null when inflateControls is false; every control update then falls through the null
  // checks and only the player and the linked buttons are driven.
  private var controlsView: ViewGroup? = null
  private val context: Context

  private val fragment: ImportPickerFragment
  // Read only by onCompletion to pick between the skipForward branch and the stop-and-trigger
  // branch.
  private var autoAdvance = true
  // Per-recording gain loaded in loadRecording; applyVolume multiplies it with the scale it is
  // given.
  private var volume = 1.0f
  // Outer gain set through setVolumeScaleValue; startPlayback reapplies it and each fade step
  // multiplies it by a shrinking fraction.
  private var volumeScale = 1.0f

  // Non-null exactly while a refresh tick is pending: scheduleHide posts only when it is null, and
  // cancelHide removes it from the handler and clears it.
  private var hideRunnable: Runnable? = null

  var controlsVisible = false
    private set

  // Derived by updateLoopRegion from loopStart and loopEnd; read by onCompletion, switchTrack and
  // updateControls to jump back to loopStart.
  private var looping = false

  //indexes into the recording list
  private var currentIndex = -1
  // Index seen by the last updateControls call; the slider maximum and total time are refreshed
  // only when currentIndex differs from it or when the update is forced.
  private var previousIndex = -1

  // Posted 60000 ms after a successful arm and removed by stopRecording.
  private var autoStopRunnable: Runnable? = null
  // Reposts itself every 100 ms through tickRecording to refresh the input meter; it is nulled
  // after removal so that tickRecording stops reposting it.
  private var meterRunnable: Runnable? = null
  // Low-bitrate recorder started only while armed, so that maxAmplitude has input to report before
  // the real take starts.
  private var meterRecorder: MediaRecorder? = null
  // Prepared in recordArm, started in switchToRecording, and stopped and released in
  // stopAndSaveRecording; it writes the cache file that saveRecording renames.
  private var recordRecorder: MediaRecorder? = null

  // armed means the meter runs and the take is ready; recording means the take is being written.
  // switchToRecording moves from the first to the second, and stopRecording and
  // stopAndSaveRecording clear them.
  private var armed = false
  private var recording = false
  // Taken from System.nanoTime when the take starts, so getPosition can report elapsed recording
  // time without a player.
  private var recordStartNanos: Long = 0

  private var player: MediaPlayer? = null

  private var playPauseButton: ImageButton? = null
  private var recordButton: ImageButton? = null
  private var prevButton: ImageButton? = null
  private var nextButton: ImageButton? = null
  private var elapsedText: TextView? = null
  private var totalText: TextView? = null
  private var locationSlider: ALSlider? = null
  private var inputMeter: ProgressBar? = null
  private var recordingNames: ArrayList<String> = ArrayList()
  private var rateSlider: ALSlider? = null
  private var rateDownIcon: ImageView? = null
  private var rateUpIcon: ImageView? = null

  private var skipBackButton: ImageButton? = null
  private var skipForwardButton: ImageButton? = null
  private var loopStartButton: ImageButton? = null
  private var loopEndButton: ImageButton? = null
  private var loopRegion: View? = null

  // Loop bounds in trimmed seconds; a range of 0 to the full duration means no loop, which
  // updateLoopRegion turns into looping = false.
  private var loopStart = 0.0
  private var loopEnd = 0.0

  //track preferences and table name for current recording
  private var panValue = 0.0f
  // In cents: loadRecording stores coarse times 100 plus fine, and applyPitch turns it into a
  // frequency ratio.
  private var pitchShift = 0.0f
  // Seconds cut from the start and the end of the file; getPosition, getDuration and seekTo all
  // shift by these so callers only see the trimmed range.
  private var trimStart = 0.0
  private var trimEnd = 0.0
  // Table that loadRecording reads the name, format and preferences from; it is switched to the
  // files table for file-list hosts or when an id exists only there.
  private var recordingsTable = BandDataStore.TableName.recordings

  // True between fadeOut and stopFade; stepFadeIn returns early once it is cleared, which ends any
  // step still queued on the handler.
  private var fadingOut = false
  // True while the location slider is being dragged, so updateControls does not overwrite the
  // thumb or the elapsed text under the finger.
  private var seeking = false
  // While true, updateControls leaves the linked RecordingButtons alone; loadRecording clears it,
  // and onPlayPauseClick loads the current index first when it is set.
  private var skipPlayback = false

  @JvmField var currentButton: RecordingButton? = null
  // Button that issued the previous switchTrack; switchTrack compares its cellId with
  // currentButton's to tell a repeat press on the same button from the same index chosen
  // elsewhere.
  private var lastButton: RecordingButton? = null
  private var automationButton: AutomationButton? = null

  // Marks the drag start so updateControls stops moving the thumb while the user holds it.
  override fun onStartTrackingTouch(seekBar: SeekBar) {
    if (seekBar.id == R.id.recording_controls_location) {
      onLocationTrackingStart(seekBar as ALSlider)
    }
  }

  // The location seek is applied only on release, so dragging does not seek the player on every
  // pixel; a rate change is applied on release as well as while moving.
  override fun onStopTrackingTouch(seekBar: SeekBar) {
    if (seekBar.id == R.id.recording_controls_location) {
      onLocationSeekStop(seekBar as ALSlider)
    } else if (seekBar.id == R.id.recording_controls_rate) {
      onRateChanged(seekBar as ALSlider)
    }
  }

  // While the location thumb moves only the elapsed label follows it; the rate slider instead
  // reapplies speed on every change.
  override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
    if (seekBar.id == R.id.recording_controls_location) {
      onLocationChanged(seekBar as ALSlider)
    } else if (seekBar.id == R.id.recording_controls_rate) {
      onRateChanged(seekBar as ALSlider)
    }
  }

  // Routes each control's click by view id; the play/pause long press is wired separately in init.
  override fun onClick(view: View) {
    when (view.id) {
      R.id.recording_controls_previous -> skipPrevious()
      R.id.recording_controls_next -> skipForward()
      R.id.recording_controls_play_pause -> onPlayPauseClick()
      R.id.recording_controls_record -> startRecording()
      R.id.recording_controls_skip_back -> skipBack()
      R.id.recording_controls_skip_forward -> skipForwardPosition()
      R.id.recording_controls_loop_start -> onLoopStartClick(view)
      R.id.recording_controls_loop_end -> onLoopEndClick(view)
    }
  }

  // The player reports ready; startPlayback then rewinds, resets rate and loop, and refreshes the
  // controls.
  override fun onPrepared(mediaPlayer: MediaPlayer) {
    startPlayback()
  }

  // Callbacks from a player that has since been replaced are ignored. A loop jumps back to
  // loopStart; otherwise the branch taken depends on autoAdvance, and the last branch hides the
  // controls and fires a songCompletion trigger on a MainScreen host.
  override fun onCompletion(mediaPlayer: MediaPlayer) {
    if (mediaPlayer == player) {
      if (looping) {
        seekTo(loopStart)
      } else if (!autoAdvance) {
        skipForward()
      } else {
        updateControls(false)
        hideControls(true)
        (fragment as? MainScreen)?.handleTrigger("songCompletion", "recording")
      }
    }
  }

  init {

    // Context is taken first because the dp-to-pixel conversions below need it.
    context = fragment.context
    this.fragment = fragment

    // Without inflateControls no view fields are set, and every later ?. call on them does
    // nothing.
    if (inflateControls) {

      val inflater = fragment.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
      // Inflated with no parent; its position is set below through utils.setRelativeBounds.
      controlsView = inflater.inflate(R.layout.recording_controls, null, false) as ViewGroup

      prevButton = controlsView!!.findViewById<View>(R.id.recording_controls_previous) as ImageButton
      playPauseButton = controlsView!!.findViewById<View>(R.id.recording_controls_play_pause) as ImageButton
      recordButton = controlsView!!.findViewById<View>(R.id.recording_controls_record) as ImageButton
      nextButton = controlsView!!.findViewById<View>(R.id.recording_controls_next) as ImageButton
      inputMeter = controlsView!!.findViewById<View>(R.id.recording_controls_input_meter) as ProgressBar
      locationSlider = controlsView!!.findViewById<View>(R.id.recording_controls_location) as ALSlider
      elapsedText = controlsView!!.findViewById<View>(R.id.recording_controls_elapsed_time) as TextView
      totalText = controlsView!!.findViewById<View>(R.id.recording_controls_total_time) as TextView
      skipBackButton = controlsView!!.findViewById<View>(R.id.recording_controls_skip_back) as ImageButton
      skipForwardButton = controlsView!!.findViewById<View>(R.id.recording_controls_skip_forward) as ImageButton
      loopStartButton = controlsView!!.findViewById<View>(R.id.recording_controls_loop_start) as ImageButton
      loopEndButton = controlsView!!.findViewById<View>(R.id.recording_controls_loop_end) as ImageButton
      loopRegion = controlsView!!.findViewById<View>(R.id.recording_controls_loop_region) as View
      rateSlider = controlsView!!.findViewById<View>(R.id.recording_controls_rate) as ALSlider
      rateDownIcon = controlsView!!.findViewById<View>(R.id.recording_controls_rate_down) as ImageView
      rateUpIcon = controlsView!!.findViewById<View>(R.id.recording_controls_rate_up) as ImageView

      // Matches the 0 to 100 percent that updateInputMeter computes.
      inputMeter?.max = 100

      // Rate runs 0 to 2 with 1 as default; applySpeed maps the lower half onto 0.5 to 1 so the
      // left end still plays at half speed.
      rateSlider?.minimumValue = 0.0f
      rateSlider?.defaultValue = 1.0f
      rateSlider?.maximumValue = 2.0f
      rateSlider?.currentValue = 1.0f
      rateDownIcon?.setColorFilter(App.Companion.instance.selectedIndex)
      rateUpIcon?.setColorFilter(App.Companion.instance.selectedIndex)

      // Button tints depend on the host type: App.Companion.instance.songsPerSet on a MainScreen,
      // pitchTextColumn elsewhere; updateControls and setLoop*Tint repeat this choice.
      if (fragment is MainScreen) {
        playPauseButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        recordButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        prevButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        nextButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        skipBackButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        skipForwardButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        loopStartButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        loopEndButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        loopRegion?.setBackgroundColor(App.Companion.instance.presetCount)
      } else {
        playPauseButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        recordButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        prevButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        nextButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        skipBackButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        skipForwardButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        loopStartButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        loopEndButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        loopRegion?.setBackgroundColor(App.Companion.instance.contentWidth)
      }

      elapsedText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.doubleDpToPx(context, 16.0).toFloat())
      elapsedText?.setTextColor(App.Companion.instance.pitchTextColumn)
      totalText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, utils.doubleDpToPx(context, 16.0).toFloat())
      totalText?.setTextColor(App.Companion.instance.pitchTextColumn)

      // Hidden until updateLoopRegion finds a loop narrower than the whole recording.
      loopRegion?.visibility = View.INVISIBLE

      setLoopStartTint(false)
      setLoopEndTint(false)

      // Recolors the meter, the progress layers and the thumbs of both sliders; each progress
      // drawable's current state is cast to LayerDrawable and its progress layer to ScaleDrawable.
      if (Build.VERSION.SDK_INT >= 16) {
        val _progressDrawable = inputMeter?.progressDrawable?.current as LayerDrawable
        _progressDrawable.setColorFilter(App.Companion.instance.previewWidth, PorterDuff.Mode.SRC_IN)
        val locationProgressDrawable = locationSlider?.progressDrawable?.current as LayerDrawable
        val slProgressDrawable = locationProgressDrawable.findDrawableByLayerId(android.R.id.progress) as ScaleDrawable
        slProgressDrawable.setColorFilter(App.Companion.instance.previewWidth, PorterDuff.Mode.SRC_IN)
        val locationThumb = locationSlider?.thumb
        locationThumb?.setColorFilter(App.Companion.instance.previewWidth, PorterDuff.Mode.SRC_IN)
        val rateProgressDrawable = rateSlider?.progressDrawable?.current as LayerDrawable
        val rateScaleDrawable = rateProgressDrawable.findDrawableByLayerId(android.R.id.progress) as ScaleDrawable
        rateScaleDrawable.setColorFilter(App.Companion.instance.previewWidth, PorterDuff.Mode.SRC_IN)
        val rateThumb = rateSlider?.thumb
        rateThumb?.setColorFilter(App.Companion.instance.previewWidth, PorterDuff.Mode.SRC_IN)
      }

      // A long press on play/pause is handed to the current RecordingButton rather than toggling
      // playback.
      playPauseButton?.setOnLongClickListener { view ->
        onButtonClick(view)
        true
      }

      // With a host view the strip starts gone and offset 320 dp to the left; it is inserted at
      // index 0 of the view's parent, or of the fragment's root view when the view is a
      // TableListView, so it sits behind the other children until showControls places it.
      if (view != null) {
        baseView = view
        utils.setRelativeBounds(controlsView, utils.doubleDpToPx(context, -320.0), 0, utils.doubleDpToPx(context, 320.0), utils.doubleDpToPx(context, 88.0))
        controlsView?.visibility = View.GONE
        var layout: ViewGroup? = view.parent as ViewGroup
        if (view is TableListView) {
          layout = fragment.getView() as ViewGroup?
        }
        layout?.addView(controlsView, 0)
      }

      prevButton?.setOnClickListener(this)
      nextButton?.setOnClickListener(this)
      playPauseButton?.setOnClickListener(this)
      recordButton?.setOnClickListener(this)
      skipBackButton?.setOnClickListener(this)
      skipForwardButton?.setOnClickListener(this)
      loopStartButton?.setOnClickListener(this)
      loopEndButton?.setOnClickListener(this)
      locationSlider?.setOnSeekBarChangeListener(this)
      rateSlider?.setOnSeekBarChangeListener(this)
    }
  }

  // A zero duration, from no player or trims that consume the file, returns before prepared is
  // set, so the trimmed-end check in updateControls stays off.
  fun startPlayback() {

    if (getDuration() == 0.0) return

    applyVolume(volumeScale)
    // Seeks to trimmed zero, which is trimStart in the file, so playback skips the trimmed head.
    seekTo(0.0)

    // Each new recording starts at rate 1 with a loop spanning the whole duration, which
    // updateLoopRegion reads as no loop.
    if (controlsView != null) {
      rateSlider?.currentValue = 1.0f
      loopStart = 0.0
      loopEnd = getDuration()
      setLoopStartTint(false)
      setLoopEndTint(false)
      updateLoopRegion()
    }

    updateControls(true)

    prepared = true

  }

  // Releases whatever is live: the meter only when armed, and the take recorder only when
  // recording, in which case the unsaved cache file is deleted too; the player is released last.
  fun releaseAll() {

    if (armed) {
      meterRecorder?.release()
      meterRecorder = null
    }

    if (recording) {
      recordRecorder?.release()
      recordRecorder = null
      deleteCacheFile()
    }

    player?.let {
      it.release()
      player = null
    }

  }

  // Calls switchTrack with the current index and "pause", which takes its pause branch when the
  // same button is still current.
  fun pausePlayback(sender: Any?) {
    if (isPlaying())
      switchTrack(sender, currentIndex, "pause")
  }

  // Scrolls the current button and its linked copies to the same recording. On a MainScreen the
  // main copy is recordingButton or recordingButton2 depending on currentButton.multipleButtons,
  // plus the set list view's button; on a SetListFragment the set list view's two buttons.
  fun applyIndexToButtons(index: Int) {

    if (currentButton == null) return

    var mainTriggerButton: RecordingButton? = null
    var listViewTriggerButton: RecordingButton? = null

    val mainScreen = if (currentButton!!.fragment is MainScreen) currentButton!!.fragment as MainScreen else null
    val setList = if (currentButton!!.fragment is SetListFragment) currentButton!!.fragment as SetListFragment else null

    if (mainScreen != null) {

      mainTriggerButton = if (!currentButton!!.multipleButtons && mainScreen.recordingButton != null) mainScreen.recordingButton else if (currentButton!!.multipleButtons && mainScreen.recordingButton2 != null) mainScreen.recordingButton2 else null

      listViewTriggerButton = if (mainScreen.setListViewSongs.recordingButton != null) mainScreen.setListViewSongs.recordingButton else null

    } else if (setList != null) {

      mainTriggerButton = if (setList.setListView.recordingButton2 != null) setList.setListView.recordingButton2 else null

      listViewTriggerButton = if (setList.setListView.recordingButton != null) setList.setListView.recordingButton else null

    }

    currentButton!!.scrollToRecording(index)
    mainTriggerButton?.scrollToRecording(index)
    listViewTriggerButton?.scrollToRecording(index)

  }

  fun onButtonClick(sender: View) {
    currentButton?.handleImageButtonClick(sender)
  }

  // Reads the peak from whichever recorder is active: the meter while armed, the take while
  // recording. The value is scaled against 44100; for example 22050 gives 50.
  fun updateInputMeter() {
    var amplitude = 0

    if (armed) {
      meterRecorder?.let {
        amplitude = it.maxAmplitude
      }
    } else if (recording) {
      recordRecorder?.let {
        amplitude = it.maxAmplitude
      }
    }

    val percent = (amplitude.toDouble() / 44100.0 * 100).roundToInt()
    inputMeter?.progress = percent
  }

  // Central play, pause, resume and stop logic. index -1 or a repeated "stop" press goes to the
  // stop path at the end; the same index pressed again on the same button pauses or resumes; any
  // other index loads and starts a new recording.
  fun switchTrack(sender: Any?, index: Int, repeatBehavior: String) {

    // With no ids and nothing playing there is nothing to start or stop.
    if (recordingNames.size == 0 && !isPlaying()) return

    //handle repeat setting; repeating the current recording with "stop" stops it
    val stopRepeat = index == currentIndex && repeatBehavior == "stop" && lastButton != null && currentButton?.cellId == lastButton?.cellId

    if (index != -1 && !stopRepeat) {

      // Same index, same button, "pause" behaviour and currently playing: the player is only
      // paused, so a later press resumes from here.
      if (index == currentIndex && repeatBehavior == "pause" && isPlaying() && lastButton != null && currentButton?.cellId == lastButton?.cellId) {
        player?.pause()
        updateControls()
        cancelHide()
        lastButton = currentButton
        return
      }
      // Same index and button while paused: it resumes in place, or from loopStart when looping.
      // Pitch and then speed are reapplied in that order because applySpeed reads the pitch back
      // from the player.
      if (index > -1 && index == currentIndex && !isPlaying() && lastButton != null && currentButton?.cellId == lastButton?.cellId) {
        if (looping) {
          seekTo(loopStart)
        }
        if (getDuration() > 0) {
          applyPitch()
          applySpeed()
          player?.start()
          updateControls()
          showControls(true)
        }
        lastButton = currentButton
        return
      }

      // A new recording replaces a fading one, so the fade is ended first; stopFade also sets
      // currentIndex to -1.
      if (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("recordingFadeDuration")) > 0 && fadingOut) {
        stopFade()
      }

      // Only pitch is applied here, not speed; startPlayback resets the rate slider to 1 for each
      // new recording.
      loadRecording(index)

      if (getDuration() > 0) {
        applyPitch()
        player?.start()
        updateControls()
        showControls(true)
      } else {
        // The new id could not be played, so anything still playing is stopped through the index
        // -1 path.
        stopIfPlaying(sender)
      }

      lastButton = currentButton
      return
    }

    // Stop path. With a fade duration set, the first stop starts the fade and a second stop during
    // the fade ends it at once; without one, the player stops immediately and the controls hide.
    // lastButton is only updated on the immediate path.
    if (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("recordingFadeDuration")) > 0) {
      if (fadingOut) {
        stopFade()
      } else {
        fadeOut()
      }
    } else {
      stopPlayer()
      currentIndex = -1
      updateControls()
      hideControls(true)
      lastButton = currentButton
    }

  }

  // Loop-end button uses App.Companion.instance.presetCount while a custom end is set and
  // songsPerSet otherwise.
  fun setLoopEndTint(loopOn: Boolean) {
    val color = if (loopOn) App.Companion.instance.presetCount else App.Companion.instance.songsPerSet
    loopEndButton?.background?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
  }

  // Seek happens before seeking is cleared, so the next updateControls reads the new position
  // rather than the old one.
  fun onLocationSeekStop(sender: ALSlider) {
    seekTo(sender.currentValue.toDouble())
    seeking = false
  }

  fun setLoopStartTint(loopOn: Boolean) {
    val color = if (loopOn) App.Companion.instance.presetCount else App.Companion.instance.songsPerSet
    loopStartButton?.background?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
  }

  // Below API 23, or with disableRecordingSpeed on, a dialog explains that speed is not supported
  // and the slider has no effect; otherwise speed is applied only to a playing player.
  fun onRateChanged(sender: ALSlider) {

    if (Build.VERSION.SDK_INT < 23 || TextHelper.isTruthy(App.Companion.instance.getSetting("disableRecordingSpeed"))) {

      val fragment = InputDialogFragment()
      val args = Bundle()
      args.putString("title", "")
      args.putString("message", this.fragment.getString(R.string.ERROR_RECORDING_SPEED_UNSUPPORTED))
      args.putString("button1Text", this.fragment.getString(R.string.BUTTON_OK))
      fragment.setArguments(args)
      fragment.setTargetFragment(this.fragment, 0)
      fragment.show(this.fragment.getFragmentManager(), "recordChangeRate")

    } else {

      if (!isPlaying()) return

      applySpeed()
    }
  }

  // Speed mapping: slider values below 1 are halved and raised by 0.5, so 0 gives 0.5 and 0.4
  // gives 0.7; values from 1 to 2 pass unchanged.
  @SuppressLint("NewApi")
  fun applySpeed() {
    if (Build.VERSION.SDK_INT < 23 || TextHelper.isTruthy(App.Companion.instance.getSetting("disableRecordingSpeed"))) return

    if (rateSlider == null) return

    var newRate = rateSlider!!.currentValue.toDouble()
    if (newRate < 1.0) {
      newRate = newRate / 2 + 0.5
    }

    // With a pitch shift the player's current params are reused so the pitch set by applyPitch
    // survives; otherwise new params start from their defaults.
    var playbackParams: PlaybackParams? = null
    if (pitchShift != 0.0f) {
      playbackParams = player?.playbackParams //keep pitch value by retrieving from player
    }
    if (playbackParams == null) {
      playbackParams = PlaybackParams()
    }
    playbackParams.setSpeed(newRate.toFloat())

    // Below API 24 the player is paused and the new params are applied 500 ms later on the timer
    // handler; from API 24 they are applied at once.
    if (Build.VERSION.SDK_INT < 24) {
      player?.pause()
      val runnable = Runnable { player?.playbackParams = playbackParams }
      App.Companion.instance.timerHandler.postDelayed(runnable, 500)
    } else {
      player?.playbackParams = playbackParams
    }

  }

  // Turns the loop bounds into the looping flag and the highlight's position. Looping is on only
  // when a slider exists and the loop is narrower than 0 to duration.
  fun updateLoopRegion() {

    val slider = locationSlider
    val duration = getDuration()

    if (slider == null || loopStart <= 0 && loopEnd >= duration) {

      looping = false
      loopRegion?.visibility = View.INVISIBLE

    } else {

      looping = true

      val rect = utils.getViewRect(loopRegion)

      // Seconds become pixels along the slider. Example: slider x 10, width 300, duration 60, loop
      // 15 to 45 gives left 10 + 75 = 85 and right 85 + 150 = 235.
      rect.left = (slider.x + loopStart * slider.width / duration).roundToInt()
      rect.right = rect.left + (slider.width * (loopEnd - loopStart) / duration).roundToInt()

      utils.applyLinearLayout(loopRegion, rect)

      loopRegion?.visibility = View.VISIBLE

    }

  }

  // While recording this is wall-clock time since switchToRecording; otherwise the player position
  // in ms over 1000, minus trimStart. Example: 12500 ms with trimStart 2 gives 10.5.
  fun getPosition(): Double {
    return if (recording) {
      (System.nanoTime() - recordStartNanos).toDouble() / 1000000000 - trimStart
    } else {
      if (player == null) {
        0.0
      } else {
        player!!.currentPosition.toDouble() / 1000 - trimStart
      }
    }
  }

  // Refreshes every view and linked button from the current state; it runs on user actions and on
  // each refresh tick. timer is the remaining time, used for countdown displays and for the
  // trimmed-end check.
  fun updateControls(forceUpdate: Boolean = false) {

    val playing = isPlaying()
    val _armed = armed
    val _recording = recording
    val duration = getDuration()
    val position = getPosition()
    val timer = duration - position

    // The slider maximum and total time are set only when the index changed since the last call or
    // when forced, not on every tick.
    if ((currentIndex != previousIndex || forceUpdate) && controlsView != null) {

      locationSlider?.maximumValue = duration.toFloat()

      if (duration > 0) {
        totalText?.text = FormatHelper.formatDuration(duration.roundToInt())
      } else {
        totalText?.text = "0:00"
      }

    }

    if (controlsView != null) {
      // Next is enabled when there are ids, the first one is not empty, and the current one is not
      // the last.
      val nextEnabled = (recordingNames.size > 0
        && recordingNames[0] != ""
        && currentIndex != recordingNames.size - 1)
      nextButton?.isEnabled = nextEnabled
      nextButton?.alpha = if (nextEnabled) 1.0f else 0.3f

      //button image, replaced while playing and while recording
      var playPauseResource = 2131100000
      if (playing) playPauseResource = 2131099999
      if (_recording) playPauseResource = 2131100003
      playPauseButton?.setBackgroundResource(playPauseResource)

      if (this.fragment is MainScreen) {
        playPauseButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
      } else {
        playPauseButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
      }

      // While armed or recording, the input meter takes the place of the location slider and total
      // time, sized to the slider's measured width and height.
      totalText?.visibility = if (_recording || _armed) View.GONE else View.VISIBLE
      locationSlider?.visibility = if (_recording || _armed) View.GONE else View.VISIBLE
      inputMeter?.visibility = if (_recording || _armed) View.VISIBLE else View.GONE

      utils.setSizeKeepingPosition(inputMeter, locationSlider?.width ?: 0, locationSlider?.height ?: 0)

      if (!_recording && !_armed) {
        if (this.fragment is MainScreen) {
          recordButton?.background?.setColorFilter(App.Companion.instance.songsPerSet, PorterDuff.Mode.SRC_ATOP)
        } else {
          recordButton?.background?.setColorFilter(App.Companion.instance.pitchTextColumn, PorterDuff.Mode.SRC_ATOP)
        }
      } else {
        recordButton?.background?.setColorFilter(App.Companion.instance.presetCount, PorterDuff.Mode.SRC_ATOP)
      }

      // Skipped during a drag so the thumb and the elapsed label stay where the user holds them.
      if (!seeking) locationSlider?.currentValue = position.toFloat()

      if (!seeking) {

        var targetTime = position
        // Setting recordingControlsTimerDirection "2" shows remaining time instead of elapsed; a
        // value that rounds to 0 or below shows 0:00.
        if (App.Companion.instance.getSetting("recordingControlsTimerDirection") == "2") {
          targetTime = timer
        }
        if (Math.round(targetTime) > 0) {
          elapsedText?.text = FormatHelper.formatDuration(targetTime.roundToInt())
        } else {
          elapsedText?.text = "0:00"
        }

      }
    }

    //update trigger buttons
    if (currentButton != null && !skipPlayback) {

      var mainTriggerButton: RecordingButton? = null
      var listViewTriggerButton: RecordingButton? = null

      val mainScreen = if (currentButton!!.fragment is MainScreen) currentButton!!.fragment as MainScreen else null
      val setList = if (currentButton!!.fragment is SetListFragment) currentButton!!.fragment as SetListFragment else null

      if (mainScreen != null) {

        mainTriggerButton = if (!currentButton!!.multipleButtons && mainScreen.recordingButton != null) mainScreen.recordingButton else if (currentButton!!.multipleButtons && mainScreen.recordingButton2 != null) mainScreen.recordingButton2 else null

        listViewTriggerButton = if (mainScreen.setListViewSongs.recordingButton != null) mainScreen.setListViewSongs.recordingButton else null

      } else if (setList != null) {

        mainTriggerButton = if (setList.setListView.recordingButton2 != null) setList.setListView.recordingButton2 else null

        listViewTriggerButton = if (setList.setListView.recordingButton != null) setList.setListView.recordingButton else null

      }

      if (playing || controlsVisible) {
        currentButton!!.markStopped(currentButton!!.currentRecording)
        mainTriggerButton?.markStopped(currentButton!!.currentRecording)
        listViewTriggerButton?.markStopped(currentButton!!.currentRecording)
      } else {
        currentButton!!.setRecordingsDisplay(currentButton!!.currentRecording)
        mainTriggerButton?.setRecordingsDisplay(currentButton!!.currentRecording)
        listViewTriggerButton?.setRecordingsDisplay(currentButton!!.currentRecording)
      }

      // Only MainScreen and SetListFragment hosts get a timer on a button; with multipleButtons
      // the timer goes on the main trigger button rather than the current one, and it shows
      // remaining time when recordingButtonTimerDirection is "2".
      if (mainScreen != null || setList != null) {
        var targetButton: RecordingButton? = currentButton
        if (currentButton!!.multipleButtons) targetButton = mainTriggerButton

        if (targetButton != null) {
          if (playing) {
            if (!targetButton.isTimerVisible()) {
              targetButton.showTimerDisplay()
            }
            var targetTime = position
            if (App.Companion.instance.getSetting("recordingButtonTimerDirection") == "2") {
              targetTime = timer
            }
            targetButton.updateTimerText(targetTime.roundToInt())
          } else {
            targetButton.hideTimerDisplay()
          }
        }

      }

    }

    //refresh list view
    if (this.fragment is SongListFragment || this.fragment is RecordingListFragment) {
      // List hosts redraw their rows so the row state follows the player.
      val listFragment = (this.fragment as ButtonTableFragment).getTableAdapter()
      val listView = listFragment?.listView
      listView?.invalidateViews()
    }

    //handle reaching the trimmed end and also looping back to loop start time
    if (trimEnd > 0 && timer <= 0) {
      if (prepared) {
        seekTo(0.0)
        stopPlayer()
        player?.let { onCompletion(it) }
      }
    } else if (looping && loopEnd > 0 && position >= loopEnd) {
      seekTo(loopStart)
    }

    // Stored last so the next call can tell whether the index changed.
    previousIndex = currentIndex

  }

  // Player duration in ms over 1000, minus both trims, never below 0. Example: 95000 ms with
  // trimStart 5 and trimEnd 10 gives 80.0.
  fun getDuration(): Double {
    return if (player == null) {
      0.0
    } else {
      ((player!!.duration.toDouble()) / 1000 - trimStart - trimEnd).coerceAtLeast(0.0)
    }
  }

  // Starts the fade at step 1; each step is queued on the timer handler.
  fun fadeOut() {
    fadingOut = true
    stepFadeIn(1)
  }

  // Ends a fade or a stop: clears the flag so queued steps return, stops the player, drops the
  // index and hides the controls.
  fun stopFade() {
    fadingOut = false
    stopPlayer()
    currentIndex = -1
    updateControls()
    hideControls(true)
  }

  // Seconds per fade step; the step count is the fade setting divided by this.
  private val stepDuration = 0.1f

  // One fade step. The setting's seconds become a step count, for example 2 s gives 20 steps; step
  // 5 plays at (20 - 5) / 20 = 0.75 of volumeScale. The next step comes 100 ms later through
  // fadeStep, and reaching the last step calls stopFade. A count of 1 or less stops on the first
  // step.
  fun stepFadeIn(step: Int) {

    if (!fadingOut) return

    val max = (TextHelper.parseLeadingInt(App.Companion.instance.getSetting("recordingFadeDuration")) / stepDuration).roundToInt()
    if (step < max) {

      val percent = (max - step).toFloat() / max
      applyVolume(volumeScale * percent)

      val runnable = Runnable { fadeStep(step + 1) }
      App.Companion.instance.timerHandler.postDelayed(runnable, (1000 * stepDuration).roundToInt().toLong())

    } else {

      stopFade()

    }

  }

  fun isPlaying(): Boolean {
    return player != null && player!!.isPlaying
  }

  // Slider values are seconds, so the dragged value is formatted directly into the elapsed label.
  fun onLocationChanged(sender: ALSlider) {
    if (sender.currentValue > 0.0f) {
      elapsedText?.text = FormatHelper.formatDuration(sender.currentValue.roundToInt())
    } else {
      elapsedText?.text = "0:00"
    }
  }

  // Moves to the next id, wrapping to 0 after the last. With a single id the next index equals the
  // current one, so a press from the same button takes switchTrack's "stop" repeat path and stops.
  fun skipForward() {

    val nextIndex = if (currentIndex + 1 < recordingNames.size) currentIndex + 1 else 0

    switchTrack(prevButton, nextIndex, "stop")

    if (currentButton != null) {
      applyIndexToButtons(nextIndex)
    }

  }

  // While armed this starts the take, and while recording it stops and saves it; only otherwise
  // does it toggle playback.
  fun onPlayPauseClick() {

    if (armed) {
      switchToRecording()
      return
    } else if (recording) {
      stopAndSaveRecording()
      return
    }

    //record the event on the automation button
    if (automationButton != null && (automationButton as AutomationButton).automationIsRecording) {
      if (!isPlaying()) {
        (automationButton as AutomationButton).recordEvent("playRecording", "")
      } else {
        (automationButton as AutomationButton).recordEvent("stopRecording", "")
      }
    }

    val playing = isPlaying()

    // A MainScreen with skipPlayback set first attaches recordingButton2 and loads the current
    // index; it returns if the load left play/pause disabled or if something was already playing.
    if (skipPlayback) {
      val mainScreen = fragment as? MainScreen
      if (mainScreen != null) {
        mainScreen.recordingButton2?.attachToPlayer()
        loadRecording(currentIndex)
        if (playPauseButton != null && !playPauseButton!!.isEnabled) return
        if (playing) return
      }
    }

    switchTrack(playPauseButton, currentIndex, "pause")
  }

  // Within the first 2 s of a recording past the first, this goes to the previous one; otherwise
  // it restarts the current one. Example: index 3 at 1.2 s goes to index 2, and at 5 s it seeks to
  // 0.
  fun skipPrevious() {
    val position = getPosition()
    if (position < 2 && currentIndex > 0) {
      val previousIndex = if (currentIndex - 1 > 0) currentIndex - 1 else 0
      switchTrack(prevButton, previousIndex, "stop")
      if (currentButton != null) {
        applyIndexToButtons(previousIndex)
      }
    } else {
      seekTo(0.0)
      updateControls()
    }
  }

  // The record button arms when idle and disarms when armed; while a take is being recorded it
  // does nothing, and the take ends through play/pause.
  fun startRecording() {

    if (!armed && !recording) {
      recordArm()
    } else if (armed) {
      stopRecording()
    }

  }

  // Prepares the take recorder and starts a separate meter so the level shows before the take
  // begins. It returns early when requestPermissionIfNeeded reports false.
  @SuppressLint("NewApi")
  fun recordArm() {

    if (!fragment.activity.requestPermissionIfNeeded(Manifest.permission.RECORD_AUDIO, utils.toUnsignedShort(R.id.permissionsRecordAudio))) return

    // With continueAudio on, a MainScreen's recordingButton2 is attached to this player.
    if (TextHelper.isTruthy(App.Companion.instance.getSetting("continueAudio"))) {
      (fragment as? MainScreen)?.recordingButton2?.attachToPlayer()
    }

    var path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + "_recording_cache.m4a"

    // Mono, 44100 Hz, 128 kbps AAC in MPEG-4, written to the cache file. The source is set before
    // the output format and the encoder and file after it, the order MediaRecorder requires.
    recordRecorder = MediaRecorder()
    recordRecorder!!.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
    recordRecorder!!.setAudioChannels(1)
    recordRecorder!!.setAudioSamplingRate(44100)
    recordRecorder!!.setAudioEncodingBitRate(128000)
    recordRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    recordRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    recordRecorder!!.setOutputFile(path)
    try {
      recordRecorder!!.prepare()
    } catch (e: IOException) {
      Log.e("recordingRecordArm", "prepare failed: $e")
      recordRecorder = null
      val fragment = InputDialogFragment()
      val args = Bundle()
      args.putString("title", "")
      args.putString("message", this.fragment.getString(R.string.ERROR_RECORDING_RECORDING))
      args.putString("button1Text", this.fragment.getString(R.string.BUTTON_OK))
      fragment.setArguments(args)
      fragment.setTargetFragment(this.fragment, 0)
      fragment.show(this.fragment.getFragmentManager(), "recordArm")
      return
    }

    path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + "_recording_meter.aif"

    // The meter writes its own throwaway file at a tiny bitrate; it is started at once because
    // maxAmplitude needs a running recorder.
    val meter = MediaRecorder()
    meter.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
    meter.setAudioChannels(1)
    meter.setAudioSamplingRate(44100)
    meter.setAudioEncodingBitRate(1000)
    meter.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    meter.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
    meter.setOutputFile(path)

    var meteringSetupReady = true
    try {
      meter.prepare()
    } catch (e: IOException) {
      Log.e("recordingRecordArm", "prepare metering failed: $e")
      meteringSetupReady = false
    }

    // If the meter failed to prepare, arming still goes ahead without a level display and without
    // the auto-stop.
    if (meteringSetupReady) {
      meter.start()
      meterRecorder = meter
    }

    armed = true
    // Playback controls follow whether a player is loaded; play/pause stays enabled because armed
    // is now true.
    setControlsEnabled(player != null)
    updateControls(false)

    scheduleHide()

    // The meter tick is posted at once and reposts itself every 100 ms through tickRecording.
    meterRunnable = Runnable { tickRecording(100) }
    App.Companion.instance.timerHandler.post(meterRunnable!!)

    // Auto-stop after 60000 ms calls stopRecording, which returns early once the take has started
    // because armed is then false.
    if (meteringSetupReady) {
      autoStopRunnable = Runnable { autoStopRecording() }
      App.Companion.instance.timerHandler.postDelayed(autoStopRunnable!!, 60000)
    }
  }

  // Skipped when the fragment no longer has a view.
  private fun autoStopRecording() {
    if (fragment.getView() != null) stopRecording()
  }

  // Deletes the unsaved take.
  fun deleteCacheFile() {
    val path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + "_recording_cache.m4a"
    val file = File(path)
    file.delete()
  }

  // Asks whether to drop the take. A headless RecordingResultFragment is added and made the
  // dialog's target with the confirmDelete code, so the answer goes to its onActivityResult.
  fun showDeleteDialog() {
    val fragment = InputDialogFragment()
    val args = Bundle()
    args.putString("message", context.getString(R.string.CONFIRM_DELETE_RECORDING_SIMPLE))
    args.putString("button1Text", context.getString(R.string.BUTTON_DELETE))
    args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
    fragment.setArguments(args)
    val resultFragment = RecordingResultFragment(this)
    val fm = this.fragment.getFragmentManager()
    fm?.let {
      it.beginTransaction().add(resultFragment, "deleteConfirm").commit()
      fragment.setTargetFragment(resultFragment, utils.toUnsignedShort(R.id.confirmDelete))
      fragment.show(it, "deleteConfirm")
    }
  }

  // Disarms: only acts while armed. It removes both pending Runnables, stops and deletes the meter
  // file, releases both recorders, and then updates the controls.
  fun stopRecording() {

    if (!armed) return

    if (autoStopRunnable != null) {
      App.Companion.instance.timerHandler.removeCallbacks(autoStopRunnable!!)
      autoStopRunnable = null
    }

    if (meterRunnable != null) {
      App.Companion.instance.timerHandler.removeCallbacks(meterRunnable!!)
      meterRunnable = null
    }

    // A failure to stop the meter is logged so that the file cleanup and release below still run.
    try {
      meterRecorder?.stop()
    } catch (e: IllegalStateException) {
      Log.e("recordingRecordDisarm", "stop metering failed: $e")
    }

    //delete file from disk
    val path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + "_recording_meter.aif"
    val file = File(path)
    file.delete()

    meterRecorder?.release()
    meterRecorder = null

    recordRecorder?.release()
    recordRecorder = null

    armed = false

    cancelHide()

    updateControls()
    setControlsEnabled(player != null)
  }

  // Saves the cache file as a named recording: sanitizes the name, creates a recordings row,
  // checks duplicates within the song, renames the file, writes the row fields, appends the id to
  // the song, and loads the new recording.
  fun saveRecording(name: String) {

    var newName = name

    // Matches names containing any of / \ : | ? * < >. Removing the allowed characters leaves only
    // the forbidden ones for the message; for example "a/b?c" reports "/?" and is saved as
    // "a_b_c". The dialog only informs, and the save continues with the new name.
    val blacklist = Regex(".*[\\/\\\\:\\|\\?\\*<>].*")
    if (blacklist.matches(name)) {
      val allowedCharacters = Regex("[^\\/\\\\:\\|\\?\\*<>]")
      val invalidCharacters = allowedCharacters.replace(name, "")
      newName = Regex("[\\/\\\\:\\|\\?\\*<>]").replace(name, "_")

      val fragment = InputDialogFragment()
      val args = Bundle()
      args.putString("title", "")
      args.putString("message", String.format(this.fragment.getString(R.string.VALIDATE_FILENAME_CHARACTERS), invalidCharacters))
      args.putString("button1Text", this.fragment.getString(R.string.BUTTON_OK))
      fragment.setArguments(args)
      fragment.setTargetFragment(this.fragment, 0)
      fragment.show(this.fragment.getFragmentManager(), "validateNameFilenameCharacters")
    }

    // Writing the name with a null key creates the row, and its id becomes part of the file name,
    // so the path matches the first one loadRecording tries.
    val recordingID = App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, null, "name", newName)
    val format = TextHelper.getFileExtension("_recording_cache.m4a")
    val oldPath = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + "_recording_cache.m4a"
    val newPath = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + newName + " - " + recordingID + "." + format

    val song = currentButton?.song
    var list = ""
    var targetRecordingsField = ""
    if (song != null) {
      // The song's recordings field is a comma-separated list of ids; it is kept so the new id can
      // be appended after the rename succeeds.
      list = App.Companion.instance.database.getRecordField(BandDataStore.TableName.songs, song, "recordings")
      if (list != "") {
        targetRecordingsField = list

        //refuse a name already used by another recording of this song
        if (App.Companion.instance.database.getColumnForKeys(BandDataStore.TableName.recordings, "name", TextHelper.split(list, ",")).contains(newName)) {

          val fragment = InputDialogFragment()
          val args = Bundle()
          args.putString("title", "")
          args.putString("message", String.format(this.fragment.getString(R.string.VALIDATE_NAME_DUPLICATE), TextHelper.toLowerCaseLocale(context.getString(R.string.RECORDING)), newName))
          args.putString("button1Text", this.fragment.getString(R.string.BUTTON_OK))
          fragment.setArguments(args)
          val resultFragment = RecordingResultFragment(this)
          val fm = this.fragment.getFragmentManager()
          fm?.let {
            it.beginTransaction().add(resultFragment, "validateNameDuplicate").commit()
            fragment.setTargetFragment(resultFragment, utils.toUnsignedShort(R.id.validateNameDuplicate))
            fragment.show(it, "validateNameDuplicate")
          }

          App.Companion.instance.database.removeRecord(BandDataStore.TableName.recordings, recordingID)

          return
        }
      }
    }

    val source = File(oldPath)
    val destination = File(newPath)
    // If the rename fails the row created above is removed, so no database entry points to a
    // missing file.
    if (!source.renameTo(destination)) {

      val fragment = InputDialogFragment()
      val args = Bundle()
      args.putString("title", "")
      args.putString("message", this.fragment.getString(R.string.ERROR_DOCUMENT_RENAME))
      args.putString("button1Text", this.fragment.getString(R.string.BUTTON_OK))
      fragment.setArguments(args)
      fragment.setTargetFragment(App.Companion.instance.navigationController, 0)
      fragment.show(App.Companion.instance.navigationController.getFragmentManager(), "errorDocumentRename")

      App.Companion.instance.database.removeRecord(BandDataStore.TableName.recordings, recordingID)

      return
    }

    // The fields are written only after the rename succeeds, so filesize is read from the file at
    // its new path.
    App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, recordingID, "table", App.Companion.instance.database.toDbTableName(BandDataStore.TableName.songs))
    App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, recordingID, "format", format)
    App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, recordingID, "filesize", destination.length().toString())
    App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, recordingID, "dateUpdated", FormatHelper.formatSqlDateTime(Date(), true))
    App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, recordingID, "projects", App.Companion.instance.selectedProject)
    App.Companion.instance.database.writeField(BandDataStore.TableName.recordings, recordingID, "active", "1")

    // Appends the new id to the song's list, or makes it the only entry.
    if (song != null) {
      if (targetRecordingsField != "") {
        list = "$targetRecordingsField,$recordingID"
      } else {
        list = recordingID
      }
      App.Companion.instance.database.writeField(BandDataStore.TableName.songs, song, "recordings", list)
    }

    // The current button shows the new list and scrolls to the new last entry; lastButton is
    // cleared so the next switchTrack does not treat it as a repeat press on the same button.
    currentButton?.let {
      it.setRecordings(TextHelper.split(list, ","))
      it.scrollToRecording(it.recordings.size - 1)
      it.attachToPlayer()
      lastButton = null
      currentButton = it
      loadRecording(it.currentRecording)
    }

    App.Companion.instance.saveAndSync(false, false)
  }

  // Save returns result code 1 with the name under inputText; any other answer leads to the delete
  // confirmation, whose cancel comes back here.
  fun promptRecordingName() {
    val fragment = InputDialogFragment()
    val args = Bundle()
    args.putString("title", this.fragment.getString(R.string.RECORDING_NAME))
    args.putString("message", "")
    args.putString("button1Text", this.fragment.getString(R.string.BUTTON_SAVE))
    args.putString("button2Text", this.fragment.getString(R.string.BUTTON_DELETE))
    args.putBoolean("prompt", true)
    fragment.setArguments(args)
    val resultFragment = RecordingResultFragment(this)
    val fm = this.fragment.getFragmentManager()
    fm?.let {
      it.beginTransaction().add(resultFragment, "recordSave").commit()
      fragment.setTargetFragment(resultFragment, utils.toUnsignedShort(R.id.recordSave))
      fragment.show(it, "recordSave")
    }
  }

  // Starts the actual take: the meter is stopped, its file deleted and its recorder released
  // first, then the prepared take recorder starts. The state flips to recording only if that
  // recorder exists, and the meter tick then reads the take recorder.
  fun switchToRecording() {

    meterRecorder?.stop()

    val path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + "_recording_meter.aif"
    val file = File(path)
    file.delete()

    meterRecorder?.release()
    meterRecorder = null

    recordRecorder?.start()

    if (recordRecorder != null) {
      armed = false
      recording = true
      recordStartNanos = System.nanoTime()
    }

    updateControls()

  }

  // Stops the take and asks for a name. The prompt only shows a dialog, so the recorder is
  // released before the user answers; the file is complete once stop returns.
  fun stopAndSaveRecording() {

    if (!recording) return

    if (meterRunnable != null) {
      App.Companion.instance.timerHandler.removeCallbacks(meterRunnable!!)
      meterRunnable = null
    }

    recordRecorder?.stop()

    armed = false
    recording = false

    cancelHide()

    updateControls()
    promptRecordingName()

    recordRecorder?.release()
    recordRecorder = null
  }

  // Converts a trimmed position to file milliseconds. Example: 10.25 with trimStart 2 seeks to
  // 12250.
  fun seekTo(second: Double) {

    if (player != null) {
      val actualSecond = second + trimStart
      player?.seekTo((actualSecond * 1000).roundToInt())
    }

  }

  // Toggle: while a loop runs with a custom end, the end goes back to the full duration; otherwise
  // the current position becomes the end. Example: end already at duration and position 42 sets
  // loopEnd to 42.
  fun onLoopEndClick(sender: Any?) {

    val duration = getDuration()

    if (loopEnd != duration && looping) {
      loopEnd = duration
      setLoopEndTint(false)
    } else {
      loopEnd = getPosition()
      setLoopEndTint(true)
    }

    updateLoopRegion()
  }

  // Same toggle for the start: a custom start while looping resets to 0, otherwise the current
  // position becomes the start.
  fun onLoopStartClick(sender: Any?) {

    if (loopStart != 0.0 && looping) {
      loopStart = 0.0
      setLoopStartTint(false)
    } else {
      loopStart = getPosition()
      setLoopStartTint(true)
    }

    updateLoopRegion()
  }

  // Effective gain is the argument times the recording's own volume, then reduced on one side by
  // pan. Positive pan scales left by 1 - pan and negative pan scales right by 1 + pan. Example:
  // gain 0.8 with pan 0.25 gives left 0.6 and right 0.8.
  @SuppressLint("NewApi")
  fun applyVolume(volume: Float) {
    val player = player ?: return

    var leftVolume = volume * this.volume
    var rightVolume = volume * this.volume
    if (panValue > 0) {
      leftVolume *= abs(panValue - 1)
    } else if (panValue < 0) {
      rightVolume *= panValue + 1
    }

    player.setVolume(leftVolume, rightVolume)
  }

  // Steps back by the recordingSkipAmount seconds, never before trimmed zero.
  fun skipBack() {

    val rewindSeconds = TextHelper.parseLeadingInt(App.Companion.instance.getSetting("recordingSkipAmount"))

    val position = getPosition()
    val newPosition = position - rewindSeconds
    var targetSecond = newPosition

    if (newPosition < 0.0) targetSecond = 0.0

    seekTo(targetSecond)
  }

  // Steps forward by the same amount, never past the trimmed duration.
  fun skipForwardPosition() {

    val skipSeconds = TextHelper.parseLeadingInt(App.Companion.instance.getSetting("recordingSkipAmount"))

    val position = getPosition()
    val duration = getDuration()
    val newPosition = position + skipSeconds
    var targetSecond = newPosition

    if (newPosition > duration) targetSecond = duration

    seekTo(targetSecond)
  }

  // Pitch only exists from API 23, and with no shift nothing is set, so the player keeps its
  // current params.
  @SuppressLint("NewApi")
  fun applyPitch() {

    if (Build.VERSION.SDK_INT < 23) return

    if (pitchShift == 0.0f) return

    val playbackParams = PlaybackParams()
    // Cents to frequency ratio: 2 to the power cents / 1200, rounded to six decimals. Example: 100
    // cents gives 1.059463.
    val value = 2.0.pow((pitchShift / 100 / 12).toDouble())
    playbackParams.pitch = (1000000.0 * value).roundToInt() / 1000000.0f
    player?.setPlaybackParams(playbackParams)
  }

  fun onLocationTrackingStart(sender: ALSlider) {
    seeking = true
  }

  // Stops without releasing; loadRecording later resets this player and prepares it again before
  // reuse.
  fun stopPlayer() {
    player?.stop()
  }

  // Stores the scale and applies it at once; later fades and startPlayback use the stored value.
  fun setVolumeScaleValue(value: Float) {
    volumeScale = value
    applyVolume(value)
  }

  // Dims and disables the playback controls together. Play/pause stays usable while armed or
  // recording so the take can be started and ended, and record depends only on the current button
  // having a song.
  fun setControlsEnabled(enabled: Boolean) {

    if (controlsView == null) return

    val alpha = if (enabled) 1.0f else 0.3f

    prevButton?.isEnabled = enabled
    prevButton?.alpha = alpha

    playPauseButton?.isEnabled = enabled || armed || recording
    playPauseButton?.alpha = if (enabled || armed || recording) 1.0f else 0.3f

    recordButton?.isEnabled = currentButton?.song != null
    recordButton?.alpha = if (currentButton?.song != null) 1.0f else 0.3f

    nextButton?.isEnabled = enabled
    nextButton?.alpha = alpha

    locationSlider?.isEnabled = enabled
    locationSlider?.isEnabled = enabled

    // Disabled controls show empty times rather than 0:00.
    elapsedText?.text = if (enabled) "0:00" else ""

    totalText?.text = if (enabled) "0:00" else ""

    loopStartButton?.isEnabled = enabled
    loopStartButton?.alpha = alpha

    loopEndButton?.isEnabled = enabled
    loopEndButton?.alpha = alpha

    rateSlider?.isEnabled = enabled
    rateDownIcon?.alpha = alpha
    rateUpIcon?.alpha = alpha
  }

  fun getPlayer(): MediaPlayer? {
    return player
  }

  fun getVolumeScale(): Float {
    return volumeScale
  }

  fun getCurrentIndex(): Int {
    return currentIndex
  }

  fun setCurrentIndex(index: Int) {
    currentIndex = index
  }

  fun getFragment(): ImportPickerFragment {
    return fragment
  }

  fun getMeterRunnable(): Runnable? {
    return meterRunnable
  }

  fun setMeterRunnable(runnable: Runnable?) {
    meterRunnable = runnable
  }

  fun setAutoStopRunnable(runnable: Runnable?) {
    autoStopRunnable = runnable
  }

  fun getHideRunnable(): Runnable? {
    return hideRunnable
  }

  fun setHideRunnable(runnable: Runnable?) {
    hideRunnable = runnable
  }

  fun getCurrentButton(): RecordingButton? {
    return currentButton
  }

  fun getControlsView(): ViewGroup? {
    return controlsView
  }

  fun getBaseView(): View? {
    return baseView
  }

  fun isRecording(): Boolean {
    return recording
  }

  fun isArmed(): Boolean {
    return armed
  }

  fun setLastButton(button: RecordingButton?) {
    lastButton = button
  }

  fun setCurrentButton(button: RecordingButton?) {
    currentButton = button
  }

  fun setAutomationButton(button: AutomationButton?) {
    automationButton = button
  }

  // The list is kept as given; indexes passed to switchTrack and loadRecording refer to its order.
  fun setRecordingNames(names: ArrayList<String>) {
    recordingNames = names
  }

  fun setSkipPlayback(skip: Boolean) {
    skipPlayback = skip
  }

  // Slides the controls up under the host view. If either view is missing or the controls are
  // already shown, it only restarts the refresh tick.
  fun showControls(animate: Boolean) {

    val _baseView = baseView
    val _controlsView = controlsView

    if (_controlsView == null || _baseView == null || controlsVisible) {
      scheduleHide()
      return
    }

    val height = utils.dpToPx(context, 44)

    // The strip is first placed at the host view's bottom edge with the host's width, then moved
    // up by 44 dp.
    utils.setRelativeBounds(_controlsView, _baseView.left, _baseView.bottom, _baseView.width, _controlsView.height)

    controlsView?.visibility = View.VISIBLE

    if (animate) {

      // Over 500 ms the host's bottom and the strip's top both rise by 44 dp; the end listener
      // writes the final frames back through setRelativeBounds so a later layout pass keeps them.
      val bottomAnimation = PropertyValuesHolder.ofInt("bottom", _baseView.bottom - height)
      val topAnimation = PropertyValuesHolder.ofInt("top", _controlsView.top - height)

      val baseAnimator = ObjectAnimator.ofPropertyValuesHolder(_baseView, bottomAnimation)
      val controlsAnimator = ObjectAnimator.ofPropertyValuesHolder(_controlsView, topAnimation)

      baseAnimator.duration = 500
      controlsAnimator.duration = 500

      baseAnimator.start()
      controlsAnimator.start()

      baseAnimator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
          utils.setRelativeBounds(baseView, _baseView.left, _baseView.top, _baseView.width, _baseView.height)
          utils.setRelativeBounds(controlsView, _controlsView.left, _controlsView.top, _controlsView.width, _controlsView.height)
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
      })

      // On a ModuleListFragment the shortcuts scroll by the strip's height 600 ms later, after the
      // 500 ms slide has ended.
      if (this.fragment is ModuleListFragment) {

        val shortcutsView = this.fragment as ModuleListFragment
        val runnable = Runnable { scrollShortcuts(shortcutsView, _controlsView) }
        App.Companion.instance.timerHandler.postDelayed(runnable, 600)

      }

    } else {

      // Without animation the host loses 44 dp of height and the strip takes a 44 dp frame 44 dp
      // higher at once.
      utils.setRelativeBounds(baseView, _baseView.left, _baseView.top, _baseView.width, _baseView.height - height)
      utils.setRelativeBounds(controlsView, _controlsView.left, _controlsView.top - height, _controlsView.width, height)

    }

    controlsVisible = true

    scheduleHide()
  }

  private fun scrollShortcuts(shortcutsView: ModuleListFragment, group: ViewGroup) {
    val scrollView = shortcutsView.scrollView
    scrollView?.smoothScrollBy(0, group.height)
  }

  // Reverse of showControls: the pending tick is cancelled first, and nothing else happens when
  // the views are missing or already hidden.
  fun hideControls(animate: Boolean) {

    cancelHide()

    val _baseView = baseView
    val _controlsView = controlsView

    if (_baseView == null || _controlsView == null) return

    if (!controlsVisible) return

    val height = utils.dpToPx(context, 44)

    if (animate) {

      // The host's bottom and the strip's top drop by 44 dp over 500 ms, and the final frames are
      // written back at the end.
      val bottomAnimation = PropertyValuesHolder.ofInt("bottom", _baseView.bottom + height)
      val topAnimation = PropertyValuesHolder.ofInt("top", _controlsView.top + height)

      val baseAnimator = ObjectAnimator.ofPropertyValuesHolder(_baseView, bottomAnimation)
      val controlsAnimator = ObjectAnimator.ofPropertyValuesHolder(_controlsView, topAnimation)

      baseAnimator.duration = 500
      controlsAnimator.duration = 500

      baseAnimator.start()
      controlsAnimator.start()

      baseAnimator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
          utils.setRelativeBounds(baseView, _baseView.left, _baseView.top, _baseView.width, _baseView.height)
          utils.setRelativeBounds(controlsView, _controlsView.left, _controlsView.top, _controlsView.width, _controlsView.height)
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
      })
    } else {

      utils.setRelativeBounds(baseView, _baseView.left, _baseView.top, _baseView.width, _baseView.height + height)
      utils.setRelativeBounds(controlsView, _controlsView.left, _controlsView.top + height, _controlsView.width, height)

    }

    controlsVisible = false

    // Refreshes after hiding so the linked buttons switch from markStopped to the
    // setRecordingsDisplay state when nothing is playing.
    updateControls()
  }

  // Posts a tick only if none is pending. The tick calls hideControlsDelayed, which refreshes the
  // controls and reposts itself each second until cancelHide removes it or the fragment loses its
  // view.
  fun scheduleHide() {
    if (hideRunnable == null && controlsView != null && fragment.getView() != null) {
      hideRunnable = Runnable { hideControlsDelayed(1000) }
      App.Companion.instance.timerHandler.postDelayed(hideRunnable!!, 1000)
    }
  }

  // index -1 takes switchTrack's stop path, so a fade applies if one is configured.
  fun stopIfPlaying(sender: Any?) {
    if (isPlaying()) switchTrack(sender, -1, "stop")
  }

  // Loads the recording at this index into the player without starting it. It first clears
  // skipPlayback, stops the player, and ends any take in progress.
  fun loadRecording(index: Int) {

    skipPlayback = false

    if (player != null) {
      stopPlayer()
    }

    // stopRecording only acts while armed and stopAndSaveRecording only while recording, so
    // whichever state is active ends here.
    if (recordRecorder != null) {
      stopRecording()
      stopAndSaveRecording()
    }

    // An index outside the list or an empty id releases the player and disables the controls.
    val id = recordingNames.getOrNull(index)
    if (id == null || id.isEmpty()) {
      player?.let {
        it.release()
        player = null
      }
      setControlsEnabled(false)
      return
    }

    setControlsEnabled(true)

    if (this.fragment is FilesListFragment || this.fragment is FilesMenuScreen) {
      recordingsTable = BandDataStore.TableName.files
    }

    // Menu and module hosts fall back to the files table when the id has no recordings row but has
    // a files row.
    if ((this.fragment is MainMenuFragment || this.fragment is ModuleListFragment) && App.Companion.instance.database.getRecord(BandDataStore.TableName.recordings, id) == null && App.Companion.instance.database.getRecord(BandDataStore.TableName.files, id) != null) {
      recordingsTable = BandDataStore.TableName.files
    }

    val name = App.Companion.instance.database.getRecordField(recordingsTable, id, "name")
    val format = App.Companion.instance.database.getRecordField(recordingsTable, id, "format")
    // Tries "<name> - <id>.<format>", as saveRecording names files, and falls back to
    // "<name>.<format>" when that file is missing.
    var path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + name + " - " + id + "." + format

    val file = File(path)
    if (!file.exists()) {
      path = App.Companion.instance.getSetting("fileDownloadDirectory") + File.separator + name + "." + format
    }

    // The first load builds a player with MediaPlayer.create, which returns null on failure and
    // leaves the controls disabled; later loads reset the existing player and prepare it again,
    // releasing it if that throws.
    val newPlayer = if (player == null) {
      val player: MediaPlayer?
      player = if (Build.VERSION.SDK_INT >= 22) {
        val audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build()
        MediaPlayer.create(context, Uri.parse("file://$path"), null, audioAttributes, 0)
      } else {
        MediaPlayer.create(context, Uri.parse("file://$path"))
      }
      if (player == null) {
        setControlsEnabled(false)
        return
      }

      if (Build.VERSION.SDK_INT < 22) {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC)
      }

      player.setOnPreparedListener(this)
      player.setOnCompletionListener(this)

      player
    } else {
      val existingPlayer = player!!
      existingPlayer.reset()
      prepared = false
      try {
        existingPlayer.setDataSource(context, Uri.parse(path))
        existingPlayer.prepare()
      } catch (e: Exception) {
        e.printStackTrace()
        existingPlayer.release()
        player = null
        return
      }
      existingPlayer
    }

    //swap out the player
    player = newPlayer

    // load other preferences
    val useOldVolume = TextHelper.isTruthy(App.Companion.instance.getSetting("useOldVolumes"))
    val volumeString = App.Companion.instance.database.getRecordField(recordingsTable, id, "volume")
    val storedVolume = if (volumeString != "") {
      TextHelper.parseLeadingFloat(volumeString)
    } else {
      1.0f
    }
    // Stored volume goes through App.Companion.instance.toLinearVolume unless useOldVolumes is on.
    volume = if (!useOldVolume) App.Companion.instance.toLinearVolume(storedVolume.toDouble(), 1.0f, 1.0f) else storedVolume

    panValue = TextHelper.parseLeadingFloat(App.Companion.instance.database.getRecordField(recordingsTable, id, "pan"))
    // Coarse semitones times 100 plus fine cents; for example coarse 2 and fine -15 give 185
    // cents.
    pitchShift = TextHelper.parseLeadingFloat(App.Companion.instance.database.getRecordField(recordingsTable, id, "pitchShiftCoarse")) * 100 + TextHelper.parseLeadingFloat(App.Companion.instance.database.getRecordField(recordingsTable, id, "pitchShiftFine"))
    trimStart = TextHelper.parseLeadingDouble(App.Companion.instance.database.getRecordField(recordingsTable, id, "trimStart"))
    trimEnd = TextHelper.parseLeadingDouble(App.Companion.instance.database.getRecordField(recordingsTable, id, "trimEnd"))

    // Set last, so the next updateControls sees the index change and refreshes the slider maximum
    // and total time.
    currentIndex = index

  }

  fun cancelHide() {
    if (hideRunnable != null) {
      App.Companion.instance.timerHandler.removeCallbacks(hideRunnable!!)
      hideRunnable = null
    }
  }

  // Queued by stepFadeIn for the next step.
  private fun fadeStep(step: Int) {
    stepFadeIn(step)
  }

  // Meter tick: refreshes the level and reposts the same Runnable while the fragment has a view.
  // Once stopRecording or stopAndSaveRecording removes it and nulls the field, the let block stops
  // reposting.
  private fun tickRecording(millisecond: Int) {
    if (fragment.getView() != null) {
      updateInputMeter()
      meterRunnable?.let {
        App.Companion.instance.timerHandler.postDelayed(it, millisecond.toLong())
      }
    }
  }

  // Body of the periodic tick: refreshes the controls and, while the fragment has a view and the
  // Runnable is still set, posts it again after the delay.
  private fun hideControlsDelayed(delay: Int) {
    updateControls(false)
    if (fragment.getView() != null) {
      if (hideRunnable != null) {
        App.Companion.instance.timerHandler.postDelayed(hideRunnable!!, delay.toLong())
      }
    }
  }

  // Headless fragment that receives the save, delete and duplicate dialog results and passes them
  // back to the player it was made for.
  @SuppressLint("ValidFragment")
  class RecordingResultFragment(val recordingPlayer: RecordingPlayer)
    : ImportPickerFragment() {

    /**
     * recordSave: code 1 saves under the entered name, any other code asks to delete.
     * confirmDelete: code 1 deletes the cache file, any other code returns to the name prompt.
     * validateNameDuplicate: only code 1 reopens the name prompt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
      if (requestCode == utils.toUnsignedShort(R.id.recordSave)) {
        if (resultCode == 1) {
          val name = resultData?.getStringExtra("inputText")
          name?.let { recordingPlayer.saveRecording(it) }
        } else {
          recordingPlayer.showDeleteDialog()
        }
      } else if (requestCode == utils.toUnsignedShort(R.id.confirmDelete)) {
        if (resultCode == 1) {
          recordingPlayer.deleteCacheFile()
        } else {
          recordingPlayer.promptRecordingName()
        }
      } else if (requestCode == utils.toUnsignedShort(R.id.validateNameDuplicate)) {

        if (resultCode != 1) return

        recordingPlayer.promptRecordingName()
      }
    }
  }
}
