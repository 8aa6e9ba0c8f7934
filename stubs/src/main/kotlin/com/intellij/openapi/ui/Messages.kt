// Stand-in for the host platform: message dialogs.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.ui.messages.MessagesService

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    // Passes no icon, whereas the platform's error dialog shows its error icon.
    MessagesService.getInstance().showMessageDialog(null, message, title, arrayOf(CommonBundle.message("button.ok")), null, null)
  }
}
