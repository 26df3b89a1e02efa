// Stand-in for the host (IDE platform, find in files): called members only.
package com.intellij.find.impl

import com.intellij.find.FindModel
import com.intellij.openapi.project.Project
import com.intellij.usages.FindUsagesProcessPresentation
import com.intellij.usages.UsageViewPresentation

object FindInProjectUtil {
  @JvmStatic
  fun setupViewPresentation(findModel: FindModel): UsageViewPresentation =
    UsageViewPresentation().also { it.tabText = findModel.stringToFind }

  @JvmStatic
  fun setupProcessPresentation(project: Project, presentation: UsageViewPresentation): FindUsagesProcessPresentation =
    FindUsagesProcessPresentation(presentation)
}
