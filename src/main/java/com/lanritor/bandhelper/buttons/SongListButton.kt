/*
 * Builds a small image button that fades a separate song list view in and out. A tap on the inner
 * ImageButton calls toggle, which either fades the list in or passes to hide to fade it out. Both
 * fades last App.instance.pageLimit, and both do nothing while songListView is null.
 * setLayoutParams keeps the inner button filling the container and picks its background from the
 * container's shape.
 */
package com.lanritor.bandhelper.buttons

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.util.DisplayUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.superclasses.MoveResizeRotate

class SongListButton(var fragment: ImportPickerFragment, var songListView: View?) : RelativeLayout(fragment.requireContext()) {

    var button: ImageButton
    /**
     * Assigning this retints the image straight away. The setter reads button, so it must not run
     * before button is assigned.
     */
    var buttonTintColor = 0
        set(value) {
            DisplayUtils.tintImageView(context, button, value)
            field = value
        }

    init {
        // Button image
        val button = ImageButton(context)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.setPadding(0, 0, 0, 0)
        val imageResource = BitmapFactory.decodeResource(context.resources, R.drawable.more_button)
        button.setImageDrawable(BitmapDrawable(context.resources, imageResource))
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        button.setOnClickListener { view -> toggle(view) }
        DisplayUtils.setSizeKeepingPosition(button, DisplayUtils.dpToPx(context, 42), DisplayUtils.dpToPx(context, 48))

        // Parent layout
        this.button = button
        // This comes after this.button is assigned because the tint setter uses button. Until that
        // point the local val shadows the property.
        buttonTintColor = App.instance.songsPerSet
        DisplayUtils.setSizeKeepingPosition(this, button.width, button.height)
        this.addView(button)
    }

    fun hide(sender: Any?) {
        val songListView = songListView ?: return
        songListView.animate()
            .alpha(0.0f)
            .setDuration(App.instance.pageLimit)
            .setListener(object : AnimatorListenerAdapter() {
                // Visibility becomes GONE only when the fade ends. Alpha is then reset to 1 so the
                // view is opaque the next time it is made visible.
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    songListView.visibility = View.GONE
                    songListView.alpha = 1.0f
                }
            })
    }

    fun toggle(sender: Any?) {
        val songListView = songListView ?: return
        // The view still reports VISIBLE while it fades out, so a tap during the fade-out calls
        // hide again instead of showing it.
        if (songListView.visibility == View.VISIBLE) {
            hide(sender)
        } else {
            // The list starts from alpha 0 and is brought to the front, so it fades in above its
            // siblings.
            songListView.alpha = 0.0f
            songListView.visibility = View.VISIBLE
            songListView.bringToFront()
            songListView.animate()
                .alpha(1.0f)
                .setDuration(App.instance.pageLimit)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        songListView.alpha = 1.0f
                    }
                })
        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        DisplayUtils.setRelativeBounds(button, 0, 0, params.width, params.height)
        val parent = this.parent
        val backgroundColor = (if (parent is MoveResizeRotate) parent.background else null) != null
        // The background is transparent when width/height is within 0.615..1.625, or when a
        // MoveResizeRotate parent has a background; otherwise App.instance.columnCount is used.
        // Example: 100x80 gives 1.25, transparent; 200x100 gives 2.0, colored.
        if (!(params.width.toDouble() / params.height > 1.625) && !(params.width.toDouble() / params.height < 0.615) || backgroundColor) {
            button.setBackgroundColor(Color.TRANSPARENT)
        } else {
            button.setBackgroundColor(App.instance.columnCount)
        }
    }

}
