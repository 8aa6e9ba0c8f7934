// Stand-in for the host platform: command results, the command line processor and the plugin.xml registrations.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.w3c.dom.Element

class CliResult(private val exitCode: Int, private val message: String?) {
  fun exitCode(): Int = exitCode

  fun message(): String? = message

  override fun toString(): String = "exit code $exitCode" + (message?.let { "\n$it" } ?: "")

  companion object {
    @JvmField
    val OK: CliResult = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

/** The extensions registered under [tag] in every META-INF/plugin.xml. */
internal fun registeredExtensions(tag: String): List<Element> =
  ApplicationStarter::class.java.classLoader.getResources("META-INF/plugin.xml").toList().flatMap { url ->
    val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    val nodes = document.getElementsByTagName(tag)
    (0 until nodes.length).map { nodes.item(it) as Element }
  }

internal fun createExtension(element: Element): Any =
  Class.forName(element.getAttribute("implementation")).getDeclaredConstructor().newInstance()

private val starters = ConcurrentHashMap<String, ApplicationStarter>()

/** The starter registered under [command], one instance a command. */
fun findStarter(command: String): ApplicationStarter? {
  starters[command]?.let { return it }
  val element = registeredExtensions("appStarter").firstOrNull { it.getAttribute("id") == command } ?: return null
  return starters.computeIfAbsent(command) { createExtension(element) as ApplicationStarter }
}

fun getCommandNameFromExtension(starter: ApplicationStarter): String? =
  registeredExtensions("appStarter").firstOrNull { it.getAttribute("implementation") == starter.javaClass.name }?.getAttribute("id")

class CommandLineProcessorResult(val future: Deferred<CliResult>)

/** Handles a command line that reaches the running application: a registered command, or paths to open. */
object CommandLineProcessor {
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let(::findStarter)
    return CommandLineProcessorResult(application.lifetime.coroutineScope.async {
      when {
        starter != null -> if (starter.canProcessExternalCommandLine()) starter.processExternalCommandLine(args, currentDirectory)
                           else CliResult(1, "'${args[0]}' does not process external command lines")
        else -> openProjects(args, currentDirectory)
      }
    })
  }

  private fun openProjects(paths: List<String>, currentDirectory: String?): CliResult {
    for (path in paths) {
      val directory = Paths.get(currentDirectory ?: "").resolve(path).toAbsolutePath()
      // Only directories open in this stub. The IntelliJ Platform processor also opens plain files
      // in an editor.
      if (!Files.isDirectory(directory) || ProjectManager.getInstance().loadAndOpenProject(directory.toString()) == null) {
        return CliResult(1, "Cannot open '$path': not a command and not a project directory")
      }
    }
    return CliResult.OK
  }
}
