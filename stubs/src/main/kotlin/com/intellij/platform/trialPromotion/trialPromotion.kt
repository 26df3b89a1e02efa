// Stand-in for the host (IDE platform, trial promotion): called members only.
package com.intellij.platform.trialPromotion

/** Which trial page the trial tab shows. */
enum class TrialPageKind { TRIAL_STARTED, TRIAL_ACTIVE, TRIAL_ENDED, FREE }
