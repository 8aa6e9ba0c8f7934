/*
 * Shows a client-to-host forwarding as a table row, which is the mirror of the direct row. The
 * client port is the target, shown in the grid, and the host port is the counterpart, shown in the
 * editable text box. The client value is forwarded, and the host value is offered as the preferred
 * server socket port.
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

/** A client port that the host reaches: the client port is the target, the host port its counterpart. */
class ForwardedReversePortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null) : ForwardedPortUiData(lifetime, forwardedPort) {
  init {
    // The client value is passed first and the host value second, the reverse of the order in the
    // direct row.
    advisePortValueUpdate(lifetime, localPortValueProperty, remotePortValueProperty)
  }

  /**
   * The name is built from the current values: client 5432 with host 15432 gives "reverse 5432 ->
   * 15432".
   */
  override val name: String
    get() = "reverse ${localPortValueProperty.value} -> ${remotePortValueProperty.value}"

  override val targetPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.client.port")
  override val targetPortValueProperty: IProperty<String>
    get() = localPortValueProperty

  override val counterpartPortPrefix: String
    get() = SplitBackendBundle.message("port.forwarding.host.port")
  override val counterpartPortValueProperty: IProperty<String>
    get() = remotePortValueProperty

  /**
   * The row is editable unless the shared read-only property is set.
   */
  override val isReadOnly: Boolean
    get() = isReadOnlyProperty.value

  /**
   * The target is the client grid and the counterpart is the host text box, so the example's host
   * port box for this row is the counterpart cell.
   */
  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl
  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  /**
   * Null when getValidPortNumberOrNull rejects the client text.
   */
  override val portToForwardOrNull: Int?
    get() = getValidPortNumberOrNull(localPortValueProperty.value)
  /**
   * The host text, parsed the same way, is the preferred server socket port.
   */
  override val preferedServerSocketPortNumberOrNull: Int?
    get() = getValidPortNumberOrNull(remotePortValueProperty.value)

  /**
   * The host value is filled only by a PerClientReversedTcpForwarding with a non-null host port;
   * any other configuration leaves it unchanged.
   */
  override fun onReset(forwardedPort: ForwardedPort) {
    (forwardedPort.configuration as? PortConfiguration.PerClientReversedTcpForwarding)?.hostPort?.let { remotePortValueProperty.set(it.toString()) }
  }
}
