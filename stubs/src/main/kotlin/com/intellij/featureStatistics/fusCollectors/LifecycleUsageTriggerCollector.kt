// Stand-in for the host platform: usage statistics, which the stand-in does not collect.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  /**
   * Records nothing, unlike the IntelliJ Platform collector.
   */
  @JvmStatic
  fun onIdeStart() {}
}
