// Stand-in for the host (IDE platform): called members only. A command is one undoable step; the
// stand-in keeps no undo history and runs it at once.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.util.ThrowableRunnable

class WriteCommandAction private constructor(private val project: Project) {
  class Builder internal constructor(private val project: Project) {
    private var name: String? = null
    fun withName(name: String?): Builder = also { this.name = name }
    fun <E : Throwable> run(runnable: ThrowableRunnable<E>) = runnable.run()
  }

  companion object {
    @JvmStatic
    fun writeCommandAction(project: Project): Builder = Builder(project)
  }
}
