/*
 * Drives the showDialog command end to end through CommandLineProcessor against a TestHost. It
 * checks each known dialog's exit code and output prefix. It checks the failing result and the
 * printed error dialog for an unknown or missing name. It also checks that invokeAction rejects an
 * action id that is not registered.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ShowDialogStarterTest {
  /**
   * JUnit creates a new instance for each test method, so every test starts with fresh paths.
   */
  init {
    TestHost.newPaths()
  }

  @AfterEach
  fun exit() = TestHost.exit()

  private fun type(vararg commandLine: String): Pair<CliResult, String> {
    // The result is lateinit because it is assigned inside the capture block. The output printed
    // meanwhile is returned beside it.
    lateinit var result: CliResult
    val output = TestHost.captureOutput {
      // Blocks until the future of the external command line completes.
      result = runBlocking { CommandLineProcessor.processExternalCommandLine(commandLine.toList(), null).future.await() }
    }
    return result to output
  }

  @Test
  fun `shows the dialogs of the running host`() {
    // Maps each dialog name to the start of the output it must produce. The output only has to
    // start with that text, so anything printed after it is allowed.
    val expected = mapOf("settings" to "[settings] IDE Settings, Project Settings (Default)", "plugins" to "[settings] Plugins (Default)",
                         "log" to "[action] log: ", "keymap" to "[action] keymap settings", "version" to "[action] about: ")
    for ((name, shown) in expected) {
      val (result, output) = type("showDialog", name)
      assertEquals(0, result.exitCode(), name)
      assertTrue(output.startsWith(shown), output)
    }
  }

  @Test
  fun `an unknown dialog, or none, shows the error and fails`() {
    val (unknown, output) = type("showDialog", "nothing")
    assertEquals(1, unknown.exitCode())
    assertEquals("Unknown dialog 'nothing': use settings, plugins, log, keymap or version", unknown.message())
    // The captured output shows the same message as an error dialog with an OK button.
    assertEquals("[dialog] Error: ${unknown.message()} [OK]", output.trim())
    val (none, _) = type("showDialog")
    assertTrue(none.message()!!.startsWith("Unknown dialog 'none'"))
  }

  @Test
  fun `an action the host does not have is an error`() {
    // invokeAction throws IllegalStateException for an id with no registered action.
    assertThrows<IllegalStateException> { runBlocking { ShowDialogStarter().invokeAction("NoSuchAction") } }
  }
}
