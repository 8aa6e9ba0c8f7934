/*
 * Checks that the IDE home path is a directory, and otherwise throws IllegalStateException naming
 * the path.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Paths

object CustomInstallPathHelper {
  /** The IDE must be installed in a directory: the SSH links name it. */
  fun checkPath() {
    val homePath = Paths.get(PathManager.getHomePath())
    check(Files.isDirectory(homePath)) { "The IDE home path is not a directory: $homePath" }
  }
}
