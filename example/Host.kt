// The start: a short example that plays the host IDE, which these machines lack, and no more. It
// opens a stand-in project, which loads the plug-in from its plugin.xml, then runs the commands
// read from standard input, one a line, on the Swing event thread and prints their outcome.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.awt.EventQueue

/**
 * Printed for a command word with the wrong word count and, through run, for a window mode or
 * session state that is not one of its two words.
 */
private const val USAGE = "usage: join ID NAME | leave ID | disconnect ID | follow WHO WHOM | unfollow WHO | " +
                          "window ID supported|unsupported | show ID | close ID | session on|off | status"
/**
 * Word count for each command, its own word included; a line whose count differs gets USAGE
 * without reaching run, so "follow g1" (2 words, needs 3) and a blank line (split gives one empty
 * word, which is no key) both print it.
 */
private val ARITY = mapOf("join" to 3, "leave" to 2, "disconnect" to 2, "follow" to 3, "unfollow" to 2,
                          "window" to 3, "show" to 2, "close" to 2, "session" to 2, "status" to 1)

fun main() {
  // the plug-in's assertions are on here, as they are in the tests
  Thread.currentThread().contextClassLoader.setDefaultAssertionStatus(true)
  // Assigned inside invokeAndWait so the project is created on the event thread; it is set before
  // the next line runs, because invokeAndWait waits.
  lateinit var project: Project
  EventQueue.invokeAndWait { project = Project() }
  // Each joined guest's nested lifetime by id, touched only inside event-thread blocks.
  val guests = HashMap<String, LifetimeDefinition>()
  // readLine gives null at end of input, which ends the sequence; each line is handled and printed
  // before the next is read.
  generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.forEach { words ->
    EventQueue.invokeAndWait {
      // Any Throwable, assertion errors included, becomes an error line and the loop goes on, as
      // for "follow g2 host" before g2 joined.
      try {
        println(if (ARITY[words[0]] == words.size) run(project, guests, words) else USAGE)
      }
      catch (e: Throwable) {
        println("error: ${e.message}")
      }
    }
  }
  // Ending the project lifetime also ends every guest lifetime still nested in it.
  EventQueue.invokeAndWait { project.close() }
}

/**
 * Gives "ok", the status text or USAGE; failures are thrown for main to print.
 */
private fun run(project: Project, guests: MutableMap<String, LifetimeDefinition>, words: List<String>): String {
  val users = UserManager.getInstance(project)
  val toolWindows = ToolWindowManager.getInstance(project)
  // A missing id, or a window that is not a ToolWindowImpl and so has no decorator, becomes an
  // IllegalStateException.
  fun toolWindow(id: String) = toolWindows.getToolWindow(id) as? ToolWindowManager.ToolWindowImpl ?: error("no tool window $id")
  // Removing the entry makes a second leave of the same id fail with "no guest".
  fun guest(id: String) = guests.remove(id) ?: error("no guest $id")
  // Padding with two empty strings lets the three-way destructuring work for one- and two-word
  // commands.
  val (command, first, second) = words + listOf("", "")
  when {
    // The registration lives on a nested project lifetime, so leave or closing the project
    // unregisters the guest.
    command == "join" -> guests[first] = project.lifetime.createNested().also { users.registerUser(it, ClientId(first), second) }
    command == "leave" -> guest(first).terminate()
    // getValue throws for an unknown id; the user stays registered and only leaves the connected
    // ones.
    command == "disconnect" -> users.connectableUsers.getValue(ClientId(first)).connected.value = false
    command == "follow" -> users.registerFollower(ClientId(first), ClientId(second))
    command == "unfollow" -> users.unregisterFollower(ClientId(first))
    // Any other mode word skips this branch and ends in USAGE.
    command == "window" && second in setOf("supported", "unsupported") -> toolWindows.registerToolWindow(first, second == "supported")
    command == "show" -> toolWindow(first).show()
    // Clicking the header's close button runs its close action as a user's click would; a window
    // without a panel header is an error.
    command == "close" -> (toolWindow(first).decorator.headerComponent as? EditorNotificationPanel ?: error("no header on $first")).closeButton.doClick()
    command == "session" && first in setOf("on", "off") -> users.sessionEnabled.value = first == "on"
    // One line per user, then one per tool window in registration order, such as "window Terminal:
    // " followed by the warning text or "no header".
    command == "status" -> return users.users.entries.joinToString("\n") { (id, user) ->
      "user ${id.value} ${user.name}: bucket ${user.colorBucket}, " + (if (id in users.connectedUsers) "connected" else "disconnected") +
      ", follows ${users.followers[id] ?: "nobody"}, followers ${users.getFollowers(id)}, full sync with host ${users.isFullSyncBetweenHostAndClient(id)}"
    } + toolWindows.toolWindowIds.joinToString("") {
      "\nwindow $it: " + ((toolWindow(it).decorator.headerComponent as? EditorNotificationPanel)?.text ?: "no header")
    }
    else -> return USAGE
  }
  return "ok"
}
