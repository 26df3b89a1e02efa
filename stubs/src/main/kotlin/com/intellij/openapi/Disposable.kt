// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
