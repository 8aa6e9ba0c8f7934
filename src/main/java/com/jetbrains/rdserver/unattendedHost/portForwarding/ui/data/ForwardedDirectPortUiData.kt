/*
 * Shows a host-to-client forwarding as a table row. The host port is the target, shown in an
 * editable text box, and the client port is the counterpart, shown in a grid. Both values are held
 * as strings and are parsed into port numbers only when the forwarding getters read them.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/** A host port that the client reaches: the host port is the target, the client port its counterpart. */
class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  init {
    // The host value is passed first and the client value second; the reverse row passes them the
    // other way round.
    advisePortValueUpdate(lifetime, remotePortValueProperty, localPortValueProperty)
  }

  /**
   * The name is built from the current values, for example "direct 8080 -> 3000".
   */
  override val name: String
    get() = "direct ${remotePortValueProperty.value} -> ${localPortValueProperty.value}"

  override val targetPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.host.port")
  override val targetPortValueProperty: IProperty<String>
    get() = remotePortValueProperty

  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.client.port")
  override val counterpartPortValueProperty: IProperty<String>
    get() = localPortValueProperty

  /**
   * The row is editable unless the shared read-only property is set. The exposed row, by contrast,
   * is always read-only.
   */
  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  /**
   * Every row kind receives the same two controls. A direct row shows the host text box as its
   * target and the client grid as its counterpart.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  /**
   * Null when getValidPortNumberOrNull rejects the host text, so text like "http" forwards
   * nothing.
   */
  override val portToForwardOrNull: Int?
    get() = getValidPortNumberOrNull(remotePortValueProperty.value)
  /**
   * The client text, parsed the same way, is offered as the preferred server socket port.
   */
  override val preferedServerSocketPortNumberOrNull: Int?
    get() = getValidPortNumberOrNull(localPortValueProperty.value)

  /**
   * The client value is filled only by a PerClientTcpForwarding with a non-null client port. Any
   * other configuration leaves the value as it was.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.configuration as? PortConfiguration.PerClientTcpForwarding)?.clientPort?.let { localPortValueProperty.set(it.toString()) }
  }
}
