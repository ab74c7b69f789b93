// Stand-in for the host IDE's extended tool window (not the real one).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecoratorImpl
}
