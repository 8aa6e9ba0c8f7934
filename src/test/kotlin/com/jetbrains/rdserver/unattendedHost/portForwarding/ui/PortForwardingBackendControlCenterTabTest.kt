/*
 * Checks the port forwarding tab of the host's control center against a per-client port manager.
 * The tests cover the rows built from the session's ports and how they follow additions, removals,
 * renames and read-only changes. They also cover the port text box validators, the status cells as
 * the socket state changes, and removal by index across the tab state's three lists. Ports are
 * always forwarded through the manager, and cells are read by the ordinal of their column.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.NAME
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.STATUS
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortForwardingBackendControlCenterTabTest {
  /**
   * A new controller session is made per test and bound to the application lifetime, which exit
   * ends after each test.
   */
  private val session = ClientAppSessionImpl(application.lifetime, ClientKind.CONTROLLER)
  private val manager = PerClientPortForwardingManager.getInstance(session)

  @AfterEach
  fun exit() = application.exit(true, true, false)

  /**
   * The cast is unchecked: it throws ClassCastException unless the port's socket is already
   * assigned.
   */
  private fun assignedPort(port: com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort) = (port.state as ServerSocketPortState.Assigned).port

  @Test
  fun `the tab shows the forwarded ports of the session and follows them`() {
    val web = manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8080), "web")
    val database = manager.forwardPort(PortConfiguration.PerClientReversedTcpForwarding(5432), "database")
    val tab = PortForwardingBackendControlCenterTab(application.lifetime, session)
    val rows = tab.rows()
    // database is listed before web although web was forwarded first, because the state lists
    // reverse ports ahead of direct ones (see the last test).
    assertEquals(listOf("database", "web"), rows.map { (it[NAME.ordinal] as BeTextBox).text.value })
    val webRow = rows[1]
    assertEquals("8080", (webRow[TARGET_PORT_VALUE.ordinal] as BeTextBox).text.value)
    // Once the port is assigned, the counterpart cell is a grid holding one link. The status test
    // shows it holding a text box while nothing is assigned.
    val link = (webRow[COUNTERPART_PORT_VALUE.ordinal] as BeGrid).elements.single() as BeLink
    assertEquals(assignedPort(web).toString(), link.text)
    assertEquals("http://localhost:8080", link.url)
    assertEquals(AllIcons.General.InspectionsOK, (webRow[STATUS.ordinal] as BeIcon).icon.value)
    assertEquals("The port is forwarded", webRow[STATUS.ordinal].tooltip.value)

    manager.removePort(database)
    manager.forwardPort(PortConfiguration.UrlExposure("https://example.invalid/app", 3000), "app")
    // The exposed app row comes after web, because exposed ports follow direct ones, and it is the
    // only entry in exposedPorts.
    assertEquals(listOf("web", "app"), tab.rows().map { (it[NAME.ordinal] as BeTextBox).text.value })
    assertEquals(1, tab.state.exposedPorts.size)
  }

  @Test
  fun `port events land on the row of their port`() {
    val web = manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8080), "web")
    val database = manager.forwardPort(PortConfiguration.PerClientReversedTcpForwarding(5432), "database")
    val state = PortForwardingBackendControlCenterTab(application.lifetime, session).state
    // The rows are taken in list order: the reverse database row first, then web.
    val (databaseRow, webRow) = state.allForwardedPorts.toList()
    // Renaming the port and making it read-only reach the rows built earlier, so the tab follows
    // port events without being rebuilt.
    database.presentation.name = "db"
    manager.makeReadOnly(database, "managed by the client")
    assertEquals("db", databaseRow.nameProperty.value)
    assertTrue(databaseRow.isReadOnlyProperty.value)
    assertEquals("managed by the client", databaseRow.tooltipProperty.value)
    assertEquals("web", webRow.nameProperty.value)
    assertFalse(webRow.isReadOnlyProperty.value)
    // A port forwarded with isUserPort = false gets no row, so after database is removed only
    // webRow is left.
    manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8081), "internal", isUserPort = false)
    manager.removePort(database)
    assertEquals(listOf(webRow), state.allForwardedPorts.toList())
    manager.removePort(web)
    assertTrue(state.allForwardedPorts.isEmpty())
  }

  @Test
  fun `the port text boxes reject what is not a free valid port`() {
    // web's host side is 8080 and its assigned port is its client side. For the reversed database,
    // 5432 is the client side and its assigned port the host side. Each box rejects the ports
    // already on its own side.
    val web = manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8080), "web")
    val database = manager.forwardPort(PortConfiguration.PerClientReversedTcpForwarding(5432), "database")
    // This row is made on its own, not from a port, yet its validators still see the ports
    // forwarded above.
    val row = ForwardedDirectPortUiData(application.lifetime)
    // Maps a passed check to the word passed and any other check to its message, so one
    // assertEquals covers both outcomes.
    fun message(validator: (String) -> com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult, text: String) =
      validator(text).let { if (it.states == ValidationStates.validationPassed) "passed" else it.message }
    val host = row.remotePortTextBoxValidator
    // The host box rejects empty text, while the client box below accepts blank text, so only the
    // client port may be left empty.
    assertEquals("The port is not a number", message(host, ""))
    assertEquals("The port is not a number", message(host, "http"))
    // The range includes both ends: 0 fails below it and 70000 fails above it.
    assertEquals("Port 0 is out of the range 1..65535", message(host, "0"))
    assertEquals("The host port is already forwarded", message(host, assignedPort(database).toString()))
    assertEquals("The host port is already forwarded", message(host, "8080"))
    assertEquals("passed", message(host, "9000"))
    val client = row.localPortTextBoxValidator
    assertEquals("passed", message(client, " "))
    assertEquals("Port 70000 is out of the range 1..65535", message(client, "70000"))
    assertEquals("The client port is already forwarded", message(client, assignedPort(web).toString()))
    assertEquals("The client port is already forwarded", message(client, "5432"))
    assertEquals("passed", message(client, "9000"))
  }

  @Test
  fun `the status of a row follows the state of its socket`() {
    // Binds a loopback socket on a free port first. The forward then asks for that same client
    // port, cannot open it, and its row starts in the error state.
    val taken = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    // use closes the socket at the end, even when an assertion fails.
    taken.use {
      manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8080, clientPort = taken.localPort), "web")
      val tab = PortForwardingBackendControlCenterTab(application.lifetime, session)
      val cells = tab.rows().single()
      val row = tab.state.allForwardedPorts.single()
      val status = cells[STATUS.ordinal] as BeIcon
      val hostPort = cells[TARGET_PORT_VALUE.ordinal] as BeTextBox
      val clientPort = cells[COUNTERPART_PORT_VALUE.ordinal] as BeGrid
      assertEquals(AllIcons.General.BalloonError, status.icon.value)
      assertEquals("The port cannot be forwarded", status.tooltip.value)
      // While forwarding fails, the client cell shows the error text as a label instead of a port.
      assertEquals("The port cannot be forwarded", (clientPort.elements.single() as BeLabel).text)

      // The row is driven through each state by hand. The cells change in place, so the references
      // taken above see the new values.
      row.updateStateDependentData(ServerSocketPortState.NotAssigned)
      assertEquals(AllIcons.General.Information, status.icon.value)
      assertEquals("Port 8080 is waiting to be forwarded", status.tooltip.value)
      // The host port box is editable only while nothing is assigned. The client cell then becomes
      // a text box bound to the row's own counterpartPortValueProperty.
      assertTrue(hostPort.enabled.value)
      assertSame(row.counterpartPortValueProperty, (clientPort.elements.single() as BeTextBox).text)

      row.updateStateDependentData(ServerSocketPortState.Assigned(taken.localPort))
      assertEquals(AllIcons.General.InspectionsOK, status.icon.value)
      assertEquals(taken.localPort.toString(), (clientPort.elements.single() as BeLink).text)
      // With the port assigned, the host port can no longer be edited.
      assertFalse(hostPort.enabled.value)
    }
  }

  @Test
  fun `a row is removed by its index across the three lists`() {
    // A bare state, with no tab or manager and with eternal lifetimes, tests the list bookkeeping
    // alone.
    val state = PortForwardingTabState()
    val reverse = ForwardedReversePortUiData(Lifetime.Eternal)
    val direct = listOf(ForwardedDirectPortUiData(Lifetime.Eternal), ForwardedDirectPortUiData(Lifetime.Eternal))
    val exposed = ForwardedExposedPortUiData(Lifetime.Eternal)
    state.addForwardedPorts(listOf(exposed, direct[0], reverse, direct[1]))
    // Added out of order, the ports are sorted into reverse, direct, then exposed, and the two
    // direct ones keep their relative order.
    assertEquals(listOf(reverse, direct[0], direct[1], exposed), state.allForwardedPorts.toList())
    // The index counts across the joined lists. In [reverse, direct0, direct1, exposed], index 2
    // is direct1. After that removal, index 2 is exposed. Then index 2 is past the end of
    // [reverse, direct0] and gives null rather than throwing.
    assertSame(direct[1], state.removeForwardedPortAt(2))
    assertSame(exposed, state.removeForwardedPortAt(2))
    assertNull(state.removeForwardedPortAt(2))
    assertSame(reverse, state.removeForwardedPortAt(0))
    assertEquals(listOf(direct[0]), state.allForwardedPorts.toList())
  }
}
