// Stand-in for the host (IDE platform, trial promotion pages): called members only.
package com.intellij.platform.trialPromotion.vision

import com.intellij.platform.trialPromotion.TrialPageKind

/** Where a trial page's content comes from. */
interface ContentSource {
  fun openStream(): java.io.InputStream?
}

/** A page read from [path] among [classLoader]'s resources. */
class ResourceContentSource(val classLoader: ClassLoader, val path: String) : ContentSource {
  override fun openStream(): java.io.InputStream? = classLoader.getResourceAsStream(path)
}

/** Gives the trial tab its pages (extension `com.intellij.trialTabVisionContentProvider`). */
interface TrialTabVisionContentProvider {
  interface ResourceProvider {
    fun getResource(kind: TrialPageKind): ContentSource
  }
}
