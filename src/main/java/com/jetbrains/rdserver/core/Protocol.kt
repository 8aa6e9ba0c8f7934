package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol

/** The protocol that joins the host to the client of this session. */
val ClientAppSession.protocol: IProtocol
  get() = getService(IProtocol::class.java)
