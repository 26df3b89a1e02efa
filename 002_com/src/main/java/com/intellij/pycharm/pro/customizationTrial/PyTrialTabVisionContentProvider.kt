/*
 * Maps each trial page kind to a JSON resource under trial/, loaded through this class's class
 * loader.
 */
package com.intellij.pycharm.pro.customizationTrial

import com.intellij.platform.trialPromotion.TrialPageKind
import com.intellij.platform.trialPromotion.vision.ContentSource
import com.intellij.platform.trialPromotion.vision.ResourceContentSource
import com.intellij.platform.trialPromotion.vision.TrialTabVisionContentProvider

internal class PyTrialTabVisionContentProvider : TrialTabVisionContentProvider.ResourceProvider {
  override fun getResource(kind: TrialPageKind): ContentSource {
    // As an expression with no else branch, this when covers each TrialPageKind value;
    // TRIAL_ACTIVE, for example, gives trial/vision-trial-ongoing.json.
    val fileName = when (kind) {
      TrialPageKind.TRIAL_STARTED -> "vision-trial-started.json"
      TrialPageKind.TRIAL_ACTIVE -> "vision-trial-ongoing.json"
      TrialPageKind.TRIAL_ENDED -> "vision-trial-ended.json"
      TrialPageKind.FREE -> "vision-unlock.json"
    }
    return ResourceContentSource(javaClass.classLoader, "trial/$fileName")
  }
}
