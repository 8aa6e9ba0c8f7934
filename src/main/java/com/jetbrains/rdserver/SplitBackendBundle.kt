/*
 * Looks up the backend's localized messages by key from the SplitBackendBundle resource, filling
 * in the given parameters, and wraps text with its display attributes into a RichText.
 */
package com.jetbrains.rdserver

import com.intellij.DynamicBundle
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

object SplitBackendBundle : DynamicBundle("messages.SplitBackendBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}

/** The text in the given attributes, as the client renders it. */
fun toRichText(text: String, attributes: SimpleTextAttributes): RichText = RichText(text, attributes)
