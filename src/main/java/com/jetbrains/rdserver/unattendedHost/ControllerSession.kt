/*
 * Finds the controlling client's session, which is the first app session of kind CONTROLLER, or
 * null when there is none. getControllerSession throws IllegalStateException instead of returning
 * null.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager

/** The session of the client that controls the host. */
@Suppress("UnusedReceiverParameter")
fun Application.getControllerSession(): ClientAppSession = findControllerSession() ?: error("No client controls the host")

internal fun findControllerSession(): ClientAppSession? = ClientSessionsManager.getAppSessions(ClientKind.CONTROLLER).firstOrNull()
