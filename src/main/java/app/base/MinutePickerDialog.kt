/*
 * A TimePickerDialog whose minute column offers only multiples of minuteInterval, shown as
 * zero-padded labels. The picker works in slot indexes: the constructor passes minute /
 * minuteInterval as the minute, and currentMinute returns the slot index. With an interval of 15
 * the labels are "00", "15", "30" and "45", a minute of 30 selects slot 2, and picking "45" passes
 * 3 to callBack.
 */
package app.base

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.NumberPicker
import android.widget.TimePicker
import app.table.FormFragment

class MinutePickerDialog(
    context: Context?,
    themeResId: Int,
    private val callBack: TimePickerDialog.OnTimeSetListener?,
    hourOfDay: Int,
    minute: Int,
    is24HourView: Boolean,
    private val minuteInterval: Int,
    private val resultCallback: FormFragment.PickerListener?
) : TimePickerDialog(context, themeResId, callBack, hourOfDay, minute / minuteInterval, is24HourView) {
    private var timePicker: TimePicker? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            val id = Resources.getSystem().getIdentifier("timePicker", "id", "android")
            timePicker = findViewById<View>(id) as TimePicker?
            val minutePickerId = Resources.getSystem().getIdentifier("minute", "id", "android")
            val minutePicker = timePicker?.findViewById<View>(minutePickerId) as NumberPicker?
            if (minutePicker != null) {
                minutePicker.minValue = 0
                // For an interval of 15 this is 3, which gives four slots to match the four labels
                // built below.
                minutePicker.maxValue = 60 / minuteInterval - 1
                val minutes2 = ArrayList<String>()
                var i = 0
                while (i < 60) {
                    val minuteString = String.format("%02d", i)
                    minutes2.add(minuteString)
                    i += minuteInterval
                }
                val minutes = minutes2.toTypedArray()

                minutePicker.displayedValues = minutes
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * All three of timePicker, callBack and resultCallback must be set. callBack receives the hour
     * and slot index for any button, while only the positive button sends result code 1.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (timePicker != null && callBack != null && resultCallback != null) {
            timePicker!!.clearFocus()
            callBack.onTimeSet(
                timePicker, timePicker!!.currentHour,
                timePicker!!.currentMinute
            )
            if (which == BUTTON_POSITIVE) resultCallback.onActivityResult(resultCallback.targetRequestCode, 1, Intent())
        }
    }

}
