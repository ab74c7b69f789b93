// Stand-in for the host IDE's startup activity (not the real one): run when a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)
}
