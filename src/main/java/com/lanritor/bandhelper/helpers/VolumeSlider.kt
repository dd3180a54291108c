/*
 * Builds a scrollable panel of five volume sliders (master, recording, tempo, pitch, video), each
 * paired with a tinted icon, for an ImportPickerFragment. The constructor nests a vertical scroll
 * view, a horizontal scroll view and an inner RelativeLayout, then adds all sliders and icons to
 * that inner view. Nothing is positioned until setLayoutParams runs. It chooses a row or column
 * layout from the new width and height and lets only one axis scroll. Every slider reports to
 * onValueChanged, which stores a converted value and pushes all five volumes to a
 * ButtonTableFragment.
 */
package com.lanritor.bandhelper.helpers

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.table.ButtonTableFragment
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.subclasses.ALHorizontalScrollView
import com.lanritor.bandhelper.subclasses.ALScrollView
import com.lanritor.bandhelper.subclasses.ALSlider

/**
 * Each starting volume becomes both a slider's starting position and the matching stored field,
 * with no conversion here.
 */
class VolumeSlider(fragment: ImportPickerFragment,
                   masterVolume: Float,
                   recordingVolume: Float,
                   tempoVolume: Float,
                   pitchVolume: Float,
                   videoVolume: Float
): RelativeLayout(fragment.context), ALSlider.ValueChangeListener {
    /**
     * Any ImportPickerFragment supplies the context and activity, but only a ButtonTableFragment
     * receives volume updates.
     */
    var fragment: ImportPickerFragment
    /**
     * Starts as the constructor value. Afterwards it holds the converted value from onValueChanged
     * or whatever a setter below assigns.
     */
    private var masterVolume = 0.0f
    private var recordingVolume = 0.0f
    private var tempoVolume = 0.0f
    private var pitchVolume = 0.0f
    private var videoVolume = 0.0f
    
    var verticalScrollView: ALScrollView
    var horizontalScrollView: ALHorizontalScrollView
    /**
     * Holds every slider and icon. setLayoutParams sizes it to the full extent of the five rows or
     * columns so the enclosing scroll view can move over it.
     */
    var innerView: RelativeLayout
    /**
     * All five sliders register this panel as their listener, so onValueChanged must tell them
     * apart by comparing against these fields.
     */
    var masterSlider: ALSlider
    var recordingSlider: ALSlider
    var tempoSlider: ALSlider
    var pitchSlider: ALSlider
    var videoSlider: ALSlider
    var masterIcon: ImageView
    var recordingIcon: ImageView
    var tempoIcon: ImageView
    var pitchIcon: ImageView
    var videoIcon: ImageView

    init {
        this.fragment = fragment
        this.masterVolume = masterVolume
        this.recordingVolume = recordingVolume
        this.tempoVolume = tempoVolume
        this.pitchVolume = pitchVolume
        this.videoVolume = videoVolume

        // Create the views
        verticalScrollView = ALScrollView(fragment.activity)
        horizontalScrollView = ALHorizontalScrollView(fragment.activity)
        innerView = RelativeLayout(fragment.activity)
        
        // Add the views
        this.addView(verticalScrollView)
        // The vertical view holds the horizontal one, which holds innerView. Both axes can
        // therefore reach the same content, and setLayoutParams only has to switch which one is
        // enabled.
        verticalScrollView.addView(horizontalScrollView)
        horizontalScrollView.addView(innerView)
        verticalScrollView.setVerticalScrollBarEnabled(false)
        horizontalScrollView.setHorizontalScrollBarEnabled(false)
        
        // Master volume slider
        masterSlider = ALSlider(context)
        // Range is 0 to 1. Master alone defaults to 0.5 and sets a 6dp track; the other four
        // default to their maximum of 1.
        masterSlider.minimumValue = 0f
        masterSlider.defaultValue = 0.5f
        masterSlider.maximumValue = 1f
        masterSlider.currentValue = masterVolume
        masterSlider.tintColor = App.instance.previewWidth
        masterSlider.trackThickness = utils.dpToPx(getContext(), 6)
        // The listener is attached after currentValue is assigned, so the starting value does not
        // pass through onValueChanged via this panel.
        masterSlider.listener = this
        innerView.addView(masterSlider)

        // Recording volume slider
        recordingSlider = ALSlider(context)
        recordingSlider.minimumValue = 0f
        recordingSlider.defaultValue = 1f
        recordingSlider.maximumValue = 1f
        recordingSlider.currentValue = recordingVolume
        recordingSlider.tintColor = App.instance.previewWidth
        recordingSlider.listener = this
        innerView.addView(recordingSlider)
        
        // Tempo volume slider
        tempoSlider = ALSlider(context)
        tempoSlider.minimumValue = 0f
        tempoSlider.defaultValue = 1f
        tempoSlider.maximumValue = 1f
        tempoSlider.currentValue = tempoVolume
        tempoSlider.tintColor = App.instance.previewWidth
        tempoSlider.listener = this
        innerView.addView(tempoSlider)
        
        // Pitch volume slider
        pitchSlider = ALSlider(context)
        pitchSlider.minimumValue = 0f
        pitchSlider.defaultValue = 1f
        pitchSlider.maximumValue = 1f
        pitchSlider.currentValue = pitchVolume
        pitchSlider.tintColor = App.instance.previewWidth
        pitchSlider.listener = this
        innerView.addView(pitchSlider)
        
        // Video volume slider
        videoSlider = ALSlider(context)
        videoSlider.minimumValue = 0f
        videoSlider.defaultValue = 1f
        videoSlider.maximumValue = 1f
        videoSlider.currentValue = videoVolume
        videoSlider.tintColor = App.instance.previewWidth
        videoSlider.listener = this
        innerView.addView(videoSlider)
        
        // Icons
        masterIcon = ImageView(context)
        recordingIcon = ImageView(context)
        tempoIcon = ImageView(context)
        pitchIcon = ImageView(context)
        videoIcon = ImageView(context)
        masterIcon.setImageResource(2131100032)
        recordingIcon.setImageResource(2131099994)
        tempoIcon.setImageResource(2131100017)
        pitchIcon.setImageResource(2131099973)
        videoIcon.setImageResource(2131100041)
        masterIcon.setColorFilter(App.instance.selectedIndex)
        recordingIcon.setColorFilter(App.instance.selectedIndex)
        tempoIcon.setColorFilter(App.instance.selectedIndex)
        pitchIcon.setColorFilter(App.instance.selectedIndex)
        videoIcon.setColorFilter(App.instance.selectedIndex)
        
        // Resize icons
        utils.setSizeKeepingPosition(masterIcon, utils.dpToPx(getContext(), 29), utils.dpToPx(getContext(), 29))
        utils.setSizeKeepingPosition(recordingIcon, utils.dpToPx(getContext(), 29), utils.dpToPx(getContext(), 29))
        utils.setSizeKeepingPosition(tempoIcon, utils.dpToPx(getContext(), 29), utils.dpToPx(getContext(), 29))
        utils.setSizeKeepingPosition(pitchIcon, utils.dpToPx(getContext(), 29), utils.dpToPx(getContext(), 29))
        utils.setSizeKeepingPosition(videoIcon, utils.dpToPx(getContext(), 29), utils.dpToPx(getContext(), 29))
        
        // Add icons
        innerView.addView(masterIcon)
        innerView.addView(recordingIcon)
        innerView.addView(tempoIcon)
        innerView.addView(pitchIcon)
        innerView.addView(videoIcon)
    }

    /**
     * The slider's 0 to 1 value goes through App.instance.toLinearVolume with both extra arguments
     * fixed at 1. The field therefore holds the converted value, not the slider position.
     */
    override fun onValueChanged(alSlider: ALSlider, value: Float) {
        val f = App.instance.toLinearVolume(value.toDouble(), 1f, 1f)
        
        // Only the field of the moved slider changes. A slider matching none of the five leaves
        // every field as it was but still reaches applyVolume below.
        if (alSlider == masterSlider) {
            masterVolume = f
        }
        else if (alSlider == recordingSlider) {
            recordingVolume = f
        }
        else if (alSlider == tempoSlider) {
            tempoVolume = f
        }
        else if (alSlider == pitchSlider) {
            pitchVolume = f
        }
        else if (alSlider == videoSlider) {
            videoVolume = f
        }

        // All five volumes go out together, so the fragment always gets the full current set. For
        // any other fragment type the change is only stored.
        if (fragment is ButtonTableFragment) {
            // Apply the volume
            (fragment as ButtonTableFragment)
                .applyVolume(masterVolume, recordingVolume, tempoVolume, pitchVolume, videoVolume)
        }
    }
    
    /**
     * The setters change only the stored number. They neither move the matching slider nor call
     * applyVolume.
     */
    fun getCurrentMasterVolume(): Float { return masterVolume }
    fun setCurrentMasterVolume(newValue: Float) { masterVolume = newValue }

    fun getCurrentRecordingVolume(): Float { return recordingVolume }
    fun setCurrentRecordingVolume(newValue: Float) { recordingVolume = newValue }

    fun getCurrentTempoVolume(): Float { return tempoVolume }
    fun setCurrentTempoVolume(newValue: Float) { tempoVolume = newValue }
    
    fun getCurrentPitchVolume(): Float { return pitchVolume }
    fun setCurrentPitchVolume(newValue: Float) { pitchVolume = newValue }

    fun getCurrentVideoVolume(): Float { return videoVolume }
    fun setCurrentVideoVolume(newValue: Float) { videoVolume = newValue }

    /**
     * Every call redoes the whole layout. No other method positions the children, so the panel
     * stays unarranged until this runs.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        
        // Both scroll views take exactly the given size, so only innerView can extend past the
        // visible window.
        utils.setSizeKeepingPosition(verticalScrollView, params.width, params.height)
        utils.setSizeKeepingPosition(horizontalScrollView, params.width, params.height)

        // Slider thickness, the gap between sliders and the icon size are all 24dp; the space
        // between icon and slider is 8dp.
        val sliderHeight = utils.dpToPx(getContext(), 24)
        val margin = utils.dpToPx(getContext(), 24)
        val iconSize = utils.dpToPx(getContext(), 24)
        val iconMarginRight = utils.dpToPx(getContext(), 8)
        val leftMargin = margin / utils.dpToPx(getContext(), 2)
        // The orientation follows the new params, not the view's current size, which can still be
        // 0 by 0 on the first layout pass.
        if (params.width > params.height) {
            // Row
            // Rotate sliders
            masterSlider.rotation = 0f
            recordingSlider.rotation = 0f
            tempoSlider.rotation = 0f
            pitchSlider.rotation = 0f
            videoSlider.rotation = 0f

            // Position sliders
            var yPos = leftMargin
            utils.setRelativeBounds(masterSlider, iconSize + iconMarginRight, yPos, params.width - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(masterIcon, 0, yPos, iconSize, iconSize)
            yPos += sliderHeight + margin
            utils.setRelativeBounds(recordingSlider, iconSize + iconMarginRight, yPos, params.width - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(recordingIcon, 0, yPos, iconSize, iconSize)
            yPos += sliderHeight + margin
            utils.setRelativeBounds(tempoSlider, iconSize + iconMarginRight, yPos, params.width - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(tempoIcon, 0, yPos, iconSize, iconSize)
            yPos += sliderHeight + margin
            utils.setRelativeBounds(pitchSlider, iconSize + iconMarginRight, yPos, params.width - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(pitchIcon, 0, yPos, iconSize, iconSize)
            yPos += sliderHeight + margin
            utils.setRelativeBounds(videoSlider, iconSize + iconMarginRight, yPos, params.width - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(videoIcon, 0, yPos, iconSize, iconSize)
            // Height is the last row's top plus sliderHeight plus half a margin, which is
            // leftMargin + 384 + 48 + 24 px in the example. Width equals params.width, so only
            // vertical scrolling is needed.
            utils.setSizeKeepingPosition(innerView, params.width, yPos + sliderHeight + margin / 2)
            
            // Set scrolling direction
            verticalScrollView.scrollEnabled = true
            horizontalScrollView.scrollEnabled = false
        }
        else {
            // Column
            // Rotate sliders
            masterSlider.pivotX = 0f
            recordingSlider.pivotX = 0f
            tempoSlider.pivotX = 0f
            pitchSlider.pivotX = 0f
            videoSlider.pivotX = 0f
            masterSlider.pivotY = 0f
            recordingSlider.pivotY = 0f
            tempoSlider.pivotY = 0f
            pitchSlider.pivotY = 0f
            videoSlider.pivotY = 0f
            masterSlider.rotation = (-90f)
            recordingSlider.rotation = (-90f)
            tempoSlider.rotation = (-90f)
            pitchSlider.rotation = (-90f)
            videoSlider.rotation = (-90f)

            // Position sliders
            var xPos = leftMargin
            utils.setRelativeBounds(masterSlider, xPos, params.height - iconSize - iconMarginRight, params.height - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(masterIcon, xPos, params.height - iconSize, iconSize, iconSize)
            xPos += sliderHeight + margin
            utils.setRelativeBounds(recordingSlider, xPos, params.height - iconSize - iconMarginRight, params.height - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(recordingIcon, xPos, params.height - iconSize, iconSize, iconSize)
            xPos += sliderHeight + margin
            utils.setRelativeBounds(tempoSlider, xPos, params.height - iconSize - iconMarginRight, params.height - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(tempoIcon, xPos, params.height - iconSize, iconSize, iconSize)
            xPos += sliderHeight + margin
            utils.setRelativeBounds(pitchSlider, xPos, params.height - iconSize - iconMarginRight, params.height - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(pitchIcon, xPos, params.height - iconSize, iconSize, iconSize)
            xPos += sliderHeight + margin
            utils.setRelativeBounds(videoSlider, xPos, params.height - iconSize - iconMarginRight, params.height - iconSize - iconMarginRight, sliderHeight)
            utils.setRelativeBounds(videoIcon, xPos, params.height - iconSize, iconSize, iconSize)
            // Width is the last column's left plus sliderHeight plus half a margin, mirroring the
            // row case. Height equals params.height, so only horizontal scrolling is needed.
            utils.setSizeKeepingPosition(innerView, xPos + sliderHeight + margin / 2, params.height)
            
            // Set scrolling direction
            verticalScrollView.scrollEnabled = false
            horizontalScrollView.scrollEnabled = true
        }
        
        masterSlider.setMinimumHeight(utils.dpToPx(getContext(), 10))
    }
}
