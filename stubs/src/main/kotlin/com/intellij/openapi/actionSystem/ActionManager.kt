// Stand-in for the host platform: its actions, printed as what they would show.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.PathManager
import com.intellij.util.application
import java.nio.file.Paths

class AnAction(private val shows: () -> String) {
  fun actionPerformed() = println("[action] ${shows()}")
}

class ActionManager {
  /**
   * Only these three ids resolve here; the platform knows every action registered by plugins.
   */
  private val actions = mapOf(
    "ViewLog" to AnAction { "log: " + Paths.get(PathManager.getSystemPath(), "log") },
    "Keymap" to AnAction { "keymap settings" },
    "About" to AnAction { "about: java ${System.getProperty("java.version")}, home ${PathManager.getHomePath()}" },
  )

  fun getAction(id: String): AnAction? = actions[id]

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)
  }
}
