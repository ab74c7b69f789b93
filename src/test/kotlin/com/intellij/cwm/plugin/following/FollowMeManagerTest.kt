/*
 * Tests the user service: the host is registered on open, calls off the event thread fail, and
 * guests join and leave through nested project lifetimes. They also cover colour buckets,
 * following chains with full sync, and disconnection. Every test but the thread test runs wholly
 * on the event thread inside withProject.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.onEdt
import com.intellij.cwm.plugin.withProject
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.BackendUserSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FollowMeManagerTest {
  private val host = ClientId.localId
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")

  /**
   * Registers a guest named by its id on a nested project lifetime; terminating the result makes
   * the guest leave.
   */
  private fun join(project: Project, users: UserManager, id: ClientId) =
    project.lifetime.createNested().also { users.registerUser(it, id, id.value) }

  @Test
  fun `the users service registers the host when the project opens`() = withProject { project, users ->
    assertSame(users, FollowMeManager.getInstance(project))
    assertEquals(BackendUserSettings.getHostUserName(), users.getUser(host).name)
    assertTrue(host in users.connectedUsers)
    assertFalse(users.sessionEnabled.value)
  }

  @Test
  fun `calls off the event thread are refused`() {
    // Each step gets its own event-thread hop, so the lookup below runs on the test thread and
    // must throw.
    val project = onEdt { Project() }
    val users = onEdt { UserManager.getInstance(project) }
    assertThrows<IllegalStateException> { users.getUserProperties(RdUserId(host.value)) }
    onEdt { project.close() }
  }

  @Test
  fun `a guest who leaves takes its properties, follows and colour bucket along`() = withProject { project, users ->
    val guest = join(project, users, alice)
    val bucket = users.getUser(alice).colorBucket
    assertTrue(users.getUserProperties(RdUserId("alice"))!!.connected.value)
    // Registering an id that is already present fails an assertion, which shows assertions are on.
    assertThrows<AssertionError> { users.registerUser(guest, alice, "again") }
    // Follows in both directions, so leaving must clear the entry alice holds and the one that
    // targets her.
    users.registerFollower(alice, host)
    users.registerFollower(host, alice)
    guest.terminate()
    assertFalse(alice in users.users)
    assertNull(users.getUserProperties(RdUserId("alice")))
    // An empty followers map shows both of alice's follows went with her lifetime.
    assertTrue(users.followers.isEmpty())
    join(project, users, alice)
    // Rejoining with the same buckets taken (only the host's) computes the same bucket again.
    assertEquals(bucket, users.getUser(alice).colorBucket)
  }

  @Test
  fun `a name keeps its colour bucket while it is free and never takes an occupied one`() {
    val own = CodeWithMeColors.calculateColorBucketForUser("alice", emptyList())
    // A taken bucket other than its own does not move the name.
    assertEquals(own, CodeWithMeColors.calculateColorBucketForUser("alice", listOf(own + 1)))
    // With own 3, this takes 3, 4, 5, 6, 7, 0 and 1, so only bucket 2 is free, which is (3 + 7) %
    // 8.
    val occupied = (0..6).map { (own + it) % 8 }
    assertEquals((own + 7) % 8, CodeWithMeColors.calculateColorBucketForUser("alice", occupied))
  }

  @Test
  fun `unknown users are refused`() = withProject { _, users ->
    assertThrows<IllegalStateException> { users.getUser(alice) }
    // The deprecated ClientId overload throws for an unknown user, while the RdUserId one below
    // gives null.
    @Suppress("DEPRECATION")
    assertThrows<IllegalStateException> { users.getUserProperties(alice) }
    assertNull(users.getUserProperties(RdUserId("alice")))
  }

  @Test
  fun `following a follower follows whom it follows, and following back is full sync`() = withProject { project, users ->
    join(project, users, alice)
    join(project, users, bob)
    users.registerFollower(alice, host)
    // Alice already follows the host, so bob's follow is retargeted to the host and he counts as
    // following the host.
    users.registerFollower(bob, alice)
    assertTrue(users.isClientFollowingHost(bob))
    // The host's followers include the retargeted bob, after alice.
    assertEquals(listOf(alice, bob), users.getFollowers(host))
    // The host following alice back while she follows the host makes full sync between the two.
    users.registerFollower(host, alice)
    assertTrue(users.isFullSyncBetweenHostAndClient(alice))
    assertTrue(users.isFullSyncBetween(alice, host))
    assertTrue(users.isHostFollowingClient(alice))
    // Bob now follows the host, so alice's only follower is the host, and without it none is left.
    assertEquals(listOf(host), users.getFollowers(alice))
    assertEquals(emptyList<ClientId>(), users.getFollowersWithoutHost(alice))
    // A user following itself fails an assertion.
    assertThrows<AssertionError> { users.registerFollower(bob, bob) }
  }

  @Test
  fun `unfollowing ends the follow`() = withProject { project, users ->
    join(project, users, alice)
    users.registerFollower(alice, host)
    users.unregisterFollower(alice)
    assertFalse(users.isFollowing(alice, host))
  }

  @Test
  fun `a disconnected user drops out of the connected ones`() = withProject { project, users ->
    join(project, users, alice)
    // Switching connected off drops alice from connectedUsers, but she stays registered, and her
    // properties show the change.
    users.connectableUsers.getValue(alice).connected.value = false
    assertEquals(setOf(host), users.connectedUsers.keys)
    assertFalse(users.getUserProperties(RdUserId("alice"))!!.connected.value)
  }
}
