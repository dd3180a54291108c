/*
 * Opens messaging for the current contact. The contact id is used to read the "phone" field from
 * the contacts table, and that number is sent as an sms: URI with ACTION_SENDTO. An empty id does
 * nothing.
 */
package com.lanritor.bandhelper.buttons

import android.content.Intent
import android.net.Uri
import app.base.ImportPickerFragment
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.helpers.BandDataStore

class SMSButton(fragment: ImportPickerFragment, contacts: String) : ContactButton(fragment, contacts) {

    override fun onSelect(sender: Any?) {
        val contactId = this.contacts[currentContact] as String
        if (contactId.isNotEmpty()) {
            val app = App.instance
            val fieldValue = app.database.getRecordField(BandDataStore.TableName.contacts, contactId, "phone")
            val uri = Uri.parse("sms:$fieldValue")
            val it = Intent(Intent.ACTION_SENDTO, uri)
            this.fragment.startActivity(it)
        }
    }
}
