/*
 * At project startup, this fetches the toolbar updater service asynchronously so that its
 * constructor runs and registers the refresh subscriptions; the returned instance is discarded.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

private class CodeWithMeToolbarUpdaterProjectActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    (project as ComponentManagerEx).getServiceAsync(CodeWithMeToolbarUpdater::class.java)
  }
}
