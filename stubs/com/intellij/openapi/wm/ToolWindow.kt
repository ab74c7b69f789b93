// Stand-in for the host IDE's tool window (not the real one).
package com.intellij.openapi.wm

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: Any?
}
