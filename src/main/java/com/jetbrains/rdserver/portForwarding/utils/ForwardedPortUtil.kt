/*
 * Tells the IDE's own forwarded ports apart from the user's by negating the port's isUserPort
 * flag.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  /** A port that the IDE forwards for itself, not one of the user's: the tab and the status leave it out. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isUserPort
}
