/*
 * Keeps the per-project registry of collaborating users and of who follows whom, and exposes both
 * as reactive maps. registerUser fills the user, connectable-user and properties maps together and
 * ties their removal to the caller's lifetime. registerFollower and unregisterFollower edit the
 * follower map, which the query methods at the end read. Subclasses supply the dispatch-thread
 * check that mutators run first and the callback fired when a follow request is redirected. Log
 * and assertion texts come from a packed string table in the companion, decoded lazily and cached.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * The constructor lifetime bounds only the mirroring set up in init, while each user's entries
 * live as long as the lifetime passed to registerUser.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

  companion object {
    // xor keys applied by position when unpacking the string table
    private val SEGMENT_KEYS = intArrayOf(33, 42, 36, 16, 35, 14, 39)

    // key offsets selected by the first character of an encoded string
    private val STRING_KEYS = intArrayOf(
      22, 26, 88, 173, 192, 136, 53, 10, 103, 75, 66, 32, 6, 145, 170, 164,
      87, 83, 4, 54, 153, 132, 12, 76, 7, 216, 198, 127, 241, 49, 60, 46,
      177, 3, 199, 225, 149, 105, 251, 219, 208, 93, 184, 191, 43, 195, 169, 144,
      40, 42, 204, 157, 211, 44, 50, 68, 226, 223, 69, 248, 202, 182, 245, 200,
      29, 194, 242, 197, 52, 72, 214, 160, 171, 201, 121, 155, 254, 89, 110, 161,
      30, 47, 84, 166, 17, 150, 130, 96, 123, 158, 98, 38, 101, 129, 217, 34,
      146, 247, 5, 33, 104, 126, 9, 59, 162, 233, 90, 174, 142, 243, 117, 203,
      113, 140, 135, 48, 209, 67, 213, 134, 79, 215, 118, 167, 36, 235, 230, 107,
      137, 165, 232, 240, 82, 95, 28, 71, 2, 218, 70, 111, 120, 85, 51, 133,
      228, 207, 253, 238, 55, 86, 183, 21, 139, 185, 231, 180, 255, 205, 186, 244,
      73, 229, 16, 56, 13, 250, 181, 188, 131, 23, 159, 97, 24, 210, 249, 65,
      246, 151, 100, 31, 19, 78, 206, 11, 147, 187, 99, 39, 163, 128, 189, 190,
      94, 58, 227, 148, 14, 37, 112, 114, 62, 176, 41, 122, 179, 212, 220, 234,
      108, 125, 102, 168, 196, 222, 35, 91, 109, 221, 74, 193, 80, 156, 152, 57,
      92, 77, 237, 172, 115, 124, 106, 1, 15, 8, 64, 27, 143, 81, 141, 252,
      154, 138, 25, 18, 116, 61, 236, 0, 239, 63, 175, 119, 45, 224, 20, 178
    )

    /**
     * Filled once when the companion is initialised, and indexed by decodeString; both tables have
     * 33 slots.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings: a slot stays null until its entry is first requested.
     */
    private val decodedStrings = arrayOfNulls<String>(33)

    private val LOG = logger<FollowMeManager>()

    /**
     * Resolved as a project-level service, so each project has its own instance.
     */
    fun getInstance(project: Project): FollowMeManager = project.service()

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(33)
      // The first call fills slots from 0 and returns the next free slot, which is where the
      // second call resumes, so the two packed strings land back to back in one table.
      val count = unpackSegments("?i|Sf]u>\u0001:\u0001:\u0001:\u0019a\u009eF\u0019v\u00825\u007f\u001cB\u008b+E\u00f2\u00f9;o:\u008a\u00c3j\u00c4+\u009b\u0008\u0010\u00ac\u0001\u001a%\u00echV\u0095X\u001aG\u0089C<\u0017P\u0009/\u0016X\u008apw\u00b1\u00bel\u0001:\u000e\u00bd\u00f4\u00e0\u00ca\u001a\u00dbCDF/\u00d3\u00ddu\u0014\u0001:!\\Q\u00c0\u0098\u00e3\u00f3g8\u00fa\u00eb]a\u00d4m\u00dc\u0082'\u0012\u00bf\u0003\u0011\u00ef+\u00e4\u00b2\u0089\u0008]F+W3\u00a1\u0001:\u0001:\u001d\u00ec\u00d6q(\u00c7\u0096\u00a2\u009d/\"c\u00dfG\u00ead(\u00baN\u008e\u00a3\u00c0\u0094vU\u00f4\u008c\u00cd\u00f9#\u0008\u00b7\u00b5\u00e4\u00fdE\u00d5\u00a3\u0013\u0001\u00f0\u0009'\u0009_BR:o\u00a6j\u0001\u0086\u0001:", 8, 54, strings, 0)
      unpackSegments("v\u00fd\u00c1\u00b0\u00cfb\u00a2\u00ac\u00e7\u00f4\u001c6\u00b2\u0004\u00c6\u00af\u000eO\u0018E+\u00e0\u00ea\u00db\u0082Jm\u00d7\u00d5\u00b7\u001d\u009d\u00cf\u00b6\u00ea\u0081sK\u000ft\u00af\u009d\u00b7\u0001\u0018\u0001\u0018\u0001\u0018\u0001\u0018\u0001\u0018\u0001\u0018\u0001\u0018\u0018\u00f5\u00d4\u00b26\u008e\u0009S3A\u00bb<\u00e4\u0095\u0008\u009f\u00f9\u009d\u00cc\u00fa\u008b&_o\u00b5\u0012\u00c3Nc\u00cc\u0006\u00a3\u00ed2\u009dX\u00dcb\u00e8\u0004<f~\u00e6\u0009\u00e6H\u0007'\u00fd\u00a4f\u00a2\u00f0\u0001\u0018", 13, 20, strings, count)
      return strings
    }

    // each segment is followed by a character holding the length of the next one
    private fun unpackSegments(packed: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
      // Returns the index after the last slot written, and expects the table to have room for
      // every segment in the packed string.
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the call's mask combined with a key picked by its
          // position modulo 7, so the same mask gives different keys along a segment.
          chars[j] = (chars[j].code xor (mask xor SEGMENT_KEYS[j % 7])).toChar()
        }
        into[count++] = String(chars).intern()
        position += length
        // Ends when the segment reaches the end of the input, so the packed string must not end
        // with a length character.
        if (position >= packed.length) return count
        // The character after a segment is its length prefix, read as a raw char code.
        length = packed[position].code
        position++
      }
    }

    // decodes an entry of the string table once and caches the result
    private fun decodeString(indexPart: Int, keyPart: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must be below 33 to be a valid slot.
      val index = (indexPart xor seed xor 0xffff8e9b.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the entry's first encoded character picks the offset from STRING_KEYS.
        val offset = STRING_KEYS[chars[0].code and 0xff]
        val mixed = keyPart xor seed
        // Even positions start from the low byte of keyPart xor seed and odd positions from the
        // next byte, each minus the offset and wrapped back into 0 to 255.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The 8-bit key is rotated right by 3 and mixed with the character just decoded, so
            // each character's key depends on all earlier ones in its parity chain.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Stored before returning so later calls for the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  private var nextId: Int = 0
  /**
   * Source of truth for registered users: connectable users are derived from it in init.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps a follower to the user it currently follows, and a client has at most one target.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  init {
    // Each user added to myUsers gets a ConnectableUser whose connected flag starts as true, and
    // removal is mirrored while the constructor lifetime is alive.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property<Boolean>(true)) }
  }

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Built from a snapshot, so later changes to connected flags are not reflected in the returned
   * map.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filterValues { it.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val telephonyUsersCounter = OptProperty(0)

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  protected abstract fun assertIsDispatchThread()

  /**
   * Called only when registerFollower redirects who past whom to whom's own target.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  /**
   * Buckets of live users, passed to the colour calculation so new users can avoid them. Each
   * bucket is freed when its user's lifetime ends.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // Long.toInt keeps only the low 32 bits of the literal.
    val seed = 55848504716390L.toInt()
    assertIsDispatchThread()
    // Kotlin assert runs only when JVM assertions are enabled, and its message lambda is evaluated
    // only on failure.
    assert(!users.containsKey(clientId)) {
      decodeString(-1044890040 + -((-9393).toChar().code), -1045021110 - -((-5036).toChar().code), seed) + clientId
    }
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)
    val userId = RdUserId(clientId.value)
    myUserProperties[userId] = RdUserProperties().apply {
      // Registered before the user enters myUsers, so this view also sees the ConnectableUser that
      // flowInto creates for it. The properties' connected flag then tracks that entry's flag for
      // as long as the entry exists.
      connectableUsers.view(lifetime) { connectableUserLifetime, userWithClientIdKey ->
        if (userWithClientIdKey.key.value == userId.clientIdValue) {
          userWithClientIdKey.value.connected.flowInto(connectableUserLifetime, this.connected)
        }
      }
    }
    val user = RdUserModel(userId, userName, colorBucket)
    myUsers[clientId] = user
    if (LOG.isDebugEnabled) LOG.debug(
      decodeString(-1044890040 + -((-9392).toChar().code), -1044890040 + -((-13614).toChar().code), seed) + userName +
      decodeString(-1044890040 + -((-9395).toChar().code), 1044890040 + (-3612).toChar().code, seed) + clientId.value,
      null)
    // Undoes the registration in reverse, so the colour bucket, user and properties are released
    // together when the caller's lifetime ends.
    lifetime.onTermination {
      val terminationSeed = 114286966024836L.toInt()
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) {
        decodeString(2113765890 - (-8704).toChar().code, 2113765890 - (-23413).toChar().code, terminationSeed) + clientId.value
      }
      if (LOG.isDebugEnabled) LOG.debug(
        decodeString(2113765890 - (-8703).toChar().code, -2113765890 - -((-24051).toChar().code), terminationSeed) + userName +
        decodeString(2113765890 - (-8702).toChar().code, 2113765890 - (-285).toChar().code, terminationSeed) + clientId.value,
        null)
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      myFollowers.remove(clientId)

      // Iterates over a copied list so that removing entries does not modify the map being
      // iterated, and it drops every follower still pointing at the leaving client.
      for (entry in followers.toList()) {
        if (entry.second == clientId) {
          myFollowers.remove(entry.first)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    val seed = 13417546714542L.toInt()
    assertIsDispatchThread()
    // Throws IllegalStateException for unknown ids, which stops registerFollower and
    // unregisterFollower before they touch the map.
    return users[clientId] ?: error(decodeString(-68942820 - -32545, 68942820 - (-12105).toChar().code, seed) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    // Unlike the RdUserId overload, this one throws instead of returning null when no properties
    // exist.
    val seed = 136312173176784L.toInt()
    assertIsDispatchThread()
    val userId = RdUserId(clientId.value)
    return userProperties[userId]
           ?: error(decodeString(1498916520 - (-665).toChar().code, 1498916520 - (-16578).toChar().code, seed) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val seed = 105627933728961L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { decodeString(-1802998920 - -735, 1802998920 - 4760, seed) + who }
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decodeString(-1802998920 - -732, 1802998920 + 23398, seed) + whoUser.name +
             decodeString(-1802998920 - -733, 1802998920 + 13952, seed) + who +
             decodeString(-1802998920 - -722, -1802998920 - -4225, seed) + whomUser.name +
             decodeString(-1802998920 - -723, 1802998920 - 2108, seed) + whom)
    // Read before the write below, which is what allows the redirect to be detected.
    val transitiveFollowId = followers[whom]
    myFollowers[who] = whom
    // If whom follows who, the plain mapping stays, giving a mutual follow that isFullSyncBetween
    // reports.
    if (transitiveFollowId == null || transitiveFollowId == who) return

    // whom already follows another user: follow that user instead
    myFollowers[who] = transitiveFollowId
    // Example: B follows C, then A asks to follow B, so followers[A] becomes C and the callback
    // gets (C, A, B's model). Only one level is skipped: the redirect uses whom's current target
    // without looking further along the chain.
    onFollowingRetargeted(transitiveFollowId, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    val seed = 79082159936039L.toInt()
    assertIsDispatchThread()
    val whoUser = getUser(who)
    LOG.info(decodeString(1072807950 + (-9055).toChar().code, -1072807950 + -((-8458).toChar().code), seed) + whoUser.name +
             decodeString(1072807950 + (-9062).toChar().code, -1072939020 - -((-10034).toChar().code), seed) + who +
             decodeString(1072807950 + (-9061).toChar().code, 1072807950 + (-2852).toChar().code, seed))
    // Removing an absent key does nothing, but getUser above still requires who to be registered.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  /**
   * Compares only the direct entry, so with chain A to B to C, isFollowing(A, C) is false unless A
   * was redirected at registration.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  /**
   * True only when each user's entry points at the other, which registerFollower allows when the
   * second request targets a user who already follows the requester.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Scans the whole follower map, so the cost grows with the number of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> = followers.filterValues { it == whom }.keys.toList()

  fun getFollowersWithoutHost(whom: ClientId) = getFollowers(whom).filter { it != ClientId.localId }
}
