/*
 * Plain user model types: an id, a user with a name and a colour bucket, and a connected flag that
 * starts false.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

data class RdUserId(val clientIdValue: String)

class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties {
  val connected = Property(false)
}
