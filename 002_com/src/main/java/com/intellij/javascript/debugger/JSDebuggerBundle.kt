/*
 * Looks up debugger messages by key in messages.JSDebuggerBundle, filling in params.
 */
package com.intellij.javascript.debugger

import com.intellij.DynamicBundle

object JSDebuggerBundle : DynamicBundle("messages.JSDebuggerBundle") {
  @JvmStatic
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
