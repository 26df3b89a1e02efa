// Stand-in for the host (database plug-in core, object model): called members only.
package com.intellij.database.model.families

/** The children of one kind under an element. */
interface ModFamily<T> : Iterable<T>
