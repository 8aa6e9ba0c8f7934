/*
 * Keeps a port-forwarding tab's state in step with per-client port events. Each callback first
 * drops ports that ForwardedPortUtil.isNonUserTcpPort reports. It then finds the matching
 * ForwardedPortUiData through findForwardedPortUiDataForPort, which picks one of the state's three
 * lists by the port's configuration kind and matches entries by target port number. Additions
 * build UI data through ForwardPortUiDataFactory, tied to the constructor's lifetime; removals and
 * property changes act only on a found entry and return quietly otherwise. Log messages are held
 * packed in the companion and decoded lazily on first use.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.thisLogger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to every UI data object created in portAdded; state is shared with the
 * tab and is changed directly from these callbacks.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState
) : PerClientPortListener {
  /**
   * While state.isSaving is true, adds are skipped, and an add for a target port that already has
   * an entry in the matching list is also skipped, so repeated events leave a single row.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    if (state.isSaving) return

    val existing = findForwardedPortUiDataForPort(port)
    if (existing != null) return

    val uiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(uiData)
  }

  /**
   * If no entry matches, a stored message is logged and state is left unchanged.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    val stringKey = 57321766107930L
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port)

    if (uiData == null) {
      logger.info(decryptString(-1132575870 - 10685, 1132575870 + 10294, stringKey.toInt()))
      return
    }

    state.removeForwardedPort(uiData)
  }

  override fun nameChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldName: String?,
    newName: String?
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port) ?: return
    // A null new name is stored as an empty string, so the property always holds a non-null value;
    // descriptionChanged does the same.
    uiData.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port) ?: return
    uiData.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // A null new icon keeps the current status icon rather than clearing it.
    if (newIcon == null) return
    val uiData = findForwardedPortUiDataForPort(port) ?: return
    uiData.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port) ?: return
    // Unlike name and description, a null tooltip is passed through as null.
    uiData.tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    val stringKey = 80706593488533L
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port)

    if (uiData == null) {
      logger.info(decryptString(136968150 + 25717, 136968150 + 10785, stringKey.toInt()))
      return
    }

    // The entry is marked read-only and its tooltip is set to the reason, null included, replacing
    // any earlier tooltip.
    uiData.isReadOnlyProperty.set(true)
    uiData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL replaces whatever the local port value property held before.
    uiData.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val uiData = findForwardedPortUiDataForPort(port) ?: return
    uiData.updateStateDependentData(newState)
  }

  /**
   * The per-client reversed check runs before the exposed check, so a configuration meeting both
   * is searched only among reverse ports. An entry matches if its stored forwarded port has the
   * same targetPortNumber or if its remote port text parses to that number: "8080" matches target
   * 8080, while "" or "abc" parse to null and can match only through the first test. The first
   * match in list order is returned and the result, found or null, is logged.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val stringKey = 42545132915137L
    val list = when {
      isPerClientReversedForwardedPort(port.configuration) -> state.reverseForwardPorts
      isExposedPort(port.configuration) -> state.exposedPorts
      else -> state.directForwardPorts
    }

    return list.find { ui ->
      val innerPort = ui.forwardedPortProperty.value

      // Entries with no forwarded port yet can still match through their remote port text.
      val isSame = if (innerPort == null) {
        false
      }
      else {
        innerPort.targetPortNumber == port.targetPortNumber
      }

      isSame || ui.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }.also {
      logger.info(
        decryptString(813158280 - 25718, -813158280 - -22666, stringKey.toInt()) +
        it?.name +
        decryptString(813158280 - 25717, 813158280 - 43903, stringKey.toInt()) +
        it?.forwardedPortProperty?.value
      )
    }
  }

  companion object {
    /**
     * Filled once at companion initialisation; decryptedStrings has the same 13 slots and caches
     * decoded messages.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(13)

    // Per-string offset, selected by the low byte of the first encoded character.
    private val DECRYPTION_OFFSETS = intArrayOf(
      26, 67, 4, 201, 255, 144, 112, 61, 232, 165, 40, 89, 164, 248, 199, 239,
      19, 132, 226, 24, 34, 50, 249, 171, 122, 170, 90, 253, 190, 3, 101, 2,
      77, 194, 207, 108, 36, 216, 136, 134, 33, 116, 31, 39, 16, 92, 128, 175,
      42, 166, 65, 64, 185, 53, 7, 178, 60, 111, 168, 88, 58, 227, 30, 117,
      148, 251, 23, 212, 63, 152, 149, 47, 238, 70, 172, 142, 86, 84, 29, 137,
      59, 160, 243, 126, 110, 151, 138, 143, 188, 157, 85, 125, 244, 219, 96, 32,
      121, 44, 76, 131, 158, 105, 15, 68, 9, 57, 169, 162, 10, 237, 234, 161,
      8, 193, 210, 230, 106, 129, 254, 120, 103, 139, 140, 241, 18, 154, 38, 98,
      133, 35, 215, 80, 95, 79, 213, 192, 250, 91, 247, 200, 208, 27, 51, 153,
      41, 231, 225, 81, 17, 56, 55, 49, 214, 145, 240, 1, 252, 113, 156, 87,
      205, 176, 220, 37, 104, 46, 25, 159, 114, 245, 45, 6, 130, 74, 71, 206,
      174, 48, 187, 107, 66, 115, 177, 97, 189, 196, 73, 13, 163, 222, 191, 72,
      224, 11, 228, 179, 109, 218, 22, 93, 223, 186, 54, 102, 195, 124, 78, 28,
      118, 75, 20, 135, 221, 147, 233, 180, 62, 167, 127, 43, 217, 197, 83, 99,
      203, 0, 181, 229, 235, 209, 173, 204, 94, 123, 14, 21, 211, 146, 12, 242,
      100, 150, 82, 155, 69, 236, 184, 5, 141, 198, 182, 202, 246, 52, 119, 183
    )

    /**
     * One logger is shared by every instance's callbacks.
     */
    private val logger = thisLogger()

    // Splits the packed data into length-prefixed chunks and removes the XOR mask from each of them.
    private fun unpackStrings(): Array<String?> {
      // The packed parts together must yield at most 13 chunks, or the store into result fails.
      val result = arrayOfNulls<String>(13)
      val masks = intArrayOf(108, 65, 38, 43, 3, 27, 126)
      val packed = arrayOf("Nc\u0004\u0009!9\u005cN\u0001N\u0001N\u0001N\u0001N\u0001N(T\u0009\u00e0\u0093\u00d0\u00b5f\u009a\u00b8\u00b2\u00a8\u00d3ZfYo9d9\u0017\u00d1\u00c0\u000awl\u0003\u000a]\u0093\u0002\u00ee\u0083\u00ca\u008f\u00fdq\u00cf\u00a8\u0090B!Z\u00b6=\u00f6\u00bd\u0087\u00924\u00da\u00cc\u00d8\u00d6\u00d9ct\u00cfOjT\u00c7\u00b7\u0087sN@\u00eb\u00c7hN\u00e1A\u00c5\u00a5\u0001N\u0001N\u000e\u00c4E\u00ae!\u00cb\u00bf\u00bc\u00f3\u00a0\u00b74\u00cb\u00b2\u00db\u0014\u00c3\u00d7\u00feG\u00dc\u00aa\u00a8\u00e4\u0008\u000c\u008f\u0009\u00b0\u00d5\u0096\u00caT0\u00dd\u0002", "Gj\u000d\u0000(0UGj\u000d\u0000(0")
      val firstChunkLengths = intArrayOf(8, 13)
      val keys = intArrayOf(34, 43)
      var count = 0
      for (part in packed.indices) {
        val data = packed[part]
        // The first chunk's length comes from firstChunkLengths; after each chunk, the next
        // character's code gives the following chunk's length, and the offset++ at the top of the
        // loop steps past that length character. For the second part, offset goes from -1 to 0,
        // chars 0 to 12 are taken, offset becomes 13, which equals the string's length, so the
        // loop ends after one chunk.
        var chunkLength = firstChunkLengths[part]
        var offset = -1
        while (true) {
          offset++
          val chars = data.substring(offset, offset + chunkLength).toCharArray()
          var index = 0
          do {
            // The mask cycles every 7 characters by position within the chunk (index 9 uses
            // masks[2]) and is combined with the part's key.
            chars[index] = (chars[index].code xor (keys[part] xor masks[index % 7])).toChar()
            index++
          } while (index < chars.size)
          result[count++] = String(chars).intern()
          offset += chunkLength
          if (offset >= data.length) break
          chunkLength = data[offset].code
        }
      }
      return result
    }

    // Decodes a stored message on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of index, key and a constant XORed together; it must fall in
      // 0..12, or the array access throws.
      val slot = (index xor key xor 0xffffa2d9.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character picks an offset from the table. Both starting
        // keys are bytes of seed xor key minus that offset, wrapped into 0..255: a low byte of 10
        // with offset 26 gives -16, which becomes 240.
        val offset = DECRYPTION_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions keep separate running keys. After each character, its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so each output
        // depends on all earlier characters of the same parity.
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Once cached, later calls for the same slot return this string whatever seed they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
