/*
 * Checks the status files the host keeps in the recent tracking helper's status directory. A
 * host.status file holds the process ID, the join link and the registered links. A project- file
 * for the open project holds its path, its link and its user-forwarded ports. The host is started
 * through TestHost and the files are polled with waitFor, because they are written after start
 * returns. The last test shows that no project file appears without a controller session or
 * outside remote host mode.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.idea.AppMode
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rdserver.unattendedHost.TestHost
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.getControllerSession
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostRecentTrackingHelperTest {
  private val project = TestHost.newPaths()

  @AfterEach
  fun exit() = TestHost.exit()

  /**
   * listFiles gives null when the directory does not exist yet, hence orEmpty.
   */
  private fun statusFiles(prefix: String): List<Path> =
    UnattendedHostRecentTrackingHelper.statusDirectory.toFile().listFiles { file -> file.name.startsWith(prefix) }.orEmpty().map { it.toPath() }

  /**
   * Empty both when there is no project file and when there are several, since singleOrNull gives
   * null for more than one.
   */
  private fun projectStatus(): List<String> = statusFiles("project-").singleOrNull()?.let(Files::readAllLines).orEmpty()

  @Test
  fun `the started host and its open project keep their status`() {
    TestHost.start(listOf("unattendedHost", "--p", "0", project.toString(), "the-link"))
    assertTrue(TestHost.waitFor { projectStatus().isNotEmpty() })
    // The link is stored resolved against the working directory, so the-link becomes <working
    // directory>/the-link.
    assertEquals(listOf("path=$project", "link=" + Paths.get("the-link").toAbsolutePath()), projectStatus())
    val host = Files.readAllLines(statusFiles("host.status").single())
    assertEquals("pid=" + ProcessHandle.current().pid(), host[0])
    assertEquals("joinLink=" + UnattendedModeManagerImpl.getInstance().remoteDevDirectLink(), host[1])
    // One link= line for each of the two links registered at start.
    assertEquals(2, host.count { it.startsWith("link=") })
  }

  @Test
  fun `the project status is renewed when a forwarded port changes`() {
    TestHost.start(listOf("unattendedHost", "--p", "0", project.toString()))
    assertTrue(TestHost.waitFor { projectStatus().isNotEmpty() })
    // the loop of this project runs already: a second one returns at once
    runBlocking { withTimeout(1000) { UnattendedHostRecentTrackingHelper.projectRecentTrackingLoop(ProjectManager.getInstance().loadAndOpenProject(project.toString())!!) } }
    // Ports go through the controller session's manager, whose ports the project status lists.
    val manager = PerClientPortForwardingManager.getInstance(application.getControllerSession())
    val port = manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8080), "web")
    manager.forwardPort(PortConfiguration.PerClientTcpForwarding(8081), "internal", isUserPort = false)
    // After the path and link lines, only the user port appears, as name:8080; the internal port
    // is left out.
    assertTrue(TestHost.waitFor { projectStatus().drop(2) == listOf("port=web:8080") }, projectStatus().toString())
    port.presentation.name = "site"
    assertTrue(TestHost.waitFor { projectStatus().drop(2) == listOf("port=site:8080") }, projectStatus().toString())
    manager.removePort(port)
    // Once the port is removed, only the path and link lines remain.
    assertTrue(TestHost.waitFor { projectStatus().size == 2 }, projectStatus().toString())
  }

  @Test
  fun `no project status without a controller session or outside remote host mode`() {
    // Without a controller session there are no forwarded ports to list, so forwardedPorts gives
    // null.
    TestHost.start(listOf("unattendedHost", "--p", "0", project.toString()), withClient = false)
    assertNull(UnattendedHostRecentTrackingHelper.forwardedPorts())
    // The expected outcome is an absence, which waitFor cannot detect, so the test sleeps to give
    // any writer time to act.
    Thread.sleep(600)
    assertTrue(statusFiles("host.status").isNotEmpty())
    assertEquals(emptyList<Path>(), statusFiles("project-"))
    // The flags switch to a command outside remote host mode, and then a controller session is
    // added, so only the mode is missing when the other project opens.
    AppMode.setFlags(listOf("showDialog"))
    ClientAppSessionImpl(application.lifetime, ClientKind.CONTROLLER)
    UnattendedModeManagerImpl.getInstance().openProject(Files.createDirectories(project.resolveSibling("other")).toString())
    Thread.sleep(600)
    assertEquals(emptyList<Path>(), statusFiles("project-"))
  }
}
