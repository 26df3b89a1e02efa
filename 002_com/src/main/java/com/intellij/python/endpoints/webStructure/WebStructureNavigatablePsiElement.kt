package com.intellij.python.endpoints.webStructure

import com.intellij.microservices.url.UrlPath
import com.intellij.psi.PsiElement
import com.intellij.python.endpoints.ModuleWebApplication

/** A route to go back to: [psiElement], shown with the URL path it leads to and its web application. */
class WebStructureNavigatablePsiElement(
  val urlPath: UrlPath,
  val moduleWebApplication: ModuleWebApplication?,
  val psiElement: PsiElement,
) : PsiElement by psiElement
