package com.intellij.javascript.debugger

import com.intellij.codeInsight.lookup.LookupElement
import org.jetbrains.debugger.DebuggerViewSupport
import org.jetbrains.debugger.Value
import org.jetbrains.debugger.ValueType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The debugged VM's global variables for completion: each name's PSI type name, and one lookup element per name. */
class GlobalVariablesHolder {
  val nameToPsiTypeName: MutableMap<String, String> = ConcurrentHashMap()
  val lookupElements: MutableList<LookupElement> = CopyOnWriteArrayList()
}

/** The paused frame's local variables for completion; each load replaces them. */
class LocalVariablesHolder(val viewSupport: DebuggerViewSupport) {
  val nameToPsiTypeName: MutableMap<String, String> = HashMap()
  val lookupElements: ArrayList<LookupElement> = ArrayList()
}

/** The JavaScript type name of a VM value's type; null for a missing value, `null`, `undefined` and symbols. */
fun backendTypeNameToPsiTypeName(value: Value?): String? = when (value?.type) {
  ValueType.OBJECT -> "Object"
  ValueType.NUMBER -> "number"
  ValueType.STRING -> "string"
  ValueType.FUNCTION -> "Function"
  ValueType.BOOLEAN -> "boolean"
  ValueType.ARRAY -> "Array"
  ValueType.BIGINT -> "bigint"
  ValueType.NULL, ValueType.UNDEFINED, ValueType.SYMBOL, null -> null
}
