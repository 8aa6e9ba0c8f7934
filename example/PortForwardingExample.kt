// Example: plays the client of the port forwarding tab against the host stand-in.
// Run: mvn -q compile exec:java -Dexec.mainClass=PortForwardingExampleKt
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterTab
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData

/**
 * Renders a control tree as one line of text. An icon becomes "(icon: tooltip)". A text box
 * becomes "[text]", with " locked" added when it is disabled. A grid becomes its children joined
 * by spaces. A link becomes "<text>" followed by its URL, or by "in the client's browser" when it
 * has none.
 */
private fun describe(control: BeControl): String = when (control) {
  is BeIcon -> "(${control.icon.value}: ${control.tooltip.value})"
  is BeTextBox -> "[${control.text.value}]" + if (control.enabled.value) "" else " locked"
  is BeGrid -> control.elements.joinToString(" ") { describe(it) }
  is BeLabel -> control.text
  is BeRichText -> control.text.text
  is BeLink -> "<${control.text}> ${control.url ?: "in the client's browser"}"
  else -> control.toString()
}

private fun printRows(tab: PortForwardingBackendControlCenterTab) {
  println("rows:")
  // rows() builds the controls anew from the tab's state, so each call shows the rows as they are
  // now. Cells are joined by " | ".
  tab.rows().forEach { row -> println("  " + row.joinToString(" | ") { describe(it) }) }
}

private fun type(textBox: BeTextBox, text: String) {
  textBox.text.set(text)
  // The validation result is read right after the text is set. The state is printed, followed by "
  // - " and the message when there is one.
  val result = textBox.validationResult.value
  println("typed '$text': ${result.state}" + (result.message?.let { " - $it" } ?: ""))
}

fun main() {
  val application = ApplicationManager.getApplication()
  val session = ClientAppSessionImpl(application.lifetime, ClientKind.CONTROLLER)
  val manager = PerClientPortForwardingManager.getInstance(session)
  // Both ports are forwarded before the tab is built, so the tab's constructor picks them up as
  // its first rows.
  manager.forwardPort(PortConfiguration.PerClientTcpForwarding(hostPort = 8080), "web server")
  val database = manager.forwardPort(PortConfiguration.PerClientReversedTcpForwarding(clientPort = 5432), "client database")

  val tab = PortForwardingBackendControlCenterTab(application.lifetime, session)
  printRows(tab)

  println("a new row, typed into its host port box:")
  // A direct row with no forwarded port behind it is added straight to the tab's state, and it
  // becomes the last row.
  tab.state.addForwardedPort(ForwardedDirectPortUiData(application.lifetime))
  // rows() returns one control per column in enum order, so the ordinal indexes the cell. For a
  // direct row, the target cell is the host port text box itself.
  val hostPortBox = tab.rows().last()[PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE.ordinal] as BeTextBox
  // The four values typed here are a non-number, a number above 65535, the host port held by the
  // reversed row, and an ordinary port number.
  type(hostPortBox, "http")
  type(hostPortBox, "70000")
  type(hostPortBox, tab.state.reverseForwardPorts.single().counterpartPortValueProperty.value)
  type(hostPortBox, "3000")
  println("and into its client port box:")
  // For a direct row the client port cell is a grid, and its single element is the text box.
  val clientPortCell = tab.rows().last()[PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE.ordinal] as BeGrid
  // Types the client port value that the first direct row already holds.
  type(clientPortCell.elements.single() as BeTextBox, tab.state.directForwardPorts.first().counterpartPortValueProperty.value)

  println("removing the reversed port:")
  // The port is removed through the manager, not the tab's state. The tab learns of the removal
  // only through the listener its constructor registered.
  manager.removePort(database)
  printRows(tab)
  // Exits with force and without asking for confirmation, and does not restart.
  application.exit(true, true, false)
}
