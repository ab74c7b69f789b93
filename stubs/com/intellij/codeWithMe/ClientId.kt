// Stand-in for the host IDE's client id (not the real one): who is acting, the host or a guest.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("host")
  }

  override fun toString() = value
}
