/*
 * Opens the selected contact's stored address in a map app, building a geo: query URI from the
 * address. If no installed app can handle that URI, it shows a dialog asking the user to set up
 * navigation. The inherited currentContact index picks the contact key from contacts, and that key
 * reads the address from the contacts table.
 */
package com.lanritor.bandhelper.buttons

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class AddressButton(
    fragment: ImportPickerFragment,
    contacts: String
) : ContactButton(fragment, contacts) {

    override fun onSelect(item: Any?) {
        val position = this.currentContact
        // The cast throws if the selected entry is not a String.
        val contact = this.contacts[position] as String

        if (contact.isNotEmpty()) {
            val app = App.instance
            val database = app.database
            // Newlines become ", " so a multi-line address forms one query line, e.g. "1 Main
            // St\nTown" gives "1 Main St, Town".
            val address = database.getRecordField(BandDataStore.TableName.contacts, contact, "address")
                .replace("\n", ", ", false)

            try {
                // URLEncoder turns spaces into "+" and commas into "%2C".
                val addressEncoded = URLEncoder.encode(address, "UTF-8")
                val mapUri = "geo:0,0?q=$addressEncoded"
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(mapUri))

                // Starting an intent with no handler would throw ActivityNotFoundException, so it
                // is resolved first.
                if (mapIntent.resolveActivity(app.packageManager) != null) {
                    fragment.startActivity(mapIntent)
                }
                else {
                    // no app can open the geo URI, so tell the user to set one up
                    val inputDlg = InputDialogFragment()
                    val inputDlgArgs = Bundle()

                    inputDlgArgs.putString("title", "")
                    inputDlgArgs.putString("message", context.getString(R.string.ERROR_NAVIGATION_SETUP))
                    inputDlgArgs.putString("button1Text", context.getString(R.string.BUTTON_OK))

                    inputDlg.arguments = inputDlgArgs
                    inputDlg.setTargetFragment(fragment, 0)
                    inputDlg.show(fragment.parentFragmentManager, "validateIntent")
                }
            }
            catch (e: UnsupportedEncodingException) {
                // Only reached if UTF-8 is unsupported, and then nothing is opened.
                e.printStackTrace()
            }
        }
    }

}
