/*
 * Assigns this application to one of five Django structure grouping variants based on its
 * event-log bucket, and reports the chosen variant to statistics once, the first time `variant` is
 * read.
 */
package com.intellij.python.django.structure.experiment

import com.intellij.internal.statistic.eventLog.EventLogConfiguration
import com.intellij.openapi.components.Service
import com.intellij.python.django.structure.statistics.DjangoStructureAbExpCollector

@Service(Service.Level.APP)
internal object DjangoStructureGroupingAbExp {
  // Computed once; reports the chosen variant to statistics on first access
  val variant by lazy {
    generateVariant().also {
      DjangoStructureAbExpCollector.onGroupingAbExpEntered(it)
    }
  }

  internal fun generateVariant(): Variant {
    // The variant is the bucket modulo the entry count, so bucket 7 gives 7 % 5 = 2, which is
    // GROUP_BY_APPS_AND_THEN_BY_COMPONENTS. Reordering the enum entries changes this mapping.
    val bucket = EventLogConfiguration.getInstance().bucket % Variant.entries.size
    return Variant.entries[bucket]
  }

  internal enum class Variant {
    DEFAULT_CONTROL,
    DEFAULT_GROUP_BY_APPS_AND_THEN_BY_COMPONENTS_ONLY_MODELS,
    GROUP_BY_APPS_AND_THEN_BY_COMPONENTS,
    GROUP_BY_COMPONENTS_WITHOUT_GROUPING_BY_APPS,
    GROUP_BY_COMPONENTS_AND_THEN_BY_APPS
  }
}
