/*
 * Runs the host inside the test JVM. newPaths points the application's path properties at a fresh
 * temporary root, and the tests call it before anything starts, so the application reads those
 * paths. launch runs the whole launcher on typed input, while start runs one registered starter's
 * premain and start and leaves the application running so tests can inspect it. Both return
 * whatever was printed while they ran, because captureOutput swaps System.out. exit closes the
 * application after each test, and waitFor polls for effects that show up after start returns.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.idea.AppMode
import com.intellij.idea.Main
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/** The host stand-in, with its paths in a new temporary directory, as the tests start it. */
object TestHost {
  /** Points the host's home, config and system paths at a new temporary directory, which holds a project directory. */
  fun newPaths(): Path {
    val root = Files.createTempDirectory("host")
    System.setProperty("idea.home.path", root.toString())
    System.setProperty("idea.config.path", root.resolve("config").toString())
    System.setProperty("idea.system.path", root.resolve("system").toString())
    return Files.createDirectories(root.resolve("project"))
  }

  /**
   * Printing goes to an autoflushing stream, so each println is in the buffer at once. Anything
   * printed on other threads after block returns is lost. Restoring System.out in finally keeps
   * the console right when block throws; the exception then propagates and no text is returned.
   */
  fun captureOutput(block: () -> Unit): String {
    val original = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
      block()
    }
    finally {
      System.setOut(original)
    }
    return buffer.toString()
  }

  /** The launcher with [input] as the typed command lines; ends when the application exits. */
  fun launch(args: List<String>, input: String = ""): String = captureOutput { Main.launch(args, input.reader().buffered()) }

  /** Starts [args] as the launcher does, with a connected client unless [withClient] is false, and leaves the application running. */
  fun start(args: List<String>, withClient: Boolean = true): String = captureOutput {
    // Sets the mode flags from the arguments before the starter runs, as the launcher would.
    AppMode.setFlags(args)
    // The session is created only for its effect; it is bound to the application lifetime and not
    // kept here.
    if (withClient) ClientAppSessionImpl(application.lifetime, ClientKind.CONTROLLER)
    // args[0] must name a registered command whose starter is a ModernApplicationStarter;
    // otherwise this cast throws.
    val starter = com.intellij.ide.findStarter(args[0]) as ModernApplicationStarter
    starter.premain(args)
    runBlocking { starter.start(args) }
    // An empty task waits for events queued before it on the event thread, so output they print is
    // captured too.
    application.invokeAndWait {}
  }

  fun exit() = application.exit(true, true, false)

  /** Waits up to five seconds for [condition]. */
  fun waitFor(condition: () -> Boolean): Boolean {
    // The condition is checked before the deadline in every round, so a true check always wins.
    // Only a false check after 5000 ms ends with false.
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
      if (System.currentTimeMillis() > deadline) return false
      Thread.sleep(20)
    }
    return true
  }
}
