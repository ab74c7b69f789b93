// Stand-in for the host IDE's typed key (not the real one).
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }

  override fun toString() = name
}
