// Stand-in for the host platform: the reactive framework's signals, properties and lists.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Signal<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

interface IPropertyView<T> {
  val value: T

  /** Calls [handler] with the current value, then with each new one while [lifetime] lasts. */
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IProperty<T> : IPropertyView<T> {
  fun set(newValue: T)
}

class Property<T>(initial: T) : IProperty<T> {
  private val change = Signal<T>()

  @Volatile
  override var value: T = initial
    private set

  override fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    change.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(value)
    change.advise(lifetime, handler)
  }
}

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<T>(val value: T) : Maybe<T>()

  val asNullable: T?
    get() = (this as? Just<T>)?.value
}

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe.Just(cur)
  }
}

fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<T>) = advise(lifetime) { target.set(it) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, action: (Lifetime) -> Unit) = advise(lifetime) { if (it) action(lifetime) }

interface IOptPropertyView<T : Any> {
  val valueOrNull: T?
}

interface IOptProperty<T : Any> : IOptPropertyView<T> {
  fun set(newValue: T)
}

/** A property that may have no value yet. */
class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  override var valueOrNull: T? = initial
    private set

  override fun set(newValue: T) {
    // Set only stores the value and tells no one, unlike rd's OptProperty, which observers can
    // advise to hear of each change.
    valueOrNull = newValue
  }
}

/** A list that tells its observers of each added, removed or replaced element. */
class ViewableList<T> : AbstractMutableList<T>() {
  /**
   * There is one event type with nullable old and new values here, unlike rd, whose list events
   * are separate Add, Update and Remove classes.
   */
  class Event<T>(val index: Int, val oldValue: T?, val newValue: T?)

  private val storage = ArrayList<T>()
  private val change = Signal<Event<T>>()

  override val size: Int
    get() = storage.size

  override fun get(index: Int): T = storage[index]

  override fun add(index: Int, element: T) {
    storage.add(index, element)
    change.fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T = storage.removeAt(index).also { change.fire(Event(index, it, null)) }

  override fun set(index: Int, element: T): T = storage.set(index, element).also { change.fire(Event(index, it, element)) }

  /** Calls [handler] for each element already there, then for each change while [lifetime] lasts. */
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    storage.forEachIndexed { index, element -> handler(Event(index, null, element)) }
    change.advise(lifetime, handler)
  }
}
