// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import standin.host.PluginRegistry
import java.util.concurrent.ConcurrentHashMap

/** The extensions registered under [name] in the plug-ins' plugin.xml, each created once. */
class ExtensionPointName<T : Any>(val name: String, private val type: Class<T>? = null) {
  /** The extensions as an array of the point's [type]. */
  val extensions: Array<T>
    get() = extensionList.let { list ->
      @Suppress("UNCHECKED_CAST")
      (java.lang.reflect.Array.newInstance(type ?: Any::class.java, list.size) as Array<T>).also { a -> list.forEachIndexed { i, e -> a[i] = e } }
    }

  val extensionList: List<T>
    get() = created.computeIfAbsent(name) {
      PluginRegistry.extensionsOf(name).map { PluginRegistry.instantiate(it, ApplicationManager.getApplication()) }
    }.let {
      @Suppress("UNCHECKED_CAST")
      it as List<T>
    }

  /** The first non-null answer of the extensions; one that fails is skipped. */
  fun <R : Any> computeSafeIfAny(processor: (T) -> R?): R? =
    extensionList.firstNotNullOfOrNull { runCatching { processor(it) }.getOrNull() }

  /** The first extension that [predicate] accepts; one that fails is skipped. */
  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }

  companion object {
    private val created = ConcurrentHashMap<String, List<Any>>()

    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
