package com.intellij.python.django.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.python.django.facet.DjangoWizardSettingsHolder

private suspend fun DjangoProjectCreatorAndConfigurator.configureSettingsAndFacetInBackground(
  module: Module,
  contentRoot: VirtualFile,
  settings: DjangoWizardSettingsHolder,
  applicationName: String,
) {
  // Suspending wrapper; all arguments reach configureSettingsAndFacet unchanged.
  configureSettingsAndFacet(module, contentRoot, settings, applicationName)
}
