/*
 * Collects remote control links without duplicates in a copy-on-write list, so readers take no
 * lock and receive a snapshot copy.
 */
package com.jetbrains.rdserver.remoting

import com.intellij.openapi.components.service
import java.util.concurrent.CopyOnWriteArrayList

/** The links that clients control this host with. */
class RemoteControlRegistry {
  private val links = CopyOnWriteArrayList<String>()

  val registeredLinks: List<String>
    get() = links.toList()

  fun registerRemoteControlLinks(vararg newLinks: String) {
    // addAllAbsent skips links that are already present and links repeated within one call:
    // registering "a" and "a" onto ["b"] gives ["b", "a"].
    links.addAllAbsent(newLinks.toList())
  }

  companion object {
    @JvmStatic
    fun current(): RemoteControlRegistry = service()
  }
}
