/*
 * Shows a photo decoded from raw bytes above a bottom toolbar that holds a title and a done
 * button. onViewCreated must bind the lateinit views before showPhoto, toggleImageSize or
 * completePicking run. completePicking shows the deviceLinker title and keeps the screen on. It
 * then waits four seconds, drops the image's bottom margin and slides the toolbar away. From then
 * on, each tap on the image slides the toolbar out or back. The done button undoes the screen-on
 * flag, releases the linker and finishes the hosting ALPopup with a null result.
 */
package app.screens

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.base.ImportPickerFragment
import app.util.ViewUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALPopup
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

class PhotoPreviewFragment : ImportPickerFragment(), View.OnClickListener {
    /**
     * True while the toolbar is on screen, so the next toggle hides it; it starts true because the
     * toolbar begins visible.
     */
    private var isExpanded = true

    lateinit var imageView: ImageView
    lateinit var bottomToolbar: LinearLayout
    lateinit var doneButton: Button
    lateinit var toolbarTitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_display, container, false)
    }

    /**
     * A null stream or bytes that BitmapFactory cannot decode leave the current image unchanged.
     */
    fun showPhoto(content: ByteArrayOutputStream?) {
        if (content != null) {
            val bitmap = BitmapFactory.decodeByteArray(content.toByteArray(), 0, content.size())
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }

    fun closePopup() {
        App.instance.clearKeepScreenOn(activity)
        App.instance.deviceLinker.release()
        (activity as? ALPopup)?.finishWithResult(null)
    }

    /**
     * Does nothing once the fragment has no view, for example after it is torn down.
     */
    fun toggleImageSize() {
        val v = getView() ?: return
        val newBottom: Int
        val newTop: Int

        // Hiding puts the image bottom and the toolbar top at the root height, so the toolbar sits
        // just below the visible area. Showing raises both by 44dp: with an 800px root and 2x
        // density, both become 712px.
        if (isExpanded) {
            newBottom = v.height
            newTop = v.height
        } else {
            newBottom = v.height - ViewUtils.dpToPx(context, 44)
            newTop = v.height - ViewUtils.dpToPx(context, 44)
        }

        val bottomHolder = PropertyValuesHolder.ofInt("bottom", newBottom)
        val topHolder = PropertyValuesHolder.ofInt("top", newTop)
        val imageAnimator = ObjectAnimator.ofPropertyValuesHolder(imageView, bottomHolder)
        val toolbarAnimator = ObjectAnimator.ofPropertyValuesHolder(bottomToolbar, topHolder)
        imageAnimator.setDuration(500)
        toolbarAnimator.setDuration(500)

        imageAnimator.start()
        toolbarAnimator.start()
        // The animators change only the raw top and bottom values, so the final bounds are
        // re-applied through ViewUtils.setRelativeBounds when the toolbar animation ends.
        toolbarAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                ViewUtils.setRelativeBounds(imageView, imageView.x.roundToInt(), imageView.y.roundToInt(), imageView.width, newBottom)
                ViewUtils.setRelativeBounds(bottomToolbar, bottomToolbar.x.roundToInt(), newTop, bottomToolbar.width, bottomToolbar.height)
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })

        // Flips as soon as the animations start, so a tap during the 500ms run starts the opposite
        // motion from the current position.
        isExpanded = !isExpanded
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.imageView)
        bottomToolbar = view.findViewById(R.id.bottom_toolbar)
        doneButton = view.findViewById(R.id.done_button)
        toolbarTitle = view.findViewById(R.id.toolbarTitle)
        bottomToolbar.setBackgroundColor(App.instance.rowCount)
        doneButton.setTextColor(App.instance.span)
        doneButton.typeface = App.instance.regularFont
        toolbarTitle.setTextColor(App.instance.span)
        doneButton.setOnClickListener(this)
    }

    override fun completePicking() {
        toolbarTitle.text = App.instance.deviceLinker.title
        App.instance.keepScreenOn(activity)
        imageView.setOnClickListener { toggleImageSize() }
        val runner = Runnable {
            // The bottom margin is cleared before the first toggle so the image can stretch to the
            // root's bottom edge when the toolbar slides away.
            val params = imageView.layoutParams as RelativeLayout.LayoutParams
            params.bottomMargin = 0
            imageView.layoutParams = params
            toggleImageSize()
        }
        App.instance.timerHandler.postDelayed(runner, 4000)
        App.instance.deviceLinker.registerListener(this)
        super.completePicking()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.done_button -> {
                closePopup()
            }
        }
    }
}
