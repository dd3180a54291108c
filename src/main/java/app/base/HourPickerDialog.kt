/*
 * A 24-hour TimePickerDialog titled "Set duration" whose hour column is reworked, once attached,
 * to offer the numbers 0 through 60. On a button click it forwards the picker's hour and minute to
 * callBack, and for the positive button only it also reports result code 1 to resultCallback.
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

class HourPickerDialog(
    context: Context,
    themeResId: Int,
    private val callBack: TimePickerDialog.OnTimeSetListener?,
    private val hour: Int,
    minute: Int,
    private val resultCallback: FormFragment.PickerListener?
) :
    TimePickerDialog(context, themeResId, callBack, hour, minute, true) {
    private var timePicker: TimePicker? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        try {
            // The platform's internal view ids are looked up by name; if a name is not found the
            // id is 0, the views stay null, and onClick later does nothing.
            val id = Resources.getSystem().getIdentifier("timePicker", "id", "android")
            timePicker = findViewById<View>(id) as TimePicker?
            val hourPickerId =
                Resources.getSystem().getIdentifier("hour", "id", "android")
            val hourPicker = timePicker?.findViewById<View>(hourPickerId) as NumberPicker?
            if (hourPicker != null) {
                hourPicker.minValue = 0
                hourPicker.maxValue = 60
                val hours2 = ArrayList<String>()
                var i = 0
                // Builds 61 labels, "0" to "60", one for each value in the 0..60 range, so the
                // displayed text always equals the value.
                while (i <= 60) {
                    hours2.add((i++).toString())
                }
                val hours = hours2.toTypedArray()

                hourPicker.displayedValues = hours
                // Selects the constructor's hour within the widened range.
                hourPicker.value = hour
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    init {
        val title = "Set duration"
        setTitle(title)
    }

    /**
     * This replaces the default click handling and needs all three of timePicker, callBack and
     * resultCallback. callBack runs for any button, while resultCallback hears only the positive
     * one.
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
