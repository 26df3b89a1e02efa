// Stand-in for the host (IDE platform): called members only.
package com.intellij.ide.util.frameworkSupport

import com.intellij.facet.ui.FacetBasedFrameworkSupportProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModifiableRootModel
import javax.swing.JComponent

class FrameworkVersion(versionName: String)

class FrameworkSupportModel(val project: Project?)

/** The settings part of "Add Framework Support" for one provider; [addSupport] runs when confirmed. */
abstract class FrameworkSupportConfigurableBase(
  private val provider: FacetBasedFrameworkSupportProvider<*>,
  val model: FrameworkSupportModel,
) {
  abstract fun getComponent(): JComponent?
  open fun addSupport(module: Module, rootModel: ModifiableRootModel, version: FrameworkVersion?) = provider.addSupport(module, rootModel, version)
}
