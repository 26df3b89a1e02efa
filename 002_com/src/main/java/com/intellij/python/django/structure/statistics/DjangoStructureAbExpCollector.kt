/*
 * Registers a counter statistics group with a single event that carries a grouping variant.
 * DjangoStructureGroupingAbExp fires this event when its lazy variant is first computed.
 */
package com.intellij.python.django.structure.statistics

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.python.django.structure.experiment.DjangoStructureGroupingAbExp

internal object DjangoStructureAbExpCollector: CounterUsagesCollector() {
  private val GROUP = EventLogGroup("django.structure.ab.exp", 1)
  /**
   * Values are recorded as enum constants, so renaming a Variant changes what gets logged.
   */
  private val GROUPING_AB_EXP_VARIANT = EventFields.Enum<DjangoStructureGroupingAbExp.Variant>("variant")
  private val GROUPING_AB_EXP_EVENT = GROUP.registerEvent("grouping.ab.exp.entered", GROUPING_AB_EXP_VARIANT)

  override fun getGroup(): EventLogGroup {
    return GROUP
  }

  fun onGroupingAbExpEntered(variant: DjangoStructureGroupingAbExp.Variant) {
    GROUPING_AB_EXP_EVENT.log(variant)
  }
}
