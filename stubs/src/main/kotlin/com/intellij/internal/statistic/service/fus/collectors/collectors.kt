// Stand-in for the host (IDE platform, usage statistics): called members only.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

/** Declares a group of counted events (extension point `com.intellij.statistics.counterUsagesCollector`). */
abstract class CounterUsagesCollector {
  abstract fun getGroup(): EventLogGroup
}
