/*
 * A base activity that installs the layout's app bar as the platform action bar, records the bar's
 * height and tracks whether the activity is stopped. isStateSaved uses the fragment manager's flag
 * where the platform offers it (Android O and later) and falls back to the stopped flag before
 * that, so callers can check before changing fragments. requestPermissionIfNeeded grants at once
 * where no runtime request applies and otherwise starts the request. The result arrives later in
 * the activity's permission callback with the given request code.
 */
package com.lanritor.bandhelper.subclasses

import android.Manifest
import android.app.ActionBar
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.Toolbar
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R

/**
 * Base activity of the main view and the popups: sets up the app bar of the layout and keeps the
 * lifecycle state that decides whether fragments may still be shown.
 */
open class ALActivity : FragmentActivity() {

  var toolbarHeight = 0
  var isDrawerEnabled = true
  var isTallToolbar = false
  /**
   * Set in onStop and cleared in onStart.
   */
  private var stopped = false

  /**
   * Returns the platform action bar under the name used elsewhere in the app.
   */
  val supportActionBar: ActionBar?
    get() = actionBar

  fun asContext(): Context {
    return this
  }

  /** Makes the layout's app bar the action bar; the content starts below the bar and its border. */
  open fun setupToolbar() {
    val toolbar = findViewById<Toolbar>(R.id.app_bar)
    setActionBar(toolbar)
    // The height is read from layout params, so the bar and its border must have fixed heights in
    // the layout.
    toolbarHeight = toolbar.layoutParams.height + findViewById<View>(R.id.app_bar_border).layoutParams.height
  }

  fun hideToolbar() {
    findViewById<View>(R.id.app_bar).visibility = View.GONE
    findViewById<View>(R.id.app_bar_border).visibility = View.GONE
    // A zero height means content no longer leaves room for the bar.
    toolbarHeight = 0
  }

  /** Shows the up button of the utility toolbar while there is a page to go back to. */
  fun updateUpButton() {
    // A stack of one page means the root page is shown.
    App.instance.utilityToolbar.upButton.visibility = if (App.instance.fragmentStack.size > 1) View.VISIBLE else View.GONE
  }

  fun isStopped(): Boolean {
    return stopped
  }

  fun isStateSaved(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fragmentManager.isStateSaved else stopped
  }

  /** True when the permission is granted; otherwise asks for it and returns false. */
  fun requestPermissionIfNeeded(permission: String, requestCode: Int): Boolean {
    // The app's own folders need no storage permission, which later platforms never grant.
    if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
    // Before Android M, permissions are granted at install, so no request is made.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return true
    requestPermissions(arrayOf(permission), requestCode)
    return false
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A popup closed by Back, with no result of its own, answers as finishWithResult(null) does.
    setResult(0, Intent())
  }

  override fun onStart() {
    super.onStart()
    stopped = false
  }

  override fun onStop() {
    super.onStop()
    stopped = true
  }
}
