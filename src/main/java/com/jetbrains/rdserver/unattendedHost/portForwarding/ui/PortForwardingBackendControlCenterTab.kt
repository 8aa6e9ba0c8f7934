package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory

/** The port forwarding tab of a client session: its state follows the session's forwarded ports while [lifetime] lasts. */
class PortForwardingBackendControlCenterTab(private val lifetime: Lifetime, session: ClientAppSession) {
  val state: PortForwardingTabState = PortForwardingTabState()

  init {
    val manager = PerClientPortForwardingManager.getInstance(session)
    state.addForwardedPorts(manager.ports.filterNot(ForwardedPortUtil::isNonUserTcpPort)
                              .map { ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, it) })
    manager.addPortListener(lifetime, PortForwardingTabStateUpdater(lifetime, state))
  }

  /** The controls of each row, one a column. */
  fun rows(columns: Set<PortForwardingBackendControlCenterColumns> = PortForwardingBackendControlCenterColumns.entries.toSet()): List<List<BeControl>> =
    state.allForwardedPorts.map { it.asLineInTable(lifetime, columns) }
}
