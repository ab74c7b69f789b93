// Stand-in for the host IDE's logger (not the real one), over java.util.logging: debug is FINE.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger(private val log: java.util.logging.Logger) {
  val isDebugEnabled: Boolean
    get() = log.isLoggable(Level.FINE)

  fun debug(message: String, t: Throwable?) = log.log(Level.FINE, message, t)

  fun info(message: String) = log.info(message)
}

inline fun <reified T : Any> logger() = Logger(java.util.logging.Logger.getLogger(T::class.java.name))
