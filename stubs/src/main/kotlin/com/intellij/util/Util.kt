// Stand-in for the host platform: the application accessor and the restarter.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application
  get() = ApplicationManager.getApplication()

object Restarter {
  @Volatile
  private var mainAppArgs: List<String> = emptyList()

  /** The arguments the application is started with again when it restarts. */
  @JvmStatic
  fun setMainAppArgs(args: List<String>) {
    // Only stored; nothing here restarts the application.
    mainAppArgs = args
  }
}
