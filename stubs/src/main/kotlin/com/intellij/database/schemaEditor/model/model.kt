// Stand-in for the host (database plug-in core, schema editor): called members only.
package com.intellij.database.schemaEditor.model

import com.intellij.database.Dbms
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.meta.BasicMetaPropertyId
import com.intellij.database.schemaEditor.ElementMatcher
import com.intellij.openapi.project.Project

/** What the editor is allowed to change, and how it finds elements. */
open class DbEditorController(val dbms: Dbms, val matcher: ElementMatcher, val project: Project?) {
  open fun isEnabled(identity: ElementMatcher.ElementIdentity<*>, element: BasicElement, property: BasicMetaPropertyId<*>): Boolean = true
}

/** The editor model of one element: its identity and the appliers that edit its properties. */
open class DbEditorModelBase<E : BasicElement>(val controller: DbEditorController, val identity: ElementMatcher.ElementIdentity<E>) {
  fun <A : ApplierBase<E, *>> add(applier: A): A = applier.also { it.model = this }

  /** Moves one property between the element and the editor state [state]. */
  abstract class ApplierBase<E : BasicElement, S>(val state: S) {
    lateinit var model: DbEditorModelBase<E>
    val controller: DbEditorController get() = model.controller

    abstract fun enable(element: E)
    abstract fun differsFrom(element: E): Boolean
    abstract fun getModelInternalKey(): BasicMetaPropertyId<*>
    abstract fun resolve(element: E)
    protected abstract fun applyImpl(element: E)
    protected abstract fun resetImpl(element: E)

    fun apply(element: E) = applyImpl(element)
    fun reset(element: E) = resetImpl(element)
  }
}
