/*
 * Models a row's forwarding status as success, pending, or an error that carries a reason. It also
 * pairs a reactive status with the icon that shows it; both properties start at pending with the
 * information icon.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/** Whether a row's port is forwarded. */
sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon
      get() = AllIcons.General.Information

    /**
     * With no port yet, the tooltip says the port is not forwarded. Otherwise the pending tooltip
     * names the port's target port number.
     */
    fun getMessage(port: ForwardedPort?): String =
      if (port == null) SplitBackendBundle.message("port.forwarding.status.tooltip.not.forwarded")
      else SplitBackendBundle.message("port.forwarding.status.tooltip.pending", port.targetPortNumber.toString())
  }

  class Error(val reason: String) : PortForwardingStatus()
}

/** A row's status and the icon that shows it. */
class PortForwardingStatusProperty {
  val status: Property<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: Property<Icon> = Property(PortForwardingStatus.Pending.defaultIcon)
}
