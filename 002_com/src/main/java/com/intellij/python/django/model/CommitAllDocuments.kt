/*
 * Commits every pending document change to PSI for the module's project, so PSI matches the edited
 * text.
 */
package com.intellij.python.django.model

import com.intellij.openapi.module.Module
import com.intellij.psi.PsiDocumentManager

internal suspend fun DjangoProjectCreatorAndConfigurator.commitAllDocuments(module: Module) {
  PsiDocumentManager.getInstance(module.project).commitAllDocuments()
}
