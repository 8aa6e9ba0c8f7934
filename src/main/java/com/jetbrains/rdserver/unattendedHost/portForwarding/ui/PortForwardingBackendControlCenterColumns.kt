/*
 * Lists the table's columns in display order. Callers index a row's controls by ordinal, so
 * reordering the entries moves the cells.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

/** The columns of the port forwarding table, in the order they are shown. */
enum class PortForwardingBackendControlCenterColumns {
  STATUS,
  NAME,
  TARGET_PORT_PREFIX_TEXT,
  TARGET_PORT_VALUE,
  ARROW_TEXT,
  COUNTERPART_PORT_PREFIX_TEXT,
  COUNTERPART_PORT_VALUE,
}
