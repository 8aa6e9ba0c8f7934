/*
 * Records that showing the welcome frame is put off until a client connects. The flag is volatile,
 * so it can be read from any thread, and the application's service container supplies the single
 * instance.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger

/** The host side of the UI that clients render. */
class LuxHostService {
  /**
   * Only postponeWelcomeFrameShowing sets this flag, and only to true, so once it is set it stays
   * set.
   */
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  /** No project is opened: the welcome frame waits for a client to show it to, instead of showing now. */
  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
    thisLogger().info("The welcome frame is postponed until a client connects")
  }

  companion object {
    @JvmStatic
    fun getInstance(): LuxHostService = service()
  }
}
