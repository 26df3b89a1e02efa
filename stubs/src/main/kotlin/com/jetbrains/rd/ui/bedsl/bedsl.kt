// Stand-in for the host (split-mode UI DSL): called members only.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

class BeButton(val text: String, val onClick: () -> Unit) : BeControl()

fun button(text: String, lifetime: Lifetime, onClick: () -> Unit): BeButton = BeButton(text, onClick)

fun link(text: String, lifetime: Lifetime, onClick: () -> Unit): BeLink = BeLink(text, onClick)
