// Stand-in for the host platform: the links a client follows to reach this host over SSH.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(private val idePath: String, private val projectPath: String, private val host: String,
                               private val port: Int, private val user: String) {
  fun toParams(): Map<String, String> =
    linkedMapOf("type" to "ssh", "host" to host, "port" to port.toString(), "user" to user, "idePath" to idePath, "projectPath" to projectPath)
}

object RemoteDevProtocolUtil {
  private fun fragment(params: Map<String, String>) =
    params.entries.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, Charsets.UTF_8) }

  /**
   * The HTTP link points at localhost here rather than at the platform's public link service.
   */
  @JvmStatic
  fun createHttpUrl(params: Map<String, String>): String = "https://localhost/remote-dev#" + fragment(params)

  @JvmStatic
  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + fragment(params)
}
