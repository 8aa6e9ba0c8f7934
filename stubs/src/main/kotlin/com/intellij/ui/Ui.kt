// Stand-in for the host platform: UI settings that the plug-in reads or overrides, and text attributes.
package com.intellij.ui

import java.awt.Color

object NewUiValue {
  @Volatile
  private var overridden: Boolean? = null

  @JvmStatic
  fun isEnabled(): Boolean = overridden ?: false

  @JvmStatic
  fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    overridden = newUi
  }
}

object ExperimentalUI {
  @JvmStatic
  fun isNewUI(): Boolean = NewUiValue.isEnabled()
}

/** Icons are blank placeholders in the stand-in, so there is nothing to load. */
object IconManager {
  @JvmStatic
  @Suppress("UNUSED_PARAMETER")
  fun activate(loader: Any?) {}
}

class SimpleTextAttributes(val fgColor: Color?) {
  companion object {
    @JvmField
    val GRAY_ATTRIBUTES: SimpleTextAttributes = SimpleTextAttributes(Color.GRAY)
  }
}
