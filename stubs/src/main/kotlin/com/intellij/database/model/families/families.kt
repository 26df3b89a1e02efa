// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.families

/** The children of one kind under an element. */
interface ModFamily<T> : Iterable<T>

/** Children of one kind kept in order and by name. */
interface ModPositioningNamingFamily<T> : ModFamily<T>

/** The children of one kind under an element, found by name or by the object id the server gave them. */
interface Family<T> : Iterable<T> {
  fun getByObjectId(id: Long): T?
  fun jbi(): com.intellij.util.containers.JBIterable<T> = com.intellij.util.containers.JBIterable.from(this)
}
