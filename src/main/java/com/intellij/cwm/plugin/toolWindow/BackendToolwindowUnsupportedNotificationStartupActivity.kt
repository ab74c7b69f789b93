/*
 * Runs when a project opens and builds the tracker that warns about unsupported tool windows; the
 * instance it returns is dropped.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity

internal class BackendToolwindowUnsupportedNotificationStartupActivity : StartupActivity {
  override fun runActivity(project: Project) {
    BackendToolwindowUnsupportedNotificationTracker(project)
  }
}
