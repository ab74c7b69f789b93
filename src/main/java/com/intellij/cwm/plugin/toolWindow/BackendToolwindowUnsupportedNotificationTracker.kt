/*
 * Shows a warning banner in the header of every tool window whose backend mode is reported as
 * unsupported, but only while the project has followers. The constructor wires three reactions:
 * newly shown tool windows get a banner, the first follower triggers a scan of all tool windows
 * and the last one leaving removes the banners, and disabling the session clears each decorator's
 * dismissed flag. Closing a banner sets KEY on the decorator so addNotification skips that window
 * until the flag is cleared. Bundle keys and the KEY name are stored encoded in the companion and
 * decoded on first use.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

internal class BackendToolwindowUnsupportedNotificationTracker(
  val project: Project,
) {
  companion object {
    // Obfuscated string constants, unpacked from length-prefixed XOR-masked segments
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(8).also {
      val count = unpackStrings("Gi\u0004\u001f\u0009W2\u0001B", 7, 109, it, 0)
      unpackStrings("x\u0091\u00cf\u00e3\u008d\u00e6#\u0087\u0016:Q*\u00bd\u0088\u001a\u00c2\u00bdv:*{\u00a06\u00des\u00b1_\u0006]]\u001ek\u00be\u00ad\u0006\u00c1Z\u00aa\u0010'\u00c8wtyC\u0082\u00bb\u00aeYX\u00cf7\u001c\u00bfJL]u8]3\u0001u\u0001u\u001dj\u00e1\u0094\u00d5~\u0003\u00bb\u0017?\u00eeF\u00db]\u00ed;\u009f\u001f\u0005G\u00c9\u00a9\u00d7\u00a1n\u00c4\u0008\u0018\u0083\u0001\u0001u", 30, 90, it, count)
    }
    /**
     * Cache parallel to encryptedStrings by slot; a slot stays null until decryptString first
     * decodes it.
     */
    private val decryptedStrings = arrayOfNulls<String>(8)

    /**
     * Set to true on a decorator when the user closes the banner; addNotification then skips that
     * decorator, and the sessionEnabled handler removes it again.
     */
    val KEY: Key<Boolean> = Key.create(decryptString(-1306898970 - 4937, 1306898970 + 18819, 32527094243664L.toInt()))

    /**
     * Splits packed into segments, the first firstLength chars long and each later one as long as
     * the code of the char just before it; every char is XORed with key xor a mask picked by its
     * index mod 7, and the index after the last filled slot is returned.
     */
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var segmentLength = firstLength
      var position = -1
      while (true) {
        // Starting at -1 makes this increment land on index 0 for the first segment and step over
        // the length char before each later one.
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        for (j in chars.indices) {
          val mask = when (j % 7) { 0 -> 2; 1 -> 97; 2 -> 4; 3 -> 2; 4 -> 16; 5 -> 67; else -> 118 }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        target[count++] = String(chars).intern()
        // the char after each segment holds the length of the next one
        position += segmentLength
        // The caller's array must have room for every segment, or the store above throws.
        if (position >= packed.length) return count
        segmentLength = packed[position].code
      }
    }

    // Decodes one string constant lazily and caches the result
    private fun decryptString(index: Int, seed: Int, salt: Int): String {
      // The slot comes from index, salt and a fixed mask, cut to 16 bits; it must fall within the
      // eight slots or the array access throws.
      val slot = (index xor salt xor 0xffffdbcb.toInt()) and 0xffff
      // A cache hit returns early, so each slot is decoded at most once.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first char's low byte goes through substitute, and the result is subtracted from both
      // starting keys.
      val offset = substitute(chars[0].code and 0xff)
      val mixed = seed xor salt
      // The low byte of seed xor salt seeds the key for even positions and bits 8 to 15 seed the
      // odd one; adding 256 wraps negatives back into 0..255.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each char the key is rotated right by 3 within 8 bits and XORed with the decoded
          // char, so every char depends on all earlier chars of the same parity and decoding must
          // run strictly front to back.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }

    /**
     * Maps a byte value to another byte; 255 and anything outside 0..254 fall through to the else
     * branch.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 56; 1 -> 100; 2 -> 8; 3 -> 195; 4 -> 141; 5 -> 211; 6 -> 99; 7 -> 67
      8 -> 183; 9 -> 210; 10 -> 136; 11 -> 175; 12 -> 232; 13 -> 218; 14 -> 178; 15 -> 105
      16 -> 243; 17 -> 133; 18 -> 244; 19 -> 225; 20 -> 74; 21 -> 156; 22 -> 93; 23 -> 38
      24 -> 104; 25 -> 73; 26 -> 152; 27 -> 35; 28 -> 176; 29 -> 81; 30 -> 139; 31 -> 80
      32 -> 114; 33 -> 191; 34 -> 111; 35 -> 79; 36 -> 57; 37 -> 9; 38 -> 69; 39 -> 42
      40 -> 63; 41 -> 97; 42 -> 71; 43 -> 49; 44 -> 134; 45 -> 65; 46 -> 95; 47 -> 216
      48 -> 207; 49 -> 163; 50 -> 102; 51 -> 78; 52 -> 189; 53 -> 219; 54 -> 171; 55 -> 3
      56 -> 209; 57 -> 249; 58 -> 77; 59 -> 145; 60 -> 166; 61 -> 217; 62 -> 43; 63 -> 143
      64 -> 154; 65 -> 98; 66 -> 144; 67 -> 184; 68 -> 250; 69 -> 235; 70 -> 39; 71 -> 125
      72 -> 90; 73 -> 188; 74 -> 32; 75 -> 103; 76 -> 173; 77 -> 194; 78 -> 110; 79 -> 221
      80 -> 153; 81 -> 51; 82 -> 121; 83 -> 142; 84 -> 123; 85 -> 181; 86 -> 224; 87 -> 31
      88 -> 128; 89 -> 62; 90 -> 149; 91 -> 50; 92 -> 127; 93 -> 187; 94 -> 89; 95 -> 7
      96 -> 159; 97 -> 122; 98 -> 27; 99 -> 52; 100 -> 87; 101 -> 19; 102 -> 24; 103 -> 20
      104 -> 4; 105 -> 36; 106 -> 247; 107 -> 92; 108 -> 222; 109 -> 88; 110 -> 151; 111 -> 230
      112 -> 68; 113 -> 160; 114 -> 21; 115 -> 44; 116 -> 164; 117 -> 236; 118 -> 120; 119 -> 23
      120 -> 96; 121 -> 45; 122 -> 242; 123 -> 116; 124 -> 64; 125 -> 186; 126 -> 131; 127 -> 190
      128 -> 137; 129 -> 17; 130 -> 30; 131 -> 165; 132 -> 72; 133 -> 108; 134 -> 248; 135 -> 138
      136 -> 34; 137 -> 16; 138 -> 182; 139 -> 162; 140 -> 118; 141 -> 124; 142 -> 172; 143 -> 238
      144 -> 199; 145 -> 40; 146 -> 2; 147 -> 254; 148 -> 227; 149 -> 157; 150 -> 193; 151 -> 135
      152 -> 246; 153 -> 70; 154 -> 150; 155 -> 5; 156 -> 228; 157 -> 112; 158 -> 205; 159 -> 226
      160 -> 13; 161 -> 237; 162 -> 212; 163 -> 132; 164 -> 22; 165 -> 155; 166 -> 66; 167 -> 174
      168 -> 197; 169 -> 84; 170 -> 206; 171 -> 220; 172 -> 76; 173 -> 12; 174 -> 59; 175 -> 253
      176 -> 0; 177 -> 233; 178 -> 113; 179 -> 10; 180 -> 82; 181 -> 140; 182 -> 61; 183 -> 234
      184 -> 146; 185 -> 91; 186 -> 239; 187 -> 126; 188 -> 223; 189 -> 25; 190 -> 107; 191 -> 1
      192 -> 85; 193 -> 204; 194 -> 202; 195 -> 54; 196 -> 15; 197 -> 158; 198 -> 119; 199 -> 28
      200 -> 117; 201 -> 169; 202 -> 6; 203 -> 231; 204 -> 177; 205 -> 26; 206 -> 86; 207 -> 33
      208 -> 229; 209 -> 55; 210 -> 208; 211 -> 75; 212 -> 18; 213 -> 185; 214 -> 213; 215 -> 168
      216 -> 14; 217 -> 41; 218 -> 60; 219 -> 106; 220 -> 161; 221 -> 58; 222 -> 240; 223 -> 167
      224 -> 214; 225 -> 180; 226 -> 129; 227 -> 130; 228 -> 48; 229 -> 251; 230 -> 215; 231 -> 170
      232 -> 252; 233 -> 101; 234 -> 179; 235 -> 196; 236 -> 148; 237 -> 201; 238 -> 255; 239 -> 94
      240 -> 47; 241 -> 46; 242 -> 83; 243 -> 109; 244 -> 29; 245 -> 53; 246 -> 241; 247 -> 192
      248 -> 37; 249 -> 198; 250 -> 115; 251 -> 245; 252 -> 147; 253 -> 203; 254 -> 200
      else -> 11
    }
  }

  init {
    val connection = project.messageBus.connect()
    // Requires the local client's project session; the !! throws if there is none, so the tracker
    // can only be built once that session exists.
    val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    with(connection) {
      subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
        override fun toolWindowShown(toolWindow: ToolWindow) {
          // Windows shown while nobody follows get no banner here; the followers handler adds it
          // when followers appear.
          if (!hasFollowers()) return
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, projectSession)
          if (mode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      })
    }

    // Records whether banners were added in bulk, so further follower changes while followers
    // exist don't rescan, and removal runs once when the last follower leaves.
    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true
          with(ToolWindowManager.getInstance(project)) {
            for (id in toolWindowIds) {
              val toolWindow = getToolWindow(id) ?: continue
              val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, projectSession)
              if (mode.isUnsupported) {
                addNotification(toolWindow)
              }
            }
          }
        }
      }
      else if (isShown) {
        // Removes only this tracker's banner type from each window; other header components stay.
        isShown = false
        with(ToolWindowManager.getInstance(project)) {
          for (id in toolWindowIds) {
            val toolWindow = getToolWindow(id) ?: continue
            removeNotification(toolWindow)
          }
        }
      }
    }

    // Clears the dismissed flag on every created decorator, so closed banners can appear again in
    // a later session; existing banners are left in place.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      with(ToolWindowManager.getInstance(project)) {
        for (id in toolWindowIds) {
          val toolWindow = getToolWindow(id) ?: continue
          if (toolWindow.contentManagerIfCreated == null) continue // skip tool windows whose content isn't created yet
          val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue
          ClientProperty.remove(decorator, KEY)
        }
      }
    }
  }

  /**
   * True while the followers collection has at least one entry.
   */
  private fun hasFollowers(): Boolean {
    return !UserManager.getInstance(project).followers.isEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    // Content and decorator checks here match the ones in removeNotification and the
    // sessionEnabled handler.
    if (toolWindow.contentManagerIfCreated == null) return // skip tool windows whose content isn't created yet
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A banner the user closed is not brought back.
    if (ClientProperty.get(decorator, KEY) == true) return
    // Any existing header blocks the banner, including an earlier banner of its own, so repeated
    // calls add it only once.
    if (decorator.headerComponent != null) return
    val notification = MyNotification()
    // Text and tooltip come from two bundle keys decoded from different slots; only the index and
    // seed arguments differ between the two calls.
    notification.text = CodeWithMeBackendBundle.message(decryptString(-406317000 - -16404, 406317000 - 13189, 132779320247173L.toInt()))
    notification.toolTipText = CodeWithMeBackendBundle.message(decryptString(-406317000 - -16405, 406317000 - 11448, 132779320247173L.toInt()))
    notification.setCloseAction {
      // If the header has been replaced since, closing leaves it and the flag untouched.
      if (decorator.headerComponent !is MyNotification) return@setCloseAction
      // Marking the decorator stops the shown listener and the followers scan from re-adding the
      // banner.
      ClientProperty.put(decorator, KEY, true)
      decorator.headerComponent = null
    }
    decorator.headerComponent = notification
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return // skip tool windows whose content isn't created yet
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Another component in the header is never cleared here.
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  /**
   * A dedicated subclass lets the type checks tell this banner apart from other header components;
   * it uses the theme's warning background.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
