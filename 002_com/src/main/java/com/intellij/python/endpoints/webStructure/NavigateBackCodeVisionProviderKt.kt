/*
 * Holds the editor user-data key under which the preview stores its
 * element-to-web-application-context map for `computeForEditor`.
 */
package com.intellij.python.endpoints.webStructure

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication
import com.intellij.python.endpoints.UrlPathsMethods

internal val PREVIEW_PYTHON_WEB_STRUCTURE_NAVIGATE_BACK_KEY = Key.create<Map<PsiElement, Map<ModuleWebApplication?, UrlPathsMethods>>>("preview.python.web.structure.navigate.back.key")
