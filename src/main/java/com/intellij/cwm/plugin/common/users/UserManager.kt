/*
 * The project's user service: it extends FollowMeManager on the project lifetime, registers the
 * host user as soon as it is built, and refuses calls made off the Swing event thread. It also
 * logs each follow that gets retargeted.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.Property
import java.awt.EventQueue

class UserManager(project: Project) : FollowMeManager(project.lifetime) {
  companion object {
    private val LOG = logger<UserManager>()

    /**
     * Casts the shared FollowMeManager service, so a different declared implementation fails with
     * ClassCastException.
     */
    fun getInstance(project: Project): UserManager = FollowMeManager.getInstance(project) as UserManager
  }

  val sessionEnabled = Property(false)

  init {
    initializeHostUser(project.lifetime)
  }

  /**
   * check throws IllegalStateException, which the event-thread test expects.
   */
  override fun assertIsDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }

  /**
   * Logs who now follows whom after a follow is retargeted down a chain.
   */
  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    LOG.info("${getUser(who).name} follows ${getUser(transitiveFollowId).name} instead, as ${whomUser.name} does")
  }
}
