/*
 * Handles the showDialog command, both when the command starts the application and when it reaches
 * an already running one. Both entry points pass the second argument, which is the dialog name or
 * null when it is missing, to the same handler. invokeAction runs a registered action on the UI
 * thread.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** `showDialog <name>`: shows a dialog of the running host. */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    // When run directly, the result is not returned; its message is printed if it has one.
    processExternalCommandLine2(args.getOrNull(1)).message()?.let(::println)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    processExternalCommandLine2(args.getOrNull(1))

  internal suspend fun invokeAction(actionId: String) {
    // An unregistered id throws IllegalStateException before anything is scheduled on the EDT.
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action is registered as '$actionId'")
    withContext(Dispatchers.EDT) { action.actionPerformed() }
  }
}
