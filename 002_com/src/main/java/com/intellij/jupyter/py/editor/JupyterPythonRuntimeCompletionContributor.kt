/*
 * Offers kernel-computed completions in notebook code cells. fillCompletionVariants sends the text
 * of the caret's cell and the caret's offset inside it to the kernel, waits for the reply, and
 * passes it to getCompletionMatches together with the qualifier of the expression at the caret.
 * getCompletionMatches reads the reply's "matches" array and strips JSON quotes, the qualifier and
 * closing string quotes from each match. It then reduces path-like matches through
 * getLastFileOfPath and removes duplicates, keeping the reply's order.
 */
package com.intellij.jupyter.py.editor

import com.fasterxml.jackson.databind.node.ArrayNode
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getFirstContentLine
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyLiteralExpression
import com.jetbrains.python.psi.PyQualifiedExpression
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.JupyterMessageResultWaiter
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Names from the notebook's kernel: at the caret of a code cell, the kernel completes the cell's code
 * (a complete_request with the caret's offset in it), and each name [getCompletionMatches] takes from
 * its reply is offered.
 */
class JupyterPythonRuntimeCompletionContributor : CompletionContributor() {
  override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    val editor = parameters.editor
    val document = editor.document
    val line = document.getLineNumber(parameters.offset)
    val cell = NotebookCellLines.get(editor).intervalsIterator(line).next()
    // Nothing is offered outside code cells or on lines above the cell's first content line.
    if (cell.type != NotebookCellLines.CellType.CODE || line < cell.getFirstContentLine()) return
    val file = parameters.originalFile.virtualFile ?: return
    // The offset is counted from the start of the cell's content: with a 10-character first line
    // plus its newline, a caret 5 characters into the second line gives 16.
    val cursor = parameters.offset - document.getLineStartOffset(cell.getFirstContentLine())
    // A null reply ends completion with no entries.
    val reply = runBlockingMaybeCancellable { JupyterMessageResultWaiter.complete(file, cell.getContentText(editor), cursor) } ?: return
    val parent = parameters.position.parent ?: parameters.position
    // For `df.co` the qualifier is `df`; unqualified names give null.
    val qualifier = (parent as? PyQualifiedExpression)?.qualifier?.text
    getCompletionMatches(reply, qualifier, parent)?.forEach { result.addElement(LookupElementBuilder.create(it)) }
  }
}

/**
 * A bare name comes back unchanged. A path keeps only its last name when inside a string literal,
 * so "data/a.csv" becomes "a.csv", and becomes empty otherwise so the caller drops it. Text that
 * is not a valid path is returned as is.
 */
private fun getLastFileOfPath(completion: String, insideLiteral: Boolean): String {
  return try {
    val file = Path.of(completion).fileName
    val fileString = file.toString()
    if (fileString == completion) {
      fileString
    }
    else if (insideLiteral) {
      fileString
    }
    else {
      ""
    }
  } catch (ex: InvalidPathException) {
    completion
  }
}

fun getCompletionMatches(message: JupyterMessage, qualifier: String?, parent: PsiElement): List<String>? {
  // Returns null when the reply has no "matches" array.
  val matches = message.messageContent["matches"] as? ArrayNode ?: return null

  val qLength = qualifier?.length ?: 0
  val insideLiteral = parent is PyLiteralExpression
  return matches.asSequence()
    .map { it.toString() }
    .mapNotNull {
      // Drop the surrounding JSON quotes
      var completion = it.substring(1, it.length - 1).trim()
      // Matches beginning with "%" are never offered.
      if (completion.startsWith("%")) return@mapNotNull null
      if (qualifier != null) {
        // Strip qualifier
        if (completion.startsWith(qualifier)) {
          // With qualifier "df", the match "df.columns" becomes ".columns", and the next step
          // turns it into "columns".
          completion = completion.substring(qLength)
        }
        if (completion.startsWith(".")) {
          completion = completion.substring(1)
        }
      }
      if (insideLiteral) {
        // Inside a string literal a trailing escaped double quote is two characters long, so
        // "a.csv\"" loses both and becomes "a.csv".
        if (completion.endsWith("\\\"")) {
          completion = completion.dropLast(2)
        } else if (completion.endsWith("'") || completion.endsWith("\"")) {
          completion = completion.substring(0, completion.length - 1)
        }
      }
      completion = getLastFileOfPath(completion, insideLiteral)
      // Empty results are dropped, for example when a match equals its qualifier or a path is
      // completed outside a literal.
      if (completion.isEmpty()) return@mapNotNull null
      completion
    }.toList()
    .distinct()
}
