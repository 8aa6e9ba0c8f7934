/*
 * Builds the port forwarding table for a client session. The constructor fills the tab state with
 * rows for the session's current user ports, then registers a listener that updates the state for
 * as long as lifetime lasts. rows() turns every row of the state into controls anew on each call,
 * so the controls always reflect the current state.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory

/** The port forwarding tab of a client session: its state follows the session's forwarded ports while [lifetime] lasts. */
class PortForwardingBackendControlCenterTab(private val lifetime: Lifetime, session: ClientAppSession) {
  val state: PortForwardingTabState = PortForwardingTabState()

  init {
    val manager = PerClientPortForwardingManager.getInstance(session)
    state.addForwardedPorts(ForwardPortUiDataFactory.createUiDataForUserPorts(lifetime, manager.ports))
    // The rows for existing ports are added before the listener is registered, and the
    // registration ends with lifetime.
    manager.addPortListener(lifetime, PortForwardingTabStateUpdater(lifetime, state))
  }

  /** The controls of each row, one a column. */
  fun rows(columns: Set<PortForwardingBackendControlCenterColumns> = PortForwardingBackendControlCenterColumns.entries.toSet()): List<List<BeControl>> =
    state.allForwardedPorts.map { it.asLineInTable(lifetime, columns) }
}
