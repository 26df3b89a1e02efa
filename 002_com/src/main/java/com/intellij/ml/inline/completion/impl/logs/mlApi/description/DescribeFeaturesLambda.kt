/*
 * Builds the set of context features for the caret position stored in the environment. It reads
 * the PSI file and offset from TierCaretLocation and looks up the element just before the caret.
 * Import features are added only when the language kit supplies a features collector. The
 * element-based features are added only when that element also exists, and most of them come
 * through helper methods on the owner.
 */
package com.intellij.ml.inline.completion.impl.logs.mlApi.description

import com.intellij.codeInsight.inline.completion.ml.TierCaretLocation
import com.intellij.ml.inline.completion.impl.logs.mlApi.TierLanguageKit
import com.intellij.ml.inline.completion.impl.postprocessing.features.getElementPrefixLength
import com.intellij.ml.inline.completion.impl.postprocessing.features.MLCompletionFeaturesCollector
import com.intellij.platform.ml.environment.Environment
import com.intellij.platform.ml.environment.get
import com.intellij.platform.ml.feature.Feature
import com.intellij.psi.PsiFile

internal class DescribeFeaturesLambda(private val environment: Environment, private val owner: ContextFeatureCollectorFeatures) : () -> Set<Feature> {
  override fun invoke(): Set<Feature> {
    val file: PsiFile = environment[TierCaretLocation].psiFile
    val offset: Int = environment[TierCaretLocation].offset
    val result: MutableSet<Feature> = mutableSetOf()
    // At offset 0 there is no character before the caret, so no lookup is made. Otherwise offset 5
    // looks up the element covering character 4.
    val element = if (offset == 0) null else file.findElementAt(offset - 1)
    element?.let {
      result += ContextFeatureCollectorFeatures.FEATURES.ELEMENT_PREFIX_LENGTH.with(getElementPrefixLength(it, offset))
    }
    // Without a collector, the result holds at most the prefix-length feature.
    val featuresCollector: MLCompletionFeaturesCollector = environment[TierLanguageKit].featuresCollector ?: return result
    result += owner.addImportFeatures(featuresCollector, file)
    // Import features depend only on the file, so they are kept even when nothing precedes the
    // caret.
    if (element == null) return result
    result += ContextFeatureCollectorFeatures.FEATURES.NUMB_OF_PREV_QUALIFIERS.with(featuresCollector.getNumOfPrevQualifiers(element))
    result += owner.addKeyWordFeatures(featuresCollector, element)
    result += owner.addArgumentsFeatures(featuresCollector, element)
    result += owner.addBracketFeatures(featuresCollector, element)
    result += ContextFeatureCollectorFeatures.FEATURES.IS_IN_CONDITIONAL_STATEMENT.with(featuresCollector.isInConditionalStatement(element))
    result += ContextFeatureCollectorFeatures.FEATURES.IS_IN_FOR_STATEMENT.with(featuresCollector.isInForStatement(element))
    result += ContextFeatureCollectorFeatures.FEATURES.BLOCK_STATEMENT_LEVEL.with(featuresCollector.getBlockStatementLevel(element))
    return result
  }

}
