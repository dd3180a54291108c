/*
 * Builds a contact action button. The comma-separated contact ids are filtered in the constructor,
 * keeping only those with a non-blank value in the field that the concrete subclass chooses. The
 * icon button is added only if any contacts remain. A tap calls onSelect for the current contact.
 * A long press lists the contacts in a popup, and picking one moves currentContact and then calls
 * onSelect, which subclasses override to act.
 */
package com.lanritor.bandhelper.buttons

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import app.base.ImportPickerFragment
import app.util.TextHelper
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore

/**
 * Run to email, phone or sms
 */
open class ContactButton(var fragment: ImportPickerFragment, contacts: String)
    : RelativeLayout(fragment. context) {

    var moreButton: MoreButton? = null
    var contactField = ""

    /**
     * Declared above the init block, so it is already parsed when init filters it there.
     */
    var contacts: ArrayList<String> = TextHelper.split(contacts, ",")
    /**
     * Index into contacts that subclasses read in onSelect; it starts at the first remaining
     * contact.
     */
    var currentContact = 0
    var imageResource = 0
    @set:JvmName("setEnabledJvm")
    var enabled: Boolean = false
        set(v) {
            // Dims the button to 30% opacity when it is disabled instead of hiding it.
            alpha = if (v) 1f else .3f
            field = v
        }
    var cellId: String? = null
    var buttonTintColor = 0
        set(color) {
            // This setter uses button, so the property must not be assigned until button is
            // created in init.
            button.setColorFilter(color)
            field = color
        }

    var button: ImageButton

    fun selectContactFromPopup(index: Int) {
        // Ignores indices outside 0..size-1; for example, with 3 contacts only 0, 1 and 2 are
        // accepted.
        if (index <= contacts.size-1 && index >= 0) {
            moveToContact(index)
            // The sender is null because the choice comes from the popup, not from a view click.
            onSelect(null)
        }
    }

    /**
     * Does nothing here; subclasses supply the action for contacts[currentContact].
     */
    open fun onSelect(sender: Any?) {
    }

    fun moveToContact(index: Int) {
        currentContact = index
    }

    init {
        // resources
        when (this) {
            is AddressButton -> {
                imageResource = R.drawable.ic_map_marker_plus_purple_24
                contactField = "address"
            }
            is EmailButton -> {
                imageResource = R.drawable.ic_email_purple_24
                contactField = "email"
            }
            is PhoneButton -> {
                imageResource = R.drawable.ic_phone_purple_24
                contactField = "phone"
            }
            is SMSButton -> {
                imageResource = R.drawable.ic_sms_purple_24
                contactField = "phone"
            }
        }

        // image button
        button = ImageButton(fragment.activity)
        button.setImageResource(imageResource)
        button.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        button.setOnClickListener { view -> onSelect(view) }
        utils.setSizeKeepingPosition(button, utils.dpToPx(context, 42), utils.dpToPx(this.context, 48))
        button.setOnLongClickListener { view ->
            showContactMenu(view)
            true
        }

        // button
        utils.setSizeKeepingPosition(this, button.width, button.height)

        // remove contacts that have no value in the contact field
        val dropContacts = ArrayList<String>()
        // Ids are collected first and removed after the loop, so the list is not changed while it
        // is being iterated.
        for (id in this.contacts) {
            val s = App.instance.database.getRecordField(BandDataStore.TableName.contacts, id, contactField)
            if (s == "") {
                dropContacts.add(id)
            }
        }
        this.contacts.removeAll(dropContacts)

        // set button color
        buttonTintColor = App.instance.pitchTextColumn

        // add button if any contacts
        if (this.contacts.size > 0) {
            this.addView(button)
        }
    }

    /**
     * Show menu of contacts
     */
    fun showContactMenu(sender: View) {
        // One label per contact, in list order, so the popup index matches the index passed back
        // to selectContactFromPopup.
        val labels = ArrayList<String>()
        for (id in contacts) {

            val name = App.instance.database.getRecordField(BandDataStore.TableName.contacts, id, "name")
            val contactName = App.instance.database.getRecordField(BandDataStore.TableName.contacts, id, "contactName")
            val contactTitle = App.instance.database.getRecordField(BandDataStore.TableName.contacts, id, "contactTitle")

            val label = ArrayList<String>()
            // Blank parts are skipped so the label has no stray separators; for example, name
            // "Joe" and title "Agent" give "Joe, Agent".
            if (name != "") label.add(name)
            if (contactName != "") label.add(contactName)
            if (contactTitle != "") label.add(contactTitle)
            labels.add(TextHelper.join2(label, ", "))
        }

        // currentContact marks the preselected entry, and the callback receives the index that was
        // picked.
        fragment.showSimplePopupMenu("contactButton", context.getString(TextHelper.localizeHeading(context, R.string.CONTACTS)), labels, currentContact, this::selectContactFromPopup, this, sender)
    }
}
