// Stand-in for the host (IDE platform): called members only.
package com.intellij.openapi

interface Disposable {
  fun dispose()
}
