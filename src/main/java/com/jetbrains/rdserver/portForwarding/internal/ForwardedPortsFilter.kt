/*
 * Selects forwarded ports by the port number on their host side or their client side. Each side is
 * worked out from the port's configuration, and where the socket state is Assigned, from the port
 * actually assigned.
 */
package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState

object ForwardedPortsFilter {
  /** The ports whose host side is [port]. */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> = ports.filter { hostSide(it) == port }

  /** The ports whose client side is [port]. */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> = ports.filter { clientSide(it) == port }

  /**
   * Null unless the socket state is Assigned, in which case it is that state's port.
   */
  private fun assignedPort(port: ForwardedPort): Int? = (port.state as? ServerSocketPortState.Assigned)?.port

  /**
   * For a reversed forwarding, the assigned port comes before the configured host port. A reversed
   * port with no configured host port that is assigned 40123 matches only 40123.
   */
  private fun hostSide(port: ForwardedPort): Int? = when (val configuration = port.configuration) {
    is PortConfiguration.PerClientTcpForwarding -> configuration.hostPort
    is PortConfiguration.PerClientReversedTcpForwarding -> assignedPort(port) ?: configuration.hostPort
    is PortConfiguration.UrlExposure -> configuration.hostPort
  }

  /**
   * A URL exposure has no client side, so filterFrontendForwardedPorts never returns it. For a
   * direct forwarding, the assigned port comes before the configured client port.
   */
  private fun clientSide(port: ForwardedPort): Int? = when (val configuration = port.configuration) {
    is PortConfiguration.PerClientTcpForwarding -> assignedPort(port) ?: configuration.clientPort
    is PortConfiguration.PerClientReversedTcpForwarding -> configuration.clientPort
    is PortConfiguration.UrlExposure -> null
  }
}
