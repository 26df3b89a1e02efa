// Stand-in for the host (IDE platform, completion): called members only.
package com.intellij.codeInsight.lookup

/** One completion item: the text it inserts, and the object it stands for. */
class LookupElementBuilder private constructor(val lookupString: String, val `object`: Any) {
  override fun toString(): String = lookupString

  companion object {
    @JvmStatic
    fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, lookupString)
    @JvmStatic
    fun create(obj: Any, lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, obj)
  }
}
