// Stand-in for the host IDE's notification panel (not the real one): a coloured Swing bar with a
// text and a close button that runs the close action.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  private val label = JLabel()
  val closeButton = JButton("x")

  var text: String
    get() = label.text
    set(value) { label.text = value }

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
    add(closeButton, BorderLayout.EAST)
  }

  fun setCloseAction(action: Runnable) = closeButton.addActionListener { action.run() }
}
