/*
 * Shows the help menu as a table of tappable cells and runs the action behind each one: opening
 * help pages, stepping through setup suggestions, toggling hint icons, resetting tips, opening
 * About or Utilities popups, and uploading either a troubleshooting report or a screen shot tied
 * to a ticket number. Actions that need input open an InputDialogFragment targeted at this
 * fragment. Its reply arrives in onActivityResult, which dispatches on the request code to the
 * sending or stepping method. Uploads go through WebRequest with this fragment as listener, and
 * onFinished turns the reply into a result dialog. The whatNowStep counter and the captured
 * screen-shot bytes are the only state carried between these calls.
 */
package app.screens

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import app.base.InputDialogFragment
import app.base.ImportPickerFragment
import app.table.SectionData
import app.table.TableFragment
import app.util.LayoutUtils
import app.util.TextHelper
import app.util.WebRequest
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.Distributor
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.subclasses.ALPopup
import com.lanritor.bandhelper.superclasses.ListItem
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.HashMap
import java.util.TimeZone

class HelpMenuFragment : TableFragment(), WebRequest.Listener {
    /**
     * Index into the suggestion list that whatNow rebuilds on every call. It rises by one for each
     * Next reply in onActivityResult and is never reset in this class, so once it reaches the list
     * size, every later call shows the done message.
     */
    private var whatNowStep = 0
    /**
     * PNG bytes captured by sendScreenShot and held until the ticket number comes back through
     * onActivityResult, when sendScreenShotTicket encodes them; a later capture replaces them.
     */
    private var screenShotStream: ByteArrayOutputStream? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setUseBackgroundImage(true)
        // Without this the framework does not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment, so the done button would never appear or respond.
        setHasOptionsMenu(true)
    }

    public override fun onCreateOptionsMenu (menu: Menu,
                                             inflater: MenuInflater) {
        inflater.inflate(R.menu.popup, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Builds two sections: eight action cells first, then two navigation cells. Each cell's
     * onClick is a method reference that receives the cell id, so handlers shared by several
     * cells, such as openWebsite and select, branch on that id.
     */
    public override fun loadData () {
        val section = SectionData("")
        addSection(section)

        val whatNow = ListItem("whatNow")
        whatNow.setItemType(ListItem.ItemType.plain)
        whatNow.setTitle(context.getString(R.string.WHAT_NOW))
        whatNow.setOnClick(::whatNow)
        whatNow.setEnabled(true)
        // Cells are addressed by the value getSectionCount() returns at that moment, so every cell
        // added before the second addSection shares one index and the last two share the next.
        addCell(getSectionCount(), whatNow)

        val tutorials = ListItem("tutorials")
        tutorials.setItemType(ListItem.ItemType.plain)
        tutorials.setTitle(context.getString(R.string.TUTORIALS))
        tutorials.setOnClick(::openWebsite)
        tutorials.setEnabled(true)
        addCell(getSectionCount(), tutorials)

        val forum = ListItem("forum")
        forum.setItemType(ListItem.ItemType.plain)
        forum.setTitle(context.getString(R.string.USER_FORUM))
        forum.setOnClick(::openWebsite)
        forum.setEnabled(true)
        addCell(getSectionCount(), forum)

        val requestSupport = ListItem("requestSupport")
        requestSupport.setItemType(ListItem.ItemType.plain)
        requestSupport.setTitle(context.getString(R.string.REQUEST_SUPPORT))
        requestSupport.setOnClick(::openWebsite)
        requestSupport.setEnabled(true)
        addCell(getSectionCount(), requestSupport)

        val sendTroubleshootingInfo = ListItem("sendTroubleshootingInfo")
        sendTroubleshootingInfo.setItemType(ListItem.ItemType.plain)
        sendTroubleshootingInfo.setTitle(context.getString(R.string.SEND_TROUBLESHOOTING_INFO))
        sendTroubleshootingInfo.setOnClick(::sendTroubleshootingInfo)
        sendTroubleshootingInfo.setEnabled(true)
        addCell(getSectionCount(), sendTroubleshootingInfo)

        val sendScreenShot = ListItem("sendScreenShot")
        sendScreenShot.setItemType(ListItem.ItemType.plain)
        sendScreenShot.setTitle(context.getString(R.string.SEND_SCREEN_SHOT))
        sendScreenShot.setOnClick(::sendScreenShot)
        sendScreenShot.setEnabled(true)
        addCell(getSectionCount(), sendScreenShot)

        val toggleHintIcons = ListItem("toggleHintIcons")
        toggleHintIcons.setItemType(ListItem.ItemType.plain)
        val title: String
        // The title names the action a tap would perform. When the setting is truthy the cell
        // offers to hide the icons, otherwise to show them.
        if (TextHelper.isTruthy(App.instance.getSetting("showHintIcons")))
            title = context.getString(R.string.HIDE_HINT_ICONS)
        else
            title = context.getString(R.string.SHOW_HINT_ICONS)
        toggleHintIcons.setTitle(title)
        toggleHintIcons.setOnClick(::toggleHintIcons)
        toggleHintIcons.setEnabled(true)
        addCell(getSectionCount(), toggleHintIcons)

        val resetHelpTips = ListItem("resetHelpTips")
        resetHelpTips.setItemType(ListItem.ItemType.plain)
        resetHelpTips.setTitle(context.getString(R.string.RESET_HELP_TIPS))
        resetHelpTips.setOnClick(::resetHelpTips)
        resetHelpTips.setEnabled(true)
        addCell(getSectionCount(), resetHelpTips)

        // Adding this section raises getSectionCount(), which moves the about and utilities cells
        // under the new section.
        addSection(SectionData(""))

        val about = ListItem("about")
        about.setItemType(ListItem.ItemType.navigation)
        about.setTitle(context.getString(R.string.ABOUT))
        about.setOnClick(::select)
        about.setEnabled(true)
        addCell(getSectionCount(), about)

        val utilities = ListItem("utilities")
        utilities.setItemType(ListItem.ItemType.navigation)
        utilities.setTitle(context.getString(R.string.UTILITIES))
        utilities.setOnClick(::select)
        utilities.setEnabled(true)
        addCell(getSectionCount(), utilities)
    }

    override fun onOptionsItemSelected (item: MenuItem): Boolean {
        var result = false

        // Only the done button is handled here; any other item falls through to the superclass
        // result.
        if (item.getItemId() == R.id.done_button) {
            dismissPopup()
            result = true
        } else
            result = super.onOptionsItemSelected(item)

        return result
    }

    public fun dismissPopup () {
        // If the host activity is not an ALPopup, the cast yields null and nothing is finished.
        val popup = activity as? ALPopup
        popup?.finishWithResult(null)
    }

    fun openWebsite (cellId: String) {
        var url = ""
        // Any id other than these three leaves url empty, and the length check below then skips
        // opening anything.
        when (cellId) {
            "tutorials" -> { url = "http://www.app-vendor.example/apps/tutorials/getting_started.html" }
            "forum" -> { url = "http://forum.app-vendor.example" }
            "requestSupport" -> { url = "https://helpdesk.app-vendor.example/support/add.html?products=2&platforms=2" }
        }    // cellId

        if (url.length > 0)
            App.instance.openUrl(url, activity)
    }

    /**
     * The cell id is ignored; tips are reset for the whole app and the popup is closed straight
     * after.
     */
    fun resetHelpTips (cellId: String?) {
        App.instance.resetHelpTips()
        dismissPopup()
    }

    fun select (id: String) {
        var child: ImportPickerFragment? = null

        // An unknown id leaves child null, so the let block below does not run and no popup opens.
        when (id) {
            "about" -> { child = AboutFragment() }
            "utilities" -> { child = UtilitiesFragment() }
        }    // id

        child?.let {
            val parentView = LayoutUtils.toUnsignedShort(R.id.helpMenu)

            // The chosen fragment opens as a small popup over the current navigation controller,
            // with the converted help-menu id passed as its parent.
            App.instance.openPopup(App.instance.navigationController, it,
                                      R.id.popupSizeSmall, parentView)
        }
    }

    fun sendScreenShot (cellId: String) {
        // The view captured is the grandparent of the main activity's content child, so the shot
        // covers more than the content view itself; a null at any step skips the capture.
        val xmlView = LayoutUtils.getContentChildView(App.instance.getMainActivity())
        val keyView = xmlView?.getParent()
        val bitsView = keyView?.getParent() as View?

        if ((bitsView != null) && (bitsView.getHeight() != 0)) {
            val bitmap = Bitmap.createBitmap(bitsView.getWidth(), bitsView.getHeight(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            try {
                bitsView.draw(canvas)
            } catch (ex: Exception) {
                // If drawing fails, the method returns without a dialog and screenShotStream keeps
                // whatever it held before.
                return
            }

            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            screenShotStream = stream

            val f = InputDialogFragment()

            val args = Bundle()
            args.putString("title", "")
            args.putString("message", context.getString(R.string.ENTER_TICKET_ID))
            args.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE))
            args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
            args.putBoolean("prompt", true)
            args.putBoolean("promptNumeric", true)    // use numeric keyboard
            f.setArguments(args)
            f.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.screenShotEnterId))    // id is for use with onActivityResult
            // Nothing is uploaded yet; the ticket number typed here comes back through
            // onActivityResult, which calls sendScreenShotTicket.
            f.show(fragmentManager, "screenShotEnterId")
        }    // if (bitsView != null)
    }

    fun sendScreenShotTicket (ticketId: Int) {
        // The progress indicator shown here is cleared in onFinished on every path, both success
        // and failure.
        App.instance.showProgress(view as ViewGroup, 0, 0.0f)

        val wr = WebRequest(context)
        wr.listener = this
        wr.timeout = 120.0f
        // onFinished compares this label with the same localized string to decide which success or
        // failure message to show.
        wr.attributes.put("label", context.getString(R.string.SEND_SCREEN_SHOT))

        var params = HashMap<String, String>()
        params.put("account", "1")
        params.put("ticket", ticketId.toString())
        params.put("platform", "Android")
        params.put("version", "3.3.7")

        val images = HashMap<String, String>()
        // Base64.DEFAULT wraps the output with line breaks. The image goes in the second map,
        // which for the troubleshooting report carries the text fields instead.
        images.put("screen_shot", Base64.encodeToString(screenShotStream?.toByteArray(), Base64.DEFAULT))

        wr.post("sendTroubleshootingInfo", HashMap(params), HashMap(images))
    }

    /**
     * Only asks for the ticket number; the report is built and sent later by
     * sendTroubleshootingReport once the dialog replies.
     */
    fun sendTroubleshootingInfo (cellId: String) {
        val f = InputDialogFragment()

        val args = Bundle()
        args.putString("title", "")
        args.putString("message", context.getString(R.string.ENTER_TICKET_ID))
        args.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE))
        args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
        args.putBoolean("prompt", true)
        args.putBoolean("promptNumeric", true)    // use numeric keyboard
        f.setArguments(args)
        f.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.troubleshootingEnterId))    // id is for use with onActivityResult
        f.show(fragmentManager, "troubleshootingEnterId")
    }

    /**
     * Gathers five text blocks (info, settings, logs, files and data), posts them with the ticket
     * number, and leaves the reply to onFinished.
     */
    fun sendTroubleshootingReport (ticketId: Int) {
        App.instance.showProgress(view as ViewGroup, 0, 0.0f)

        val accountIds = App.instance.appData.getString("accounts", "")
        // The account count in the info block is the number of pieces in the comma-separated
        // "accounts" value.
        val accounts = TextHelper.split(accountIds, ",")

        var info = ""
        // The distributor line has only two outcomes: the amazon service provider gives one name,
        // and every other provider gives the other.
        info += String.format("Device: %s\nPlatform: Android\nDistributor: %s\nOS version: %s\nApp version: %s\nFirst installed version: %s\nAccounts: %d\n", Build.MODEL, if (App.instance.serviceProvider == Distributor.amazon) "Amazon" else "Google", Build.VERSION.RELEASE, "3.3.7 (190)", App.instance.firstInstalledVersion, accounts.size)

        var settings = ""
        settings += String.format("account: %s\n", App.instance.accountId)
        settings += String.format("user: %s\n", App.instance.selectedUser)
        settings += String.format("project: %s\n", App.instance.selectedProject)
        settings += String.format("syncId: %s\n", App.instance.appData.getString("syncId", ""))
        settings += String.format("navigation view: %s\n", App.instance.navigationController.javaClass.getSimpleName())
        settings += String.format("detail view: %s\n", App.instance.detailViewController.javaClass.getSimpleName())
        settings += String.format("orientation: %s\n", if (LayoutUtils.getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape")
        // This prints the pixel count of 1 dp, which stands in for the density; for example, a 3x
        // screen prints 3.
        settings += String.format("screen density: %d\n", LayoutUtils.dpToPx(context, 1))
        settings += String.format("screen resolution: %d x %d\n", LayoutUtils.getRealDisplayRect(context).width(), LayoutUtils.getRealDisplayRect(context).height())
        settings += String.format("file download directory: %s\n", App.instance.getSetting("fileDownloadDirectory"))
        settings += String.format("syncHistoryCount: %d\n", App.instance.database.countRows(BandDataStore.TableName.history))
        settings += String.format("timezone: %s\n", TimeZone.getDefault().getID())

        // sort settings alphabetically
        val preferences = App.instance.preferences
        // With no preferences object the loop runs over an empty map and adds no lines.
        val map = preferences?.getAll() ?: HashMap<String, Any>()
        val keys = map.keys.toMutableList()
        // Sorting the keys gives a stable, alphabetical order, since the map's own iteration order
        // is not defined.
        keys.sort()
        for (key: String in keys) {
            val value = map.get(key)

            // Only the exact key "password" is left out; every other preference is written with
            // its value.
            if (key != "password")    // mask password
                settings += String.format("%s: %s\n", key, value)
        }    // for each key

        var logs = "REMOTE CONTROL\n\n"
        logs += String.format("%s\n\n", TextHelper.join2(App.instance.getRemoteControlLog(), "\n"))
        logs += "\nMIDI\n\n"
        logs += String.format("%s\n\n", TextHelper.join2(App.instance.getMidiLog(), "\n"))
        logs += "\nDEVICE LINKING\n\n"
        logs += String.format("%s\n\n", TextHelper.join2(App.instance.getDeviceLinkingLog(), "\n"))

        val fileDownloadDirectory = App.instance.getSetting("fileDownloadDirectory")
        var files = ""
        val downloadDir = File(fileDownloadDirectory)
        val downloadDirFiles = downloadDir.listFiles()
        // listFiles returns null when the path is not a readable directory. The error line adds
        // whether the path exists at all, to tell a missing directory apart from an unreadable
        // one.
        files = if (downloadDirFiles == null) "Error reading directory " + fileDownloadDirectory + " (" + File(fileDownloadDirectory).exists() + ")" else {
            val fileStrings = mutableListOf<String>()
            for (file in downloadDirFiles) {
                if (file.isFile)
                    // Subdirectories are skipped. Each regular file is listed with its size in
                    // bytes, and the list is sorted so repeated reports compare line by line.
                    fileStrings.add(String.format("%s (%d)", TextHelper.stripFirstSegment(file.toString()), file.length()))
            }    // for
            fileStrings.sort()
            TextHelper.join2(fileStrings, "\n")
        }

        // The data field is the text of the file whose path getCurrentUser returns.
        val memory = App.instance.readFileAsText(File(App.instance.database.getCurrentUser()))

        val wr = WebRequest(context)
        wr.listener = this
        wr.timeout = 120.0f
        wr.attributes.put("label", context.getString(R.string.SEND_TROUBLESHOOTING_INFO))

        var params = HashMap<String, String>()
        params.put("account", "1")
        params.put("ticket", ticketId.toString())
        params.put("platform", "Android")
        params.put("version", "3.3.7")

        var fields = HashMap<String, String>()
        fields.put("info", info)
        fields.put("settings", settings)
        fields.put("logs", logs)
        fields.put("files", files)
        fields.put("data", memory)

        wr.post("sendTroubleshootingInfo", HashMap(params), HashMap(fields))
    }

    /**
     * Flips the hint setting and commits it, then refreshes what shows hints. The navigation table
     * is reloaded only if it is a TableFragment, but completePicking and the toolbar update always
     * run.
     */
    fun toggleHintIcons (id: String) {
        val app: App = App.instance

        if (TextHelper.isTruthy(app.getSetting("showHintIcons")))
            app.putSetting("showHintIcons", "0")
        else
            app.putSetting("showHintIcons", "1")

        app.commitEdits()

        if (app.navigationController is TableFragment)
            (app.navigationController as TableFragment).reloadTable(false)

        app.navigationController.completePicking()

        App.instance.utilityToolbar.updateHelpTexts()
        dismissPopup()
    }

    /**
     * Handles replies to both uploads. With no transport error, the leading integer of the
     * response decides the outcome: 1 is success and any other value is failure.
     */
    override fun onFinished (webRequest: WebRequest) {
        val error = webRequest.error

        if (error == null) {
            val response = webRequest.response.toString()
            val code = TextHelper.parseLeadingInt(response)
            val label = webRequest.attributes.get("label") as String
            var message: String

            // The branch is chosen by matching the label stored on the request against the
            // localized strings used in the two send methods.
            if (label == context.getString(R.string.SEND_TROUBLESHOOTING_INFO)) {
                // Progress is reset here on success; on a failed reply it is reset just before the
                // failure dialog appears.
                if (code == 1) {
                    message = context.getString(R.string.SEND_TROUBLESHOOTING_INFO_SUCCESS)
                    App.instance.resetProgress()
                }    // if (code == 1)
                else
                    message = context.getString(R.string.SEND_TROUBLESHOOTING_INFO_FAILURE)
            }
            else if (webRequest.attributes.get("label") as String == context.getString(R.string.SEND_SCREEN_SHOT)) {
                if (code == 1) {
                    message = context.getString(R.string.SEND_SCREEN_SHOT_SUCCESS)
                    App.instance.resetProgress()
                }    // if (code == 1)
                else
                    message = context.getString(R.string.SEND_SCREEN_SHOT_FAILURE)
            }
            else
                message = ""

            // Together with the resets inside the success branches, this clears progress exactly
            // once per reply, whatever the code.
            if (code != 1)
                App.instance.resetProgress()

            showSendResult(message)
        }    // if (error == null)
        else {
            // A transport error clears progress first and then shows the failure message for
            // whichever upload the label names.
            Log.d("webRequestDidReceiveRes", error)
            App.instance.resetProgress()

            val label = webRequest.attributes.get("label") as String
            val message = if (label == context.getString(R.string.SEND_SCREEN_SHOT))
                context.getString(R.string.SEND_SCREEN_SHOT_FAILURE)
            else
                context.getString(R.string.SEND_TROUBLESHOOTING_INFO_FAILURE)

            showSendResult(message)
        }
    }

    /**
     * One-button dialog reporting an upload result. It is shown only while the fragment still has
     * a fragment manager, since the reply can arrive after the fragment has been detached.
     */
    private fun showSendResult(message: String) {
        val f = InputDialogFragment()

        val args = Bundle()
        args.putString("title", "")
        args.putString("message", message)
        args.putString("button1Text", context.getString(R.string.BUTTON_OK))
        f.setArguments(args)
        f.setTargetFragment(this, 0)    // id is for use with onActivityResult
        if (fragmentManager != null)
            f.show(fragmentManager, "sendHelpDeskResult")
    }

    /**
     * Rebuilds the list of suggestions from current table counts and membership flags, then shows
     * the one at whatNowStep. For example, a user with no songs, no set lists and no documents who
     * has custom fields and no membership gets three entries: songs, set lists and documents. The
     * recordings and layouts entries need songs or lists first. Three Next replies bring the step
     * to 3 and show the done message.
     */
    fun whatNow (cellId: String) {
        val plusMember = TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.account, App.instance.accountId, "plus"))
        val proMember = TextHelper.isTruthy(App.instance.database.getRecordField(BandDataStore.TableName.account, App.instance.accountId, "pro"))
        val tuples = mutableListOf<Int>()

        if (App.instance.database.countRows(BandDataStore.TableName.songs) == 0)
            tuples.add(R.string.WHAT_NOW_ADD_SONGS)

        if ((App.instance.database.countRows(BandDataStore.TableName.setLists) == 0) &&
            (App.instance.database.countRows(BandDataStore.TableName.smartLists) == 0))
            tuples.add(R.string.WHAT_NOW_ADD_SET_LISTS)

        if (App.instance.database.countRows(BandDataStore.TableName.customFields) == 0)
            tuples.add(R.string.WHAT_NOW_ADD_CUSTOM_FIELDS)

        if (App.instance.database.countRows(BandDataStore.TableName.documents) == 0)
            tuples.add(R.string.WHAT_NOW_ADD_DOCUMENTS)

        // Recording and layout suggestions appear only once there are songs or lists for them to
        // apply to.
        if ((App.instance.database.countRows(BandDataStore.TableName.songs) > 0) &&
            (App.instance.database.countRows(BandDataStore.TableName.recordings) == 0))
            tuples.add(R.string.WHAT_NOW_ADD_RECORDINGS)

        if ((App.instance.database.countRows(BandDataStore.TableName.setLists) > 0) ||
            (App.instance.database.countRows(BandDataStore.TableName.smartLists) > 0))
            tuples.add(R.string.WHAT_NOW_CUSTOM_LAYOUTS)

        // The events, contacts and actions suggestions form a chain for plus members, each offered
        // only after the previous kind has at least one row.
        if (plusMember && (App.instance.database.countRows(BandDataStore.TableName.events) == 0))
            tuples.add(R.string.WHAT_NOW_EVENTS)

        if (plusMember && (App.instance.database.countRows(BandDataStore.TableName.events) > 0) &&
            (App.instance.database.countRows(BandDataStore.TableName.contacts) == 0))
            tuples.add(R.string.WHAT_NOW_CONTACTS)

        if (plusMember && (App.instance.database.countRows(BandDataStore.TableName.contacts) > 0) &&
            (App.instance.database.countRows(BandDataStore.TableName.actions) == 0))
            tuples.add(R.string.WHAT_NOW_ACTIONS)

        if (proMember && (App.instance.database.countRows(BandDataStore.TableName.transactions) == 0))
            tuples.add(R.string.WHAT_NOW_TRANSACTIONS)

        if (proMember && (App.instance.database.countRows(BandDataStore.TableName.stagePlots) == 0))
            tuples.add(R.string.WHAT_NOW_STAGE_PLOTS)

        val f = InputDialogFragment()

        val args = Bundle()
        args.putString("title", context.getString(R.string.WHAT_NOW))

        // While entries remain, the dialog offers Next as button1, and its reply advances the step
        // in onActivityResult. The done dialog uses a different request code, so closing it
        // changes nothing.
        if (whatNowStep < tuples.size) {
            args.putString("message", context.getString(tuples[whatNowStep]))
            args.putString("button2Text", context.getString(R.string.BUTTON_OK))
            args.putString("button1Text", context.getString(R.string.BUTTON_NEXT))
            f.setArguments(args)
            f.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.whatNow))
            f.show(fragmentManager, "whatNow")
        }    // if (whatNowStep < tuples.size)
        else {
            args.putString("message", context.getString(R.string.WHAT_NOW_DONE))
            args.putString("button1Text", context.getString(R.string.BUTTON_OK))
            f.setArguments(args)
            f.setTargetFragment(this, LayoutUtils.toUnsignedShort(R.id.whatNowDone))
            f.show(fragmentManager, "whatNowDone")
        }    // (whatNowStep >= tuples.size)
    }

    /**
     * Rebuilds the table so titles such as the hint-icon toggle match current settings, and sets
     * the heading, before the superclass finishes.
     */
    public override fun completePicking () {
        reloadTable(true)
        setPickerTitle(context.getString(TextHelper.localizeHeading(activity, R.string.HELP)))
        super.completePicking()
    }

    /**
     * Only resultCode 1 is acted on; any other result, including cancel, leaves state unchanged
     * and sends nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (resultCode == 1) {
            if (requestCode == LayoutUtils.toUnsignedShort(R.id.troubleshootingEnterId)) {
                val input = resultData?.getStringExtra("inputText")
                // The entered text is reduced to its leading integer, which becomes the ticket
                // parameter of the upload.
                sendTroubleshootingReport(TextHelper.parseLeadingInt(input))
            }
            else if (requestCode == LayoutUtils.toUnsignedShort(R.id.screenShotEnterId)) {
                val input = resultData?.getStringExtra("inputText")
                sendScreenShotTicket(TextHelper.parseLeadingInt(input))
            }
            else if (requestCode == LayoutUtils.toUnsignedShort(R.id.whatNow)) {
                // The step is advanced before whatNow runs again, so the next dialog shows the
                // following entry of the freshly rebuilt list.
                whatNowStep++
                whatNow("")
            }
        }    // if (resultCode == 1)
    }
}
