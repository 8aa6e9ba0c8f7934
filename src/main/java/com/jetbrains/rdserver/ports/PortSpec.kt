/*
 * Describes the port the host listens on, and makes fixed port 5990 the default.
 */
package com.jetbrains.rdserver.ports

/** The port that the host listens on. */
sealed interface PortSpec

/** This port; 0 asks for any free one. */
data class FixedPort(val port: Int) : PortSpec

object PortConstants {
  @JvmField
  val DEFAULT_PORT: PortSpec = FixedPort(5990)
}
