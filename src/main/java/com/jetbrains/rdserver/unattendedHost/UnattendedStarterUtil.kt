/*
 * Starts an IDE host in unattended remote-development mode. premain runs first: it decides whether
 * to override the new UI for one session and switches the manager into unattended mode. start then
 * applies initial configuration, parses the listen host and port, records restart arguments and
 * initialises the unattended mode manager inside a telemetry span. The two steps share
 * needsToStoreNewUiInStart, so premain must run before start. Every literal text, from log
 * messages to option names and reflective call arguments, comes from decodeString, which unmasks
 * entries that unpackStrings produces once and caches each decoded entry.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlin.io.path.exists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {
  /**
   * Filled once when the object is initialised, in the order unpackStrings produces the entries;
   * decodedStrings uses the same indexes.
   */
  private val encodedStrings: Array<String?> = unpackStrings()

  /**
   * A null slot means the entry at that index has not been decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(32)

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Set by premain when the chosen UI differs from the current one; start reads it later.
   */
  private var needsToStoreNewUiInStart = false

  /**
   * Must run before start, because start reads the flag set here.
   */
  internal fun premain() {
    val key = 54947247053554L
    val arguments = ReflectionHelper.packArguments(decodeString(1730386140 + 32082, 1730386140 + 30631, key.toInt()))
    val method = ReflectionHelper.resolveMethod(6346953203711729210L, key)
    val value = try {
      // The resolved method is called statically (null receiver) with the packed argument, and its
      // result is taken as an optional string.
      method.invoke(null, *arguments) as String?
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the called method instead of the reflection wrapper,
      // so callers see the real failure.
      throw e.targetException
    }
    // A non-null result is an explicit choice and is only logged; a null result falls through to
    // the config-directory check.
    var overrideNewUi = UnattendedModeManagerImpl.toBooleanWithNumerics(value)
    if (overrideNewUi != null) {
      logger.info(decodeString(1730386140 + 32083, -1730386140 - 30550, key.toInt()) + overrideNewUi +
                  decodeString(1730386140 + 32080, 1730386140 + 54901, key.toInt()))
    }
    else if (!PathManager.getConfigDir().resolve(decodeString(1730386140 + 32081, 1730386140 + 38057, key.toInt())).exists()) {
      // Reached only when no explicit choice was given and the checked path under the config
      // directory is missing; the new UI is then forced on.
      logger.info(decodeString(1730386140 + 32079, 1730386140 + 26520, key.toInt()))
      overrideNewUi = true
    }
    // Only a choice that differs from the current UI state triggers the one-session override; a
    // choice of true while the new UI is already on changes nothing and leaves the flag false.
    if (overrideNewUi != null && overrideNewUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(overrideNewUi)
      needsToStoreNewUiInStart = true
    }

    // Runs on every path above, including when no override applied.
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  /**
   * Logs a fixed message, then makes up to three static reflective calls in a fixed order, each
   * with two decoded arguments.
   */
  private fun setupInitialConfiguration() {
    val key = 67703534406016L
    logger.info(decodeString(1964870370 + 31352, 1964870370 + 54792, key.toInt()))
    // The first call happens only when all projects should be trusted; the two after it always
    // run.
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val arguments = ReflectionHelper.packArguments(decodeString(1964870370 + 31353, -1964870370 - 52545, key.toInt()),
                                                     decodeString(1964870370 + 31346, -1964870370 - 51605, key.toInt()))
      val method = ReflectionHelper.resolveMethod(5529196805700589316L, key)
      try {
        method.invoke(null, *arguments)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    val arguments = ReflectionHelper.packArguments(decodeString(1964870370 + 31347, 1964870370 + 62557, key.toInt()),
                                                   decodeString(1964870370 + 31348, 1964870370 + 50312, key.toInt()))
    // Each call resolves the method again from the same id and key, and each unwraps
    // InvocationTargetException the same way.
    val method = ReflectionHelper.resolveMethod(5529196805700589316L, key)
    try {
      method.invoke(null, *arguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val moreArguments = ReflectionHelper.packArguments(decodeString(1964870370 + 31349, 1964870370 + 41980, key.toInt()),
                                                       decodeString(1964870370 + 31342, 1964870370 + 47776, key.toInt()))
    val nextMethod = ReflectionHelper.resolveMethod(5529196805700589316L, key)
    try {
      nextMethod.invoke(null, *moreArguments)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Returns the arguments that remain once the common remote-development options are parsed off.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    // With stopAtNonOption set to true, parsing stops at the first token the options do not
    // recognise, and that token and every one after it come back in order; a recognised option
    // with its value followed by foo and --bar returns [foo, --bar].
    return parser.parse(options, args.toTypedArray(), true).args
  }


  /**
   * The order is: headless icon activation, initial configuration, install-path check, a switch to
   * the UI thread when premain asked for one, then argument parsing and manager initialisation.
   */
  internal suspend fun start(defaultPort: PortSpec, args: List<String>, overrideOptionSet: Options? = null) {
    val key = 110516093698817L
    // In a headless environment the icon manager is activated explicitly before configuration
    // runs.
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }
    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()
    if (needsToStoreNewUiInStart) {
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      }
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // Unknown tokens are tolerated only with the common option set; with a caller-supplied set,
    // stopAtNonOption is false and Commons CLI throws on an unrecognised option.
    val parsedArgs = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)

    // The 'p' value must be a decimal integer, or toInt throws NumberFormatException; when 'p' is
    // absent, the caller's defaultPort is used. For example, p given as 5990 becomes
    // FixedPort(5990).
    val port: PortSpec = parsedArgs.getOptionValue('p')?.toInt()?.let(::FixedPort) ?: defaultPort
    // InetAddress.getByName accepts a literal address or a host name and throws
    // UnknownHostException if it cannot resolve it; host is null when 'l' is absent.
    val host = parsedArgs.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Restart arguments begin with one fixed token, then gain a flag and value pair for each of
    // 'l' and 'p' that was given, l before p; with both present the list holds five entries.
    val marshalledArgs = mutableListOf(decodeString(-2004715650 - 59313, 2004715650 + 58501, key.toInt()))
    parsedArgs.getOptionValue('l')?.let { value ->
      marshalledArgs.addAll(listOf(decodeString(-2004715650 - 59314, 2004715650 + 33384, key.toInt()), value))
    }
    parsedArgs.getOptionValue('p')?.let { value ->
      marshalledArgs.addAll(listOf(decodeString(-2004715650 - 59311, 2004715650 + 46292, key.toInt()), value))
    }
    // Handed to Restarter so that a restart can reuse the same arguments.
    Restarter.setMainAppArgs(marshalledArgs)

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decodeString(-2004715650 - 59312, 2004715650 + 45564, key.toInt()))
      .startSpan()
    try {
      // The span is current only while the manager initialises and the link is reported.
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(host, port)
        // The !! throws NullPointerException if no link exists after initialisation; like any
        // other non-cancellation error, that marks the span as failed.
        val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
        // The link goes to standard output as well as the log, so whoever launched the process can
        // read it.
        println(decodeString(-2004715650 - 59315, 2004715650 + 54910, key.toInt()) + link)
        logger.info(decodeString(-2004715650 - 59316, -2004715650 - 54373, key.toInt()) + link)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as failed.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      // Ends the span on success, cancellation and failure alike.
      span.end()
    }
  }

  /**
   * Builds the option set shared by stripRemoteDevArguments and by start when no override is
   * given. It holds two options, each with an empty short name, a long name, a description and one
   * argument. Each call returns a new Options instance.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 23863513016224L
    return Options().apply {
      addOption(Option.builder("")
                  .longOpt(decodeString(674748360 - 44131, -674748360 + 53237, key.toInt()))
                  .desc(decodeString(674748360 - 44130, 674748360 - 34312, key.toInt())).hasArg()
                  .argName(decodeString(674748360 - 44129, 674748360 - 29466, key.toInt())).build())
      addOption(Option.builder("")
                  .longOpt(decodeString(674748360 - 44136, 674748360 - 38098, key.toInt()))
                  .desc(decodeString(674748360 - 44135, 674748360 - 29325, key.toInt())).hasArg()
                  .argName(decodeString(674748360 - 44134, -674748360 + 48048, key.toInt())).build())
    }
  }

  // Splits the packed blocks into their chunks and unmasks every chunk character by character
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(32)
    var count = 0
    // Each triple holds packed text, the length of its first chunk and a mask; entries are
    // numbered consecutively across triples, so the second triple's chunks follow the first's.
    for ((packed, firstLength, mask) in listOf(Triple("\u00ba\u00be\u0081\u00ad#\u00c1\u00c4\u00ecR}\u0000\u0005o\u0082bo\u00b4\u00ceh\u00ae\u00c9\u001e\u001e/\u0089\u0018\u009d9/c\u0003\u00ea\u008b-*\u00ad\u009a\u00cd_G)\u00b1\u0011\u00bb\u0085\u001am\u00ed\u00ea\u000b\u00117\u00d9\u00c1N\u00b0jn\u00a7\u00d7\u00fc9\u00f4\u00a2\u0010Y|m\u000f5\u001f<y@\u00ad\u0081_\u00a8\u00a4h\u001b\u0083\u00d1\u0012\u000118y\u00b2\u00e4\u000a\u00f3\u00c1b\u009d\u00a9T\u00d3\u00c1u\u00c6\u001a\u00e5\u00d6\u00ab\u00b8\u00ba\u00b6\u0004x&\u00f5\u008a..c%\u00bf\u0086\u0015\u00e6\u00da:\u0012\u008c\u00aeo\u00d7\u0015\u00eeq\u00b8\u00d4Y\u0018N\u00f2pkd\u00ae\u00e0\u00ab\u0024\u0093\u00d2SJ\u00d36m<_\u00bf\u00bd\u00d7\u0010Q>\u0086\u00e1P\u00c1\u00cc\u0097\u00c8\u0093\u00f7\u0094\u00b5\u009dH\u00074u\u0091\u00cc\u00fd8\u00ec\u0022\u0011\u008f\u00f4\u008b\u008d\u0005\u0011t\u00e8nWg\u0085\u00ce?\u00e6\u0005\u00e8\u0005\u00b9;}\u00f0D\u0092m(\u0000mZ&\u00a2S\u00c3\u0004\u00ff\u00e6\u001c(\u00193\u0087\u00b0\u008a\u0005%\u0000p\u00ca\u00ee\u0013w\u000d\u00cc.\u00a6 \u00fa\u005c\u00a6\u0013@\u00ec\u00ee\u0007\u0005\u00e4\u00a96\u00a6h\u0010\u00146\u00cf\u00ady\u00daz\u00c6\u0089l\u00b5\u00b5\u00f8\u0011\u00c6-\u0005cX\u00c6\u0098v\u00011\u00011\u00011\u000a\u00b2\u00fbkt\u00f3\u0082\u00f8\u008f!k\u0003U\u000d\u0022\u0003\u0017\u0098v\u0012O\u00f8\u00a8e.\u00d3o\u00d4\u00d8i\u0022\u00aai\u00ed\u00d06\u00f6\u008c\u00011\u00011\u000bp\u00ce\u0008\u0098O7\u0090\u00101\u00f7\u00ad\u001f\u00fd\u00a6\u00b9\u0095y\u0096V\u0024\u00e9k\u00f0\u000c-\u0017\u0095\u00a4d\u00ee\u009f\u00a9S\u00e1\u00a0\u00dcP4\u00aa\u0016\u00cb\u001c\u00fc\u00011\u0001\u00e7\u0014\u0015X\u00c3<\u00df#u \u00cb#\u000e\u00a0g\u00b2\u00a5\u0022L\u0000o\u00a1\u0007Dj\u00cdz\u001e\u00ebM\u00014\u0011\u00c8x]T\u009d\u00ef\u00cc^{\u00eaPG\u0099H\u00a3\u00c9R\u0004~\u0013\u00af9", 25, 80), Triple("0\u0006KL", 4, 81))) {
      var position = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // A character's key is mask xor chunkMask(i % 7), and i restarts at every chunk. With
          // mask 80, the first character of a chunk is xored with 80 xor 97 = 49, and the eighth
          // uses that key again.
          chars[i] = (chars[i].code xor (mask xor chunkMask(i % 7))).toChar()
        }
        // count is never reset and the array has 32 slots, so all triples together must yield at
        // most 32 chunks.
        strings[count++] = String(chars).intern()
        position += length
        // Stops once the last chunk is consumed; otherwise the next character is read as the
        // length of the following chunk.
        if (position >= packed.length) break
        // every following chunk is prefixed by its length
        length = packed[position].code
        position++
      }
    }
    return strings
  }

  /**
   * A seven-step key cycle: positions 0 to 5 have their own values and 6 falls to the else branch.
   * Callers pass i % 7, so no other input occurs.
   */
  private fun chunkMask(position: Int): Int = when (position) {
    0 -> 97
    1 -> 87
    2 -> 26
    3 -> 29
    4 -> 51
    5 -> 18
    else -> 8
  }

  // Decodes the stored string selected by id and salt once and caches the result
  private fun decodeString(id: Int, seed: Int, salt: Int): String {
    // id and salt together pick the slot: both are xored with a fixed constant and cut to 16 bits,
    // and the result must fall in 0..31, the size of both string arrays.
    val index = (id xor salt xor 0x4cdc) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The first stored character, cut to 8 bits, selects an offset from decodeOffset, and both
      // starting masks subtract it.
      val offset = decodeOffset(chars[0].code and 0xff)
      // seed xor salt supplies two starting masks: bits 0-7 for even positions and bits 8-15 for
      // odd positions.
      val mixed = seed xor salt
      var evenMask = (mixed and 0xff) - offset
      // Wraps a negative difference into 0..255; a low byte of 10 with offset 172 gives -162,
      // which becomes 94.
      if (evenMask < 0) {
        evenMask += 256
      }
      var oddMask = ((mixed and 0xffff) ushr 8) - offset
      if (oddMask < 0) {
        oddMask += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenMask).toChar()
          // After each character the mask is rotated right by 3 within 8 bits and xored with the
          // just-decoded character, so each result depends on every earlier character of the same
          // parity; for example, mask 0x81 rotates to 0x30 before the xor.
          evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddMask).toChar()
          oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return this instance without
      // decoding again.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * Callers mask the input to 0..255, so only the value 255 reaches the else branch and yields 27.
   */
  private fun decodeOffset(value: Int): Int = when (value) {
    0 -> 172; 1 -> 168; 2 -> 72; 3 -> 86; 4 -> 6; 5 -> 225; 6 -> 125; 7 -> 163
    8 -> 51; 9 -> 186; 10 -> 210; 11 -> 200; 12 -> 165; 13 -> 50; 14 -> 87; 15 -> 145
    16 -> 240; 17 -> 60; 18 -> 0; 19 -> 13; 20 -> 113; 21 -> 28; 22 -> 248; 23 -> 105
    24 -> 189; 25 -> 54; 26 -> 184; 27 -> 58; 28 -> 108; 29 -> 36; 30 -> 31; 31 -> 124
    32 -> 8; 33 -> 144; 34 -> 204; 35 -> 131; 36 -> 251; 37 -> 18; 38 -> 76; 39 -> 252
    40 -> 26; 41 -> 227; 42 -> 52; 43 -> 12; 44 -> 173; 45 -> 137; 46 -> 193; 47 -> 134
    48 -> 106; 49 -> 22; 50 -> 103; 51 -> 247; 52 -> 132; 53 -> 218; 54 -> 147; 55 -> 71
    56 -> 175; 57 -> 183; 58 -> 42; 59 -> 68; 60 -> 99; 61 -> 7; 62 -> 78; 63 -> 112
    64 -> 34; 65 -> 246; 66 -> 130; 67 -> 133; 68 -> 56; 69 -> 187; 70 -> 111; 71 -> 25
    72 -> 128; 73 -> 93; 74 -> 170; 75 -> 215; 76 -> 148; 77 -> 3; 78 -> 178; 79 -> 9
    80 -> 117; 81 -> 223; 82 -> 206; 83 -> 95; 84 -> 47; 85 -> 171; 86 -> 74; 87 -> 212
    88 -> 59; 89 -> 192; 90 -> 235; 91 -> 153; 92 -> 166; 93 -> 37; 94 -> 64; 95 -> 39
    96 -> 221; 97 -> 65; 98 -> 96; 99 -> 219; 100 -> 162; 101 -> 139; 102 -> 214; 103 -> 169
    104 -> 62; 105 -> 110; 106 -> 20; 107 -> 120; 108 -> 177; 109 -> 48; 110 -> 157; 111 -> 67
    112 -> 30; 113 -> 255; 114 -> 45; 115 -> 142; 116 -> 84; 117 -> 250; 118 -> 33; 119 -> 233
    120 -> 150; 121 -> 234; 122 -> 70; 123 -> 216; 124 -> 16; 125 -> 205; 126 -> 104; 127 -> 92
    128 -> 75; 129 -> 149; 130 -> 231; 131 -> 21; 132 -> 35; 133 -> 11; 134 -> 43; 135 -> 164
    136 -> 88; 137 -> 182; 138 -> 135; 139 -> 115; 140 -> 167; 141 -> 245; 142 -> 203; 143 -> 222
    144 -> 81; 145 -> 152; 146 -> 46; 147 -> 1; 148 -> 97; 149 -> 253; 150 -> 202; 151 -> 188
    152 -> 243; 153 -> 24; 154 -> 4; 155 -> 136; 156 -> 174; 157 -> 57; 158 -> 126; 159 -> 254
    160 -> 237; 161 -> 38; 162 -> 121; 163 -> 226; 164 -> 122; 165 -> 119; 166 -> 180; 167 -> 123
    168 -> 32; 169 -> 29; 170 -> 14; 171 -> 239; 172 -> 90; 173 -> 116; 174 -> 118; 175 -> 73
    176 -> 158; 177 -> 114; 178 -> 228; 179 -> 19; 180 -> 224; 181 -> 190; 182 -> 238; 183 -> 191
    184 -> 77; 185 -> 201; 186 -> 109; 187 -> 102; 188 -> 127; 189 -> 89; 190 -> 138; 191 -> 232
    192 -> 82; 193 -> 195; 194 -> 197; 195 -> 198; 196 -> 101; 197 -> 23; 198 -> 143; 199 -> 53
    200 -> 179; 201 -> 41; 202 -> 151; 203 -> 15; 204 -> 146; 205 -> 107; 206 -> 79; 207 -> 61
    208 -> 230; 209 -> 100; 210 -> 208; 211 -> 40; 212 -> 194; 213 -> 55; 214 -> 211; 215 -> 10
    216 -> 91; 217 -> 244; 218 -> 66; 219 -> 207; 220 -> 2; 221 -> 220; 222 -> 154; 223 -> 63
    224 -> 196; 225 -> 83; 226 -> 129; 227 -> 85; 228 -> 185; 229 -> 181; 230 -> 213; 231 -> 155
    232 -> 17; 233 -> 176; 234 -> 94; 235 -> 241; 236 -> 80; 237 -> 69; 238 -> 156; 239 -> 249
    240 -> 209; 241 -> 161; 242 -> 141; 243 -> 159; 244 -> 217; 245 -> 140; 246 -> 5; 247 -> 229
    248 -> 49; 249 -> 242; 250 -> 199; 251 -> 98; 252 -> 160; 253 -> 44; 254 -> 236
    else -> 27
  }
}
