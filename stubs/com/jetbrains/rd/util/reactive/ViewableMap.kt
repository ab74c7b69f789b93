// Stand-in for the reactive library's viewable map (not the real library): a mutable map that
// tells its listeners of each change and gives each entry a lifetime that ends when it goes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

interface IViewableMap<K : Any, V : Any> : Map<K, V> {
  /**
   * Has only the key and new value; the library's events separate add, update and remove.
   */
  class Event<K, V>(val key: K, val newValue: V?)

  fun advise(lifetime: Lifetime, handler: (Event<K, V>) -> Unit)

  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entryLifetimes = HashMap<K, LifetimeDefinition>()
    fun show(key: K, value: V) {
      val entryLifetime = lifetime.createNested()
      entryLifetimes[key] = entryLifetime
      handler(entryLifetime, java.util.AbstractMap.SimpleImmutableEntry(key, value))
    }
    advise(lifetime) { event ->
      entryLifetimes.remove(event.key)?.terminate()
      event.newValue?.let { show(event.key, it) }
    }
    toList().forEach { (key, value) -> show(key, value) }
  }
}

class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) :
  IViewableMap<K, V>, MutableMap<K, V> by map {
  private val listeners = mutableListOf<(IViewableMap.Event<K, V>) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    listeners.add(handler)
    lifetime.onTermination { listeners.remove(handler) }
  }

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old != value) fire(IViewableMap.Event(key, value))
    return old
  }

  override fun remove(key: K): V? = map.remove(key)?.also { fire(IViewableMap.Event(key, null)) }

  private fun fire(event: IViewableMap.Event<K, V>) = listeners.toList().forEach { it(event) }
}

fun <K : Any, V : Any, T> IViewableMap<K, V>.flowInto(lifetime: Lifetime, target: MutableMap<K, T>, transform: (V) -> T) =
  view(lifetime) { entryLifetime, entry ->
    target[entry.key] = transform(entry.value)
    entryLifetime.onTermination { target.remove(entry.key) }
  }
