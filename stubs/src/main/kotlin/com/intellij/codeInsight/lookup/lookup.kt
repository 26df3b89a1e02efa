// Stand-in for the host (IDE platform, completion): called members only.
package com.intellij.codeInsight.lookup

import javax.swing.Icon

/** One completion item. */
abstract class LookupElement {
  abstract val lookupString: String
}

/** One completion item: the text it inserts, the object it stands for, and its icon; each `with` gives a new builder. */
class LookupElementBuilder private constructor(override val lookupString: String, val `object`: Any, val icon: Icon? = null) : LookupElement() {
  fun withIcon(icon: Icon?): LookupElementBuilder = LookupElementBuilder(lookupString, `object`, icon)

  override fun toString(): String = lookupString

  companion object {
    @JvmStatic
    fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, lookupString)
    @JvmStatic
    fun create(obj: Any, lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, obj)
  }
}
