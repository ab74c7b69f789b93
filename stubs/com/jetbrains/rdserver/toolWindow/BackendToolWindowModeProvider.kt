// Stand-in for the host's tool-window modes for guests (not the real one): a tool window is
// unsupported unless the host registered it as available to guests.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.wm.ToolWindowManager

enum class BackendToolWindowMode {
  SUPPORTED, UNSUPPORTED;

  val isUnsupported: Boolean
    get() = this == UNSUPPORTED
}

object BackendToolWindowModeProvider {
  fun getBackendToolWindowMode(id: String, session: ClientProjectSession): BackendToolWindowMode {
    val toolWindow = ToolWindowManager.getInstance(session.project).getToolWindow(id) as? ToolWindowManager.ToolWindowImpl
    return if (toolWindow?.availableToGuests == true) BackendToolWindowMode.SUPPORTED else BackendToolWindowMode.UNSUPPORTED
  }
}
