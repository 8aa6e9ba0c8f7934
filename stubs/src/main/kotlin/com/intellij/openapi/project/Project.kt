// Stand-in for the host platform: projects and the project manager, which runs the post-startup activities.
package com.intellij.openapi.project

import com.intellij.ide.createExtension
import com.intellij.ide.registeredExtensions
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

interface Project : UserDataHolder {
  val name: String
  val basePath: String?
  val isDisposed: Boolean
}

private class ProjectImpl(override val name: String, override val basePath: String?, val lifetime: Lifetime) : UserDataHolderBase(), Project {
  override val isDisposed: Boolean
    get() = !lifetime.isAlive
}

/** Opens directories as projects for as long as the application runs. */
class ProjectManager {
  private val openProjects = ConcurrentHashMap<String, ProjectImpl>()

  val defaultProject: Project = ProjectImpl("Default", null, application.lifetime)

  /** Opens the directory, or gives the project already open there; null when it is not a directory. */
  fun loadAndOpenProject(filePath: String): Project? {
    val directory = Paths.get(filePath).toAbsolutePath().normalize()
    if (!Files.isDirectory(directory)) return null
    openProjects[directory.toString()]?.takeUnless { it.isDisposed }?.let { return it }
    // Projects are never closed one by one here, since the nested lifetime's definition is
    // dropped; each lasts until the application exits, while the platform closes projects
    // individually.
    val project = ProjectImpl(directory.fileName?.toString() ?: directory.toString(), directory.toString(),
                              application.lifetime.createNested().lifetime)
    openProjects[directory.toString()] = project
    println("[project] opened ${project.basePath}")
    // as on the platform, post-startup activities run once the opener is done with the project, here after a moment
    for (element in registeredExtensions("postStartupActivity")) {
      val activity = createExtension(element) as ProjectActivity
      project.lifetime.coroutineScope.launch {
        delay(200)
        activity.execute(project)
      }
    }
    return project
  }

  companion object {
    @JvmStatic
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
