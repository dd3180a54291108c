/*
 * Email variant of the contact button. On a tap it looks up the email of the current contact and
 * passes it to a chooser of apps that handle a send intent.
 */
package com.lanritor.bandhelper.buttons

import android.content.Intent
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.helpers.BandDataStore

/**
 * Send email
 */
class EmailButton(fragment: ImportPickerFragment, contacts: String)
    : ContactButton(fragment, contacts) {

    override fun onSelect(sender: Any?) {

        // get address to send to
        val id = this.contacts[this.currentContact]
        // Does nothing for a blank id.
        if (id.isEmpty()) return
        val address = App.instance.database.getRecordField(BandDataStore.TableName.contacts, id, "email")

        val send = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        send.type = "message/rfc822"
        send.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        val intent = Intent.createChooser(send, null)

        fragment.startActivity(intent)
    }

}
