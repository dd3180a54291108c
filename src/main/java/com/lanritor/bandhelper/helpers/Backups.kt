/*
 * Backs up and restores per-account data through Android's backup framework. onBackup zips each
 * account's data file and its shared_prefs XML file into one archive in filesDir. It then lets the
 * FileBackupHelper registered in onCreate back up that archive, alongside the default preferences.
 * onRestore reverses this: the helpers first write the preferences and the archive back, then each
 * archive entry is unpacked into shared_prefs or filesDir. Both run while holding
 * BandDataStore.getLock().
 */
package com.lanritor.bandhelper.helpers

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupDataInput
import android.app.backup.BackupDataOutput
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.os.ParcelFileDescriptor
import android.preference.PreferenceManager

import app.util.TextHelper

import com.lanritor.bandhelper.App

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class Backups : BackupAgentHelper() {
    /**
     * Absolute path of the archive; it is empty until onCreate sets it, so it is only meaningful
     * once the agent is created.
     */
    var backupPath: String = ""
        private set
    private var backupFileName: String = ""

    /**
     * backupFileName stays relative because FileBackupHelper resolves names against filesDir, the
     * same directory backupPath points into.
     */
    override fun onCreate() {
        backupFileName = "backup.zip"
        backupPath = App.context.filesDir.toString() + File.separator + backupFileName
        // packageName + "_preferences" is the file name Android uses for the default
        // SharedPreferences, the same store read in onBackup.
        val preferenceHelper = SharedPreferencesBackupHelper(
            this, packageName + "_preferences"
        )
        addHelper("default_prefs", preferenceHelper)
        val backupHelper = FileBackupHelper(this, backupFileName)
        addHelper("backup_bundle", backupHelper)
    }

    @Throws(IOException::class)
    override fun onBackup(
        oldState: ParcelFileDescriptor,
        data: BackupDataOutput,
        newState: ParcelFileDescriptor
    ) {
        // Holding BandDataStore.getLock() keeps account files from changing while they are zipped or
        // overwritten during restore.
        synchronized(BandDataStore.getLock()) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(App.context)
            // Comma-separated account ids; each id names both a data file in filesDir and a
            // shared_prefs XML file. For example, "a1,b2" yields the entries a1, a1.xml, b2 and
            // b2.xml, each only if its file exists.
            val accounts = preferences.getString("accounts", "")
            val accountArray =
                TextHelper.split(
                    accounts,
                    ","
                )
            val buffer = ByteArray(2048)
            var count: Int
            val dest = FileOutputStream(backupPath)
            val out = ZipOutputStream(BufferedOutputStream(dest))
            for (accountId in accountArray) {
                val fileName = accountId
                val filePath = App.context.filesDir.toString() + File.separator + fileName
                var fi = File(filePath)
                if (fi.exists()) {
                    val fis = FileInputStream(filePath)
                    val origin = BufferedInputStream(fis, 2048)
                    val entry = ZipEntry(fileName)
                    out.putNextEntry(entry)
                    do {
                        count = origin.read(buffer, 0, 2048)
                        if (count != -1)
                            out.write(buffer, 0, count)
                    } while (count != -1)
                    origin.close()
                }
                val prefsFileName = accountId + ".xml"
                // filesDir.parent is the app's data directory, whose shared_prefs folder holds the
                // SharedPreferences XML files.
                val prefsFilePath = filesDir.parent + File.separator + "shared_prefs" + File.separator + prefsFileName
                fi = File(prefsFilePath)
                if (fi.exists()) {
                    val prefsFis = FileInputStream(prefsFilePath)
                    val prefsOrigin = BufferedInputStream(prefsFis, 2048)
                    val prefsentry = ZipEntry(prefsFileName)
                    out.putNextEntry(prefsentry)
                    do {
                        count = prefsOrigin.read(buffer, 0, 2048)
                        if (count != -1)
                            out.write(buffer, 0, count)
                    } while (count != -1)
                    prefsOrigin.close()
                }
            }
            // Closing finishes the zip before super.onBackup runs, so FileBackupHelper backs up a
            // complete archive rather than a partly written one.
            out.close()
            super.onBackup(oldState, data, newState)
        }
    }

    @Throws(IOException::class)
    override fun onRestore(
        data: BackupDataInput,
        appVersionCode: Int,
        newState: ParcelFileDescriptor
    ) {
        synchronized(BandDataStore.getLock()) {

            // Restores from app versions below 37 are skipped entirely, including the helpers' own
            // restore.
            if (appVersionCode >= 37)
            {
                // This must run first because it writes backup.zip and the default preferences
                // back to disk; without an archive there is nothing more to unpack.
                super.onRestore(data, appVersionCode, newState)
                if (!(File(backupPath).exists())) return

                val inputStream = FileInputStream(backupPath)
                val zipInputStream = ZipInputStream(inputStream)

                var zipEntry: ZipEntry?
                while (true) {
                    zipEntry = zipInputStream.nextEntry
                    if (zipEntry == null) break
                    // remove the first path segment so that prefs and files are saved in the correct locations
                    if (zipEntry.isDirectory) continue
                    val fileName = TextHelper.stripFirstSegment(
                        zipEntry.name
                    )
                    val filePath: String
                    val baseDir: File
                    // Entries ending in .xml go to shared_prefs and all others go to filesDir,
                    // mirroring where onBackup read them from.
                    if (fileName.endsWith(".xml")) {
                        baseDir = File(filesDir.parent + File.separator + "shared_prefs")
                        filePath =
                            filesDir.parent + File.separator + "shared_prefs" + File.separator + fileName
                    } else {
                        baseDir = App.context.filesDir
                        filePath = App.context.filesDir.toString() + File.separator + fileName
                    }
                    // Entries whose resolved path leaves the target directory, such as a name like
                    // ../x, are skipped without being written.
                    if (!isInsideDirectory(baseDir, File(filePath))) {
                        zipInputStream.closeEntry()
                        continue
                    }
                    val outputStream = FileOutputStream(filePath)
                    // Reads the current entry one byte at a time; read returns -1 at the end of
                    // this entry, not at the end of the archive.
                    var oneByte = zipInputStream.read()
                    while (oneByte != -1) {
                        outputStream.write(oneByte)
                        oneByte = zipInputStream.read()
                    }
                    zipInputStream.closeEntry()
                    outputStream.close()
                }
                zipInputStream.close()
            }
        }
    }

    /**
     * The trailing separator stops a sibling such as /data/files2/x from matching the base
     * /data/files. canonicalPath resolves .. segments and can throw IOException.
     */
    @Throws(IOException::class)
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        val basePath = dir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(basePath)
    }
}
