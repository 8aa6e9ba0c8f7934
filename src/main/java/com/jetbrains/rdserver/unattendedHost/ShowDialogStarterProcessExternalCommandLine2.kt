/*
 * Maps a requested dialog name to an IDE action or settings dialog and reports the outcome as a
 * CliResult. Each name and action id is decoded at run time by decryptString, which reads a table
 * that unpackStrings fills while the file initializes, and caches each decoded string. Three names
 * invoke an action by id, two open settings UIs for the default project, and any other name,
 * including null, shows an error dialog and returns exit code 1.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Suspends because the settings branches fetch ProjectManager through getServiceAsync; every
 * branch except the error one returns CliResult.OK.
 */
internal suspend fun ShowDialogStarter.processExternalCommandLine2(requestedDialog: String?): CliResult {
    when (requestedDialog) {
        decryptString(735105303, 735090769, STRING_KEY.toInt()) -> {
            invokeAction(decryptString(735105308, -735116304, STRING_KEY.toInt()))
        }

        decryptString(735105302, 735099549, STRING_KEY.toInt()) -> {
            invokeAction(decryptString(735105311, -735098879, STRING_KEY.toInt()))
        }

        decryptString(735105297, 735094772, STRING_KEY.toInt()) -> {
            invokeAction(decryptString(735105310, -735112593, STRING_KEY.toInt()))
        }

        decryptString(735105300, 735107102, STRING_KEY.toInt()) -> {
            val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
            val configurable = PluginManagerConfigurable()
            try {
                ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
            } finally {
                // Runs in finally so the configurable's UI resources are disposed even if
                // editConfigurable throws.
                configurable.disposeUIResources()
            }
        }

        decryptString(735105301, 735113612, STRING_KEY.toInt()) -> {
            val project = (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).defaultProject
            val configurableGroups = ShowSettingsUtilImpl.getConfigurableGroups(project, true)
            ShowSettingsUtil.getInstance().showSettingsDialog(project, *configurableGroups)
        }

        else -> {
            val errorMessage = CodeWithMeUnattendedHostBundle.message(
                decryptString(735105305, -735094386, STRING_KEY.toInt()),
                requestedDialog ?: decryptString(735105304, -735090468, STRING_KEY.toInt())
            )
            Messages.showErrorDialog(errorMessage, CommonBundle.message(decryptString(735105307, -735109922, STRING_KEY.toInt())))
            // Returns early with exit code 1 and the same message shown to the user.
            return CliResult(1, errorMessage)
        }
    }

    return CliResult.OK
}

/**
 * Only its low 32 bits are used, since every call passes STRING_KEY.toInt().
 */
private const val STRING_KEY = 130634990166677L

// Encoded string table, unpacked from two length-prefixed blobs.
private val encryptedStrings: Array<String?> = unpackStrings()
/**
 * Lazy cache with the same 17 slots as the encoded table; a slot stays null until decryptString
 * first asks for it.
 */
private val decryptedStrings: Array<String?> = arrayOfNulls(17)

/**
 * 256 entries, so any low byte of a character code selects one.
 */
private val SUBSTITUTION = intArrayOf(
    3, 51, 174, 29, 87, 112, 214, 20, 138, 154, 156, 189, 191, 190, 177, 21,
    188, 180, 205, 69, 8, 127, 9, 201, 221, 232, 123, 66, 67, 4, 161, 244,
    145, 98, 152, 44, 128, 227, 225, 42, 61, 224, 195, 10, 55, 242, 32, 104,
    86, 141, 28, 107, 147, 148, 255, 16, 185, 178, 163, 37, 212, 70, 249, 117,
    111, 167, 73, 35, 250, 24, 110, 83, 200, 63, 2, 219, 78, 246, 234, 15,
    176, 103, 140, 114, 151, 202, 208, 175, 133, 229, 13, 166, 136, 22, 54, 187,
    146, 90, 75, 251, 199, 126, 144, 254, 132, 50, 125, 19, 77, 41, 150, 39,
    215, 236, 92, 226, 11, 33, 47, 162, 238, 89, 171, 72, 137, 158, 38, 74,
    203, 247, 26, 217, 248, 53, 149, 196, 79, 102, 211, 59, 81, 101, 184, 143,
    245, 164, 218, 233, 165, 241, 84, 210, 46, 108, 169, 45, 105, 220, 228, 95,
    68, 57, 240, 153, 62, 52, 197, 129, 30, 235, 49, 157, 179, 0, 17, 100,
    183, 14, 216, 91, 130, 119, 118, 43, 213, 231, 253, 116, 48, 243, 106, 31,
    34, 113, 96, 60, 88, 56, 206, 71, 121, 122, 58, 99, 109, 198, 186, 209,
    5, 194, 64, 207, 7, 85, 134, 252, 23, 204, 192, 27, 65, 182, 18, 222,
    172, 25, 93, 76, 239, 131, 12, 135, 82, 170, 40, 155, 173, 159, 94, 36,
    6, 139, 181, 1, 223, 193, 230, 142, 160, 115, 80, 168, 120, 237, 97, 124
)

private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(17)
    // The first entry is 8 characters long and the mask is 127; the returned count is the next
    // free slot.
    var count = unpackBlob("\u00fe\u00fdw\u00bf\u008dQ\u00d0\u00b2\u0007a\u00b7\u00e6\u00cd\u009en\u00a6\u0003u'\u00e9\u00063\u0096\u00d8\u00cb\u00dc\u00fb\u0007\u00bb\u0097|\u00f5*\u00fe-\u0001f\u0001f\u0001f\u0001f\u0007aY\u0014\u00a5\u00f7p\u001e\u0006Ef2\u00d5\u00818\u0005\u00aa\u009c\u0092uT\u000eh\u009eEFz|\u00a19\u0081V@S\u00ee\u00c4\u0004t/\u0082\u00bf\u000bK\u0018&\u0096\u00ab/\u009b4\u00f8\u0014\u00ec", 8, 127, strings, 0)
    // This 2-character blob with first length 2 holds exactly one entry, stored right after the
    // first blob's entries.
    count = unpackBlob("g<", 2, 126, strings, count)
    return strings
}

// Each entry is prefixed by its length; the first length is given by the caller.
private fun unpackBlob(blob: String, firstLength: Int, mask: Int, into: Array<String?>, start: Int): Int {
    var index = start
    var length = firstLength
    var offset = 0
    while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        var j = 0
        do {
            // Salt cycles with period 7 over the segment; for example, j = 8 gives 8 % 7 = 1 and
            // salt 66.
            val salt = when (j % 7) {
                0 -> 25
                1 -> 66
                2 -> 114
                3 -> 101
                4 -> 46
                5 -> 14
                else -> 23
            }
            chars[j] = (chars[j].code xor (mask xor salt)).toChar()
            j++
        } while (j < chars.size)
        // The do-while runs its body at least once per segment.
        into[index++] = String(chars).intern()
        offset += length
        // Stops once the consumed lengths reach the blob's end; otherwise the next character is
        // read as the following entry's length.
        if (offset >= blob.length) {
            return index
        }
        length = blob[offset].code
        offset++
    }
}

// Decodes an entry of the string table once and caches the result.
private fun decryptString(id: Int, seed: Int, key: Int): String {
    // Keeps 16 bits; the result must name a slot filled by unpackStrings, or the !! below throws.
    val index = (id xor key xor 0xfffff380.toInt()) and 0xffff
    if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded character's low byte picks a shift that is subtracted from both
        // starting keys.
        val offset = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offset
        // Wraps into 0..255; for example, a low byte of 10 with offset 30 gives -20 + 256 = 236.
        if (evenKey < 0) {
            evenKey += 256
        }
        // Even positions start from bits 0–7 of seed xor key, odd positions from bits 8–15.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
            oddKey += 256
        }
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // Rotates the byte right by 3 and mixes in the decoded character, so each even
                // character depends on earlier even ones; for example, 1 rotates to 32.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        // Cached, so later calls for this index skip decoding.
        decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
}
