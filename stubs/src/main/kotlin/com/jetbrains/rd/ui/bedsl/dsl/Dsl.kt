// Stand-in for the host platform: the control DSL.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeIcon
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeValidationResult
import com.jetbrains.ide.model.uiautomation.RichText
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import javax.swing.Icon

/** A text box that edits [text] itself. */
@Suppress("UNUSED_PARAMETER")
fun textBox(text: IProperty<String>, lifetime: Lifetime): BeTextBox = BeTextBox(text)

/** Checks each text of [textBox] with [rule] while [lifetime] lasts. */
fun withValidationRule(textBox: BeTextBox, lifetime: Lifetime, rule: (String) -> ValidationCheckResult): BeTextBox = textBox.apply {
  text.advise(lifetime) { value ->
    val result = rule(value)
    validationResult.set(BeValidationResult(result.states, result.message))
  }
}

fun horizontalGrid(init: MutableList<BeControl>.() -> Unit): BeGrid = BeGrid().apply { elements.init() }

fun BeGrid.setElement(element: BeControl) {
  elements.clear()
  elements.add(element)
}

fun label(text: String): BeLabel = BeLabel(text)

fun richText(text: RichText): BeRichText = BeRichText(text)

@Suppress("UNUSED_PARAMETER")
fun icon(lifetime: Lifetime, icon: IPropertyView<Icon>): BeIcon = BeIcon(icon)

fun <T : BeControl> withMargin(control: T, margin: BeMargin): T = control.apply { this.margin = margin }
