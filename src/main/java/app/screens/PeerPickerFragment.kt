package app.screens

import com.lanritor.bandhelper.R
import com.lanritor.bandhelper.subclasses.ALPopup

class PeerPickerFragment : app.table.Screen(), app.util.WebRequest.Listener {

	var multiSelect = false // allows multiple devices to be selected
	var localPeer: app.util.PeerLinker.ServiceAdvertiser? = null
	var discoveryListener: android.net.nsd.NsdManager.DiscoveryListener? = null
	lateinit var refreshButton: android.view.MenuItem
	lateinit var idButton: android.view.MenuItem
	lateinit var saveButton: android.view.MenuItem
	lateinit var cancelButton: android.view.MenuItem
	internal lateinit var requestingLinkingType: com.lanritor.bandhelper.helpers.LinkMode
	private var progressDialog: app.base.InputDialogFragment? = null
	private var manualMode: Boolean = false // finds peers by polling addresses instead of network service discovery
	private val unavailablePeers = java.util.ArrayList<app.util.PeerInfo>()
	private val pendingRequests = java.util.ArrayList<app.util.WebRequest>()
	private val checkedAddresses = java.util.ArrayList<String>()
	private val localAddress: String
	val peersFound = java.util.ArrayList<app.util.PeerInfo>()
	var selectedPeers = java.util.ArrayList<app.util.PeerInfo>()

	init
	{
		// The device address is read once, when the fragment is created, and is used to skip this
		// device and to build subnet addresses.
		localAddress = com.lanritor.bandhelper.App.instance.getDeviceIpAddress()
	}

	override fun onCreate(savedInstanceState: android.os.Bundle?)
	{
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}

	fun select(cellId: String)
	{
		// in manual mode, select the device directly
		if (manualMode)
		{
			togglePeerSelection(cellId)
			return
		}

		// resolve service first to get address (needed to connect) and port
		val peerInfo = peersFound[app.util.TextHelper.parseInt(cellId)]
		val connectingDialog = app.base.InputDialogFragment()
		val args = android.os.Bundle()
		args.putString("title", "") // no title
		args.putString("message", context.getString(R.string.PEER_CONNECT_CONNECTING))
		args.putString("button1Text", context.getString(R.string.BUTTON_CANCEL))
		connectingDialog.arguments = args
		// onActivityResult compares against the same converted value, so both places must use
		// toUnsignedShort.
		connectingDialog.setTargetFragment(this, app.util.utils.toUnsignedShort(R.id.serverConnectConnecting))
		connectingDialog.show(fragmentManager, "serverConnectConnecting")
		progressDialog = connectingDialog

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			val resolveListener: android.net.nsd.NsdManager.ResolveListener = object: android.net.nsd.NsdManager.ResolveListener
			{
				override fun onResolveFailed(serviceInfo: android.net.nsd.NsdServiceInfo, errorCode: Int)
				{
					// Resolution failure restarts discovery from scratch. This clears peersFound
					// and the list.
					com.lanritor.bandhelper.App.instance.runOnActivityThread(activity, Runnable {
						progressDialog?.dismiss()
						restartDiscovery() // give up and try again
					})
				}

				override fun onServiceResolved(service: android.net.nsd.NsdServiceInfo)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					{
						// InetAddress.toString() returns "hostname/ip" or "/ip". Removing the
						// slash leaves a bare IP string when the host name is empty.
						val address = service.host.toString().replace("/", "")
						peerInfo.address = address
						peerInfo.port = service.port
					}

					// The selection touches the table, so it runs on the activity thread, not on
					// the resolve callback.
					com.lanritor.bandhelper.App.instance.runOnActivityThread(activity, Runnable {
						togglePeerSelection(cellId)
					})
				}
			}

			val nsdManager = com.lanritor.bandhelper.App.instance.getSystemService(android.content.Context.NSD_SERVICE) as android.net.nsd.NsdManager
			nsdManager.resolveService(peerInfo.serviceInfo, resolveListener)
		}
	}

	fun togglePeerSelection(cellId: String)
	{
		val peerInfo = peersFound[app.util.TextHelper.parseInt(cellId)]

		// dismiss progress dialog
		if (!manualMode && progressDialog != null)
			// The connecting dialog exists only in the service-discovery path, so it is
			// dismissed only there.
			progressDialog!!.dismiss()

		// remember that this device was selected
		val selected = getCellValue(cellId, com.lanritor.bandhelper.superclasses.ListItem::selected) as Boolean?
		if (selected == null || !selected!!)
		{
			// In single-select mode, selecting a peer replaces the current selection with this one.
			if (!multiSelect)
				selectedPeers.clear()
			selectedPeers.add(peerInfo)

			// no need to select more items, save immediately
			if (!multiSelect)
			{
				saveSelection()
				return
			}
			updateCell(cellId, com.lanritor.bandhelper.superclasses.ListItem::selected, true)
		}
		else
		{
			selectedPeers.remove(peerInfo)
			updateCell(cellId, com.lanritor.bandhelper.superclasses.ListItem::selected, false)
		}

		refreshTable(false)
	}

	fun saveSelection()
	{
		// stop discovery
		stopDiscovery()

		// set requestingPeers
		com.lanritor.bandhelper.App.instance.deviceLinker.requestingPeers = java.util.ArrayList(peersFound) // (create copy)
		com.lanritor.bandhelper.App.instance.deviceLinker.promptServerConnect(selectedPeers)
	}

	override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater)
	{
		inflater.inflate(R.menu.peer_picker, menu)
		super.onCreateOptionsMenu(menu, inflater)
		saveButton = menu.findItem(R.id.save_button)
		refreshButton = menu.findItem(R.id.refresh_button)
		idButton = menu.findItem(R.id.id_button)
		cancelButton = menu.findItem(R.id.cancel_button)

		// hide unnecessary save on single select
		if (!multiSelect)
			// With single selection, tapping a peer saves immediately, so a save button is not
			// needed.
			saveButton.isVisible = false
		if (!manualMode)
			// The ID button is shown only in manual mode.
			idButton.isVisible = false
	}

	override fun loadData()
	{
		// add section for all peers
		addSection(app.table.SectionData(""))
		var index = 0
		// Iterates over a copy because discovery callbacks can add or remove peers while the table
		// is being built.
		for (peerInfo in java.util.ArrayList(peersFound))
		{
			// check if selected
			var selected = false
			if (multiSelect)
			{
				if (selectedPeers.contains(peerInfo))
					selected = true
			}

			// check if enabled
			var enabled = true
			// Peers listed as unavailable are shown disabled, matched by equality.
			for (peer in unavailablePeers) if (peer == peerInfo) { enabled = false; break }

			// show peer info
			val peerCell = com.lanritor.bandhelper.superclasses.ListItem(index.toString())
			peerCell.itemType = com.lanritor.bandhelper.superclasses.ListItem.ItemType.selection
			peerCell.title = peerInfo.name
			peerCell.subtitle = peerInfo.address
			peerCell.onSelect = this::select
			peerCell.selectable = true
			peerCell.selected = selected
			peerCell.enabled = enabled
			addCell(sectionCount, peerCell)

			index++
		}
	}

	override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean
	{
		when (item.itemId)
		{
			R.id.save_button ->
			{
				saveSelection()
			}
			R.id.refresh_button ->
			{
				restartDiscovery()
			}
			R.id.id_button ->
			{
				promptLinkingId()
			}
			R.id.cancel_button ->
			{
				cancelPicking()
			}
			else ->
			{
				return super.onOptionsItemSelected(item)
			}
		}

		return true
	}

	override fun onFinished(webRequest: app.util.WebRequest)
	{
		// check for valid response
		if (webRequest.error == null && webRequest.response.size() > 0)
		{
			// add peer info
			val peerInfo = app.util.PeerInfo()
			peerInfo.name = webRequest.response.toString()
			peerInfo.address = webRequest.attributes.get("address") as String? ?: ""
			peerInfo.linkingType = requestingLinkingType
			peersFound.add(peerInfo)
			refreshTable(true)
		}

		// remove request, check if it was the last one
		pendingRequests.remove(webRequest)
		// Failed requests are recorded too, so an unreachable address counts toward the 255 limit
		// and is not retried. A missing attribute is recorded as an empty string.
		checkedAddresses.add(webRequest.attributes.get("address") as String? ?: "")
		// The next batch starts only after the last outstanding request finishes, whether or not
		// it succeeded. This keeps at most one batch in flight.
		if (pendingRequests.size == 0)
		{
			// keep checking other address groups until 255 addresses have been checked
			if (checkedAddresses.size < 255)
				startDiscovery(false)
			else
			{
				com.lanritor.bandhelper.App.instance.resetProgress()

				// show empty peer list error
				if (peersFound.size == 0)
					showEmptyListError()
			}
		}
	}

	override fun updateTitle()
	{
		setPickerTitle(context.getString(R.string.CHOOSE_DEVICE))
	}

	override fun completePicking()
	{
		super.completePicking()

		// update title, start discovery
		updateTitle()
		restartDiscovery()
	}

	fun showInvalidIdError()
	{
		val emptyPeerAlert = app.base.InputDialogFragment()
		val args = android.os.Bundle()
		args.putString("title", "") // no title
		args.putString("message", context.getString(R.string.ERROR_PEER_INVALID_ID))
		args.putString("button1Text", context.getString(R.string.BUTTON_OK))
		emptyPeerAlert.arguments = args
		emptyPeerAlert.setTargetFragment(this, 0)
		emptyPeerAlert.show(fragmentManager, "noPeers")
	}

	fun showNoNetworkError()
	{
		val noNetworkAlert = app.base.InputDialogFragment()
		val args = android.os.Bundle()
		args.putString("title", "") // no title
		args.putString("message", context.getString(R.string.ERROR_PEER_NO_NETWORK))
		args.putString("button1Text", context.getString(R.string.BUTTON_OK))
		noNetworkAlert.arguments = args
		noNetworkAlert.setTargetFragment(this, 0)
		noNetworkAlert.show(fragmentManager, "noNetwork")
	}

	fun showEmptyListError()
	{
		val emptyPeerAlert = app.base.InputDialogFragment()
		val args = android.os.Bundle()
		args.putString("title", "") // no title
		args.putString("message", context.getString(R.string.ERROR_PEER_EMPTY_LIST))
		args.putString("button1Text", context.getString(R.string.BUTTON_OK))
		emptyPeerAlert.arguments = args
		emptyPeerAlert.setTargetFragment(this, 0)
		emptyPeerAlert.show(fragmentManager, "noPeers")
	}

	override fun cancelPicking()
	{
		// cancel discovery
		stopDiscovery()

		// return empty result
		com.lanritor.bandhelper.App.instance.deviceLinker.requestingPeers = java.util.ArrayList(peersFound) // (must create copy)
		(activity as? ALPopup)?.finishWithResult(null)
	}

	fun stopDiscovery()
	{
		if (manualMode)
		{
			for (request in pendingRequests)
				request.cancel()
			pendingRequests.clear()
		}
		else if (discoveryListener != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			val nsdManager = com.lanritor.bandhelper.App.instance.getSystemService(android.content.Context.NSD_SERVICE) as android.net.nsd.NsdManager
			nsdManager.stopServiceDiscovery(discoveryListener)
		}
		com.lanritor.bandhelper.App.instance.resetProgress()
	}

	fun promptLinkingId()
	{
		// ID picker (0 - 255)
		val idInput = app.base.InputDialogFragment()
		val args = android.os.Bundle()
		args.putString("title", "") // no title
		args.putString("message", context.getString(R.string.ENTER_LINKING_ID))
		args.putString("button1Text", context.getString(R.string.BUTTON_CONTINUE))
		args.putString("button2Text", context.getString(R.string.BUTTON_CANCEL))
		args.putBoolean("prompt", true)
		args.putBoolean("promptNumeric", true)
		idInput.arguments = args
		idInput.setTargetFragment(this, app.util.utils.toUnsignedShort(R.id.peerEnterId))
		idInput.show(fragmentManager, "peerEnterId")
	}

	fun startDiscovery(clearFirst: Boolean)
	{
		// clear checked addresses and restart discovery?
		if (clearFirst)
		{
			checkedAddresses.clear()
		}

		// apply temporary text size to table before/during discovery (may take a while to refresh)
		com.lanritor.bandhelper.App.instance.applyTextSizes(tableView as android.view.ViewGroup)

		// manual version finds ip addresses of server by sending a request
		if (manualMode)
		{
			// create subnet mask with last number removed
			val localSuffix = app.util.TextHelper.stripExtension(localAddress)
			// Start from the number of addresses already answered, so each batch picks up after
			// the previous one instead of re-sending the same requests.
			var requestIndex = checkedAddresses.size // continue where the last group left off

			// addresses of previously requested peers are checked first
			val requests = com.lanritor.bandhelper.App.instance.deviceLinker.requestingPeers
			var loopCount = 0
			var deviceNumber = 0
			// Sends at most 3 new requests per call. onFinished calls this again once every
			// pending request has answered, until 255 addresses have been checked.
			while (deviceNumber < 255 && loopCount < 3)
			{
				// send next request
				val remoteAddress: String
				if (requestIndex < requests.size)
				{
					// use address of requested peer
					remoteAddress = requests[requestIndex].address
					// Cancels the increment at the bottom of the loop, so the subnet scan does not
					// skip a device number while previously requested peer addresses are being
					// used.
					deviceNumber-- // reset for loop increment
				}
				else
					remoteAddress = localSuffix + "." + deviceNumber

				// send request to remote address (if it wasn't already, and is is not local IP)
				if (!checkedAddresses.contains(remoteAddress) && remoteAddress != localAddress)
				{
					val request = app.util.WebRequest(context)
					request.listener = this
					request.timeout = 2.0f
					request.setVerbose(false)
					request.attributes.put("address", remoteAddress)
					val params = HashMap<String, String?>()
					params.put("serverAddress", remoteAddress)
					request.get("availability", params)
					pendingRequests.add(request)
					loopCount++
					requestIndex++
				}

				deviceNumber++
			}
		}

		// native version uses android apis
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			// create service type
			val serviceType = "_bandhelper-" + (if (requestingLinkingType == com.lanritor.bandhelper.helpers.LinkMode.screenSharing) "ss" else "rc") + "._tcp."
			val nsdManager = com.lanritor.bandhelper.App.instance.getSystemService(android.content.Context.NSD_SERVICE) as android.net.nsd.NsdManager

			// create listener
			discoveryListener = object: android.net.nsd.NsdManager.DiscoveryListener
			{
				override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						// Discovery is stopped after a failure so that the listener is not left
						// registered.
						nsdManager.stopServiceDiscovery(this)
				}

				override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						nsdManager.stopServiceDiscovery(this)
				}

				override fun onDiscoveryStarted(regType: String)
				{
				}

				override fun onDiscoveryStopped(serviceType: String)
				{
					// Clearing the listener makes a later stopDiscovery skip stopServiceDiscovery
					// for discovery that has already stopped.
					discoveryListener = null // remove listener
					com.lanritor.bandhelper.App.instance.runOnActivityThread(activity, Runnable { com.lanritor.bandhelper.App.instance.resetProgress() })
				}

				override fun onServiceFound(service: android.net.nsd.NsdServiceInfo)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					{
						// ignore own service and other service types
						if (service.serviceName == localPeer?.serviceName)
							return
						if (!service.serviceType.startsWith("_bandhelper"))
							return

						// get info for resolution later to get address
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
						{
							// add peer info
							val peerInfo = app.util.PeerInfo()
							peerInfo.name = service.serviceName
							peerInfo.address = ""
							peerInfo.serviceInfo = service
							peerInfo.linkingType = requestingLinkingType
							peersFound.add(peerInfo)
							// NsdManager callbacks do not arrive on the main thread, so table
							// updates are posted to the activity thread.
							com.lanritor.bandhelper.App.instance.runOnActivityThread(activity, Runnable {
								refreshTable(true)
							})
						}
					}
				}

				override fun onServiceLost(service: android.net.nsd.NsdServiceInfo)
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
					{
						// ignore own service and other service types
						if (service.serviceName == localPeer?.serviceName)
							return
						if (!service.serviceType.startsWith("_bandhelper"))
							return

						// remove peer info
						var removePeerInfo: app.util.PeerInfo? = null
						// Peers are matched by service name only. The first match is removed.
						for (peerInfo in peersFound) if (peerInfo.name == service.serviceName)
						{
							removePeerInfo = peerInfo
							break
						}
						if (removePeerInfo != null)
						{
							peersFound.remove(removePeerInfo)
							com.lanritor.bandhelper.App.instance.runOnActivityThread(activity, Runnable {
								refreshTable(true)
							})
						}
					}
				}
			}

			// start service discovery
			nsdManager.discoverServices(serviceType, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, discoveryListener)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: android.content.Intent?)
	{
		// received id from dialog?
		if (requestCode == app.util.utils.toUnsignedShort(R.id.peerEnterId))
		{
			// connect if a valid Id number was provided
			if (resultCode == 1)
			{
				val idValue = app.util.TextHelper.parseInt(resultData?.getStringExtra("inputText"))
				// Linking IDs must be from 0 to 255. Values outside that range show an error
				// instead of linking.
				if (idValue < 0 || idValue > 255)
					showInvalidIdError()
				else
				{
					val localSuffix = app.util.TextHelper.stripExtension(localAddress)
					val peerInfo = app.util.PeerInfo()
					peerInfo.name = "ID " + idValue
					// The address is built from the local address with its last part stripped,
					// plus the entered ID.
					peerInfo.address = localSuffix + idValue
					peerInfo.linkingType = requestingLinkingType

					// set selected server
					selectedPeers.clear()
					selectedPeers.add(peerInfo)

					// save immediately
					saveSelection()
				}
			}

			// restart discovery
			else
				restartDiscovery()
		}
		else if (requestCode == app.util.utils.toUnsignedShort(R.id.serverConnectConnecting))
		{
			// cancel linking
			if (resultCode == 0)
				stopDiscovery()
		}
		else
		{
			// cancel linking
			cancelPicking()
		}
	}

	fun restartDiscovery()
	{
		// restart discovery, get list of peers from server
		stopDiscovery()
		peersFound.clear()
		refreshTable(true)

		// show network error after timeout in manual mode
		if (manualMode)
			// In manual mode, discovery is not started here. Only the no-network error is
			// scheduled, 1 s later.
			com.lanritor.bandhelper.App.instance.timerHandler.postDelayed({ showNoNetworkError() }, 1000)

		// restart discovery after slight delay
		else
			com.lanritor.bandhelper.App.instance.timerHandler.postDelayed({ startDiscovery(true) }, 500)
	}
}
