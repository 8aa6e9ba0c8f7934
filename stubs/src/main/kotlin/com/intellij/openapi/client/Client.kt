// Stand-in for the host platform: the sessions of the connected clients; one controller session stands for the client.
package com.intellij.openapi.client

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only the controller kind exists here; the platform also has kinds such as local and guest.
 */
enum class ClientKind { CONTROLLER }

interface ClientAppSession {
  val kind: ClientKind
  val lifetime: Lifetime

  /** A service of this session. */
  fun <T : Any> getService(serviceClass: Class<T>): T
}

/** A session that lasts as long as [lifetime]: its protocol and port forwarding manager are its services. */
class ClientAppSessionImpl(override val lifetime: Lifetime, override val kind: ClientKind) : ClientAppSession {
  private val services: Map<Class<*>, Any> = mapOf(IProtocol::class.java to Protocol(),
                                                   PerClientPortForwardingManager::class.java to PerClientPortForwardingManager(this))

  init {
    ClientSessionsManager.sessions.add(this)
    lifetime.onTermination { ClientSessionsManager.sessions.remove(this) }
  }

  override fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getValue(serviceClass))
}

object ClientSessionsManager {
  internal val sessions = CopyOnWriteArrayList<ClientAppSession>()

  @JvmStatic
  fun getAppSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { it.kind == kind }
}
