/*
 * Turns forwarded ports into table rows. The port's configuration picks the row kind, the row is
 * reset from the port, and then it is given the port's current state. Ports that the IDE forwards
 * for itself are filtered out before any row is made, and the input order is kept.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil

object ForwardPortUiDataFactory {
  /** The row of a forwarded port, of its kind, filled from the port and its state. */
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData {
    // Reversed forwarding is tested first, then URL exposure. Everything else becomes a direct
    // row.
    val uiData = when {
      isPerClientReversedForwardedPort(port.configuration) -> ForwardedReversePortUiData(lifetime, port)
      isExposedPort(port.configuration) -> ForwardedExposedPortUiData(lifetime, port)
      else -> ForwardedDirectPortUiData(lifetime, port)
    }
    uiData.reset()
    uiData.updateStateDependentData(port.state)
    return uiData
  }

  /** The rows of the user's ports among [ports]; the ports the IDE forwards for itself get none. */
  fun createUiDataForUserPorts(lifetime: Lifetime, ports: List<ForwardedPort>): List<ForwardedPortUiData> =
    ports.filterNot(ForwardedPortUtil::isNonUserTcpPort).map { createUiDataFromForwardedPort(lifetime, it) }
}
