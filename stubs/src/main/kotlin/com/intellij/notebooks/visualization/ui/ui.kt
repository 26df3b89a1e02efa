// Stand-in for the host (notebooks plug-in): called members only.
package com.intellij.notebooks.visualization.ui

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** What a plug-in attaches to a cell of the notebook editor. */
interface EditorCellExtension

/** One cell of the notebook editor, with the extensions plug-ins attached to it by type. */
class EditorCell {
  private val extensions = ConcurrentHashMap<KClass<*>, EditorCellExtension>()

  fun <T : EditorCellExtension> addExtension(type: KClass<T>, extension: T) { extensions[type] = extension }

  @Suppress("UNCHECKED_CAST")
  fun <T : EditorCellExtension> getExtension(type: KClass<T>): T? = extensions[type] as T?
}
