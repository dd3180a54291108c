/*
 * Activity shown as a dimmed floating window that hosts the fragment the app reports as its
 * current picker. Intent extras set its borders, bars and size. onCreate reads the extras, picks
 * the theme, sizes the window against the main view's screen rect, then adds the picker fragment
 * to the content area. finishWithResult closes it with a result code and then asks the app to
 * refresh its caches.
 */
package com.lanritor.bandhelper.subclasses

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import app.util.LayoutUtils
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import kotlin.math.roundToInt

class ALPopup : ALActivity() {
  fun finishWithResult(result: Intent?) {
    if (result == null)
      // Code 0 (Activity.RESULT_CANCELED) with an empty intent when nothing is returned, and 1
      // with the given intent otherwise.
      setResult(0, Intent())
    else {
      setResult(1, result)
    }

    finish()

    // The refresh runs while this activity is already finishing.
    App.instance.refreshCaches()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val b = intent.extras ?: Bundle()
    // A missing size reads as 0, which matches no branch below. The window's existing width and
    // height then stay unless the full-screen rule applies.
    val size = b.getInt("size")

    // borders, actionBar and statusBar fall back to true only when the key is absent.
    val borders = if (b.containsKey("borders")) b.getBoolean("borders") else true
    val actionBar = if (b.containsKey("actionBar")) b.getBoolean("actionBar") else true
    val statusBar = if (b.containsKey("statusBar")) b.getBoolean("statusBar") else true

    // Dim the content behind the popup
    window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND)

    // Use the light popup theme with the light color theme
    val colorTheme = TextHelper.parseLeadingInt(App.instance.getSetting("colorTheme"))
    if (colorTheme == ColorTheme.light.ordinal) {
      this.setTheme(R.style.popup_light)
    }

    // Hide the status bar when requested
    if (!statusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      val decorView = window.decorView
      val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
      decorView.systemUiVisibility = uiOptions
    }

    this.setFinishOnTouchOutside(false)

    this.setContentView(R.layout.popup)

    if (actionBar) {
      this.setupToolbar()
    } else {
      this.hideToolbar()
    }

    val activity = App.instance
    val screenRect = LayoutUtils.utils.getScreenRect(activity.mainView)
    val params = window.attributes

    // Force full screen if not enough space to show the popup
    val newSize = if (!activity.mainView.isLargeScreen()) R.id.popupSizeFullScreen else size

    // On screens that are not large, every popup becomes full screen whatever size was asked for.
    when (newSize) {
      R.id.popupSizeFullScreen -> {
        params.width = screenRect.width()
        params.height = screenRect.height()
      }

      R.id.popupSizeLarge -> {
        params.width = LayoutUtils.utils.floatDpToPx(this, 800f)
        params.height = screenRect.height()
      }

      R.id.popupSizeSmall -> {
        params.width = LayoutUtils.utils.floatDpToPx(this, 500f)
        params.height = LayoutUtils.utils.floatDpToPx(this, 650f)
      }
    }

    // Keep the popup within the screen
    if (params.width > screenRect.width()) params.width = screenRect.width()
    if (params.height > screenRect.height()) params.height = screenRect.height()

    // Applies only on API 30 and above with a model name starting with SM-. Example: window height
    // 800 dp and screen height 760 dp give diff 40 and buffer (40 + 25) / 2 = 32.5, rounded to 33.
    // A height above the screen height minus 33 is cut to that, and the window moves up by 33.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && android.os.Build.MODEL.startsWith("SM-"))
    {
      val windowHeight = LayoutUtils.utils.intPxToDpDouble(this.asContext(), LayoutUtils.utils.getWindowRect(activity.mainView).height())
      val screenHeight = LayoutUtils.utils.intPxToDpDouble(this.asContext(), LayoutUtils.utils.getScreenRect(activity.mainView).height())

      val diff = windowHeight - screenHeight
      val buffer = (diff + 25.0) / 2
      val bufferPx = buffer.roundToInt()

      if (params.height > screenRect.height() - bufferPx) {
        params.height = screenRect.height() - bufferPx
        params.y -= bufferPx
      }
    }

    params.alpha = 1f
    // Half dimming takes effect because FLAG_DIM_BEHIND was set above. The edited attributes apply
    // only once assigned back to the window.
    params.dimAmount = 0.5f

    window.attributes = params

    // If we have no borders, we need to eliminate the existing popup background
    if (!borders) {
      window.setBackgroundDrawable(null)
    }

    // Set the current fragment into the activity
    val fragment = App.instance.currentPicker(true)
    if (fragment != null) {
      // The fragment is marked busy before it is added to this activity's content container.
      fragment.busy = true
      val ft = supportFragmentManager.beginTransaction()
      ft.add(R.id.activity_content, fragment)
      ft.commit()
    }
  }

}
