/*
 * A non-cancelable alert dialog built from arguments: a title, a message, up to three buttons, and
 * an optional text or numeric prompt that takes the place of any custom view. Each button reports
 * to the target fragment through onActivityResult with code 1, 2 or 3, and the first two also
 * carry the typed text under "inputText". onStart recolors the platform title and divider and
 * makes links in the message clickable. show does nothing once the host activity has saved its
 * state.
 */
package app.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.app.FragmentManager
import android.text.InputType
import android.text.util.Linkify
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util.DisplayUtils
import app.util.PrefUtils
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.ColorTheme
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALActivity

open class InputDialogFragment : DialogFragment() {

    init {
        // Back presses and outside touches do not dismiss the dialog, so it closes only through
        // its buttons.
        isCancelable = false
    }

    /**
     * This casts the host activity, so it is valid only while the fragment is attached.
     */
    override fun getContext(): Context
            = activity as Context

    /**
     * The custom view is held only in memory, not in the arguments, so a recreated fragment has
     * none; setCustomView must run before onCreateDialog.
     */
    private var customView: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments
        val title = args?.getString("title", "") ?: ""
        val message = args?.getString("message", "") ?: ""
        val customView = customView
        val button1Text = args?.getString("button1Text", "") ?: ""
        val button2Text = args?.getString("button2Text", "") ?: ""
        val button3Text = args?.getString("button3Text", "") ?: ""
        val prompt = args?.getBoolean("prompt") ?: false
        val promptNumeric = args?.getBoolean("promptNumeric") ?: false
        val promptText = args?.getString("promptText", "") ?: ""
        val dialogStyle = when(PrefUtils.parseLeadingInt(App.instance.getSetting("colorTheme"))) {
            ColorTheme.light.ordinal -> R.style.alertLight
            else -> R.style.alert
        }

        val context: Context = ContextThemeWrapper(activity, dialogStyle)
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)

        if(customView != null) {
            // A view can have only one parent, so it is detached from any earlier dialog before it
            // is reused.
            DisplayUtils.removeFromParent(customView)
            builder.setView(customView)
        }

        // The EditText is created even without a prompt so the click handlers always have a field
        // to read; without a prompt it stays empty and "inputText" is "".
        val input = EditText(ContextThemeWrapper(this.context, App.instance.zoomLevel))
        if(prompt) {
            if (promptText != "")
                input.setText(promptText)
            input.setTextColor(App.instance.selectedIndex)
            if (promptNumeric)
                input.inputType = InputType.TYPE_CLASS_NUMBER
            else
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            // This call comes after the custom view is set, so when prompt is true the EditText
            // takes the dialog's content slot instead.
            builder.setView(input)
        }
        // A button whose text is empty or missing is left out.
        if (button1Text != "")
            builder.setPositiveButton(button1Text) { di, i -> onPositiveClick(input, this, di, i) }
        if (button2Text != "")
            builder.setNeutralButton(button2Text) { di, i -> onNeutralClick(input, this, di, i) }
        if (button3Text != "")
            builder.setNegativeButton(button3Text) { dialog, id -> onNegativeClick(this, dialog, id) }
        return builder.create()
    }

    override fun onStart() {
        super.onStart()

        val alertTitleId = context.resources.getIdentifier("alertTitle", "id", "android")
        // Platform ids are looked up by name; if a name is not found, the view comes back null and
        // that recoloring is skipped.
        val view = dialog!!.window?.decorView?.findViewById<TextView?>(alertTitleId)
        view?.setTextColor(App.instance.span)

        val titleDividerId = context.resources.getIdentifier("titleDivider", "id", "android")
        val divider = dialog!!.findViewById<View>(titleDividerId)
        divider?.setBackgroundColor(App.instance.span)

        dialog!!.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)

        val msg = dialog!!.findViewById<TextView>(android.R.id.message)
        // Links are turned on only for messages that contain "http", and they use the same color
        // as the title.
        if (msg != null && msg.text.toString().contains("http")) {
            msg.autoLinkMask = 0xF
            msg.setLinkTextColor(App.instance.span)
            Linkify.addLinks(msg, Linkify.ALL)
        }
    }

    override fun show(manager: FragmentManager?, tag: String) {
        // Skip showing once the host activity has saved its state
        val fragmentActivity = targetFragment?.activity
        // The dialog is shown unless the target fragment's activity is an ALActivity that reports
        // its state as saved; with no target fragment it is shown.
        if ((fragmentActivity as? ALActivity)?.isStateSaved() != true) {
            manager?.let {
                super.show(manager, tag)
            }
        }
    }

    companion object {
        private fun onPositiveClick(input: EditText, fragment: InputDialogFragment, dialog: DialogInterface?, id: Int) {
            val data = Intent()
            data.putExtra("inputText", input.text.toString())
            // With no target fragment the result goes nowhere, and the click only closes the
            // dialog.
            fragment.targetFragment?.onActivityResult(fragment.targetRequestCode, 1, data)
        }

        private fun onNeutralClick(input: EditText, fragment: InputDialogFragment, dialog: DialogInterface?, id: Int) {
            val data = Intent()
            data.putExtra("inputText", input.text.toString())
            fragment.targetFragment?.onActivityResult(fragment.targetRequestCode, 2, data)
        }

        private fun onNegativeClick(fragment: InputDialogFragment, dialog: DialogInterface?, id: Int) {
            val data = Intent()
            fragment.targetFragment?.onActivityResult(fragment.targetRequestCode, 3, data)
        }
    }

    fun setCustomView(v: View?) {
        customView = v
    }

}
