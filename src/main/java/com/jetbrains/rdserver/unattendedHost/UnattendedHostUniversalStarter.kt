/*
 * Sets up the remote-development host, then hands control to another application starter picked
 * from the command line. Each entry point drops the first argument, strips remote-dev arguments
 * through UnattendedStarterUtil, and treats the next argument as the delegate's command. premain
 * and start each run the matching UnattendedStarterUtil step before the delegate's own step.
 * External command lines are cleaned the same way and passed to CommandLineProcessor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.PortConstants
import com.jetbrains.rdserver.ports.PortSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

@Suppress("UnstableApiUsage")
open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  private fun getCleanedArguments(args: List<String>): List<String> {
    val argsWithoutCommand = args.drop(1)
    return UnattendedStarterUtil.stripRemoteDevArguments(argsWithoutCommand).toList()
  }

  /**
   * Falls back to IdeStarter when no command is left or none matches, e.g. cleaned ["foo"] with no
   * starter named foo gives IdeStarter.
   */
  private fun getDelegateStarter(cleanedArgs: List<String>) = cleanedArgs.getOrNull(0)
                                                                ?.let { command -> findStarter(command) }
                                                              ?: IdeStarter()

  open val defaultPort: PortSpec = PortConstants.DEFAULT_PORT

  final override var isHeadless = false
    private set

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()

    val cleanedArgs = getCleanedArguments(args)
    val delegateStarter = getDelegateStarter(cleanedArgs)
    delegateStarter.premain(cleanedArgs)
  }

  open suspend fun beforeDelegatingInStart(args: List<String>) = Unit

  override suspend fun start(args: List<String>) {
    // This step receives the arguments without the command but still holding the remote-dev
    // arguments, unlike the delegate.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))

    val cleanedArgs = getCleanedArguments(args)

    // Subclass hook that runs after host setup and before the delegate is looked up.
    beforeDelegatingInStart(cleanedArgs)

    val delegateStarter = getDelegateStarter(cleanedArgs)
    // Modern starters suspend through their own start; others run through main below.
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArgs)
      return
    }

    // Run the legacy starter on a dispatcher matching its required modality
    val requiredModality = delegateStarter.requiredModality
    // NOT_IN_EDT keeps the caller's context, ANY_MODALITY runs on the EDT with any modality, and
    // other values run on the plain EDT.
    val contextToUse = when {
      requiredModality == ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
      requiredModality == ApplicationStarter.ANY_MODALITY -> {
        Dispatchers.EDT + ModalityState.any().asContextElement()
      }
      else -> Dispatchers.EDT
    }
    withContext(contextToUse) {
      delegateStarter.main(cleanedArgs)
    }
  }

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArgs = getCleanedArguments(args)
    val processCommand = CommandLineProcessor.processExternalCommandLine(cleanedArgs, currentDirectory)
    // Suspends until the processed command's future completes.
    return processCommand.future.await()
  }
}
