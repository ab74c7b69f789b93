// Stand-in for the host IDE's tool-window listener (not the real one).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
  companion object {
    val TOPIC = Topic<ToolWindowManagerListener>()
  }

  fun toolWindowShown(toolWindow: ToolWindow)
}
