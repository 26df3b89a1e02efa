/*
 * Enables the Search Everywhere endpoints advanced setting once per application, triggered when a
 * project's startup activities run.
 */
package com.intellij.pycharm.pro.customization.endpoints

import com.intellij.ide.util.RunOnceUtil
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private const val PYCHARM_ENDPOINTS_TAB_ON_SEARCH_EVERYWHERE_ENABLED = "pycharm.endpoints.tab.on.search.everywhere.enabled"
private const val ENDPOINTS_TAB_SETTING = "se.endpoints.search"

internal class PyCharmEndpointsTabOnSearchEverywhereEnabled : ProjectActivity {
    override suspend fun execute(project: Project) {
        // The key is recorded application-wide, so later projects and restarts skip this block,
        // and a user who turns the setting off keeps it off.
        RunOnceUtil.runOnceForApp(PYCHARM_ENDPOINTS_TAB_ON_SEARCH_EVERYWHERE_ENABLED) {
            AdvancedSettings.setBoolean(ENDPOINTS_TAB_SETTING, true)
        }
    }
}
