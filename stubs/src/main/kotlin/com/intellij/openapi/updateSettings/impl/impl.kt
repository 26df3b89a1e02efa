// Stand-in for the host (IDE platform, update checks): called members only.
package com.intellij.openapi.updateSettings.impl

import com.intellij.util.Url

/** Adds the IDE's own parameters to the update-check request; the stand-in's IDE adds none. */
open class DefaultUpdateRequestParametersProvider {
  open fun amendUpdateRequest(url: Url): Url = url
}
