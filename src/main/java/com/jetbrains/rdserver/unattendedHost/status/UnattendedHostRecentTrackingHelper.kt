/*
 * Writes plain-text status files under the system path. One file describes the host and is
 * rewritten on a timer for the whole application lifetime. One file per tracked project is
 * rewritten on a timer and whenever a forwarded port of the controlling client changes. Every
 * write replaces the file with key=value lines. A set of tracked projects keeps two loops from
 * writing the same project's file.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.remoting.RemoteControlRegistry
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStarter
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.findControllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Keeps the status of the host, and of each project it has open, in files under the host's system path. */
object UnattendedHostRecentTrackingHelper {
  /**
   * This is a concurrent set, so loops running on different threads can add and remove projects
   * safely.
   */
  private val trackedProjects = ConcurrentHashMap.newKeySet<Project>()

  /**
   * Holds the lifetime whose renewal loop is already running; it is compared by identity so that
   * one loop runs per application lifetime.
   */
  @Volatile
  private var renewedLifetime: Lifetime? = null

  val statusDirectory: Path
    get() = Paths.get(PathManager.getSystemPath(), "unattendedHost", "status")

  /** Writes the host's status now and again every [UnattendedHostStarter.RENEW_TIMEOUT] until the application exits. */
  fun startCommonStatusRenewal() {
    val lifetime = application.lifetime
    // The check and the assignment are done under one lock, so two concurrent callers cannot both
    // start a loop.
    synchronized(this) {
      if (renewedLifetime === lifetime) return
      renewedLifetime = lifetime
    }
    // The loop belongs to the lifetime's coroutine scope, so it ends when the application's
    // lifetime ends. delay is where cancellation takes effect.
    lifetime.coroutineScope.launch {
      while (true) {
        // Before initUnattendedMode has run, the join link is null and the line reads
        // "joinLink=null". Each registered link adds its own "link=" line.
        writeStatus("host.status", listOf("pid=" + ProcessHandle.current().pid(),
                                          "joinLink=" + UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()) +
                                   RemoteControlRegistry.current().registeredLinks.map { "link=$it" })
        delay(UnattendedHostStarter.RENEW_TIMEOUT)
      }
    }
  }

  /** The UI data of the user's forwarded ports of the controller session; null when no client controls the host. */
  fun forwardedPorts(): Array<ForwardedPortUiData>? {
    val session = findControllerSession() ?: return null
    // The rows are built with Lifetime.Eternal, because they are only read once to make the status
    // lines.
    return ForwardPortUiDataFactory.createUiDataForUserPorts(Lifetime.Eternal, PerClientPortForwardingManager.getInstance(session).ports).toTypedArray()
  }

  /** Writes the project's status while it is open: every [UnattendedHostStarter.RENEW_TIMEOUT], and when a forwarded port changes. */
  suspend fun projectRecentTrackingLoop(project: Project) {
    // Returns at once if the project is already tracked, so a second call neither writes nor
    // waits.
    if (!trackedProjects.add(project)) return
    // The channel is conflated, so any number of changes between two writes cause a single
    // wake-up. trySend never suspends the listener.
    val portsChanged = Channel<Unit>(Channel.CONFLATED)
    // This lifetime ends in the finally block, which removes the port listener when the loop
    // exits.
    val listening = LifetimeDefinition()
    try {
      // The listener is registered only if a controller session exists when the loop starts.
      // Otherwise the file is rewritten only on the timer.
      findControllerSession()?.let { session ->
        PerClientPortForwardingManager.getInstance(session).addPortListener(listening.lifetime, object : PerClientPortListener {
          override fun portAdded(session: ClientAppSession, port: ForwardedPort) { portsChanged.trySend(Unit) }
          override fun portRemoved(session: ClientAppSession, port: ForwardedPort) { portsChanged.trySend(Unit) }
          override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) { portsChanged.trySend(Unit) }
          override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) { portsChanged.trySend(Unit) }
        })
      }
      while (!project.isDisposed) {
        // Each port becomes a line of its name and target port value, for example "port=web
        // server:8080".
        val ports = forwardedPorts().orEmpty().map { "port=${it.nameProperty.value}:${it.targetPortValueProperty.value}" }
        // The hex hash of the base path keeps projects that share a name in separate files. A null
        // base path hashes to 0, which gives "-0.status". The link line is empty when the project
        // has no link set.
        writeStatus("project-${project.name}-${Integer.toHexString(project.basePath.hashCode())}.status",
                    listOf("path=${project.basePath}", "link=${project.getUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY).orEmpty()}") + ports)
        // Waits up to RENEW_TIMEOUT for a port change. A timeout returns null, and either way the
        // loop checks disposal and writes again.
        withTimeoutOrNull(UnattendedHostStarter.RENEW_TIMEOUT) { portsChanged.receive() }
      }
    }
    finally {
      // Runs on normal exit, on an exception and on cancellation. The project leaves the set, so a
      // later call can track it again.
      listening.terminate()
      trackedProjects.remove(project)
    }
  }

  private fun writeStatus(fileName: String, lines: List<String>) {
    // Files.write replaces any existing content, writing each line followed by a line separator.
    Files.createDirectories(statusDirectory)
    Files.write(statusDirectory.resolve(fileName), lines)
  }
}
