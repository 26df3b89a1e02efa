package com.intellij.docker.ui.fragmentedDialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo

/** A dialog that edits a command line made of fragments. */
object FragmentedDialog {
  /**
   * The arguments of [command] for a [value]: the user types them (for an image, "name[:tag]"),
   * the fragments' validators check them, and OK gives the value filled in.
   */
  class Commandline<T : Any>(project: Project, title: String, command: String, private val value: T, options: Any?, preview: Any?,
                             extra: Any?, okText: String, helpReference: String, configure: (Builder<T>) -> Unit) {

    private val builder = Builder<T>().also(configure)
    private val dialog = object : DialogWrapper(project) {
      override fun takesInput() = true

      override fun doOKAction(answer: String): Boolean = builder.apply(value, answer) == null
    }.also { it.setTitle("$title: $command [$okText]") }

    /** The value as the user set it, or null when cancelled. */
    fun showAndGet(): T? = if (dialog.showAndGet()) value else null
  }

  class Builder<T> {
    private val fragments = mutableListOf<(T, String) -> ValidationInfo?>()

    /** An image name and tag, "name[:tag]", each checked by its validator. */
    fun imageNameFragments(containerName: String, imageNames: List<String?>, nameValidator: (String?) -> ValidationInfo?,
                           tagValidator: (String?) -> ValidationInfo?) {
      fragments += { value, text ->
        val colon = text.lastIndexOf(':').takeIf { it > text.lastIndexOf('/') } ?: text.length
        val name = text.substring(0, colon)
        val tag = text.substring(colon).removePrefix(":").ifEmpty { null }
        (nameValidator(name) ?: tagValidator(tag)).also {
          if (it == null) {
            val image = value as com.intellij.docker.action.CommitContainerAction.ImageName
            image.name = name
            image.tag = tag
          }
        }
      }
    }

    internal fun apply(value: T, text: String): ValidationInfo? = fragments.firstNotNullOfOrNull { it(value, text) }
  }
}
