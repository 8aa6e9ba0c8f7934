// Stand-in for the host platform: its logger, written to java.util.logging (one line a record, on standard error).
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = delegate.isLoggable(Level.FINE)

  fun trace(message: String) = delegate.log(Level.FINER, message)

  fun debug(message: String) = delegate.log(Level.FINE, message)

  fun info(message: String) = delegate.log(Level.INFO, message)

  fun warn(message: String) = delegate.log(Level.WARNING, message)

  /**
   * Only logged at SEVERE here; the platform's logger also hands errors to the IDE's error
   * reporting.
   */
  fun error(message: String) = delegate.log(Level.SEVERE, message)

  fun error(message: String, t: Throwable?) = delegate.log(Level.SEVERE, message, t)

  companion object {
    init {
      if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4\$s %3\$s - %5\$s%6\$s%n")
      }
    }

    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage())
}

inline fun <reified T : Any> T.thisLogger(): Logger = Logger.getInstance(T::class.java)

/** An exception that steers control flow and is not an error to report. */
interface ControlFlowException
