// Stand-in for the host (Django plug-in, Add Framework Support page): called members only. Kept in
// 002_com: it is made for the project's DjangoFacetSupportProvider.
package com.intellij.python.django.pluginJava.facet

import com.intellij.ide.util.frameworkSupport.FrameworkSupportConfigurableBase
import com.intellij.ide.util.frameworkSupport.FrameworkSupportModel
import com.intellij.ide.util.frameworkSupport.FrameworkVersion
import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.python.django.facet.DjangoProjectCreateWizardPanel
import com.intellij.python.django.facet.DjangoWizardSettingsHolder
import javax.swing.JComponent

/**
 * The Django page of Add Framework Support: the wizard panel, whose settings reach the provider
 * before the facet is created.
 */
class CreateProjectSettingsEditor(private val provider: DjangoFacetSupportProvider, model: FrameworkSupportModel) :
  FrameworkSupportConfigurableBase(provider, model) {
  private val panel = DjangoProjectCreateWizardPanel { }

  override fun getComponent(): JComponent = panel

  override fun addSupport(module: Module, rootModel: ModifiableRootModel, version: FrameworkVersion?) {
    panel.setProjectName(rootModel.contentRoots.firstOrNull()?.path ?: module.name)
    provider.setSettingsHolder(DjangoWizardSettingsHolder().also { panel.saveSettings(it) })
    super.addSupport(module, rootModel, version)
  }
}
