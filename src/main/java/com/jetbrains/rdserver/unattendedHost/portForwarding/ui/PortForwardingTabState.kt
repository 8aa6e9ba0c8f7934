/*
 * Holds the reactive state behind the port-forwarding tab: flags and properties the view binds to,
 * one list per kind of forwarded port, and a combined list. Ports are added or removed through the
 * per-kind lists, chosen by runtime type, and any change to those lists rebuilds
 * allForwardedPorts. The rebuild and removeForwardedPortAt use the same kind order, reverse,
 * direct, exposed, so a flat index maps back to one per-kind list. The companion holds an encoded
 * string table used for the error message on unsupported port types.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

data class PortForwardingTabState(
  var isSaving: Boolean = false,
  val hasPorts: Property<Boolean> = Property(false),
  val selectedPort: Property<ForwardedPortUiData?> = Property(null),
  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),
  val isRemote: Property<Boolean> = Property(false),
  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),
  var hasNoInputErrors: Property<Boolean> = Property(true),
) {
  /**
   * Must stay above the init block, since Kotlin runs initializers and init blocks in source order
   * and the loop would otherwise see this uninitialized; its order also fixes the flat index
   * order.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>>
   = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

  init {
    for (list in allListsForForwardedPorts) {
      // Lifetime.Eternal keeps these subscriptions as long as the lists live, including for
      // instances from copy(), which reruns this block on the same list objects.
      list.advise(Lifetime.Eternal) { updateAllForwardedPortsList() }
    }
  }

  /**
   * Treats the three lists as one concatenated list and removes from the one the index falls into.
   * With sizes 2, 3 and 1, index 4 becomes 2 in the direct list; index 6 runs past all three and
   * returns null. The index must be non-negative, as a negative one goes straight to removeAt.
   */
  fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
    var indexToUse = index
    for (list in allListsForForwardedPorts) {
      if (indexToUse < list.size) {
        return list.removeAt(indexToUse)
      }
      indexToUse -= list.size
    }
    return null
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    val targetList = findTargetForwardedPortsList(portData)
    targetList.add(portData)
  }

  /**
   * Adds one at a time, so the combined list is rebuilt once per element; an empty input changes
   * nothing.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    portsData.forEach {
      addForwardedPort(it)
    }
  }

  /**
   * Removes the first element equal to portData from its kind's list; if none matches, that list
   * is left as it was.
   */
  fun removeForwardedPort(portData: ForwardedPortUiData) {
    val targetList = findTargetForwardedPortsList(portData)
    targetList.remove(portData)
  }

  /**
   * Checks reverse, then exposed, then direct; any other subclass makes error() throw
   * IllegalStateException whose message ends in the class's simple name.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    return when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> error(decryptString(-1965656790 - 25419, -1965656790 - 14347, 47590566926481L.toInt()) + portUiData::class.java.simpleName)
    }
  }

  /**
   * Rebuilds rather than patches, so after any single change the combined list holds all three
   * lists in order; its listeners see a clear followed by the adds.
   */
  private fun updateAllForwardedPortsList() {
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Builds the string table from two encoded segments of length-prefixed chunks.
    init {
      // The table has 34 slots; count advances once per chunk across both segments.
      val strings = arrayOfNulls<String>(34)
      var count = 0
      var data = "\u007f>\u0019?J]m\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f\u0001\u007f o\u008c\u008f\u00a4\u00f1\u00fa\u00f62\u0088\u00fb1\u00e3\u00c1\u00b3\u00c5\u00bc\u00c2\u0086\u00a9!\u001d\u0006,\u0099\u0010\u0085\u00bc\u00d1\u00df\u0085\u00cd%"
      var dataLength = data.length
      var chunkLength = 8
      // Starting at -1 lets the pos++ at the loop top land on index 0 for the first chunk, whose
      // length comes from chunkLength rather than a prefix character.
      var pos = -1
      var xorBase = 31
      var lastSegment = false
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        for (j in chars.indices) {
          // Masks cycle by position modulo 7, so one character value decodes differently at
          // different offsets in a chunk.
          val mask = when (j % 7) {
            0 -> 96
            1 -> 33
            2 -> 6
            3 -> 32
            4 -> 85
            5 -> 66
            else -> 114
          }
          chars[j] = (chars[j].code xor (xorBase xor mask)).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunkLength
        // Here pos points at the next length prefix; the pos++ at the loop top then skips it
        // before the next substring.
        if (pos < dataLength) {
          chunkLength = data[pos].code
          continue
        }
        if (lastSegment) {
          break
        }
        // When the first segment is exhausted, the second starts with its own first-chunk length
        // and xorBase; lastSegment makes the next exhaustion end the loop.
        data = "O\u000e)\u000fzm]O\u000e)\u000fzm]O\u000e)\u000fz"
        dataLength = data.length
        chunkLength = 19
        pos = -1
        xorBase = 47
        lastSegment = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(34)
    }

    // Decodes a table entry on first use and caches the result.
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Masking to 16 bits keeps the slot non-negative; it must still fall within the 34 slots or
      // the array access throws.
      val slot = (index xor key xor 0x943) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the entry's first character picks a shift from this 256-way table; byte
        // 255 falls to else.
        val shift = when (chars[0].code and 0xff) {
          0 -> 98
          1 -> 0
          2 -> 111
          3 -> 79
          4 -> 197
          5 -> 154
          6 -> 190
          7 -> 110
          8 -> 200
          9 -> 193
          10 -> 129
          11 -> 114
          12 -> 126
          13 -> 21
          14 -> 107
          15 -> 155
          16 -> 73
          17 -> 219
          18 -> 64
          19 -> 224
          20 -> 34
          21 -> 124
          22 -> 67
          23 -> 30
          24 -> 186
          25 -> 86
          26 -> 161
          27 -> 63
          28 -> 29
          29 -> 76
          30 -> 232
          31 -> 108
          32 -> 251
          33 -> 134
          34 -> 223
          35 -> 137
          36 -> 198
          37 -> 228
          38 -> 203
          39 -> 16
          40 -> 221
          41 -> 33
          42 -> 88
          43 -> 247
          44 -> 23
          45 -> 26
          46 -> 218
          47 -> 15
          48 -> 142
          49 -> 119
          50 -> 51
          51 -> 57
          52 -> 40
          53 -> 37
          54 -> 42
          55 -> 44
          56 -> 54
          57 -> 233
          58 -> 152
          59 -> 249
          60 -> 118
          61 -> 202
          62 -> 153
          63 -> 245
          64 -> 212
          65 -> 183
          66 -> 68
          67 -> 55
          68 -> 214
          69 -> 39
          70 -> 25
          71 -> 56
          72 -> 93
          73 -> 11
          74 -> 106
          75 -> 2
          76 -> 66
          77 -> 99
          78 -> 246
          79 -> 188
          80 -> 4
          81 -> 222
          82 -> 36
          83 -> 121
          84 -> 78
          85 -> 72
          86 -> 1
          87 -> 240
          88 -> 41
          89 -> 3
          90 -> 92
          91 -> 162
          92 -> 77
          93 -> 95
          94 -> 163
          95 -> 18
          96 -> 94
          97 -> 241
          98 -> 225
          99 -> 50
          100 -> 82
          101 -> 65
          102 -> 32
          103 -> 130
          104 -> 235
          105 -> 109
          106 -> 122
          107 -> 103
          108 -> 84
          109 -> 125
          110 -> 70
          111 -> 156
          112 -> 217
          113 -> 38
          114 -> 207
          115 -> 167
          116 -> 140
          117 -> 174
          118 -> 74
          119 -> 143
          120 -> 52
          121 -> 210
          122 -> 90
          123 -> 136
          124 -> 187
          125 -> 204
          126 -> 120
          127 -> 101
          128 -> 14
          129 -> 12
          130 -> 27
          131 -> 53
          132 -> 178
          133 -> 62
          134 -> 206
          135 -> 160
          136 -> 194
          137 -> 172
          138 -> 164
          139 -> 71
          140 -> 234
          141 -> 227
          142 -> 165
          143 -> 159
          144 -> 201
          145 -> 115
          146 -> 220
          147 -> 205
          148 -> 24
          149 -> 139
          150 -> 226
          151 -> 58
          152 -> 189
          153 -> 20
          154 -> 22
          155 -> 185
          156 -> 97
          157 -> 191
          158 -> 6
          159 -> 138
          160 -> 175
          161 -> 158
          162 -> 10
          163 -> 145
          164 -> 144
          165 -> 237
          166 -> 19
          167 -> 216
          168 -> 248
          169 -> 173
          170 -> 46
          171 -> 113
          172 -> 47
          173 -> 242
          174 -> 102
          175 -> 61
          176 -> 85
          177 -> 75
          178 -> 231
          179 -> 17
          180 -> 8
          181 -> 166
          182 -> 184
          183 -> 60
          184 -> 192
          185 -> 213
          186 -> 116
          187 -> 250
          188 -> 149
          189 -> 96
          190 -> 182
          191 -> 69
          192 -> 181
          193 -> 253
          194 -> 168
          195 -> 28
          196 -> 59
          197 -> 148
          198 -> 7
          199 -> 104
          200 -> 43
          201 -> 89
          202 -> 252
          203 -> 239
          204 -> 169
          205 -> 238
          206 -> 45
          207 -> 151
          208 -> 208
          209 -> 105
          210 -> 83
          211 -> 91
          212 -> 170
          213 -> 230
          214 -> 255
          215 -> 180
          216 -> 211
          217 -> 100
          218 -> 131
          219 -> 48
          220 -> 146
          221 -> 254
          222 -> 127
          223 -> 5
          224 -> 135
          225 -> 112
          226 -> 196
          227 -> 236
          228 -> 244
          229 -> 123
          230 -> 176
          231 -> 177
          232 -> 147
          233 -> 9
          234 -> 141
          235 -> 80
          236 -> 132
          237 -> 150
          238 -> 209
          239 -> 179
          240 -> 128
          241 -> 31
          242 -> 215
          243 -> 87
          244 -> 199
          245 -> 133
          246 -> 35
          247 -> 117
          248 -> 229
          249 -> 243
          250 -> 195
          251 -> 157
          252 -> 171
          253 -> 81
          254 -> 49
          else -> 13
        }
        // The low byte of seed xor key seeds the even-position key and the next byte the odd one,
        // each reduced by shift and wrapped into 0..255: a low byte of 10 with shift 40 gives -30,
        // which becomes 226.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
            // each character depends on earlier ones of the same parity; a key of 1 rotates to 32
            // before the XOR.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Later calls for this slot return the cached instance, so seed and key matter only on the
        // first call.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
