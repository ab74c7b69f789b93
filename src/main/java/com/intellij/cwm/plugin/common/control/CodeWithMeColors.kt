/*
 * Picks a user's colour bucket, 0 to 7, from the name's hash and the buckets already taken.
 */
package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val COLOR_BUCKETS = 8

  // a name keeps its own bucket while it is free, else takes the next free one
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    val own = Math.floorMod(userName.hashCode(), COLOR_BUCKETS)
    // floorMod keeps own in 0..7 even for a negative hash; with own 6 and buckets 6 and 7 taken,
    // the probe goes 6, 7, 0 and gives 0, and with all eight taken it falls back to own.
    return (0 until COLOR_BUCKETS).map { (own + it) % COLOR_BUCKETS }.firstOrNull { it !in occupiedBuckets } ?: own
  }
}
