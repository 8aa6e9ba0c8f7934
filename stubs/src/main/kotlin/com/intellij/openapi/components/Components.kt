// Stand-in for the host platform: service access.
package com.intellij.openapi.components

import com.intellij.util.application

interface ComponentManagerEx {
  suspend fun <T : Any> getServiceAsync(keyClass: Class<T>): T
}

inline fun <reified T : Any> service(): T = application.getService(T::class.java)
