// Stand-in for the host (dialogs of the IDE platform): called members only. Headless: a dialog is
// built but not shown, and closes at once with the exit code that [DialogWrapper.answer] holds, or
// with what the next of [DialogWrapper.answers] says the user typed or picked; a DialogBuilder's dialog is
// shown to the person as the host log's text (title, labels, text areas).
// Messages are shown as host events.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import standin.host.HostLog
import java.awt.Container
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.text.JTextComponent

class DialogBuilder(private val project: Project?) {
  private var title: String = ""
  private var centerPanel: JComponent? = null
  private val actions = mutableListOf<String>()

  fun setTitle(title: String) { this.title = title }
  fun setCenterPanel(panel: JComponent) { centerPanel = panel }
  fun addOkAction() { actions += "OK" }

  /** Shows the dialog; the person closes it with its first action. */
  fun show(): Int {
    val texts = centerPanel?.let { if (it is JTextComponent) listOf(it.text) else texts(it) } ?: emptyList()
    HostLog.event("dialog \"$title\": ${texts.joinToString(" | ")} [${actions.joinToString()}]")
    return 0
  }

  companion object {
    fun texts(component: Container): List<String> = component.components.flatMap {
      when (it) {
        is JLabel -> listOf(it.text)
        is JTextComponent -> listOf(it.text)
        is Container -> texts(it)
        else -> emptyList()
      }
    }
  }
}

class ValidationInfo(val message: String, val component: JComponent? = null) {
  /** The error is shown, but OK stays enabled. */
  fun withOKEnabled(): ValidationInfo = this

  override fun toString(): String = message
}

abstract class DialogWrapper @JvmOverloads constructor(project: Project?, canBeParent: Boolean = true) {
  private var myTitle: String = ""
  var isModal: Boolean = true
  var isCancelable: Boolean = true
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  var isShowing: Boolean = false
    private set
  var centerPanel: JComponent? = null
    private set

  protected open fun createCenterPanel(): JComponent? = null

  protected fun init() { centerPanel = createCenterPanel() }
  fun setTitle(title: String) { myTitle = title }

  var okButtonText: String = "OK"

  /** True while OK is being pressed: validation may then do its slow checks. */
  protected var myPerformAction: Boolean = false

  /** The error that keeps OK from closing the dialog, or null. */
  protected open fun doValidate(): ValidationInfo? = null
  protected open fun getValidationThreadToUse(): com.intellij.util.Alarm.ThreadToUse = com.intellij.util.Alarm.ThreadToUse.SWING_THREAD

  /** OK was pressed and the input is valid: the dialog closes with OK. */
  protected open fun doOKAction() = close(OK_EXIT_CODE)

  /** The person presses OK: the dialog validates, then takes the input or shows the error and stays open. */
  private fun pressOk() {
    myPerformAction = true
    val error = try { doValidate() } finally { myPerformAction = false }
    if (error == null) doOKAction() else HostLog.event("dialog error: ${error.message}")
  }
  fun setSize(width: Int, height: Int) {}

  fun show() {
    HostLog.event("dialog shown: ${javaClass.simpleName}")
    isShowing = true
    // A dialog with a text field first takes the next typed answer there, then OK (null: Cancel).
    val field = getPreferredFocusedComponent()
    if (answer == null && field != null && answers.isNotEmpty()) {
      val typed = synchronized(answers) { answers.removeFirstOrNull() }
      HostLog.event("dialog \"$myTitle\": ${typed ?: "cancelled"}")
      if (typed == null) return doCancelAction()
      when (field) {
        is javax.swing.text.JTextComponent -> field.text = typed
        is com.intellij.ui.EditorTextField -> field.text = typed
      }
      return pressOk()
    }
    // A form of choices takes `<choice>: <text>`: the choice is picked and the text goes to its field.
    if (answer == null && field == null && answers.isNotEmpty() && pickChoice(answers.first() ?: "")) {
      HostLog.event("dialog \"$myTitle\": ${synchronized(answers) { answers.removeFirst() }}")
      return pressOk()
    }
    when (val a = answer) {
      null -> {}
      OK_EXIT_CODE -> pressOk()
      CANCEL_EXIT_CODE -> doCancelAction()
      else -> close(a)
    }
  }

  /**
   * Picks the radio button of [centerPanel] whose text starts [typed] and fills the field after it: a
   * text field takes the rest, a list is given time to fill and its item holding the rest is chosen.
   */
  private fun pickChoice(typed: String): Boolean {
    val parts = centerPanel?.components ?: return false
    val i = parts.indexOfFirst { it is javax.swing.JRadioButton && it.text.isNotEmpty() && typed.startsWith(it.text) }
    if (i < 0) return false
    val button = parts[i] as javax.swing.JRadioButton
    button.isSelected = true
    val rest = typed.removePrefix(button.text).removePrefix(":").trim()
    when (val next = parts.getOrNull(i + 1)) {
      is JTextComponent -> next.text = rest
      is javax.swing.JComboBox<*> -> {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
          val item = (0 until next.itemCount).map { next.getItemAt(it) }.firstOrNull { it != null && rest in it.toString() }
          if (item != null) { next.selectedItem = item; break }
          Thread.sleep(200)
        }
      }
    }
    return true
  }

  private val okAction = object : javax.swing.AbstractAction("OK") {
    override fun actionPerformed(e: java.awt.event.ActionEvent?) = pressOk()
  }

  fun getOKAction(): javax.swing.Action = okAction
  open fun isOKActionEnabled(): Boolean = true
  protected open fun getHelpId(): String? = null
  open fun getPreferredFocusedComponent(): JComponent? = null

  /** Cancel pressed: closes the dialog with [CANCEL_EXIT_CODE]. */
  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  /**
   * Shows the dialog: true when the user pressed OK. A dialog that takes typed input takes the next
   * of [answers] (null for Cancel), and OK counts only when [doOKAction] accepts it.
   */
  fun showAndGet(): Boolean {
    if (!takesInput()) {
      show()
      return exitCode == OK_EXIT_CODE
    }
    val typed = synchronized(answers) { answers.removeFirstOrNull() }
    HostLog.event("dialog \"$myTitle\": ${typed ?: "cancelled"}")
    close(if (typed != null && doOKAction(typed)) OK_EXIT_CODE else CANCEL_EXIT_CODE)
    return exitCode == OK_EXIT_CODE
  }

  /** Whether the user types the dialog's input (then [doOKAction] takes it). */
  protected open fun takesInput(): Boolean = false

  /** Takes the user's input; false when it does not validate. */
  protected open fun doOKAction(answer: String): Boolean = true

  open fun close(exitCode: Int) {
    this.exitCode = exitCode
    isShowing = false
  }

  companion object {
    const val OK_EXIT_CODE: Int = 0
    const val CANCEL_EXIT_CODE: Int = 1
    /** The exit code that a person gives each dialog; null leaves dialogs open. */
    @JvmStatic
    var answer: Int? = null

    /** What the user types in the dialogs that take input, in order. */
    @JvmField
    val answers: ArrayDeque<String?> = ArrayDeque()
  }
}

object Messages {
  @JvmStatic
  fun getWarningIcon(): Icon? = null
  @JvmStatic
  fun showErrorDialog(project: Project?, message: String?, title: String) = HostLog.event("error dialog: $title: $message")
  @JvmStatic
  fun showErrorDialog(message: String?, title: String) = HostLog.event("error dialog: $title: $message")
  @JvmStatic
  fun showWarningDialog(project: Project?, message: String, title: String) = HostLog.event("warning dialog: $title: $message")
  @JvmStatic
  fun showInfoMessage(message: String, title: String) = HostLog.event("info dialog: $title: $message")
  @JvmStatic
  fun getQuestionIcon(): Icon? = null
  @JvmStatic
  fun getCancelButton(): String = "Cancel"

  /** Shows the question (in the host log); the person's answer is [DialogWrapper.answer], none is -1. */
  @JvmStatic
  fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int {
    HostLog.event("dialog \"$title\": $message [${options.joinToString()}]")
    return DialogWrapper.answer ?: -1
  }
}

/** A tool-window panel: a toolbar beside or above the content. */
open class SimpleToolWindowPanel(vertical: Boolean) : javax.swing.JPanel(java.awt.BorderLayout())

/** A panel whose controls are bound to values: reset reads them, apply writes them, isModified compares. */
class DialogPanel : javax.swing.JPanel() {
  private val resets = mutableListOf<() -> Unit>()
  private val applies = mutableListOf<() -> Unit>()
  private val modified = mutableListOf<() -> Boolean>()

  init { layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }

  fun bind(reset: () -> Unit, apply: () -> Unit, isModified: () -> Boolean) {
    resets += reset; applies += apply; modified += isModified
  }

  fun reset() = resets.forEach { it() }
  fun apply() = applies.forEach { it() }
  fun isModified(): Boolean = modified.any { it() }
}

/** A combo box; [isSwingPopup] false asks for the IDE's own popup list. */
open class ComboBox<E> : javax.swing.JComboBox<E>() {
  var isSwingPopup: Boolean = true

  @Suppress("UNCHECKED_CAST")
  var item: E?
    get() = selectedItem as E?
    set(value) { selectedItem = value }
}
