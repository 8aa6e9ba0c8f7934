// Stand-in for the host platform: the settings dialog, printed as it would be shown.
package com.intellij.ide.actions

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

class ShowSettingsUtilImpl : ShowSettingsUtil() {
  /**
   * Prints instead of showing the IntelliJ Platform's modal dialog, and always returns true.
   */
  override fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("[settings] ${configurable.displayName} (${project?.name})")
    return true
  }

  override fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) {
    println("[settings] ${groups.joinToString { it.displayName }}")
  }

  companion object {
    @JvmStatic
    fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
      listOfNotNull(ConfigurableGroup("IDE Settings").takeIf { withIdeSettings },
                    ConfigurableGroup("Project Settings (${project?.name})")).toTypedArray()
  }
}
