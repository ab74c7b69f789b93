// Stand-in for the host IDE's theme colours (not the real one).
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      /**
       * Fixed here; the IDE's follows the theme.
       */
      fun warningBackgroundColor() = Color(0xFFF4D6)
    }
  }
}
