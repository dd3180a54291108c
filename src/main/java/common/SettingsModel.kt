package common

import com.lanritor.bandhelper.App

/** The app's settings model, made at start beside the data store, the backup manager and the device linker. */
class SettingsModel(val app: App)
