// Stand-in for the reactive library's properties (not the real library): a value that tells
// its listeners, the current value first, until their lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

open class Property<T>(initial: T) {
  private val listeners = mutableListOf<(T) -> Unit>()

  var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      listeners.toList().forEach { it(newValue) }
    }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
    handler(value)
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.value = it }

fun Property<Boolean>.whenFalse(lifetime: Lifetime, action: () -> Unit) = advise(lifetime) { if (!it) action() }
