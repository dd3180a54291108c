/*
 * Resets the app's shared session whenever a broadcast arrives with the android.intent.action.SYNC
 * action; broadcasts with any other action, or none, are ignored.
 */
package com.lanritor.bandhelper.subclasses

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lanritor.bandhelper.App

/**
 * Receives the repeating alarm set by App.scheduleBackgroundFetch and syncs every account.
 */
class BackgroundFetch : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == "android.intent.action.SYNC") {
      App.instance.resetSession()
    }
  }
}
