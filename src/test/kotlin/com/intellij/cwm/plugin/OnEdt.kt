/*
 * Test helpers that run code on the Swing event thread and open a fresh project there for each
 * test.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import java.awt.EventQueue

fun <T> onEdt(block: () -> T): T {
  var result: Result<T>? = null
  EventQueue.invokeAndWait { result = runCatching(block) }
  // runCatching carries the block's value or exception back across the thread; getOrThrow rethrows
  // it on the calling thread.
  return result!!.getOrThrow()
}

// opens a project as the host does, which loads the plug-in, and closes it after the test
fun withProject(test: (Project, UserManager) -> Unit) = onEdt {
  val project = Project()
  try {
    test(project, UserManager.getInstance(project))
  }
  finally {
    project.close()
  }
}
