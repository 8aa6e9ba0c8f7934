// Stand-in for the host platform: message dialogs, printed as they would be shown.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.util.application
import javax.swing.Icon

class MessagesService {
  /** Prints the dialog; the stand-in answers with the first option. */
  @Suppress("UNUSED_PARAMETER")
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: Any?): Int {
    println("[dialog] $title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return 0
  }

  companion object {
    @JvmStatic
    fun getInstance(): MessagesService = application.getService(MessagesService::class.java)
  }
}
