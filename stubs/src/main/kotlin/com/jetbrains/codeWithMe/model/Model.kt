// Stand-in for the host platform: the generated client models and the platform's reflection table.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal
import java.lang.reflect.Method

class PortForwardingModel {
  /** The host asks the client to open a URL in the client's browser. */
  val openUrlInBrowser: Signal<String> = Signal()
}

val IProtocol.portForwardingModel: PortForwardingModel
  get() = getOrCreateExtension(PortForwardingModel::class) { PortForwardingModel() }

/** Resolves the platform methods that callers name by id, and packs the arguments they pass. */
object ReflectionHelper {
  fun callArguments(vararg arguments: String): Array<Any?> = arrayOf(*arguments)

  fun packArguments(vararg arguments: String): Array<Any?> = arrayOf(*arguments)

  fun findMethod(id: Long, key: Long): Method = resolveMethod(id, key)

  @Suppress("UNUSED_PARAMETER")
  fun resolveMethod(id: Long, key: Long): Method = when (id) {
    2676422125581345546L, 6346953203711729210L -> System::class.java.getMethod("getProperty", String::class.java)
    5529196805700589316L -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("No platform method is known under id $id")
  }
}
