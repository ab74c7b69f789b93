/*
 * Runs main with standard input and output swapped for in-memory streams, restores both even if
 * main throws, then checks the printed lines in order.
 */
package example

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class HostTest {
  @Test
  fun `typed commands drive the plug-in`() {
    val input = "join g1 Alice\nwindow Terminal unsupported\nshow Terminal\nfollow g1 host\nfollow g1\nfollow g2 host\nstatus\n"
    val output = ByteArrayOutputStream()
    val (stdin, stdout) = System.`in` to System.out
    System.setIn(input.byteInputStream())
    System.setOut(PrintStream(output, true))
    try {
      main()
    }
    finally {
      System.setIn(stdin)
      System.setOut(stdout)
    }
    val lines = output.toString().lines()
    assertEquals(listOf("ok", "ok", "ok", "ok"), lines.take(4))
    assertEquals(true, lines[4].startsWith("usage: "))
    assertEquals(true, lines[5].startsWith("error: "))
    // The status line for g1 shows its name, its bucket and that it follows the host.
    assertEquals(true, lines[7].startsWith("user g1 Alice: bucket ") && lines[7].contains("follows host"))
    // The last status line is the window, which shows the warning because g1 follows the host
    // while Terminal is shown and unsupported.
    assertEquals("window Terminal: " + CodeWithMeBackendBundle.message("toolwindow.unsupported.warning"), lines[8])
  }
}
