// Stand-in for the host IDE's typed client properties of Swing components (not the real one).
package com.intellij.ui

import com.intellij.openapi.util.Key
import javax.swing.JComponent

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?

  fun <T> put(component: JComponent, key: Key<T>, value: T?) = component.putClientProperty(key, value)

  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}
