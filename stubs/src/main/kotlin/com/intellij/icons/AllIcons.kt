// Stand-in for the host platform: its icons, as blank placeholders that keep their names.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class PlaceholderIcon(private val name: String) : Icon {
  /**
   * Paints nothing in this stub, whereas AllIcons in the IntelliJ Platform draws real images.
   */
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object General {
    @JvmField val BalloonError: Icon = PlaceholderIcon("BalloonError")
    @JvmField val InspectionsOK: Icon = PlaceholderIcon("InspectionsOK")
    @JvmField val Information: Icon = PlaceholderIcon("Information")
  }
}
