package com.lanritor.bandhelper.buttons

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import app.base.ImportPickerFragment
import app.base.InputDialogFragment
import app.util.utils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore

/**
 * Create a button that inherits the call button behavior, but also represents a phone number.
 */
class PhoneButton(fragment: ImportPickerFragment, contacts: String) : ContactButton(fragment, contacts) {

	override fun onSelect(sender: Any?) {
		// pull the contact id and phone number from the database
		val contactId = this.contacts[this.currentContact] as String
		// An empty contact id does nothing at all, with no call and no dialog.
		if (contactId.isNotEmpty()) {
			val theNumber = App.instance.database.getRecordField(BandDataStore.TableName.contacts, contactId, "phone")

			// check whether the device has a telephone connection
			val telephonyService = App.instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
			// Devices with no phone radio, such as tablets, cannot place calls, so the permission
			// is not checked for them.
			val canPhone = telephonyService.phoneType != TelephonyManager.PHONE_TYPE_NONE

			// determine if the user has granted the permission needed to place a call
			val canCall = canPhone && fragment.activity.requestPermissionIfNeeded(
					Manifest.permission.CALL_PHONE,
					utils.toUnsignedShort(R.id.permissionsPhone))

			// ACTION_CALL dials right away, so it is only used when the device can make calls and
			// the CALL_PHONE permission has been granted.
			if (canCall) {
				val uri = "tel:$theNumber"
				val intent = Intent(Intent.ACTION_CALL, Uri.parse(uri))
				fragment.startActivity(intent)
			} else {
				// for the case of no telephone capability or no permission,
				// show the number in an input dialog, then continue on.

				// set up the number:
				val dialog = InputDialogFragment()

				val newArgs = Bundle()
				newArgs.putString("title", "")
				newArgs.putString("message", theNumber)
				newArgs.putString("button1Text", context.getString(R.string.BUTTON_DONE))

				dialog.arguments = newArgs

				dialog.setTargetFragment(fragment, 0)
				dialog.show(fragment.fragmentManager, "phone")
			}
		}
	}
}
