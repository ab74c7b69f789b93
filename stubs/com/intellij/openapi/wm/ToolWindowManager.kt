// Stand-in for the host IDE's tool-window manager (not the real one): it holds the tool windows
// that the host registers, each with its decorator; showing one creates its content and publishes
// toolWindowShown on the project's message bus.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import javax.swing.JPanel

class ToolWindowManager(private val project: Project) {
  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }

  private val toolWindows = LinkedHashMap<String, ToolWindowImpl>()

  val toolWindowIds: Array<String>
    get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String, availableToGuests: Boolean) = ToolWindowImpl(id, availableToGuests).also { toolWindows[id] = it }

  inner class ToolWindowImpl(override val id: String, val availableToGuests: Boolean) : ToolWindowEx {
    override val decorator = InternalDecoratorImpl()
    override var contentManagerIfCreated: Any? = null
      private set

    fun show() {
      if (contentManagerIfCreated == null) contentManagerIfCreated = JPanel().also { decorator.add(it) }
      project.messageBus.publish(ToolWindowManagerListener.TOPIC) { it.toolWindowShown(this) }
    }
  }
}
