package com.intellij.jupyter.py.editor

import com.fasterxml.jackson.databind.node.ArrayNode
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyLiteralExpression
import org.jetbrains.plugins.notebooks.jupyter.connections.execution.message.JupyterMessage
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Returns a bare name unchanged, the last path segment inside a string literal, else an empty
 * string that the caller drops. E.g. inside a literal "data/a.csv" gives "a.csv".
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
    // Text that is not a valid path on this platform is kept whole.
    completion
  }
}

fun getCompletionMatches(message: JupyterMessage, qualifier: String?, parent: PsiElement): List<String>? {
  // A reply without a matches array yields null, not an empty list.
  val matches = message.messageContent["matches"] as? ArrayNode ?: return null

  val qLength = qualifier?.length ?: 0
  val insideLiteral = parent is PyLiteralExpression
  return matches.asSequence()
    .map { it.toString() }
    .mapNotNull {
      // Drop the surrounding JSON quotes
      val s = it.substring(1, it.length - 1)
      var completion = s.trim()
      if (completion.startsWith("%")) return@mapNotNull null
      if (qualifier != null) {
        // Strip qualifier
        if (completion.startsWith(qualifier)) {
          // E.g. qualifier "os" and match "os.path" give ".path", then "path" below.
          completion = completion.substring(qLength)
        }
        if (completion.startsWith(".")) {
          completion = completion.substring(1)
        }
      }
      if (insideLiteral) {
        // An escaped closing quote is two characters, so both are dropped.
        if (completion.endsWith("\\\"")) {
          completion = completion.dropLast(2)
        } else if (completion.endsWith("'") || completion.endsWith("\"")) {
          completion = completion.substring(0, completion.length - 1)
        }
      }
      completion = getLastFileOfPath(completion, insideLiteral)
      if (completion.isEmpty()) return@mapNotNull null
      completion
    }.toList()
    .distinct()
}
