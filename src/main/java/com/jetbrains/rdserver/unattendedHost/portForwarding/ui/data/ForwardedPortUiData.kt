/*
 * Backs one row of a port-forwarding table with reactive properties and builds the controls that
 * show it. The row holds a ForwardedPort in forwardedPortProperty. Each reset copies that port's
 * target number, name and description into the row and binds later name and description edits back
 * onto the port, then lets the subclass finish in onReset. asLineInTable builds the icon, name
 * box, prefix labels and port controls and returns them in the order of the requested columns. The
 * local-port cell is a grid whose single element is swapped for a link, an editable validated box,
 * an error label or an exposed URL as the status, the port or the read-only flag changes.
 * Validators check port text against the configured range and against ports already forwarded for
 * the controller session, and each result feeds hasError.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import javax.swing.Icon
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import org.jetbrains.annotations.Nls

/**
 * Every subscription made by this row, including those of the controls built by asLineInTable, is
 * bound to lifetime or to a lifetime nested in it.
 */
abstract class ForwardedPortUiData(
  val lifetime: Lifetime,
  forwardedPort: ForwardedPort? = null,
) {
  /**
   * While this holds null, reset does nothing and the Success branch of updatePortStatus keeps the
   * error icon and text.
   */
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)
  /**
   * Setting status here triggers the listener in createLocalPortWithUrl, which calls reset and
   * then rebuilds the local-port cell.
   */
  val statusProperty = PortForwardingStatusProperty()

  /**
   * Edited through the validated remote text box and appended to the URL of a direct link.
   */
  internal val remotePortValueProperty: Property<String> = Property("")

  /**
   * Bound to the editable local text box in the Pending state, and replaced by the exposed URL
   * when the port is a UrlExposure.
   */
  @field:Nls
  internal val localPortValueProperty: Property<String> = Property("")

  /**
   * Two-way bound to the port presentation name during each reset.
   */
  val nameProperty: IProperty<String> = Property("")
  /**
   * Once this becomes true, createLocalPortWithUrl disables the name box, the remote box and the
   * local-port cell.
   */
  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  val descriptionProperty: IProperty<String> = Property("")

  /**
   * Flows into the status icon's tooltip. updatePortStatus and updateRowAsReadonly overwrite it,
   * and the last writer wins.
   */
  val tooltipProperty: Property<String?> = Property("")


  /**
   * Both the remote box and the Pending local box write their latest validation result here, so it
   * reflects whichever box validated last.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)

  val hasError: IOptPropertyView<Boolean>
    get() = myHasError

  /**
   * next() ends the previous reset lifetime, so the name and description listeners bound to an
   * earlier port stop writing to it.
   */
  private val resetLifetimes = SequentialLifetimes(lifetime)

  abstract val name: String

  /**
   * The subclass decides whether target and counterpart mean the remote or the local side; both
   * prefixes are used only as column labels.
   */
  abstract val targetPortPrefix: String
  abstract val targetPortValueProperty: IProperty<String>

  abstract val counterpartPortPrefix: String
  /**
   * updateStateDependentData writes the assigned socket port here.
   */
  abstract val counterpartPortValueProperty: IProperty<String>

  abstract val isReadOnly: Boolean

  /**
   * Both hooks receive the same two controls built in asLineInTable, so a subclass can place each
   * one in either column.
   */
  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl
  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract val portToForwardOrNull: Int?
  abstract val preferedServerSocketPortNumberOrNull: Int?

  init {
    // The previous value is optional, so the first notification and a change away from null do not
    // reset. A change from port A to port B does, because A was a non-null previous value.
    forwardedPortProperty.adviseWithPrev(lifetime) { prevPort, _ ->
      if (prevPort.asNullable != null) {
        reset()
      }
    }
  }

  abstract fun onReset(forwardedPort: ForwardedPort)
  /**
   * Refreshes every port-derived property from the current port. Each call starts a new lifetime
   * before binding, so the listeners from the old port never overlap with the new ones.
   */
  fun reset() {
    val forwardedPort = forwardedPortProperty.value
    if (forwardedPort != null) {
      val resetLifetime = resetLifetimes.next()
      // Runs before onReset, so the subclass sees the new target number.
      updateTargetPortValueProperty(forwardedPort)
      updateNameProperty(resetLifetime, forwardedPort)
      updateDescriptionProperty(resetLifetime, forwardedPort)

      onReset(forwardedPort)
    }
  }

  /**
   * Returns an empty list when columns is null. Otherwise it returns one control per column, in
   * the set's iteration order. Every control is built either way, so the status and port listeners
   * in createLocalPortWithUrl stay active even for columns that are not shown.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?) : List<BeControl> {
    val icon = icon(lifetime, statusProperty.icon)
    icon.apply { tooltipProperty.flowInto(lifetime, tooltip) }


    val name = textBox(nameProperty, lifetime)

    // Lowercases the prefix and capitalises its first letter: "hOST" becomes "Host". The
    // counterpart prefix below stays entirely lowercase.
    val targetPrefixText =  targetPortPrefix.lowercase().replaceFirstChar { it.titlecaseChar() }

    val targetPortPrefixText  = withMargin(richText(
      toRichText(targetPrefixText, SimpleTextAttributes.GRAY_ATTRIBUTES)
    ), BeMarginsBuilder.margin(20, 0, 20, 0) )

    val counterpartPrefixText = withMargin(richText(toRichText(counterpartPortPrefix.lowercase(), SimpleTextAttributes.GRAY_ATTRIBUTES)), BeMarginsBuilder.margin(20, 0, 20, 0))

    val arrow = richText(toRichText("", SimpleTextAttributes.GRAY_ATTRIBUTES))

    // The remote box is built first because the local-port cell needs it to disable it when the
    // status or port changes.
    val remotePortValueTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)
    val localPortValue = createLocalPortWithUrl(lifetime, remotePortValueTextBox, name)


    val targetPortValue = getTargetPortControl(localPortValue, remotePortValueTextBox)
    val counterPortValue = getCounterpartPortControl(localPortValue, remotePortValueTextBox)


    // The when covers every column value, so each requested column maps to exactly one of the
    // controls built above.
    columns?.let {
      val results =  it.map { column ->
        when (column) {
          PortForwardingBackendControlCenterColumns.STATUS -> icon
          PortForwardingBackendControlCenterColumns.NAME -> name
          PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrow
          PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefixText
          PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortValue
          PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPrefixText
          PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterPortValue
        }
      }
      return@asLineInTable results
    }

    return listOf<BeControl>()
  }


  /**
   * Lets a blank value pass. Otherwise it applies the shared parse and range check, then rejects a
   * port that already appears among the frontend-side forwarded ports. For example, "8080" fails
   * when such a port exists. The getter returns a new function on each access, and subclasses may
   * override it.
   */
  open val localPortTextBoxValidator: (String) -> ValidationCheckResult
    get() = fun(value: String): ValidationCheckResult {
      if (value.isBlank()) {
        return ValidationCheckResult(states = ValidationStates.validationPassed)
      }

      val portValidationCheckResult = validatePortString(value)
      if (portValidationCheckResult.states != ValidationStates.validationPassed) {
        return portValidationCheckResult
      }

      val localPort = value.toIntOrNull()
      if (localPort == null) {
        return ValidationCheckResult(
          SplitBackendBundle.message(decodeString(-35257830 - -(-8935).toChar().code, 35257830 - (-30011).toChar().code, 43503758948327L.toInt())),
          states = ValidationStates.validationError,
        )
      }

      // Checked only after the range check passes, so the lookup always receives a port inside
      // validPortsRange.
      if (isFrontendPortAlreadyForwarded(localPort)) {
        return ValidationCheckResult(
          SplitBackendBundle.message(decodeString(-35257830 - -(-8938).toChar().code, 35257830 - (-23200).toChar().code, 43503758948327L.toInt())),
          states = ValidationStates.validationError
        )
      }

      return ValidationCheckResult(states = ValidationStates.validationPassed)
    }

  /**
   * Unlike the local validator, a blank value fails here, because validatePortString cannot parse
   * "". It then rejects a port already forwarded on the backend side.
   */
  open val remotePortTextBoxValidator: (String) -> ValidationCheckResult
    get() = fun(value: String): ValidationCheckResult {
      val portValidationCheckResult = validatePortString(value)
      if (portValidationCheckResult.states != ValidationStates.validationPassed) {
        return portValidationCheckResult
      }

      // toInt cannot throw here, because validatePortString has just confirmed that the text
      // parses.
      val remotePort = value.toInt()
      if (isBackendPortAlreadyForwarded(remotePort)) {
        return ValidationCheckResult(
          SplitBackendBundle.message(decodeString(1051312470 + (-32300).toChar().code, 1051312470 + 26974, 105255712173052L.toInt())),
          states = ValidationStates.validationError
        )
      }

      return ValidationCheckResult(states = ValidationStates.validationPassed)
    }


  /**
   * Reads the current port list of the controller session's per-client manager on every call. Any
   * match returned by the filter counts as a conflict.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    val currentClientForwardingPorts = PerClientPortForwardingManager.getInstance(application.getControllerSession()).ports
    val existingBackendForwardedPorts = ForwardedPortsFilter.filterBackendForwardedPorts(currentClientForwardingPorts, port)
    return !existingBackendForwardedPorts.isEmpty()
  }

  /**
   * Uses the same manager lookup as the backend check, but filters on the frontend side of each
   * forwarding.
   */
  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    val currentClientForwardingPorts = PerClientPortForwardingManager.getInstance(application.getControllerSession()).ports
    return !ForwardedPortsFilter.filterFrontendForwardedPorts(currentClientForwardingPorts, port).isEmpty()
  }

  /**
   * Starts from the error icon and error tooltip, lets the status branch replace them and the
   * cell's element, then publishes the icon and tooltip. The lifetime comes from statusLifetimes,
   * so the listener on the Pending text box ends when the next update replaces the cell.
   */
  private fun updatePortStatus(lifetime: Lifetime, status: PortForwardingStatus, remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid) {
    var defaultIcon: Icon = AllIcons.General.BalloonError
    var defaultErrorText: String = getErrorTooltipMessage()

    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Success -> {
        // Once the socket is assigned, the remote port can no longer be edited.
        remotePortValueTextBox.enabled.set(false)
        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(
            createLocalUrlLink(lifetime, forwardedPort,localPortValue, remotePortValue)
          )
          // The port's own presentation icon and tooltip win over the defaults when they are set.
          defaultIcon = forwardedPort.presentation.icon ?: forwardedIcon
          defaultErrorText = forwardedPort.presentation.tooltip ?: getForwardedStateTooltipMessage()
        }
      }
      is PortForwardingStatus.Pending -> {
        defaultIcon = status.defaultIcon
        defaultErrorText = status.getMessage(forwardedPort)
        localPortWithUrlGrid.setElement(
          withValidationRule(textBox(localPortValueProperty, lifetime), lifetime, localPortTextBoxValidator).apply {
            validationResult.advise(lifetime) { result ->
              myHasError.set(result.state != ValidationStates.validationPassed)
            }
          }
        )
      }
      is PortForwardingStatus.Error -> {
        // An Error status shows the generic error message in the cell. The reason carried by the
        // status is not used here.
        defaultIcon = errorIcon
        defaultErrorText = getErrorTooltipMessage()
        localPortWithUrlGrid.setElement(
          label(getErrorTooltipMessage())
        )
      }
    }

    tooltipProperty.set(defaultErrorText)
    statusProperty.icon.set(defaultIcon)
  }

  /**
   * Maps a socket state to a row status. Assigned(port=8081) writes "8081" to the counterpart and
   * yields Success, FailedToAssign yields Error with its reason, and NotAssigned yields Pending.
   * The counterpart is written before the status is set, so listeners that react to the status
   * already see the new number.
   */
  fun updateStateDependentData(newState : ServerSocketPortState) {
    val newStatus  = when(newState){
      is ServerSocketPortState.Assigned -> {
        counterpartPortValueProperty.set("${newState.port}")
        PortForwardingStatus.Success
      }
      is ServerSocketPortState.FailedToAssign -> {
        PortForwardingStatus.Error(newState.reason)
      }
      is ServerSocketPortState.NotAssigned -> {
        PortForwardingStatus.Pending
      }
    }
    statusProperty.status.set(newStatus)
  }


  /**
   * Mirrors every later source value into the target property, replacing "abc" or a number outside
   * validPortsRange with "".
   */
  protected fun advisePortValueUpdate(
    lifetime: Lifetime,
    sourcePortProperty: IProperty<String>,
    portToUpdateProperty: IProperty<String>
  ) {
    sourcePortProperty.advise(lifetime) { newPortValue ->
      val portNumber = newPortValue.toIntOrNull()
      // The original text is kept when it parses to a valid port number
      val newPort = if (portNumber != null && isPortNumberValid(portNumber)) newPortValue else ""
      portToUpdateProperty.set(newPort)
    }
  }

  /**
   * Returns the parsed port only when it lies in validPortsRange, and null for unparsable or
   * out-of-range text. The debug lambdas run only when debug logging is enabled.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val port = portString.toIntOrNull()
    logger.debug { decodeString(1176746460 - 2255, -1176746460 - 17922, 89527416543731L.toInt()) + port }
    if (port == null) {
      logger.debug { decodeString(1176746460 - 2258, -1176746460 - -3631, 89527416543731L.toInt()) + portString }
      return null
    }

    val isValid = isPortNumberValid(port)
    logger.debug {
      decodeString(1176746460 - 2257, 1176746460 + 8464, 89527416543731L.toInt()) + portString +
      decodeString(1176746460 - 2260, -1176746460 - -14494, 89527416543731L.toInt()) + isValid
    }
    if (!isValid) {
      return null
    }

    logger.debug { decodeString(1176746460 - 2259, 1176746460 + 8387, 89527416543731L.toInt()) + port }
    return port
  }

  /**
   * Reverse-forwarded per-client ports get a link that asks the client to open the URL; every
   * other port gets a direct URL link.
   */
  private fun createLocalUrlLink(lifetime: Lifetime, forwardedPort: ForwardedPort, localPortValue: String, remotePortValue: String) =
    when (isPerClientReversedForwardedPort(forwardedPort.configuration)) {
      true -> createReversePortLocalUrlLink(lifetime, localPortValue)
      false -> createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }

  /**
   * The link shows the local port, and its target is a decoded prefix followed by the remote port
   * text.
   */
  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String) =
    link(localPortValue, lifetime, decodeString(-1459857660 - -(-25593).toChar().code, 1459857660 - 18427, 58911231253486L.toInt()) + remotePortValue)

  /**
   * Clicking fires openUrlInBrowser on the controller session's port-forwarding model with a
   * decoded prefix followed by the local port, so the client side performs the opening.
   */
  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String) =
    link(localPortValue, lifetime) {
      application.getControllerSession().protocol.portForwardingModel.openUrlInBrowser.fire(decodeString(1579917780 + 12080, 1579917780 + 6582, 79652883544554L.toInt()) + localPortValue)
    }

  /**
   * Every validation result overwrites myHasError, so an invalid remote port sets it to true.
   */
  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>) =
    withValidationRule(textBox(portProperty, lifetime), lifetime, remotePortTextBoxValidator).apply {
      validationResult.advise(lifetime) { result ->
        myHasError.set(result.state != ValidationStates.validationPassed)
      }
    }

  /**
   * Returns an initially empty horizontal grid and keeps its single element in step with the
   * status, the port and the read-only flag. rd properties call a new listener at once with their
   * current value, so the grid is filled as soon as this returns.
   */
  protected fun createLocalPortWithUrl(
    lifetime: Lifetime,
    remotePortValueTextBox: BeTextBox,
    nameTextBox:BeTextBox,
  ): BeGrid {

    val localPortWithUrlGrid = horizontalGrid {}
    // Both listeners draw from this one sequence, so a status change and a port change each end
    // the controls built by the other.
    val statusLifetimes = SequentialLifetimes(lifetime)

    // reset runs before the cell is rebuilt, so the link or text box reads freshly updated
    // properties.
    statusProperty.status.advise(lifetime) { status ->
      reset()
      updatePortStatus(statusLifetimes.next(), status, remotePortValueTextBox, localPortWithUrlGrid)
    }

    // Exposed ports show their URL instead of status-driven controls. Any other port, including
    // null, falls back to the current status.
    forwardedPortProperty.advise(lifetime) { forwardedPort ->
      if (forwardedPort != null && isExposedPort(forwardedPort.configuration)) {
        updateRowAsExposed(forwardedPort.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)
      }
      else {
        updatePortStatus(statusLifetimes.next(), statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
      }
    }

    isReadOnlyProperty.whenTrue(lifetime) {
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid,nameTextBox)
    }

    return localPortWithUrlGrid

  }

  /**
   * Builds the link with the row's own lifetime rather than a status lifetime, then disables the
   * three editable parts. With no port set, only the tooltip and the disabling apply.
   */
  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox, localPortWithUrlGrid: BeGrid,nameTextBox:BeTextBox) {
    tooltipProperty.set(getReadOnlyTooltipText())
    val forwardedPort =  forwardedPortProperty.value
    forwardedPort?.let { port ->
      localPortWithUrlGrid.setElement(
        createLocalUrlLink(lifetime, port, localPortValueProperty.value, remotePortValueProperty.value)
      )
    }

    remotePortValueTextBox.enabled.set(false)
    localPortWithUrlGrid.enabled.set(false)
    nameTextBox.enabled.set(false)
  }


  /**
   * Stores the exposed URL in the local-port property, so the link text and its target are the
   * same URL, and then locks both port cells.
   */
  private fun updateRowAsExposed(
    portConfiguration: PortConfiguration.UrlExposure,
    remotePortValueTextBox: BeTextBox,
    localPortUrlGrid: BeGrid,
  ) {
    localPortValueProperty.set(portConfiguration.exposedUrl)

    localPortUrlGrid.setElement(
      link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl)
    )

    remotePortValueTextBox.enabled.set(false)
    localPortUrlGrid.enabled.set(false)
  }


  /**
   * Returns one of two errors: text that is not an integer (such as "", "12a" or " 80"), or a
   * number outside validPortsRange. The second message carries the port and the printed range.
   */
  protected fun  validatePortString(portString: String): ValidationCheckResult {
    val port = portString.toIntOrNull()
    if (port == null) {
      return ValidationCheckResult(
        SplitBackendBundle.message(decodeString(1088012070 - (-18171).toChar().code, 1088012070 - (-30947).toChar().code, 112879242505920L.toInt())),
        states = ValidationStates.validationError,
      )
    }

    if (!isPortNumberValid(port)) {
      return ValidationCheckResult(
        PlatformSplitBundle.message(
          decodeString(1088012070 - (-18170).toChar().code, 1088012070 - (-30128).toChar().code, 112879242505920L.toInt()),
          port,
          PortForwardingConfiguration.validPortsRange.toString(),
        ),
        states = ValidationStates.validationError,
      )
    }
    return ValidationCheckResult(states = ValidationStates.validationPassed);
  }

  /**
   * A targetPortNumber of 3000 becomes the text "3000".
   */
  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  /**
   * The listener is called at once with the current value, so a port whose name was null ends up
   * named "" after reset.
   */
  private fun updateNameProperty(lifetime: Lifetime, forwardedPort: ForwardedPort) {
    val name = forwardedPort.presentation.name ?: ""
    nameProperty.set(name)

    nameProperty.advise(lifetime) { newName ->
      forwardedPort.presentation.name = newName
    }
  }

  /**
   * Follows the same two-way binding as the name, with null likewise becoming "".
   */
  private fun updateDescriptionProperty(lifetime: Lifetime, forwardedPort: ForwardedPort) {
      this.descriptionProperty.set(forwardedPort.presentation.description ?: "")
      this.descriptionProperty.advise(lifetime) { newDescription ->
        forwardedPort.presentation.description = newDescription
      }
  }

  companion object {
    /**
     * Each encoded table has a cache of the same size, which starts all null and is filled on
     * first use.
     */
    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits two length-prefixed encoded blocks into the string table read by decodeString
    init {
      // The two blocks below fill these 40 slots in order.
      val strings = arrayOfNulls<String>(40)
      var count = 0
      var data = "\u0008X4+\u0002Uh\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0016\u00225Yp\u00b3\u00b7\u000e;\u0007\u0000\u00e3\u0007\u00b7\u008dX\u00dag\u0002\u0081\u00ecS\u00e5\u0013\u00df1=\u00a4\u00b8\u00a0\u0002\u00fd\u0019|\u001f\u009f\u0082\u0015KR\u0000\u0099\u0098\u0005\u008e\u000d\u00ccw\u0001\u000b'4\u0086\u00c2?-\u001b#\u00b3/\u009e\u0013\u00ad3pb\u000f\u0018Q\u00eas\u009eR\u00c3+\u009e~#\u00a6\u00b7L\u0011\u0019(\u0007\u00af\u00a4\u0094\u00ee\u0096-efK\u00d9\u00cf\u008fZ\u00e3\u0001\u0008\u0001\u0008\u0001\u0008\u0013\u0002FG*\u00b8Q\u00ba\u00e2\u009a\u00ed\u007f\u00cf\u00cdE\u00853<\u00e3_!\u00a0\u00ab-\u00a33\u00d8\u00caa\u00f9D\u00f4%\u00fb\u000a\u00fe\u0099\u0011\u0097\u00aa4o\u00b1&\u00f5\u0011\u00af\u009fq\u0089\u00f1V4\u0088\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0011\u000c\u00a2\u00a5\u00fe\u00f0\u00bed\u00d3|\u00cdL^\u009cm'\u000e\u00f6\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0001\u0008\u0017\u0086Wg)\u000bv\u00d8\u00e8B\u00dez\u00cb\u00fb\u0086q\u001e\u00de\u00c0\u00c1\u00e6\u00a9\u00db<\u001c\u00905\u00a5eS\u00ff\u00d3\u00d9#\u00f8V\u0000}\u0017\u0089\u00ea\u00a9Iw)B_\u00e8\u0083\u00d6\u00dd\u00b3\u001f\u001d,\u00b2\u00e1\u00d0\u000c\u00cd}\u00a2~m\u0019;\u0088\u00c8\u008c\u00c8\u00f9\u0094\u008fd\u00e9\u00aa\u00b0\u0095k\u00ddt\u00ca\u00a0"
      var dataLength = data.length
      // Only the first chunk's length is given here. Every later chunk is preceded by one
      // character whose code is its length. offset starts at -1 because each pass first steps over
      // that length character. With length 8, the first chunk is characters 0 to 7, character 8
      // gives the next length n, and the next chunk is characters 9 to 8+n.
      var chunkLength = 8
      var offset = -1
      var mask = 66
      var lastBlock = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (position in chars.indices) {
          // Each character is XORed with the block mask combined with a value chosen by its
          // position modulo 7.
          val shift = when (position % 7) { 0 -> 74; 1 -> 26; 2 -> 118; 3 -> 105; 4 -> 64; 5 -> 23; else -> 42 }
          chars[position] = (chars[position].code xor (mask xor shift)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // After the first block is consumed, the loop switches to a second block with its own mask
        // and length. lastBlock stops the loop once that block ends.
        if (lastBlock) {
          break
        }
        data = "\u0014D(7\u001eIt\u0014D(7\u001e"
        dataLength = data.length
        chunkLength = 12
        offset = -1
        mask = 94
        lastBlock = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(40)
    }

    private val encodedCompanionStrings: Array<String?>
    private val decodedCompanionStrings: Array<String?>

    // Splits a length-prefixed encoded block into the string table read by decodeCompanionString
    init {
      // The single block here fills exactly three slots.
      val strings = arrayOfNulls<String>(3)
      var count = 0
      val data = "\u00c1`]&\u0090,\u0011\u00d3\u00c5N\u008f\u00c9\u00d08\u00b7\u0098gP\u00b9\u00f0\u0088\u0019\u00f6#\u0086\u00d8JjO\u00d5\u00eal\u00f7f2\u00fb\u00d0\u001a0x\u00eb\u0002\u0092q\u00f7%{Hf\u0087q\u001d*\u007fl\u0083*;\u00a0(\u00ae&\u00b0\u00ee-5\u00a6\u00f03*QE\u000b\u00a9\u00cc\u00aa\u0008\u0016T85\u0000A\u0000p\u00bc\u0094\u00e6\u0094D\u0091L\u009f%\u0081w\u00c9\u00ae\u00bcp\u0016S>*\u00ae\u00d8\u001b\u0004\u00cc\u00d9?^J\u00b38\u00ea\u009b\u00b0:\u00d1\u00c55\u00bc"
      val dataLength = data.length
      var chunkLength = 59
      var offset = -1
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (position in chars.indices) {
          val shift = when (position % 7) { 0 -> 9; 1 -> 55; 2 -> 33; 3 -> 83; 4 -> 100; 5 -> 119; else -> 98 }
          chars[position] = (chars[position].code xor (65 xor shift)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset >= dataLength) {
          break
        }
        chunkLength = data[offset].code
      }
      encodedCompanionStrings = strings
      decodedCompanionStrings = arrayOfNulls(3)
    }

    /**
     * Used only for the debug tracing in getValidPortNumberOrNull.
     */
    private val logger = thisLogger()

    private val errorIcon: Icon = AllIcons.General.BalloonError;
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK;

    /**
     * Each of these looks up its bundle message afresh on every call.
     */
    private fun getErrorTooltipMessage(): String =
      SplitBackendBundle.message(decodeCompanionString(1879281660 + 6502, 1879281660 + 10459, 103441871643213L.toInt()))

    private fun getForwardedStateTooltipMessage(): String =
      SplitBackendBundle.message(decodeCompanionString(-1211348940 - 3286, 1211348940 - 4142, 81616052170864L.toInt()))

    private fun getReadOnlyTooltipText(): String =
      SplitBackendBundle.message(decodeCompanionString(-553377540 - -21230, 553377540 - 7491, 125824808548551L.toInt()))

    /**
     * Uses inclusive range membership against the configured validPortsRange.
     */
    private fun isPortNumberValid(port: Int): Boolean {
      val validPortsRange = PortForwardingConfiguration.validPortsRange
      return port in validPortsRange
    }

    // Decodes and caches an entry of encodedStrings
    private fun decodeString(indexPart: Int, keyPart: Int, mask: Int): String {
      // The three arguments are XORed with a constant, and the low 16 bits form the table index,
      // which must fall within 0 to 39 or the array access throws.
      val index = (indexPart xor mask xor 0xffffe8f5.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character selects an offset from a fixed table; code
        // 255 falls to the else branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 213; 1 -> 130; 2 -> 41; 3 -> 220; 4 -> 244; 5 -> 106; 6 -> 151; 7 -> 4
          8 -> 70; 9 -> 193; 10 -> 102; 11 -> 25; 12 -> 26; 13 -> 85; 14 -> 105; 15 -> 146
          16 -> 169; 17 -> 118; 18 -> 142; 19 -> 165; 20 -> 19; 21 -> 144; 22 -> 38; 23 -> 77
          24 -> 176; 25 -> 208; 26 -> 23; 27 -> 63; 28 -> 198; 29 -> 45; 30 -> 54; 31 -> 175
          32 -> 240; 33 -> 5; 34 -> 215; 35 -> 42; 36 -> 242; 37 -> 65; 38 -> 66; 39 -> 180
          40 -> 154; 41 -> 1; 42 -> 87; 43 -> 11; 44 -> 46; 45 -> 160; 46 -> 125; 47 -> 34
          48 -> 171; 49 -> 174; 50 -> 202; 51 -> 247; 52 -> 162; 53 -> 249; 54 -> 33; 55 -> 161
          56 -> 35; 57 -> 229; 58 -> 132; 59 -> 83; 60 -> 188; 61 -> 233; 62 -> 178; 63 -> 157
          64 -> 101; 65 -> 203; 66 -> 243; 67 -> 135; 68 -> 84; 69 -> 18; 70 -> 164; 71 -> 143
          72 -> 64; 73 -> 253; 74 -> 86; 75 -> 60; 76 -> 254; 77 -> 30; 78 -> 195; 79 -> 31
          80 -> 110; 81 -> 181; 82 -> 49; 83 -> 219; 84 -> 194; 85 -> 123; 86 -> 218; 87 -> 47
          88 -> 216; 89 -> 187; 90 -> 221; 91 -> 167; 92 -> 200; 93 -> 115; 94 -> 99; 95 -> 196
          96 -> 117; 97 -> 90; 98 -> 97; 99 -> 91; 100 -> 74; 101 -> 129; 102 -> 13; 103 -> 201
          104 -> 92; 105 -> 232; 106 -> 9; 107 -> 124; 108 -> 67; 109 -> 177; 110 -> 44; 111 -> 252
          112 -> 57; 113 -> 172; 114 -> 170; 115 -> 58; 116 -> 206; 117 -> 22; 118 -> 191; 119 -> 8
          120 -> 133; 121 -> 234; 122 -> 184; 123 -> 3; 124 -> 163; 125 -> 61; 126 -> 17; 127 -> 134
          128 -> 126; 129 -> 238; 130 -> 69; 131 -> 147; 132 -> 235; 133 -> 190; 134 -> 73; 135 -> 94
          136 -> 223; 137 -> 255; 138 -> 155; 139 -> 148; 140 -> 168; 141 -> 136; 142 -> 228; 143 -> 114
          144 -> 113; 145 -> 137; 146 -> 227; 147 -> 81; 148 -> 116; 149 -> 183; 150 -> 40; 151 -> 231
          152 -> 109; 153 -> 241; 154 -> 72; 155 -> 122; 156 -> 76; 157 -> 224; 158 -> 166; 159 -> 210
          160 -> 222; 161 -> 108; 162 -> 189; 163 -> 48; 164 -> 21; 165 -> 121; 166 -> 246; 167 -> 104
          168 -> 62; 169 -> 29; 170 -> 156; 171 -> 89; 172 -> 82; 173 -> 149; 174 -> 75; 175 -> 182
          176 -> 36; 177 -> 153; 178 -> 248; 179 -> 226; 180 -> 185; 181 -> 27; 182 -> 251; 183 -> 197
          184 -> 211; 185 -> 53; 186 -> 217; 187 -> 173; 188 -> 207; 189 -> 28; 190 -> 225; 191 -> 20
          192 -> 88; 193 -> 140; 194 -> 16; 195 -> 111; 196 -> 158; 197 -> 145; 198 -> 141; 199 -> 186
          200 -> 39; 201 -> 79; 202 -> 237; 203 -> 209; 204 -> 93; 205 -> 239; 206 -> 192; 207 -> 15
          208 -> 6; 209 -> 100; 210 -> 95; 211 -> 245; 212 -> 212; 213 -> 138; 214 -> 80; 215 -> 7
          216 -> 120; 217 -> 24; 218 -> 98; 219 -> 14; 220 -> 68; 221 -> 50; 222 -> 10; 223 -> 2
          224 -> 71; 225 -> 214; 226 -> 199; 227 -> 179; 228 -> 52; 229 -> 37; 230 -> 236; 231 -> 112
          232 -> 119; 233 -> 150; 234 -> 230; 235 -> 139; 236 -> 204; 237 -> 127; 238 -> 96; 239 -> 78
          240 -> 56; 241 -> 59; 242 -> 51; 243 -> 128; 244 -> 32; 245 -> 0; 246 -> 205; 247 -> 103
          248 -> 152; 249 -> 12; 250 -> 131; 251 -> 159; 252 -> 107; 253 -> 43; 254 -> 55; else -> 250
        }
        val seed = keyPart xor mask
        // Subtracts the offset from the seed's low byte and wraps it into 0 to 255. A byte of 10
        // with an offset of 30 gives -20, which becomes 236.
        var evenKey = (seed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second key is derived the same way from the seed's second byte.
        var oddKey = ((seed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own key. After each character is decoded, its key
        // is rotated right by 3 bits within a byte and XORed with that decoded character, so every
        // character depends on the previous one of the same parity and decoding must run in order.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // The result is interned and cached, so later calls with the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    // Decodes and caches an entry of encodedCompanionStrings
    private fun decodeCompanionString(indexPart: Int, keyPart: Int, mask: Int): String {
      // Uses the same scheme as decodeString but with its own constant, offset table and
      // three-slot store.
      val index = (indexPart xor mask xor 0xb2f) and 0xffff
      if (decodedCompanionStrings[index] == null) {
        val chars = encodedCompanionStrings[index]!!.toCharArray()
        val offset = when (chars[0].code and 0xff) {
          0 -> 17; 1 -> 132; 2 -> 168; 3 -> 124; 4 -> 86; 5 -> 193; 6 -> 97; 7 -> 142
          8 -> 160; 9 -> 178; 10 -> 99; 11 -> 159; 12 -> 28; 13 -> 176; 14 -> 78; 15 -> 25
          16 -> 36; 17 -> 74; 18 -> 208; 19 -> 128; 20 -> 2; 21 -> 185; 22 -> 3; 23 -> 50
          24 -> 201; 25 -> 183; 26 -> 37; 27 -> 148; 28 -> 242; 29 -> 119; 30 -> 219; 31 -> 100
          32 -> 196; 33 -> 134; 34 -> 233; 35 -> 127; 36 -> 241; 37 -> 254; 38 -> 7; 39 -> 199
          40 -> 245; 41 -> 43; 42 -> 34; 43 -> 251; 44 -> 38; 45 -> 191; 46 -> 237; 47 -> 23
          48 -> 57; 49 -> 170; 50 -> 107; 51 -> 93; 52 -> 1; 53 -> 91; 54 -> 162; 55 -> 197
          56 -> 14; 57 -> 96; 58 -> 104; 59 -> 152; 60 -> 24; 61 -> 54; 62 -> 15; 63 -> 175
          64 -> 75; 65 -> 225; 66 -> 217; 67 -> 66; 68 -> 6; 69 -> 244; 70 -> 47; 71 -> 140
          72 -> 177; 73 -> 195; 74 -> 129; 75 -> 92; 76 -> 44; 77 -> 62; 78 -> 240; 79 -> 253
          80 -> 181; 81 -> 84; 82 -> 9; 83 -> 164; 84 -> 72; 85 -> 65; 86 -> 158; 87 -> 4
          88 -> 32; 89 -> 204; 90 -> 58; 91 -> 20; 92 -> 227; 93 -> 229; 94 -> 131; 95 -> 231
          96 -> 210; 97 -> 200; 98 -> 147; 99 -> 216; 100 -> 248; 101 -> 116; 102 -> 79; 103 -> 250
          104 -> 94; 105 -> 122; 106 -> 120; 107 -> 149; 108 -> 135; 109 -> 252; 110 -> 109; 111 -> 105
          112 -> 61; 113 -> 167; 114 -> 230; 115 -> 144; 116 -> 81; 117 -> 209; 118 -> 112; 119 -> 5
          120 -> 169; 121 -> 48; 122 -> 137; 123 -> 218; 124 -> 213; 125 -> 98; 126 -> 41; 127 -> 243
          128 -> 194; 129 -> 182; 130 -> 203; 131 -> 59; 132 -> 108; 133 -> 52; 134 -> 51; 135 -> 80
          136 -> 126; 137 -> 161; 138 -> 221; 139 -> 173; 140 -> 67; 141 -> 39; 142 -> 189; 143 -> 89
          144 -> 68; 145 -> 114; 146 -> 247; 147 -> 113; 148 -> 226; 149 -> 202; 150 -> 29; 151 -> 151
          152 -> 56; 153 -> 228; 154 -> 11; 155 -> 111; 156 -> 206; 157 -> 0; 158 -> 90; 159 -> 214
          160 -> 101; 161 -> 211; 162 -> 224; 163 -> 166; 164 -> 150; 165 -> 186; 166 -> 8; 167 -> 212
          168 -> 179; 169 -> 255; 170 -> 145; 171 -> 123; 172 -> 103; 173 -> 26; 174 -> 163; 175 -> 205
          176 -> 130; 177 -> 121; 178 -> 171; 179 -> 146; 180 -> 125; 181 -> 82; 182 -> 174; 183 -> 69
          184 -> 13; 185 -> 198; 186 -> 49; 187 -> 234; 188 -> 155; 189 -> 138; 190 -> 180; 191 -> 87
          192 -> 76; 193 -> 154; 194 -> 187; 195 -> 115; 196 -> 236; 197 -> 71; 198 -> 95; 199 -> 143
          200 -> 12; 201 -> 19; 202 -> 60; 203 -> 85; 204 -> 246; 205 -> 33; 206 -> 102; 207 -> 239
          208 -> 18; 209 -> 156; 210 -> 190; 211 -> 21; 212 -> 172; 213 -> 55; 214 -> 73; 215 -> 83
          216 -> 42; 217 -> 232; 218 -> 106; 219 -> 53; 220 -> 63; 221 -> 30; 222 -> 153; 223 -> 16
          224 -> 40; 225 -> 110; 226 -> 188; 227 -> 22; 228 -> 235; 229 -> 220; 230 -> 88; 231 -> 31
          232 -> 77; 233 -> 46; 234 -> 157; 235 -> 70; 236 -> 118; 237 -> 136; 238 -> 10; 239 -> 223
          240 -> 139; 241 -> 117; 242 -> 238; 243 -> 192; 244 -> 165; 245 -> 215; 246 -> 45; 247 -> 222
          248 -> 27; 249 -> 133; 250 -> 64; 251 -> 207; 252 -> 184; 253 -> 141; 254 -> 249; else -> 35
        }
        val seed = keyPart xor mask
        var evenKey = (seed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((seed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decodedCompanionStrings[index] = String(chars).intern()
      }
      return decodedCompanionStrings[index]!!
    }
  }
}
