// Stand-in for the host platform: the application, its event thread, services, paths and starters.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

interface Application {
  val isHeadlessEnvironment: Boolean

  fun invokeLater(runnable: Runnable)

  fun invokeAndWait(runnable: Runnable)

  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)

  /** The application service of this class, created on first use. */
  fun <T : Any> getService(serviceClass: Class<T>): T
}

/** A headless application: one event thread, services created on first use, a lifetime ended by [exit]. */
class ApplicationImpl : Application, ComponentManagerEx {
  internal val lifetimeDefinition = LifetimeDefinition()
  private val services = HashMap<Class<*>, Any>()
  @Volatile
  private var eventThread: Thread? = null
  private val eventQueue = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "EDT").also { it.isDaemon = true; eventThread = it }
  }
  internal val eventDispatcher: CoroutineDispatcher = eventQueue.asCoroutineDispatcher()

  init {
    lifetimeDefinition.lifetime.onTermination { eventQueue.shutdown() }
  }

  /**
   * Always headless here, whatever the arguments, unlike the platform, which is headless only when
   * started so.
   */
  override val isHeadlessEnvironment: Boolean
    get() = true

  override fun invokeLater(runnable: Runnable) {
    if (lifetimeDefinition.lifetime.isAlive) eventQueue.execute(runnable)
  }

  override fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread() === eventThread) {
      runnable.run()
      return
    }
    try {
      eventQueue.submit(runnable).get()
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  /**
   * All three flags are ignored here: no confirmation is asked and no restart happens, as the
   * platform's exit may do.
   */
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) = lifetimeDefinition.terminate()

  @Synchronized
  override fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val constructor = serviceClass.getDeclaredConstructor().also { it.isAccessible = true }
    return constructor.newInstance().also { services[serviceClass] = it }
  }

  override suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T = getService(keyClass)
}

object ApplicationManager {
  /**
   * getApplication creates an application on demand and again after an exit, while the platform
   * sets up one application at startup.
   */
  private var current: ApplicationImpl? = null

  /** The running application; a new one once the previous has exited. */
  @JvmStatic
  @Synchronized
  fun getApplication(): Application =
    current?.takeIf { it.lifetimeDefinition.lifetime.isAlive } ?: ApplicationImpl().also { current = it }
}

/** The event thread of the application. */
val Dispatchers.EDT: CoroutineContext
  get() = (application as ApplicationImpl).eventDispatcher

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}

/** The stand-in shows no modal dialogs, so a modality adds nothing to a coroutine context. */
@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

object PathManager {
  /**
   * Defaults sit under a fixed folder of the user's home, not in the platform's per-system default
   * directories.
   */
  private fun defaultDir(name: String) = Paths.get(System.getProperty("user.home"), ".unattendedHost", name).toString()

  @JvmStatic
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  @JvmStatic
  fun getConfigDir(): Path = Paths.get(System.getProperty("idea.config.path") ?: defaultDir("config"))

  @JvmStatic
  fun getSystemPath(): String = System.getProperty("idea.system.path") ?: defaultDir("system")
}

/** A command of the application, registered as `appStarter` in a plugin.xml. */
interface ApplicationStarter {
  val isHeadless: Boolean
    get() = true

  val requiredModality: Int
    get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "'${args.firstOrNull()}' does not process external command lines")

  companion object {
    const val NOT_IN_EDT: Int = 0
    const val ANY_MODALITY: Int = 1
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}
