package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Paths
import java.security.SecureRandom

/** The unattended mode of the host: the socket that clients join, and the projects it opens for them. */
class UnattendedModeManagerImpl {
  /**
   * shouldTrustAllProjects reads this flag, so switching the mode on makes every project trusted.
   */
  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  @Volatile
  private var connectionDetails: DirectConnectionDetails? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /**
   * Binds the socket that clients join ([host] null: loopback) and makes the token they present.
   * The host listens once: a repeated call gives the details of the first.
   */
  @Synchronized
  fun initUnattendedMode(host: InetAddress?, port: PortSpec): DirectConnectionDetails {
    // Because of the synchronization and this early return, concurrent or repeated calls bind only
    // once, and the host and port arguments of later calls are ignored.
    connectionDetails?.let { return it }
    val address = host ?: InetAddress.getLoopbackAddress()
    // The backlog is 50. Port 0 binds any free port, and localPort then reports which one was
    // bound.
    val socket = ServerSocket((port as FixedPort).port, 50, address)
    // The socket stays open until the application's lifetime ends.
    application.lifetime.onTermination { socket.close() }
    // Each of 16 random bytes becomes two lowercase hex digits, giving a 32-character token; the
    // formatter turns a negative byte into its unsigned value, so -1 becomes "ff".
    val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    return DirectConnectionDetails(address.hostAddress to socket.localPort, token).also { connectionDetails = it }
  }

  /** The link that a client joins the host with; null before [initUnattendedMode]. */
  fun remoteDevDirectLink(): String? = connectionDetails?.let { "tcp://${it.address.first}:${it.address.second}#${it.token}" }

  fun openProject(path: String): Project {
    // A missing or non-directory path fails with IllegalArgumentException. A null from
    // loadAndOpenProject becomes IllegalStateException.
    require(Files.isDirectory(Paths.get(path))) { "Project path is not a directory: $path" }
    return ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Cannot open the project at $path")
  }

  companion object {
    @JvmField
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("unattended.host.project.link")

    /** No one is there to confirm that a project is trusted, so the unattended host trusts them all. */
    val shouldTrustAllProjects: Boolean
      get() = getInstance().isUnattendedMode

    @JvmStatic
    fun getInstance(): UnattendedModeManagerImpl = service()

    /** `true`/`1` and `false`/`0`, in any case; anything else is null. */
    @JvmStatic
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.trim()?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
