/*
 * Starts the IDE as an unattended host with a UI: it prepares startup in premain, parses the host
 * command line, initializes the direct connection, prints the connection links, and then either
 * opens the project named on the command line or postpones the welcome frame. start runs
 * UnattendedStarterUtil.start before the base IdeStarter.start. The openProjectIfNeeded override
 * routes the application's own arguments through processExternalCommandLine and exits the
 * application on a nonzero exit code. Log and console texts come from decodeString, which reads a
 * table filled once in the companion object and caches each decoded entry. Subclasses can change
 * the default port, mark themselves legacy to get a warning, and react to a successful start
 * through onConnectionInitialized.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.getCommandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.PortConstants
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.unattendedHost.connection.DirectConnectionDetails
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import com.jetbrains.rdserver.remoting.RemoteControlRegistry

import io.opentelemetry.api.trace.StatusCode

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.file.Paths
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException

/**
 * Base starter for unattended host mode; it is open so variants can override isLegacy, defaultPort
 * and onConnectionInitialized.
 */
open class UnattendedHostStarter() : IdeStarter() {

  /**
   * When a subclass returns true, start logs a warning that embeds the command name taken from
   * getCommandNameFromExtension.
   */
  protected open val isLegacy: Boolean
    get() = false

  /**
   * Final and false, so no subclass can make this starter headless.
   */
  final override val isHeadless: Boolean
    get() {
      return false
    }

  /**
   * The utility setup runs before the base premain, so it is in place before any platform startup
   * work.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    // Only the low 32 bits of this Long reach decodeString, through toInt.
    val key = 77858216827620L
    if (isLegacy) {
      logger.warn(decodeString(950257500 + 48412, -950388570 + 55171, key.toInt())
                  + getCommandNameFromExtension(this)
                  + decodeString(950257500 + 48415, -950257500 - 62750, key.toInt()))
    }
    // Receives the default port and the shared cliOptions before the base start runs.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val key = 131858991633635L
    // Wraps the frame-created notification in a telemetry span named by a table entry.
    span(decodeString(799264860 + 47646, 799264860 + 53970, key.toInt())) {
      publisher.appFrameCreated(args)
    }
    // Launched in the caller's scope so that start statistics do not delay command-line
    // processing.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }
    // The application's own launch arguments go through the same path as an external command line,
    // with no current directory.
    val result = processExternalCommandLine(args, null)
    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    // The subclass hook runs only when processing succeeded, and it gets the application lifetime
    // together with the direct link.
    if (result.exitCode() == 0) {
      onConnectionInitialized(application.lifetime, link)
    }
    // Any result message is both logged and printed to stdout, so help text and failure reports
    // reach the console.
    val message = result.message()
    if (message != null) {
      logger.info(message)
      println(message)
    }
    // On failure the exit is queued on the event thread rather than run here; the flags ask for a
    // forced, already-confirmed exit without restart.
    if (result.exitCode() != 0) {
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  /**
   * Returning true lets the platform route external command lines to processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  /**
   * Used when the command line has no -p option; subclasses may supply their own port spec.
   */
  open val defaultPort: PortSpec
    get() = PortConstants.DEFAULT_PORT

  /**
   * Runs in two phases. Argument errors return the result of printHelpAndExitWithError. Within a
   * telemetry span it initializes unattended mode and prints the links. It then checks a
   * reflective flag and opens the project or defers the welcome frame. Failures during
   * initialization or the second phase become a CliResult with exit code 3.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 94596623378370L

    // Prints a report built from the exception's message and stack trace to stderr between two
    // framing lines, logs the exception, and returns exit code 3 with the report as the message.
    fun reportStartupException(e: Throwable): CliResult {
      val reportKey = 126825080754262L
      val message = e.message
      val stackTrace = e.stackTraceToString()
      // A null exception message is concatenated as the text "null".
      val report = decodeString(1008583650 - 62691, -1008583650 + 62126, reportKey.toInt()) + message +
                   decodeString(1008583650 - 62692, 1008452580 + 63573, reportKey.toInt()) + stackTrace
      System.err.println(decodeString(1008583650 - 62693, 1008583650 - 55695, reportKey.toInt()))
      System.err.println(report)
      System.err.println(decodeString(1008583650 - 62694, 1008583650 - 55086, reportKey.toInt()))
      logStartupException(e)
      return CliResult(3, report)
    }

    // Shared by parse errors, a non-numeric port, an unresolvable listen host and a non-numeric
    // SSH port, so they all give the same help output.
    fun invalidArguments(): CliResult =
      printHelpAndExitWithError(decodeString(31325730 - 1225, -31325730 + 24002, key.toInt()), cliOptions)

    val parser = DefaultParser()
    val commandLine = try {
      // The commons-cli parser throws ParseException for unknown options or options missing a
      // required value.
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return invalidArguments()
    }

    if (commandLine.hasOption(decodeString(31325730 - 1226, 31325730 - 13293, key.toInt()))) {
      // Returns as soon as the help option is present, before any host setup is done.
      return printHelpAndExitWithError(decodeString(31325730 - 1227, 31325730 - 17331, key.toInt()), cliOptions)
    }
    logger.info(decodeString(31325730 - 1228, 31325730 - 20332, key.toInt()))

    val unattendedModeManager = UnattendedModeManagerImpl.getInstance()
    val port = try {
      // For example "-p 5990" becomes FixedPort(5990), and "-p abc" throws NumberFormatException,
      // which gives invalid arguments. Without -p, defaultPort is used.
      commandLine.getOptionValue('p')?.let { FixedPort(it.toInt()) } ?: defaultPort
    }
    catch (e: NumberFormatException) {
      return invalidArguments()
    }
    val standaloneServerHost = try {
      // getByName may do a name lookup. Without -l the value is null, and it is passed to
      // initUnattendedMode as null.
      commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }
    }
    catch (e: UnknownHostException) {
      return invalidArguments()
    }

    // Collects notes about values that were auto-detected or defaulted; prettyPrintLinks receives
    // them with the links.
    val errors = ArrayList<String>()

    // Each helper returns a value plus an optional note, and only a non-null note is recorded.
    val sshHost = getSshLinkHost(commandLine)
    sshHost.error?.let { errors.add(it) }
    val sshUser = getSshLinkUser(commandLine)
    sshUser.error?.let { errors.add(it) }

    val sshServerPort = try {
      // When the option is absent, port 22 is used and a note is added. A value such as "2222" is
      // parsed to 2222, and a non-numeric value gives invalid arguments.
      if (commandLine.getOptionValue(decodeString(31325730 - 1229, -31325730 + 27137, key.toInt()))?.toInt() == null) {
        val message = decodeString(31325730 - 1230, -31325730 + 25028, key.toInt())
        logger.trace(message)
        errors.add(message)
        22
      }
      else {
        // Reads the option a second time. The null case was handled in the first branch, so `!!`
        // holds here.
        commandLine.getOptionValue(decodeString(31325730 - 1231, 31325730 - 12747, key.toInt()))?.toInt()!!
      }
    }
    catch (e: NumberFormatException) {
      return invalidArguments()
    }

    // No project is opened when the option is given or no project path argument is present
    val skipProjectOpening = commandLine.hasOption(decodeString(31325730 - 1232, -31325730 + 22760, key.toInt())) ||
                             commandLine.args.size <= 1
    // More than three positional arguments throw IllegalStateException from check, which is not
    // turned into a CliResult here.
    check(commandLine.args.size <= 3) { decodeString(31325730 - 1233, 31325730 - 24745, key.toInt()) }

    // The second positional argument is the project path used for the SSH links and for
    // openProject.
    val sshProjectPath = commandLine.args.getOrNull(1).ensureAbsolutePath()

    // The third positional argument is stored on the opened project under
    // UNATTENDED_HOST_PROJECT_LINK_KEY.
    val projectPath = commandLine.args.getOrNull(2).ensureAbsolutePath()

    // The span covers connection setup and link printing only; the finally block ends it on every
    // path, including early returns from inside the use block.
    val span = TelemetryManager.getTracer(RDCT).spanBuilder(decodeString(31325730 - 1236, -31325730 + 1706, key.toInt())).startSpan()
    try {
      span.makeCurrent().use {
        val basicParameters: DirectConnectionDetails = try {
          // A failure here returns a startup report through a non-local return; use still closes
          // the scope and finally still ends the span.
          unattendedModeManager.initUnattendedMode(standaloneServerHost, port)
        }
        catch (e: Throwable) {
          return reportStartupException(e)
        }

        // The host process id is written both to stdout and to the log.
        val hostPid = ProcessHandle.current().pid()

        println(decodeString(31325730 - 1239, -31325730 + 30308, key.toInt()) + hostPid)
        logger.info(decodeString(31325730 - 1240, 31325730 - 2115, key.toInt()) + hostPid)
        logger.info(decodeString(31325730 - 1241, 31325730 - 20254, key.toInt()) + basicParameters.address.second)
        // Only a fixed mask is logged after this label, never an actual value.
        logger.info(decodeString(31325730 - 1242, -31325730 + 31213, key.toInt()) + "***")
        // After initUnattendedMode succeeded, the manager is expected to have a direct link; `!!`
        // throws if it does not.
        val link = unattendedModeManager.remoteDevDirectLink()!!
        logger.info(decodeString(31325730 - 1243, 31325730 - 21972, key.toInt()) + link)

        // The IDE home path becomes the home part of the SSH connection details.
        val sshHomePath = PathManager.getHomePath()
        logger.info(decodeString(31325730 - 1245, 31325730 - 19927, key.toInt()) + sshHomePath)

        if (sshProjectPath != null) {
          logger.info(decodeString(31325730 - 1246, -31325730 + 14526, key.toInt()) + sshProjectPath)
          // Host and user may be auto-detected fallbacks from the helpers. The port is either the
          // parsed option or 22.
          val sshConnectionDetails = SshLinkConnectionDetails(sshHomePath, sshProjectPath, sshHost.value, sshServerPort, sshUser.value)
          // The HTTP and Gateway URLs are built from the same parameter map, so they describe the
          // same connection.
          val httpLink = RemoteDevProtocolUtil.createHttpUrl(sshConnectionDetails.toParams())
          logger.info(decodeString(31325730 - 1247, -31325730 + 23309, key.toInt()) + httpLink)
          val gatewayLink = RemoteDevProtocolUtil.createGatewayUrl(sshConnectionDetails.toParams())
          logger.info(decodeString(31325730 - 1248, -31325730 + 21748, key.toInt()) + gatewayLink)
          // Both links are registered with the current remote-control registry before they are
          // printed.
          RemoteControlRegistry.current().registerRemoteControlLinks(httpLink, gatewayLink)
          prettyPrintLinks(link, httpLink, gatewayLink, errors)
        }
        else {
          logger.info(decodeString(31325730 - 1249, -31325730 + 16603, key.toInt()))
          // Without a project path only the direct link is printed, but the collected notes are
          // still passed along.
          prettyPrintLinks(link, null, null, errors)
        }
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as an error.
      throw e
    }
    catch (e: Throwable) {
      // Any other failure marks the span as ERROR before it propagates out of this method.
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }

    try {
      // The flag is read by a static method located through ReflectionHelper by numeric id and
      // invoked with a null receiver.
      val arguments = ReflectionHelper.callArguments(decodeString(31325730 - 1250, -31325730 + 30545, key.toInt()))
      val method = ReflectionHelper.findMethod(2676422125581345546L, key)
      val flagValue = try {
        method.invoke(null, *arguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwraps the reflective wrapper so the outer catch reports the real cause.
        throw e.targetException
      }
      // Only a flag that converts to exactly true shows the dialog; null or false skip it.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true) {
        // invokeAndWait blocks this coroutine until the dialog call on the event thread returns,
        // so project opening waits for it.
        application.invokeAndWait {
          val dialogKey = 99852052488711L
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decodeString(1642176030 + 7813, 1642176030 + 14957, dialogKey.toInt()),
            title = decodeString(1642176030 + 7810, -1642176030 - 13936, dialogKey.toInt()),
            options = arrayOf(decodeString(1642176030 + 7812, -1642176030 + 3234, dialogKey.toInt())),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      // skipProjectOpening already covers the case with no project argument. The null check
      // additionally lets the skip option win even when a path is given.
      if (skipProjectOpening || sshProjectPath == null) {
        application.invokeLater { LuxHostService.getInstance().postponeWelcomeFrameShowing() }
      }
      else {
        // Status renewal starts before the project is opened.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = unattendedModeManager.openProject(sshProjectPath)
        // projectPath is the absolute third argument, or null when that argument is absent.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, projectPath)
        logger.info(decodeString(31325730 - 1187, 31325730 - 28057, key.toInt()) + sshProjectPath +
                    decodeString(31325730 - 1188, 31325730 - 21121, key.toInt()) + project.basePath)
      }
    }
    catch (e: Throwable) {
      // Any failure in this phase, including the unwrapped reflective one and a failing
      // openProject, becomes an exit-code-3 report.
      return reportStartupException(e)
    }
    return CliResult.OK
  }

  /**
   * No-op by default. openProjectIfNeeded calls it only after a successful start.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {

  }

  /**
   * An explicit option value wins and carries no note. Otherwise the host is detected: on success
   * the note names the detected host and is logged at trace level. On IllegalStateException a
   * warning is logged, and on any other throwable an error is logged. In both failure cases the
   * note stays null and the value falls back to a constant table entry.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val key = 132869101778913L
    var sshServerHost: String? = commandLine.getOptionValue(decodeString(6553500 - 54851, -6553500 + 54519, key.toInt()))
    if (sshServerHost != null) return OptionWithError(sshServerHost)
    var error : String? = null
    try {
      sshServerHost = getSshHostAddress()
      error = decodeString(6553500 - 54850, -6553500 + 49206, key.toInt()) + sshServerHost +
              decodeString(6553500 - 54849, -6553500 + 56010, key.toInt())
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn(decodeString(6553500 - 54856, -6553500 + 40642, key.toInt()) + e.message)
    } catch (t: Throwable){
      logger.error(decodeString(6553500 - 54855, 6553500 - 45875, key.toInt()), t)
    }
    return OptionWithError(sshServerHost ?: decodeString(6553500 - 54854, -6553500 + 36292, key.toInt()), error)
  }

  /**
   * Same rules as getSshLinkHost, applied to the user name: the option wins, otherwise getUserName
   * is tried, and a note is produced only when detection succeeds.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError{
    val key = 75464638575213L
    var sshUserName: String? = commandLine.getOptionValue(decodeString(-2063172870 - 3615, 2063172870 + 27524, key.toInt()))
    if (sshUserName != null) return OptionWithError(sshUserName)
    var error: String? = null
    try{
      sshUserName = getUserName()
      error = decodeString(-2063172870 - 3614, 2063172870 + 24444, key.toInt()) + sshUserName +
              decodeString(-2063172870 - 3613, -2063172870 - 18418, key.toInt())
      logger.trace(error)
    } catch (e: IllegalStateException) {
      logger.warn(decodeString(-2063172870 - 3612, -2063172870 - 2698, key.toInt()) + e.message)
    } catch (t: Throwable){
      logger.error(decodeString(-2063172870 - 3611, -2063172870 - 2891, key.toInt()), t)
    }
    return OptionWithError(sshUserName ?: decodeString(-2063172870 - 3642, -2063172870 - 14905, key.toInt()), error)
  }

  /**
   * ProcessCanceledException and other ControlFlowException types are logged with fixed texts and
   * without the throwable. Any other throwable is logged together with its stack trace.
   * ProcessCanceledException is tested first so it gets its own text.
   */
  private fun logStartupException(t: Throwable) {
    val key = 45035077234025L
    if (t is ProcessCanceledException) {
      logger.error(decodeString(1949797320 + 43005, 1949797320 + 41320, key.toInt()))
    }
    else if (t is ControlFlowException) {
      logger.error(decodeString(1949797320 + 43006, 1949797320 + 39684, key.toInt()))
    }
    else {
      logger.error(decodeString(1949797320 + 43007, -1949797320 - 30199, key.toInt()), t)
    }
  }

  companion object {
    internal const val RENEW_TIMEOUT = 300000L

    /**
     * Holds 62 slots, filled by two unpackStrings calls; the second call continues at the index
     * returned by the first.
     */
    private val packedStrings: Array<String?> = arrayOfNulls<String>(62).also {
      // The first blob starts at slot 0, with a first segment length of 4 and unpack key 124.
      val next = unpackStrings("}x\u0004h\u0009\u00c5oUe\u00df\u0011\u0002\u001f\u00bc-'l\u00e5\u00bd\u000c\u00dd\u0010\u009d\u008a\u0003i\u001cE{\u0088\u00b9r\u008c\u00cd<T\u00d7\u00e8\u00fc\u00c0\u009c2\u00dcl\u0005\u00e0KI\u00fd\u00cb\u00f7p\u008f\u00c3o\u005c\u00eaM\u00f5\u00af\u0001}\u000f\u00ea(\u00cbZ\u00a1\u00b7\u00b5`\u0006\u001c\u00e9\u000a\u0093\u00b9R\u0001}\u001eL\u00984\u00b6\u0086\u00e1\u0085\u00e6\u0008<\u0004\u00bc2\u00e9\u00d1\u008d\u0015\u009b\u00f9Al>\u00e8F3\u00fa\u00cb!z\u00c7\u0004\u0002\u0010\u00e2\u00dc&\u0000*y5n\u009f\u00ec\u00ce\u00dc0^\u000c\u0094\u00ceiV\u00cc\u0017\u009a\u00c8\u001c3\u001d\u000bH\u005c\u009a\u0010\u00fb\u00c7\u00e9\u0006\u00a2\u00b1k)\u00f0\u00a7+1;\u00b8_\u0024\u0084\u00eeZ\u009d\u00c3WS\u00b5%M+H\u00b8\u000a=\u000e\u008d_\u00dc\u0000\u00a6\u0093O\u00da,\u00cd{&\u001e\u00fb\u00dc\u00e2\u0019\u00b8sI1\u00b6\u000dZ\u0088\u0095Fo:\u00b2\u00d6\u00eb\u0007\u00fd8Z/\u000f.;\u00bb\u009e)\u008c\u00b4!K\u0008\u00b1\u00e4\u00fa\u00b1;\u00f9s\u00a0\u00aafb\u00ab\u009f\u000f\u0087\u009b\u000d\u0002\u00b2\u000e\u00f9\u00ccgE\u00a4\u0087\u00f7\u0081~>H\u001dR_\u0093F\u000d{\u00c0\u00b1O\u00eb\u001b\u0022\u00f2\u00f9\u0083\u00bf\u00a8\u0012\u000c\u00c9S\u00e6{ar\u0006\u00e1\u00a5p\u0097g:\u00cb\u00f6c\u001bW5\u0094,\u0022\u0019u\u00dd\u00f4\u008d\u009e,\u00c52\u00ach]\u00ef!D^\u00e1\u00b2r\u0001\u00ce\u00df\u00fc>\u00da\u00f0\u00a1\u0090\u00b0\u00ff\u0087\u00e6\u0005\u00c5\u00d6\u00be\u00e9A?\u00ae\u00be\u00a2\u00c1\u001cz\u00dd\u0010*\u00cf\u0001}\u0001}\u0012OVoz(\u00c8Kpc:\u009f>&\u009b\u00fb\u00c7\u00e6i\u0001}\u0001}\u0011]P2\u009b\u00af\u00eas\u00f2\u0002\u0012[,E\u0001vI\u0089\u000aV\u000fSp\u0083\u00b7\u00cdV\u00d0\u008d\u0013\u00c5\u00a7\u00a5\u00a3\u0018\u00f3s\u000d~\u0089L\u00af8\u00f6\u00f2\u00e1\u0003]n\u0012\u00ccRw\u00c1\u00fc\u00eb\u00f2\u00a5\u00f85\u00da\u00a5\u0003\u00f59\u00e5\u007fX\u000bEbi\u00c7\u009d\u0024.\u00b5\u00d9\u0084z\u0001}\u000f\u00be\u00a4Y\u001fz\u00bb\u0097.!\u00d7\u0006\u0024\u00f6\u0094%\u001c\u00b0V\u0088\u00fb\u0022()\u0094\u009c|\u00fe~\u0016\u001c7h\u00ef\u0005^\u00c2\u0002\u00cb>]\u008f\u00af\u00de\u0018\u000bl\u00873\u0019L\u0006\u0014\u00f1\u009e\u000c\u0092\u000ds\u00ba\u0087\u00b4\u000e8\u0092/,\u00c1\u00cdu\u008c3\u000f1\u00ed\u00b3?ta\u00d7[\u00ec#\u00c32\u00a2\u00dd\u00bd\u001c\u00873\u0099\u00fbpms/9\u000c\u0080N:Om\u00b2\u0091V\u00aa\u0085\u00a8\u00ff\u00ddK \u0000\u00952\u0083\u00f8>rQ\u00e3\u001en\u00c1\u00dc\u0088v\u009d\u008a\u00a0\u00a43\u00142\u0015\u0080\u00ea\u0010b\u00e1O\u00c4\u00a5\u001b\u0003\u00ed\u0098\u0015\u0088K\u00f6\u00c4\u0008}\u00b61\u00e7\u0015\u00ab\u00cf\u00e4\u0017^=7\u00a4@\u00d3?\u00d4x\u00f6\u008d\u00c2i\u00cd\u00ce\u00a2O\u008axH\u00faw)\u0001}\u0001}\u0001}\u000d\u00ce#\u00073=\u0094\u00f8\u0003\u00a2\u00a5\u00d4v\u007f\u001c\u000f\u00ef\u00edK\u001e\u000b\u000a\u00f2?z\u00af\u0018\u0088\u0098\u00b9\u00d6\u00a1.\u00b7\u00b2\u005c\u00a5E>\u0019\u00f6\u00b3\u0080\u0009g\u00c2\u00edh\u000dv&\u00ce\u008e\u0024\u001a\u00dc\u00ad\u00df\u00ad?\u00c7\u00c7\u008a\u00cf\u009a\u00a5\u00e41\u008c4\u00b9\u005c\u00af\u0007`\u00c4HBw\u00b1\u00b0i\u0087\u009d5\u009fd\u0016{\u00a6%\u00b6\u00ac#\u001c\u000fQ\u00b7\u00df\u0012\u00f2\u00bb\u00cb\u00f8\u0005)7\u00db/\u008eu\u00bc\u005c;e\u009a\u000f1(\u00b5{\u0092'\u0005\u0099;\u009b\u00a2\u0009\u00acz\u00bc\u00cb OZA\u008e\u000dn\u00b0\u0013A\u00bf\u00da\u00a8\u00ca\u00a8\u0081\u0089ZM\u001ck\u00a8a\u00a3\u008f\u00168Qy\u000eg\u0096\u008cU\u0091\u00f6p\u00ec\u008d\u00ea\u001b\u00ae\u00ad_\u0004\u00da\u0010\u0005\u0009S}k\u009f\u00dd\u0088<\u0011\u00cd\u0024,\u00aek\u0091u\u00f6\u00dc\u00fe\u00e9\u00e8\u00f6Ai\u00ad=\u00a7\u008f.iI\u00b8\u000dS{\u0014\u0096\u00dc\u008d\u000a\u0001\u0099\u0010Y~\u0008m%\u001d)V\u00ac\u00a1Gb\u001d\u00a8\u00aa\u00ec\u00c0\u0012dt\u001bp\u00aa\u00fb\u00c5\u0012J\u00ee\u00a7 Wf#_\u001a\u00cf\u000b\u00ae\u0001R \u0016\u0004u\u00c8\u00bb\u0011\u0014f\u00a3?\u009b\u000a)\u001b`Y\u00e2\u00a6\u00e5\u00b9)\u00e88p\u0003v\u00f6\u0017-%VK'3\u00be#\u00ed\u008a0\u00e8a\u0087\u00a2\u0005w|s\u00d0\u0011\u00bf\u008f\u000e\u00da\u00d3\u00a8\u0095\u00f8\u00e8EX\u0083\u00e5\u00d4I\u00a8|\u0015A\u000f\u00b1p\u00df\u0094{P\u00d4\u0098\u00b4M~a4\u00dc\u000c\u00dd\u00d0[\u0002\u0001\u0011\u0015xh\u0003\u00d0]Y\u0007\u001d\u00eaA\u00b0\u0007\u001ef\u00c6\u00ac=Pr\u00009\u001c\u00db\u00f0w\u00c3\u00c5!\u00c5\u0019\u000c\u00caDT\u00cb&O\u00ce\u000b4N\u008eO\u00d4\u0089\u007f\u00f4:\u00940\u0005\u0095 ]\u00f1\u0098Z]\u00b2\u00bbt\u001f\u00d7\u0089\u0093;F\u0094\u00b1Gj\u00bf\u00fe\u0017\u00ae\u00c0\u00fb[\u0096<\u0016\u00b1D\u0090\u0092aB\u000a\u0084=\u00cb5C\u00bf~@\u00c1e\u00a3s\u00ab\u0003\u00d2\u0009f|?Q`\u0097\u00c9\u00advN^)\u00e2\u001d+\u00bc\u0096+V\u0081hu\u00caBZ%\u00b2\u0099\u00c4\u00a9B\u00cc\u00b3\u00c9xT\u0094UP\u00cd\u001c\u008a_\u000f\u008el\u00e4=q+jv\u00b8\u00e9\u0099Ik\u00cb%", 4, 124, it, 0)
      // The second blob has its own first segment length (43) and key (92).
      unpackStrings("]X\u0024Ht>z]X\u0024Ht>z]X\u0024Ht>z]X\u0024Ht>z]X\u0024Ht>z]X\u0024Ht>z]\u0004K\u00ee\u00f0h\u000enT\u00f8\u001e\u00d6k\u00baZ\u0086H\u0012~G\u00cd", 43, 92, it, next)
    }
    /**
     * Cache parallel to packedStrings, of the same size, so a slot is decoded at most once per
     * value stored.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(62)

    /**
     * Companion properties initialize in textual order, so both tables must stay declared above
     * these decodeString calls. Otherwise the calls would hit uninitialized arrays during class
     * initialization.
     */
    @JvmField val cliPrefix: String = decodeString(-2136812669, 2136833335, 88714686303522L.toInt())
    @JvmField val canonicalCommandName: String = decodeString(-2136812670, 2136823070, 88714686303522L.toInt())
    /**
     * Static and protected so subclasses and the companion's helpers share one logger.
     */
    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once at companion initialization and shared by start, parsing and help output.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Null passes through unchanged. A relative path is resolved against the process working
     * directory, so "proj" run from /home/u gives "/home/u/proj". toAbsolutePath does not
     * normalize "..".
     */
    private fun String?.ensureAbsolutePath(): String? {
      if (this == null) return null
      val path = Paths.get(this)
      return path.toAbsolutePath().toString()
    }

    // Splits a packed blob into length-prefixed segments and unmasks each one into the table
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
      // Each segment's characters are XORed with the key combined with a mask that repeats every
      // seven positions; for example, position 7 reuses the mask of position 0. The character
      // after a segment gives the length of the next segment, and the method returns the slot
      // index after the last one it wrote.
      var index = startIndex
      var length = firstLength
      var position = 0
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          val mask = when (i % 7) {
            0 -> 1
            1 -> 4
            2 -> 120
            3 -> 20
            4 -> 40
            5 -> 98
            else -> 38
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Each unpacked segment occupies the next slot in order.
        target[index++] = String(chars).intern()
        position += length
        // Stops exactly at the end of the blob; a length character that claims more characters
        // than remain makes substring throw.
        if (position >= packed.length) return index
        length = packed[position].code
        position++
      }
    }

    // Decodes one entry of the packed string table; results are cached per slot
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The slot comes from XORing the id, the key and a constant, keeping the low 16 bits. It
      // must fall inside the 62-entry table, or the array access throws.
      val slot = (id xor key xor 0xffffde9d.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // `!!` relies on the slot having been filled during unpacking.
      val chars = packedStrings[slot]!!.toCharArray()
      // The low byte of the first character selects a shift from a 256-entry table; 255 falls into
      // the else branch.
      val shift = when (chars[0].code and 0xff) {
        0 -> 251; 1 -> 113; 2 -> 235; 3 -> 49; 4 -> 117; 5 -> 205; 6 -> 32; 7 -> 86
        8 -> 47; 9 -> 236; 10 -> 183; 11 -> 164; 12 -> 14; 13 -> 150; 14 -> 195; 15 -> 133
        16 -> 184; 17 -> 208; 18 -> 174; 19 -> 135; 20 -> 59; 21 -> 176; 22 -> 151; 23 -> 202
        24 -> 67; 25 -> 66; 26 -> 146; 27 -> 17; 28 -> 177; 29 -> 54; 30 -> 31; 31 -> 179
        32 -> 24; 33 -> 206; 34 -> 75; 35 -> 96; 36 -> 138; 37 -> 121; 38 -> 74; 39 -> 201
        40 -> 85; 41 -> 77; 42 -> 105; 43 -> 186; 44 -> 53; 45 -> 94; 46 -> 92; 47 -> 181
        48 -> 190; 49 -> 234; 50 -> 239; 51 -> 246; 52 -> 196; 53 -> 127; 54 -> 91; 55 -> 172
        56 -> 26; 57 -> 200; 58 -> 175; 59 -> 154; 60 -> 38; 61 -> 130; 62 -> 249; 63 -> 60
        64 -> 221; 65 -> 218; 66 -> 231; 67 -> 247; 68 -> 220; 69 -> 97; 70 -> 8; 71 -> 18
        72 -> 99; 73 -> 33; 74 -> 248; 75 -> 145; 76 -> 88; 77 -> 131; 78 -> 134; 79 -> 1
        80 -> 162; 81 -> 11; 82 -> 50; 83 -> 81; 84 -> 111; 85 -> 112; 86 -> 45; 87 -> 80
        88 -> 106; 89 -> 118; 90 -> 229; 91 -> 237; 92 -> 28; 93 -> 41; 94 -> 36; 95 -> 15
        96 -> 159; 97 -> 72; 98 -> 109; 99 -> 141; 100 -> 107; 101 -> 233; 102 -> 126; 103 -> 163
        104 -> 166; 105 -> 5; 106 -> 89; 107 -> 48; 108 -> 9; 109 -> 226; 110 -> 10; 111 -> 4
        112 -> 243; 113 -> 158; 114 -> 63; 115 -> 147; 116 -> 232; 117 -> 169; 118 -> 155; 119 -> 51
        120 -> 244; 121 -> 103; 122 -> 122; 123 -> 213; 124 -> 120; 125 -> 123; 126 -> 136; 127 -> 224
        128 -> 140; 129 -> 148; 130 -> 192; 131 -> 100; 132 -> 19; 133 -> 204; 134 -> 139; 135 -> 30
        136 -> 227; 137 -> 238; 138 -> 16; 139 -> 197; 140 -> 152; 141 -> 64; 142 -> 42; 143 -> 128
        144 -> 25; 145 -> 132; 146 -> 6; 147 -> 168; 148 -> 156; 149 -> 189; 150 -> 58; 151 -> 215
        152 -> 160; 153 -> 252; 154 -> 185; 155 -> 144; 156 -> 129; 157 -> 209; 158 -> 214; 159 -> 79
        160 -> 245; 161 -> 170; 162 -> 143; 163 -> 87; 164 -> 2; 165 -> 173; 166 -> 71; 167 -> 52
        168 -> 178; 169 -> 40; 170 -> 241; 171 -> 165; 172 -> 90; 173 -> 37; 174 -> 119; 175 -> 194
        176 -> 223; 177 -> 23; 178 -> 104; 179 -> 250; 180 -> 61; 181 -> 62; 182 -> 217; 183 -> 142
        184 -> 210; 185 -> 180; 186 -> 254; 187 -> 46; 188 -> 44; 189 -> 108; 190 -> 68; 191 -> 110
        192 -> 137; 193 -> 82; 194 -> 98; 195 -> 255; 196 -> 65; 197 -> 95; 198 -> 116; 199 -> 149
        200 -> 13; 201 -> 222; 202 -> 225; 203 -> 0; 204 -> 125; 205 -> 193; 206 -> 29; 207 -> 182
        208 -> 93; 209 -> 12; 210 -> 228; 211 -> 35; 212 -> 199; 213 -> 73; 214 -> 171; 215 -> 70
        216 -> 84; 217 -> 230; 218 -> 188; 219 -> 153; 220 -> 83; 221 -> 115; 222 -> 211; 223 -> 157
        224 -> 34; 225 -> 20; 226 -> 78; 227 -> 167; 228 -> 219; 229 -> 191; 230 -> 56; 231 -> 240
        232 -> 216; 233 -> 187; 234 -> 242; 235 -> 198; 236 -> 114; 237 -> 22; 238 -> 55; 239 -> 7
        240 -> 212; 241 -> 69; 242 -> 76; 243 -> 207; 244 -> 27; 245 -> 39; 246 -> 253; 247 -> 3
        248 -> 101; 249 -> 43; 250 -> 57; 251 -> 124; 252 -> 102; 253 -> 161; 254 -> 203
        else -> 21
      }
      // Even and odd positions use separate running keys, taken from the low and second bytes of
      // seed xor key, minus the shift and wrapped into 0..255. For example, a byte of 10 with
      // shift 20 gives -10, which becomes 246.
      val mixedSeed = seed xor key
      var evenKey = (mixedSeed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixedSeed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each key is rotated right by three within eight bits and XORed with the character just
      // decoded. Because of that, characters must be processed strictly from index 0 onward.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The decoded string is deterministic per slot, so storing it in the cache lets later calls
      // with the same slot return it directly.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
