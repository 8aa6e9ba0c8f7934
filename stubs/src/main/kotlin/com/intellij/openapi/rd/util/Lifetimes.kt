// Stand-in for the host platform: the lifetime of the application.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationImpl
import com.jetbrains.rd.util.lifetime.Lifetime

/** Ends when the application exits. */
val Application.lifetime: Lifetime
  get() = (this as ApplicationImpl).lifetimeDefinition.lifetime
