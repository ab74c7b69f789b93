// Stand-in for the host IDE's client sessions (not the real one): a client's session in a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class ClientProjectSession(val project: Project, val clientId: ClientId)

object ClientSessionsManager {
  /**
   * Always gives a session; the IDE gives null without one.
   */
  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? = ClientProjectSession(project, clientId)
}
