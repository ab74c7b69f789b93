// Stand-in for the reactive library's lifetimes (not the real library): a lifetime runs its
// termination actions, the latest first, when its definition is terminated; nested ones end with it.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  protected val actions = mutableListOf<() -> Unit>()
  protected var alive = true

  fun onTermination(action: () -> Unit) {
    if (alive) actions.add(action) else action()
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    val end: () -> Unit = nested::terminate
    onTermination(end)
    nested.onTermination { actions.remove(end) }
    return nested
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    if (!alive) return
    alive = false
    val ending = actions.asReversed().toList()
    actions.clear()
    ending.forEach { it() }
  }
}
