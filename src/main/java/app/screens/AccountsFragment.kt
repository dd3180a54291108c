/*
 * Builds one list section per account, lists each account's visible projects, and routes a tap
 * either into that project's main menu or into that account's settings. loadData fills two maps
 * keyed by account id before building any rows: every project in sort order, and the active subset
 * assigned to the account's user. select reads both maps later to find which account owns the
 * tapped project. onResume reloads the table and, once after setPendingStart(true), schedules a
 * jump to general settings and a default selection one second later.
 */
package app.screens

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ListView
import android.widget.RelativeLayout
import app.base.InputDialogFragment
import app.table.Screen
import app.table.SectionData
import app.util.TextHelper
import com.lanritor.bandhelper.App
import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.helpers.BandDataStore
import com.lanritor.bandhelper.helpers.ConnectionState
import com.lanritor.bandhelper.superclasses.ListItem
import java.util.ArrayList
import java.util.HashMap

class AccountsFragment : Screen() {
  /**
   * Set by setPendingStart and cleared in onResume right after its delayed start actions are
   * posted, so they are scheduled once per request.
   */
  private var pendingStart = false
  /**
   * Holds every listed project id per account, visible or not. select searches it to find the
   * account that owns a tapped project id.
   */
  private val projectsByAccount = HashMap<String, ArrayList<String>>()
  /**
   * Holds only the active projects assigned to the account's user. Its size is the number of
   * accounts, which select checks when choosing a default.
   */
  private val visibleProjectsByAccount = HashMap<String, ArrayList<String>>()

  override fun loadData() {
    //region Variables
    lateinit var projectIds: ArrayList<String>
    lateinit var visibleProjectIds: ArrayList<String>
    lateinit var sectionTitle: String
    lateinit var projectId: String
    lateinit var projectRecord: Map<String, String?>
    lateinit var item: ListItem
    //endregion

    val app = App.instance
    val accounts = app.getAccountIds()
    val context = App.context
    val dataStore = BandDataStore(context)
    // Both maps are cleared so accounts removed since the last load do not stay in select's
    // lookups.
    projectsByAccount.clear()
    visibleProjectsByAccount.clear()
    for (accountId in accounts) {
      // The single data store is reopened for each account, and every read until the next open
      // goes to that account.
      dataStore.open(accountId)
      val preferences = app.getSharedPreferences(accountId, Context.MODE_PRIVATE)
      val username = preferences.getString("username", "") ?: ""
      val userId = dataStore.findId(
          BandDataStore.TableName.users,
          "username",
          username,
          false
      )
      val projectField = dataStore
          .getRecordField(BandDataStore.TableName.users, userId, "projects")
      val userProjects = TextHelper.split(projectField, ",")
      projectIds = dataStore.listIds(BandDataStore.TableName.projects, "sortOrder", false, false)
      projectsByAccount[accountId] = projectIds

      visibleProjectIds = ArrayList()
      for (itemProjectId in projectIds) {
        // A project id whose record can't be read is skipped instead of stopping the load.
        projectRecord = dataStore.getRecord(BandDataStore.TableName.projects, itemProjectId)
            ?: continue
        // When no user id is found, every active project is shown. Otherwise only ids listed in
        // the user's comma-separated projects field are shown, e.g. "p1,p3" keeps p1 and p3 out of
        // p1, p2 and p3.
        if (userId != "") {
          if (!userProjects.contains(itemProjectId)) continue
        }
        // Inactive projects stay hidden even when they are assigned to the user.
        if (!TextHelper.isTruthy(projectRecord["active"])) continue
        visibleProjectIds.add(itemProjectId)
      }
      visibleProjectsByAccount[accountId] = visibleProjectIds
    }
    for (accountId in accounts) {
      val preferences = app.getSharedPreferences(accountId, Context.MODE_PRIVATE)
      // The section title is the account's stored name, with " (dev)" added when devSite is
      // truthy, e.g. "Main (dev)".
      sectionTitle = preferences.getString("name", "") ?: ""
      if (TextHelper.isTruthy(preferences.getString("devSite", "")))
        sectionTitle += " (dev)"

      val section = SectionData("")
      section.key = sectionTitle
      addSection(section)
      // The store has to be reopened here, because the first loop leaves it on the last account.
      dataStore.open(accountId)

      var ids = visibleProjectsByAccount[accountId] ?: ArrayList()
      for (itemProjectId in ids) {
        projectRecord = dataStore.getRecord(BandDataStore.TableName.projects, itemProjectId)
            ?: continue
        // Each row is keyed by its project id and uses select as its handler.
        item = ListItem(itemProjectId)
        item.itemType = ListItem.ItemType.navigation
        item.title = projectRecord["name"]
        item.onSelect = ::select
        item.isEnabled = true
        addCell(getSectionCount(), item)
      }

      // An account with no visible project gets a settings row and an alert instead of project
      // rows. This happens only while sync reports idle.
      if ((visibleProjectsByAccount[accountId] == null || visibleProjectsByAccount[accountId]!!
              .isEmpty()) && app.sync.getSyncState() == ConnectionState.idle) {
        // select checks for this "settings_" prefix to send the row to the account's settings
        // instead of treating it as a project.
        projectId = "settings_$accountId"
        item = ListItem(projectId)
        item.itemType = ListItem.ItemType.navigation
        val settingsTitle = requireContext().getString(
            TextHelper.localizeHeading(
                requireContext(),
                R.string.SETTINGS
            )
        )
        item.title = settingsTitle
        item.onSelect = ::select
        item.isEnabled = true
        addCell(getSectionCount(), item)

        val message = String.format(
            "Something is wrong with your login info for account %s. " +
                "Please contact tech support to troubleshoot.", sectionTitle
        )
        // One such dialog is shown for each account that qualifies, on every load.
        val dialog = InputDialogFragment()
        val args = Bundle()
        args.putString("title", "")
        args.putString("message", message)
        args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
        dialog.arguments = args
        dialog.setTargetFragment(this, 0)
        dialog.show(parentFragmentManager, "loginFix")
      }
    }
    // The toolbar title is set on the activity thread once all sections are built.
    app.runOnActivityThread(requireActivity()) { setTitleDeferred(this) }
  }

  @Suppress("unused")
  override fun openGeneralSettings() {
    //region Variables
    val detailSettings: SettingsFragment
    val listView: ListView?
    //endregion

    val app = App.instance
    // All three paths clear app.accountId, so settings open without a current account. In split
    // view an existing SettingsFragment in the detail pane is reused instead of replaced.
    if (app.mainView.isSplitView) {
      if (app.detailViewController is SettingsFragment) {
        detailSettings = app.detailViewController as SettingsFragment
        // If resetEditor returns false, the open editor is left as it is and the method stops
        // here, skipping the toolbar refresh.
        if (!detailSettings.resetEditor()) return
        app.accountId = ""
        detailSettings.itemId = null
        detailSettings.section = "general"
        detailSettings.sectionName = ""
        detailSettings.newItem = true
        // onResume is called directly so the reused fragment reloads with the new fields. Its list
        // is then scrolled back to the top.
        detailSettings.onResume()
        val tableList = detailSettings.getTableAdapter()
        if (tableList != null) {
          listView = tableList.listView
          listView?.setSelection(0)
        }
      } else {
        app.accountId = ""
        val newSettings = SettingsFragment()
        newSettings.itemId = null
        newSettings.section = "general"
        newSettings.sectionName = ""
        newSettings.newItem = true
        app.mainView.setDetailController(newSettings)
      }
    } else {
      app.accountId = ""
      val newSettings = SettingsFragment()
      newSettings.itemId = null
      newSettings.section = "general"
      newSettings.sectionName = ""
      newSettings.newItem = true
      app.showFragment(activity, newSettings)
    }
    // Runs after settings are shown by either the split-view or the full-screen path.
    app.utilityToolbar.refreshButtons(null)
  }

  override fun onAddPressed() {
    openGeneralSettings()
  }

  private fun setTitleDeferred(f: AccountsFragment) {
    f.setTitleAccounts()
  }

  private fun goToAccountsDeferred(f: AccountsFragment) {
    f.openGeneralSettings()
  }

  private fun selectDefaultDeferred(f: AccountsFragment) {
    f.select(null)
  }

  private fun openGeneralDeferred(viewController: SettingsFragment2) {
    viewController.editSection("general")
  }

  override fun onPause() {
    super.onPause()
    useBackgroundImage = true
    // Leaving the screen turns the drawer back on and locks the main view. The colour theme is
    // reapplied only when the screen is active.
    activity.isDrawerEnabled = true
    val app = App.instance
    app.mainView.setLocked(true)
    if (!active) return
    app.applyColorTheme(false)
  }

  fun setTitleAccounts() {
    val title = requireContext().getString(R.string.ACCOUNTS)
    setPickerTitle(title)
  }

  override fun onResume() {
    setTitleAccounts()
    val s = active
    // The table is reloaded before super.onResume, with the active flag passed for both arguments.
    reload(s, s)
    super.onResume()
    getTableAdapter()?.view?.setBackgroundColor(App.instance.maxZoom)
    // Both posts wait one second and check isAdded, so nothing runs if the fragment has been
    // detached in the meantime. When no accounts data is stored, general settings open in addition
    // to the default selection.
    if (pendingStart) {
      val accountsData = App.instance.appData.getString("accounts", "")
      if (accountsData == "") {
        Handler().postDelayed({ if (isAdded) goToAccountsDeferred(this) }, 1000L)
      }

      // Open the only project, if there is exactly one
      Handler().postDelayed({ if (isAdded) selectDefaultDeferred(this) }, 1000L)
      pendingStart = false
    }
  }

  fun setPendingStart(pendingStart: Boolean) {
    this.pendingStart = pendingStart
  }

  /**
   * Takes a tapped row id, or null from the startup path to auto-select. Ids starting with
   * "settings_" open account settings. Other ids, or null with exactly one account, open the main
   * menu when account, project and user are all set.
   */
  fun select(projectId: String?) {
    //region Variables
    var selAccountId: String? = null
    var projectId = projectId
    var selProjectId: String? = null
    var id: String
    val mainMenu: MainMenuFragment
    lateinit var dialog: InputDialogFragment
    val settingsScreen: SettingsFragment2
    var args: Bundle
    //endregion

    val toolbar: Toolbar = requireActivity().findViewById(R.id.app_bar)
    val border = requireActivity().findViewById<View>(R.id.app_bar_border) as RelativeLayout
    border.background
    val app = App.instance
    val navigationController = app.navigationController
    // The prefix is stripped to get the account id. The app switches to that account and then
    // shows its settings.
    if (projectId != null && projectId.startsWith("settings_")) {
      id = projectId.replace("settings_", "")
      app.switchAccount(id, false, this)
      settingsScreen = SettingsFragment2()
      app.showFragment(activity, settingsScreen)
    } else if (projectId != null || visibleProjectsByAccount.size == 1) {
      if (projectId != null) {
        // Searches all projects, not just visible ones. The first account in map order that holds
        // the id wins.
        for (accountId in projectsByAccount.keys) {
          val sectionProjects = projectsByAccount[accountId] ?: ArrayList()
          if (sectionProjects.contains(projectId)) {
            selAccountId = accountId
            selProjectId = projectId
            break
          }
        }
      } else if (visibleProjectsByAccount.size == 1) {
        selAccountId = visibleProjectsByAccount.keys.toTypedArray()[0]
        val accountProjects = visibleProjectsByAccount.values.toTypedArray()[0]
        if (accountProjects.size == 1) selProjectId = accountProjects[0]
      }
      if (selAccountId != null && selProjectId != null) {
        // The account is switched only when none is current or a different one is.
        if (app.accountId.isEmpty() || selAccountId != app.accountId) {
          app.switchAccount(selAccountId, false, this)
        }
        activity.isDrawerEnabled = false
        app.mainView.setLocked(true)
        app.selectedProject = selProjectId
        // After the switch, account, project and user must all be non-empty for the main menu to
        // open. Otherwise an error is shown and settings open, and the general section is opened
        // 500 ms later.
        if (app.accountId != "" && app.selectedProject != "" && app.selectedUser != "") {
          mainMenu = MainMenuFragment()
          app.showFragment(activity, mainMenu)
        } else {
          dialog = InputDialogFragment()
          args = Bundle()
          args.putString("title", "")
          args.putString(
              "message",
              requireContext().getString(R.string.ERROR_MISSING_ACCOUNT_INFO)
          )
          args.putString("button1Text", requireContext().getString(R.string.BUTTON_OK))
          dialog.arguments = args
          dialog.setTargetFragment(app.navigationController, 0)
          dialog.show(
              app.navigationController.parentFragmentManager,
              "missingAccountInfo"
          )
          settingsScreen = SettingsFragment2()
          app.showFragment(activity, settingsScreen)
          Handler().postDelayed({ openGeneralDeferred(settingsScreen) }, 500L)
        }
        // Auto sync starts for the now-current account in both branches.
        if (TextHelper.isTruthy(app.getSetting("autoSync")))
          app.sync.startSync(app.accountId, null)
      }
    }
  }
}
