/*
 * Kind of remote path, as guessed from its file extension.
 */
package com.intellij.jupyter.py.remote

enum class SuggestedKind {
  FILE,
  NOTEBOOK
}
