/*
 * Drives the unattendedHost command end to end in this JVM through TestHost. The tests cover the
 * full launcher with typed command lines, a started host whose mode manager, link registry and
 * opened project are examined, the warnings for SSH options left out, and the skip-project switch.
 * They also cover the results of bad command lines called on the starter directly, and the notice
 * dialog. Each test closes the application afterwards, so no host state carries over to the next
 * test.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.idea.Main
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.remoting.RemoteControlRegistry
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.io.PipedReader
import java.io.PipedWriter
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UnattendedHostStarterTest {
  /**
   * JUnit Jupiter makes a new instance for each test, so each test gets a fresh temporary root and
   * an empty project directory.
   */
  private val project = TestHost.newPaths()

  @AfterEach
  fun exit() = TestHost.exit()

  @Test
  fun `starts the host, opens the project and handles typed command lines`() {
    // Two typed command lines follow the launch: one skips the project, one asks for help. The
    // launch ends when the input runs out.
    val output = TestHost.launch(listOf("unattendedHost", "--p", "0", project.toString()),
                                 "unattendedHost --skip-project\nunattendedHost --p 0 --help\n")
    // The host runs in this JVM, so the process ID it reports is this process's own.
    val pid = ProcessHandle.current().pid()
    assertTrue(output.contains("Host process ID: $pid"), output)
    // The port is not fixed by --p 0, so any digits are accepted, followed by a 32-digit hex
    // token.
    assertTrue(Regex("Join link: tcp://127\\.0\\.0\\.1:\\d+#[0-9a-f]{32}").containsMatchIn(output), output)
    // The project path appears URL-encoded in the HTTP link, so the expected text is encoded the
    // same way, as UTF-8.
    assertTrue(output.contains("* HTTP link: https://") && output.contains("projectPath=" + java.net.URLEncoder.encode(project.toString(), Charsets.UTF_8)), output)
    assertTrue(output.contains("[project] opened $project"), output)
    assertTrue(output.contains("exit code 0"), output)
    // The help request fails with exit code 1. CliResult.toString puts its message on the lines
    // after the code.
    assertTrue(output.contains("exit code 1\nOptions of the unattended host command\nusage: host unattendedHost"), output)
  }

  @Test
  fun `binds a real socket once, registers the links and stores the project link`() {
    // The SSH host, user and port are all given, so nothing is worked out. The argument after the
    // project path is the project link.
    TestHost.start(listOf("unattendedHost", "--p", "0", "--ssh-link-host", "h", "--ssh-link-user", "u", "--ssh-link-port", "2222",
                          project.toString(), "link-of-project"))
    val manager = UnattendedModeManagerImpl.getInstance()
    // Called again after start. The connect below throws unless something listens at the returned
    // port.
    val details = manager.initUnattendedMode(null, com.jetbrains.rdserver.ports.FixedPort(0))
    Socket("127.0.0.1", details.address.second).close()
    assertEquals("tcp://127.0.0.1:${details.address.second}#${details.token}", manager.remoteDevDirectLink())
    val links = RemoteControlRegistry.current().registeredLinks
    assertEquals(2, links.size)
    assertTrue(links.all { it.contains("host=h&port=2222&user=u") }, links.toString())
    // Opening the same path again returns the project with its link attached. The link is stored
    // as an absolute path (see the status test), so only its end is compared.
    val opened = ProjectManager.getInstance().loadAndOpenProject(project.toString())!!
    assertTrue(opened.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY)!!.endsWith("link-of-project"))
  }

  @Test
  fun `warns of each SSH option it works out, and with no project path opens nothing`() {
    // With no SSH options and no project path, each SSH value falls back to a default and prints a
    // warning.
    val output = TestHost.start(listOf("unattendedHost", "--p", "0"))
    // The expected host comes from getSshHostAddress rather than a fixed text, because it depends
    // on the machine.
    assertTrue(output.contains("* Warning: No SSH link host is given, '${getSshHostAddress()}' is used"), output)
    assertTrue(output.contains("* Warning: No SSH link user is given, '${System.getProperty("user.name")}' is used"), output)
    assertTrue(output.contains("* Warning: SSH link port is not specified, port 22 is used"), output)
    // The HTTP link carries projectPath, so without a project path it is not printed at all.
    assertFalse(output.contains("HTTP link"), output)
    // There is nothing to open, so the welcome frame is postponed rather than shown.
    assertTrue(LuxHostService.getInstance().isWelcomeFrameShowingPostponed)
  }

  @Test
  fun `skip-project postpones the welcome frame instead of opening the project`() {
    // With --skip-project and a path, the HTTP link is still printed, but the project is not
    // opened.
    val output = TestHost.start(listOf("unattendedHost", "--p", "0", "--skip-project", project.toString()))
    assertTrue(output.contains("* HTTP link: "), output)
    assertFalse(output.contains("[project] opened"), output)
    assertTrue(LuxHostService.getInstance().isWelcomeFrameShowingPostponed)
  }

  @Test
  fun `help, a bad option or value, a bad project path and too many arguments`() = runBlocking {
    val starter = UnattendedHostStarter()
    val help = starter.processExternalCommandLine(listOf("unattendedHost", "--help"), null)
    assertEquals(1, help.exitCode())
    assertTrue(help.message()!!.contains("usage: host unattendedHost") && help.message()!!.contains("--ssh-link-host <host>"))
    val badOption = starter.processExternalCommandLine(listOf("unattendedHost", "--bogus"), null)
    assertEquals(1, badOption.exitCode())
    assertTrue(badOption.message()!!.startsWith("Invalid command line arguments\nusage: host unattendedHost"))
    // Each case is a known option with a bad value: a port that is not a number, a listen address
    // under the reserved .invalid name that cannot resolve, and an SSH port that is not a number.
    for (badValue in listOf(listOf("--p", "http"), listOf("--l", "no-such-host.invalid"), listOf("--ssh-link-port", "ssh"))) {
      val result = starter.processExternalCommandLine(listOf("unattendedHost") + badValue, null)
      assertEquals(1, result.exitCode(), badValue.toString())
      assertTrue(result.message()!!.startsWith("Invalid command line arguments\nusage: host unattendedHost"))
    }
    // Three positional arguments are more than the path and link the command takes. This throws
    // instead of returning a result.
    assertThrows<IllegalStateException> { starter.processExternalCommandLine(listOf("unattendedHost", "a", "b", "c"), null) }
    // A path that does not exist passes parsing and fails later, at startup, with its own exit
    // code 3.
    val badPath = starter.processExternalCommandLine(listOf("unattendedHost", "--p", "0", project.resolve("missing").toString()), null)
    assertEquals(3, badPath.exitCode())
    assertTrue(badPath.message()!!.startsWith("Host startup failed: Project path is not a directory"))
  }

  @Test
  fun `a bad option at launch fails the start, and a failing command line ends the application`() {
    // A bad option makes the launch itself return 1.
    assertEquals(1, Main.launch(listOf("unattendedHost", "--bogus"), "".reader().buffered()))
    // the input never ends: only the failing result can end the application
    val input = PipedReader(PipedWriter()).buffered()
    // The launch returns 0 even though its command line failed with usage text, because the failed
    // result ends the application normally.
    val output = TestHost.captureOutput { assertEquals(0, Main.launch(listOf("unattendedHost", "--p", "0", "--help"), input)) }
    assertTrue(output.contains("usage: host unattendedHost"), output)
  }

  @Test
  fun `shows the notice dialog when the started notification is asked for`() {
    // The finally clears this JVM-wide property, so later tests start without the notice dialog.
    System.setProperty("unattended.host.notify.started", "1")
    try {
      val output = TestHost.start(listOf("unattendedHost", "--p", "0"))
      assertTrue(output.contains("[dialog] Unattended Host: The unattended host is running."), output)
    }
    finally {
      System.clearProperty("unattended.host.notify.started")
    }
  }
}
