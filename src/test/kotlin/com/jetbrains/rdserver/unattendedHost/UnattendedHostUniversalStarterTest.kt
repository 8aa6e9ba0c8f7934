/*
 * Checks the remoteHost command, which starts the host in unattended mode and hands the rest of
 * its arguments to another command. The tests cover delegation to unattendedHost and the
 * properties it leaves set, and the stripping of remote options from both the start and typed
 * command lines. They also cover the fallback to opening paths when the delegate command is
 * unknown, the new UI choice that premain makes, and the mode manager's boolean parser.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CommandLineProcessor
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.nio.file.Files
import java.nio.file.Paths
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedHostUniversalStarterTest {
  private val project = TestHost.newPaths()

  @AfterEach
  fun exit() = TestHost.exit()

  @Test
  fun `starts in unattended mode and delegates to the no-lobby command, which opens the project`() {
    // The remoteHost options come before the delegate command and its project path.
    val output = TestHost.start(listOf("remoteHost", "--p", "0", "unattendedHost", project.toString()))
    val joinLinks = Regex("Join link: (tcp://\\S+)").findAll(output).map { it.groupValues[1] }.toSet()
    // Both commands run, yet only one distinct join link appears, so both report the same
    // connection.
    assertEquals(1, joinLinks.size, output)
    assertTrue(output.contains("[project] opened $project"), output)
    assertTrue(UnattendedModeManagerImpl.getInstance().isUnattendedMode)
    assertEquals("true", System.getProperty("unattended.host.trust.all.projects"))
    assertEquals("false", System.getProperty("unattended.host.show.tips"))
    assertEquals("false", System.getProperty("ide.confirm.exit"))
  }

  @Test
  fun `strips the remote mode options, from the start and from a typed command line`() {
    assertEquals(listOf("showDialog", "version", "--p", "1"),
                 UnattendedStarterUtil.stripRemoteDevArguments(listOf("--l", "127.0.0.1", "--p", "0", "showDialog", "version", "--p", "1")).toList())
    TestHost.start(listOf("remoteHost", "--l", "127.0.0.1", "--p", "0"))
    val output = TestHost.captureOutput {
      // A typed command line reaches the running host as remoteHost and is handed to showDialog
      // without its --p 0. The printed about action shows that it ran.
      val result = runBlocking { CommandLineProcessor.processExternalCommandLine(listOf("remoteHost", "--p", "0", "showDialog", "version"), null).future.await() }
      assertEquals(0, result.exitCode())
    }
    assertTrue(output.contains("[action] about"), output)
  }

  @Test
  fun `an unknown delegate command goes to the IDE starter, which cannot open it`() {
    // nosuch is not a registered command, so the command line processor treats it as a path, and
    // no such project directory exists.
    val output = TestHost.start(listOf("remoteHost", "--p", "0", "nosuch"))
    assertTrue(output.contains("Cannot open 'nosuch'"), output)
  }

  @Test
  fun `the new UI is overridden by the property, turned on at the first run, and left alone once configured`() {
    val starter = UnattendedHostUniversalStarter()
    // The config path is fresh and holds no ui-settings.xml, so this first run turns the new UI
    // on.
    starter.premain(listOf("remoteHost"))
    assertTrue(ExperimentalUI.isNewUI())
    // The property overrides the first-run choice: 0 turns the new UI off.
    System.setProperty("unattended.host.newUiMode", "0")
    try {
      starter.premain(listOf("remoteHost"))
      assertFalse(ExperimentalUI.isNewUI())
    }
    finally {
      System.clearProperty("unattended.host.newUiMode")
    }
    // A ui-settings.xml in the config directory marks the UI as configured, so premain leaves the
    // current off setting alone.
    Files.createDirectories(Paths.get(System.getProperty("idea.config.path"))).resolve("ui-settings.xml").toFile().writeText("<application/>")
    starter.premain(listOf("remoteHost"))
    assertFalse(ExperimentalUI.isNewUI())
  }

  @Test
  fun `reads booleans with numerics`() {
    // Only true or false in any case, and 1 or 0, are read; yes, empty text and null all give
    // null.
    for ((text, value) in listOf("true" to true, "TRUE" to true, "1" to true, "false" to false, "0" to false, "yes" to null, "" to null, null to null)) {
      assertEquals(value, UnattendedModeManagerImpl.toBooleanWithNumerics(text), text)
    }
    // Nothing was started in this test, so there is no direct link.
    assertNull(UnattendedModeManagerImpl.getInstance().remoteDevDirectLink())
  }
}
