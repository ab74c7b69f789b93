/*
 * Tests the tracker that puts a warning header on tool windows that guests can't use while
 * somebody follows the host. Each test opens a fresh project, registers windows through the
 * tool-window manager and makes a guest follow the host. It then reads the header from the
 * window's decorator, where null means no warning.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.withProject
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.platform.util.lifetime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class BackendToolwindowUnsupportedNotificationTrackerTest {
  private val guest = ClientId("guest")
  private val warning = CodeWithMeBackendBundle.message("toolwindow.unsupported.warning")

  /**
   * Showing a window creates its content and publishes toolWindowShown; with shown false, the
   * window stays without content.
   */
  private fun window(project: Project, id: String, availableToGuests: Boolean, shown: Boolean = true) =
    ToolWindowManager.getInstance(project).registerToolWindow(id, availableToGuests).also { if (shown) it.show() }

  /**
   * A header that is present but not a notification panel throws ClassCastException here.
   */
  private fun header(window: ToolWindowManager.ToolWindowImpl) = window.decorator.headerComponent as EditorNotificationPanel?

  private fun follow(project: Project, users: UserManager) {
    // Registers the guest only once, since a second registerUser of the same id fails an
    // assertion, so follow can run again after an unfollow.
    if (guest !in users.users) users.registerUser(project.lifetime, guest, "Guest")
    users.registerFollower(guest, ClientId.localId)
  }

  @Test
  fun `the first follower puts the warning on unsupported tool windows with content`() = withProject { project, users ->
    val unsupported = window(project, "Terminal", false)
    val supported = window(project, "Project", true)
    // Never shown, so it has no content and gets no warning.
    val empty = window(project, "Build", false, shown = false)
    follow(project, users)
    assertEquals(warning, header(unsupported)!!.text)
    assertEquals(CodeWithMeBackendBundle.message("toolwindow.unsupported.tooltip"), header(unsupported)!!.toolTipText)
    assertNull(header(supported))
    assertNull(header(empty))
  }

  @Test
  fun `an unsupported tool window shown while somebody follows gets the warning`() = withProject { project, users ->
    follow(project, users)
    val supported = window(project, "Project", true)
    val unsupported = window(project, "Terminal", false)
    assertNull(header(supported))
    assertEquals(warning, header(unsupported)!!.text)
  }

  @Test
  fun `the warnings go with the last follower`() = withProject { project, users ->
    val unsupported = window(project, "Terminal", false)
    follow(project, users)
    // Unregistering the only follower takes every warning away.
    users.unregisterFollower(guest)
    assertNull(header(unsupported))
  }

  @Test
  fun `a closed warning stays away while its mark is there`() = withProject { project, users ->
    val unsupported = window(project, "Terminal", false)
    follow(project, users)
    // Closing the warning leaves a mark on the window, so it stays away after the guest stops
    // following and follows again.
    header(unsupported)!!.closeButton.doClick()
    assertNull(header(unsupported))
    users.unregisterFollower(guest)
    follow(project, users)
    assertNull(header(unsupported))
  }

  @Test
  fun `the end of the session clears the marks`() = withProject { project, users ->
    val unsupported = window(project, "Terminal", false)
    follow(project, users)
    header(unsupported)!!.closeButton.doClick()
    users.unregisterFollower(guest)
    // Switching the session on and then off clears the marks, so the next follow brings the closed
    // warning back.
    users.sessionEnabled.value = true
    users.sessionEnabled.value = false
    follow(project, users)
    assertEquals(warning, header(unsupported)!!.text)
  }
}
