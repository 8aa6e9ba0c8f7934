/*
 * Supports the command that starts the host without a lobby. It builds the command's option set,
 * builds an error result that carries the usage text, prints the join links in a frame, and finds
 * the machine's host name and the current user name. A failure to find either name is raised as
 * IllegalStateException.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.io.PrintWriter
import java.io.StringWriter
import java.net.InetAddress
import java.net.UnknownHostException
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

/** An option's value, with the warning to show when the value was not given but worked out. */
data class OptionWithError(val value: String, val error: String? = null)

/** The common remote mode options and those of the command that starts the host without a lobby. */
internal fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions().apply {
  /**
   * These options are added to the common remote mode options. The three ssh-link options take a
   * value, while help and skip-project are plain flags.
   */
  addOption(Option.builder().longOpt("help").desc("Print this help").build())
  addOption(Option.builder().longOpt("ssh-link-host").desc("Host name in the SSH links").hasArg().argName("host").build())
  addOption(Option.builder().longOpt("ssh-link-user").desc("User name in the SSH links").hasArg().argName("user").build())
  addOption(Option.builder().longOpt("ssh-link-port").desc("SSH port in the SSH links").hasArg().argName("port").build())
  addOption(Option.builder().longOpt("skip-project").desc("Do not open the project").build())
}

/** The result of a command line that cannot run: [message], then the usage of the command. */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  val usage = StringWriter()
  // use closes the writer, which flushes the usage into the StringWriter before it is read.
  PrintWriter(usage).use { writer ->
    HelpFormatter().printHelp(writer, HelpFormatter.DEFAULT_WIDTH,
                              "${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName}",
                              null, options, HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, true)
  }
  // The exit code is 1. The usage follows the message on its own line, with the formatter's
  // trailing newline trimmed.
  return CliResult(1, message + "\n" + usage.toString().trimEnd())
}

/** Prints the links that join this host, and the warnings about how they were made, in a frame on standard output. */
internal fun prettyPrintLinks(link: String, httpLink: String?, gatewayLink: String?, errors: List<String>) {
  // The join link always comes first, so the list is never empty and maxOf cannot fail. A missing
  // HTTP or client link adds no line, and the warnings follow the links.
  val lines = listOfNotNull("Join link: $link", httpLink?.let { "HTTP link: $it" }, gatewayLink?.let { "Client link: $it" }) +
              errors.map { "Warning: $it" }
  // Each line is printed as "* " plus the padded text plus " *", which is four characters more
  // than the text. With a longest line of 20 characters, the frame is 24 asterisks and every line
  // is padded to 20.
  val frame = "*".repeat(lines.maxOf { it.length } + 4)
  println(frame)
  lines.forEach { println("* ${it.padEnd(frame.length - 4)} *") }
  println(frame)
}

/** The host name of this machine. */
internal fun getSshHostAddress(): String = try {
  InetAddress.getLocalHost().hostName
}
catch (e: UnknownHostException) {
  // The UnknownHostException is kept as the cause.
  throw IllegalStateException("The host name of this machine is unknown", e)
}

/** The user that runs the host. */
internal fun getUserName(): String =
  System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("The user name is unknown")
