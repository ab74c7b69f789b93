// Stand-in for the host IDE's message bus (not the real one): it delivers what is published on a
// topic to every handler subscribed to it, in order.
package com.intellij.util.messages

class Topic<L : Any>

class MessageBus {
  private val handlers = HashMap<Topic<*>, MutableList<Any>>()

  /**
   * Returns the bus; the IDE returns a disposable connection.
   */
  fun connect() = this

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers.getOrPut(topic) { mutableListOf() }.add(handler)
  }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> publish(topic: Topic<L>, event: (L) -> Unit) = handlers[topic].orEmpty().toList().forEach { event(it as L) }
}
