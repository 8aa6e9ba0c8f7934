// Stand-in for the host platform: the forwarded ports of one client session, bound on loopback for real.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

sealed class PortConfiguration {
  /** A host port that the client reaches on [clientPort], or on a free port when it is null. */
  class PerClientTcpForwarding(val hostPort: Int, val clientPort: Int? = null) : PortConfiguration()

  /** A client port that the host reaches on [hostPort], or on a free port when it is null. */
  class PerClientReversedTcpForwarding(val clientPort: Int, val hostPort: Int? = null) : PortConfiguration()

  /** A host port exposed at a URL. */
  class UrlExposure(val exposedUrl: String, val hostPort: Int) : PortConfiguration()
}

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.PerClientReversedTcpForwarding

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

class PortPresentation internal constructor(name: String?, private val renamed: (String?, String?) -> Unit) {
  var name: String? = name
    set(value) {
      val old = field
      field = value
      if (old != value) renamed(old, value)
    }
  /**
   * Setting description, icon or tooltip notifies no listener here, while the platform reports
   * those changes through the matching PerClientPortListener methods.
   */
  var description: String? = null
  var icon: Icon? = null
  var tooltip: String? = null
}

class ForwardedPort internal constructor(val configuration: PortConfiguration, name: String?, val isUserPort: Boolean,
                                         renamed: (ForwardedPort, String?, String?) -> Unit) {
  val presentation: PortPresentation = PortPresentation(name) { old, new -> renamed(this, old, new) }

  @Volatile
  var state: ServerSocketPortState = ServerSocketPortState.NotAssigned
    internal set

  /** The port that is forwarded: the host's, or the client's for a reversed forwarding. */
  val targetPortNumber: Int
    get() = when (configuration) {
      is PortConfiguration.PerClientTcpForwarding -> configuration.hostPort
      is PortConfiguration.PerClientReversedTcpForwarding -> configuration.clientPort
      is PortConfiguration.UrlExposure -> configuration.hostPort
    }

  override fun toString(): String = "${configuration.javaClass.simpleName}($targetPortNumber, ${state.javaClass.simpleName})"
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort) {}
  fun portRemoved(session: ClientAppSession, port: ForwardedPort) {}
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {}
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {}
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {}
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {}
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {}
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {}
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {}
}

class PerClientPortForwardingManager(private val session: ClientAppSession) {
  private val forwardedPorts = CopyOnWriteArrayList<ForwardedPort>()
  private val sockets = ConcurrentHashMap<ForwardedPort, ServerSocket>()
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  init {
    session.lifetime.onTermination { sockets.values.forEach(ServerSocket::close) }
  }

  val ports: List<ForwardedPort>
    get() = forwardedPorts.toList()

  fun addPortListener(lifetime: Lifetime, listener: PerClientPortListener) {
    if (!lifetime.isAlive) return
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  /** Adds the port, then binds a loopback socket for the side it assigns (a free port when none is asked). */
  fun forwardPort(configuration: PortConfiguration, name: String? = null, isUserPort: Boolean = true): ForwardedPort {
    val port = ForwardedPort(configuration, name, isUserPort) { port, old, new -> notify { nameChanged(session, port, old, new) } }
    forwardedPorts.add(port)
    notify { portAdded(session, port) }
    // Both sides are bound on this machine here, and no socket accepts connections, so no traffic
    // is forwarded as the platform does between host and client.
    val portToAssign = when (configuration) {
      is PortConfiguration.PerClientTcpForwarding -> configuration.clientPort ?: 0
      is PortConfiguration.PerClientReversedTcpForwarding -> configuration.hostPort ?: 0
      is PortConfiguration.UrlExposure -> return port
    }
    port.state = try {
      val socket = ServerSocket(portToAssign, 50, InetAddress.getLoopbackAddress())
      sockets[port] = socket
      ServerSocketPortState.Assigned(socket.localPort)
    }
    catch (e: IOException) {
      ServerSocketPortState.FailedToAssign(e.message ?: e.toString())
    }
    notify { stateChanged(session, port, port.state) }
    return port
  }

  fun removePort(port: ForwardedPort) {
    if (!forwardedPorts.remove(port)) return
    sockets.remove(port)?.close()
    notify { portRemoved(session, port) }
  }

  fun makeReadOnly(port: ForwardedPort, reason: String?) = notify { becameReadOnly(session, port, reason) }

  private inline fun notify(event: PerClientPortListener.() -> Unit) = listeners.forEach(event)

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager = session.getService(PerClientPortForwardingManager::class.java)
  }
}
