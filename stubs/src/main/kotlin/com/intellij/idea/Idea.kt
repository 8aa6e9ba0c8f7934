// Stand-in for the host platform: its launcher, the default IDE starter and the application mode.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import java.io.BufferedReader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking

object AppMode {
  private val REMOTE_DEV_HOST_COMMANDS = setOf("remoteHost", "unattendedHost")

  @Volatile
  private var remoteDevHost = false

  /** Reads the mode from the command the application is started with. */
  @JvmStatic
  fun setFlags(args: List<String>) {
    // Only the remote-host flag is set here; the platform's AppMode reads other modes from the
    // arguments too.
    remoteDevHost = args.firstOrNull() in REMOTE_DEV_HOST_COMMANDS
  }

  @JvmStatic
  fun isRemoteDevHost(): Boolean = remoteDevHost
}

/** Starts the IDE: opens the projects named on the command line, or shows the welcome screen. */
open class IdeStarter : ModernApplicationStarter() {
  override val isHeadless: Boolean
    get() = false

  override suspend fun start(args: List<String>) {
    coroutineScope {
      openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
    }
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope,
                                                 publisher: AppLifecycleListener) {
    publisher.appFrameCreated(args)
    if (args.isEmpty()) {
      // The welcome screen is only announced on standard output here, where the platform opens its
      // welcome frame.
      println("[welcome] the welcome screen is shown")
      return
    }
    CommandLineProcessor.processExternalCommandLine(args, null).future.await().message()?.let(::println)
  }
}

/** The launcher: `<command> [args…]`, then one further command line a line of standard input. */
object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    exitProcess(launch(args.toList(), System.`in`.bufferedReader()))
  }

  fun launch(args: List<String>, input: BufferedReader): Int {
    val starter = args.firstOrNull()?.let(::findStarter)
    if (starter !is ModernApplicationStarter) {
      System.err.println("Unknown command: ${args.firstOrNull()}")
      return 1
    }
    AppMode.setFlags(args)
    val app = application
    val exited = CountDownLatch(1)
    app.lifetime.onTermination { exited.countDown() }
    // the connected client
    ClientAppSessionImpl(app.lifetime, ClientKind.CONTROLLER)
    try {
      starter.premain(args)
      runBlocking { starter.start(args) }
    }
    catch (e: Exception) {
      System.err.println("Start failed: $e")
      app.exit(true, true, false)
      return 1
    }
    // Further command lines come from standard input here, whereas the platform receives them from
    // later launches of the IDE.
    thread(isDaemon = true, name = "command lines") {
      while (app.lifetime.isAlive) {
        val line = input.readLine() ?: break
        val commandLine = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (commandLine.isEmpty()) continue
        val result = try {
          runBlocking { CommandLineProcessor.processExternalCommandLine(commandLine, System.getProperty("user.dir")).future.await() }
        }
        catch (e: Exception) {
          CliResult(1, e.toString())
        }
        println(result)
      }
      app.exit(false, true, false)
    }
    exited.await()
    return 0
  }
}
