/*
 * Looks up texts by key in the messages.CodeWithMeBackendBundle resource bundle, loaded once.
 */
package com.intellij.cwm.plugin

import java.util.ResourceBundle

object CodeWithMeBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeBackendBundle")

  fun message(key: String): String = bundle.getString(key)
}
