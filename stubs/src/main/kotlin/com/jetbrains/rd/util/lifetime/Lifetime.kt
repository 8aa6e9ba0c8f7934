// Stand-in for the host platform: the reactive framework's lifetimes.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A span of time that ends once; what is bound to it is undone, newest first, when it ends. */
class Lifetime internal constructor(private val eternal: Boolean = false) {
  private val terminationActions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  /** Coroutines of this lifetime: cancelled when it ends. */
  val coroutineScope: CoroutineScope by lazy {
    CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope -> onTermination { scope.cancel() } }
  }

  fun onTermination(action: () -> Unit) {
    synchronized(this) {
      if (eternal) return
      if (isAlive) {
        terminationActions.add(action)
        return
      }
    }
    action()
  }

  /** A lifetime that ends with this one, or before it; once ended, this one no longer holds it. */
  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    val end: () -> Unit = { nested.terminate() }
    onTermination(end)
    nested.lifetime.onTermination { synchronized(this) { terminationActions.remove(end) } }
  }

  internal fun terminate() {
    val actions = synchronized(this) {
      if (!isAlive || eternal) return
      isAlive = false
      terminationActions.reversed().also { terminationActions.clear() }
    }
    actions.forEach { it() }
  }

  companion object {
    @JvmField
    val Eternal: Lifetime = Lifetime(eternal = true)
  }
}

class LifetimeDefinition {
  val lifetime: Lifetime = Lifetime()

  fun terminate() = lifetime.terminate()
}

/** Lifetimes one after another within [parent]: each new one ends the one before. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  fun next(): Lifetime {
    current?.terminate()
    return parent.createNested().also { current = it }.lifetime
  }
}
