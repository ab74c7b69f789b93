// Stand-in for the host's user settings (not the real ones): the host user is the system user.
package com.jetbrains.rdserver

object BackendUserSettings {
  fun getHostUserName(): String = System.getProperty("user.name")
}
